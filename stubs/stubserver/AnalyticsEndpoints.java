/*
 * Stand-in for the analytics servers: the report endpoint that takes the session reports (POST /analytics/report)
 * and the segmentation server (GET /analytics/segments). Reports are kept by the server like every request; the
 * segments are answered from the data file "segments" handed to the server.
 */
package stubserver;

import java.nio.charset.StandardCharsets;

public final class AnalyticsEndpoints {
    public static final String REPORT = "/analytics/report";
    public static final String SEGMENTS = "/analytics/segments";

    private AnalyticsEndpoints() {
    }

    public static void install(StubServer server) {
        server.route(REPORT, (request, srv) -> {
            String body = request.bodyText();
            if (!"POST".equals(request.method) || !body.trim().startsWith("{") || !body.contains("\"apiKey\"")) {
                return StubServer.Response.json(400, "{\"error\":\"a JSON report with an apiKey is expected\"}");
            }
            return StubServer.Response.json(200, "{\"received\":" + srv.requests(REPORT).size() + "}");
        });
        server.route(SEGMENTS, (request, srv) -> {
            byte[] segments = srv.readDataFile("segments");
            if (request.queryParameter("apiKey") == null || segments == null) {
                return StubServer.Response.json(404, "{\"error\":\"no segments\"}");
            }
            return StubServer.Response.json(200, new String(segments, StandardCharsets.UTF_8));
        });
    }
}

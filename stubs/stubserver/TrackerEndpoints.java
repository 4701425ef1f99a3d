/*
 * Stand-in for the attribution tracker's servers, installed on the stand-in server:
 *  - /tracker/init       answers with the init config from the data file "tracker-init", where "{server}"
 *                        stands for this server's base URL (so networking.urls can point back at it);
 *  - /tracker/smartlink  answers ?path=P with the entry P of the data file "tracker-smartlinks" (404 when absent);
 *  - /tracker/event and /tracker/click keep what they receive and answer with the number received so far.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerEndpoints {

    private TrackerEndpoints() {
    }

    public static void install(StubServer server) {
        server.route("/tracker/init", (request, srv) -> fromDataFile(srv, "tracker-init", null));
        server.route("/tracker/smartlink", (request, srv) ->
                fromDataFile(srv, "tracker-smartlinks", request.queryParameter("path")));
        StubServer.Route keep = (request, srv) ->
                StubServer.Response.json(200, "{\"received\":" + srv.requests(request.path).size() + "}");
        server.route("/tracker/event", keep);
        server.route("/tracker/click", keep);
    }

    /** The data file's text with "{server}" filled in, or its entry under key when key is given. */
    private static StubServer.Response fromDataFile(StubServer server, String name, String key) throws IOException {
        byte[] data = server.readDataFile(name);
        if (data == null) {
            return StubServer.Response.json(404, "{\"error\":\"no data file " + name + "\"}");
        }
        String text = new String(data, StandardCharsets.UTF_8).replace("{server}", server.url(""));
        if (key == null) {
            return StubServer.Response.json(200, text);
        }
        try {
            JSONObject entry = new JSONObject(text).optJSONObject(key);
            return entry == null ? StubServer.Response.json(404, "{\"error\":\"unknown path\"}")
                    : StubServer.Response.json(200, entry.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

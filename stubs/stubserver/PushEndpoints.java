/*
 * Stand-in server endpoints for the push SDK's core: the remote app config and the event server.
 * - GET  /prod/sdk.config/APPKEY/config.json answers with the data file handed to the server as
 *   "sdk.config/APPKEY" (plain JSON), its numbers encoded as the config protocol says: each number as the
 *   colour code "#RRGGBB" of its value, in Base64; lists and objects as they are. 404 when no file was handed.
 * - POST /api/v6/event/bulk/APPKEY and /api/v6/event/APPKEY keep the events (see events()) and answer with
 *   how many arrived.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushEndpoints {

    public static final String CONFIG_FILE = "sdk.config/";
    public static final String EVENTS = "/api/v6/event/";

    private PushEndpoints() {
    }

    public static void install(StubServer server) {
        server.route("/prod/sdk.config/", (request, srv) -> {
            String[] parts = request.path.split("/");
            byte[] file = srv.readDataFile(CONFIG_FILE + parts[3]);
            if (file == null) {
                return StubServer.Response.json(404, "{\"error\":\"no config\"}");
            }
            return StubServer.Response.json(200, encodeConfig(new String(file, StandardCharsets.UTF_8)));
        });
        server.route(EVENTS, (request, srv) -> {
            try {
                JSONObject body = new JSONObject(request.bodyText());
                JSONArray evts = body.optJSONArray("evts");
                int count = evts != null ? evts.length() : body.has("evt") ? 1 : 0;
                return StubServer.Response.json(200, "{\"result_code\":2000,\"result_msg\":\"ok\",\"received\":" + count + "}");
            } catch (JSONException e) {
                return StubServer.Response.json(400, "{\"error\":\"not JSON\"}");
            }
        });
    }

    /** The config with each number encoded: Base64 of "#RRGGBB", the number in hex. */
    static String encodeConfig(String plain) throws IOException {
        try {
            JSONObject json = new JSONObject(plain);
            JSONObject encoded = new JSONObject();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Number) {
                    String code = String.format(Locale.US, "#%06X", ((Number) value).intValue());
                    value = Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8));
                }
                encoded.put(key, value);
            }
            return encoded.toString();
        } catch (JSONException e) {
            throw new IOException("config data file is not JSON", e);
        }
    }

    /** Every event the server received, oldest first. */
    public static List<JSONObject> events(StubServer server) {
        List<JSONObject> events = new ArrayList<>();
        for (StubServer.Request request : server.requests(EVENTS)) {
            try {
                JSONObject body = new JSONObject(request.bodyText());
                JSONArray evts = body.optJSONArray("evts");
                for (int i = 0; evts != null && i < evts.length(); i++) {
                    events.add(evts.getJSONObject(i));
                }
                if (body.has("evt")) {
                    events.add(body.getJSONObject("evt"));
                }
            } catch (JSONException ignore) {
                // a body that is not JSON holds no events
            }
        }
        return events;
    }
}

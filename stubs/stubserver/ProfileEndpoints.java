/*
 * Stand-in server endpoints for the push SDK's user profile and privacy requests, in place of the profile and GDPR
 * servers. The SDK POSTs {appkey, user_id, adid, properties} as JSON; the server keeps one profile per app key and
 * user id, built only from what it received:
 * - POST /api/v1/users/profile/update and /api/v1/users/ci/update merge the request's properties into the
 *   profile and answer {result_code:2000, result_msg, result_data:{properties}} with the whole profile;
 *   a request without app key or user id is refused with result_code 4001.
 * - POST /api/v1/users/profile answers the stored profile the same way, or result_code 4004 (and no result_data)
 *   when nothing was stored for the user.
 * - POST /api/opengdpr_requests (a forget-me request) is kept and answered with its number among those received.
 */
package stubserver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileEndpoints {

    public static final String PROFILE = "/api/v1/users/profile";
    public static final String PROFILE_UPDATE = "/api/v1/users/profile/update";
    public static final String CI_UPDATE = "/api/v1/users/ci/update";
    public static final String GDPR = "/api/opengdpr_requests";

    private ProfileEndpoints() {
    }

    public static void install(StubServer server) {
        Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
        StubServer.Route update = (request, srv) -> answer(request, profiles, true);
        server.route(PROFILE_UPDATE, update);
        server.route(CI_UPDATE, update);
        server.route(PROFILE, (request, srv) -> answer(request, profiles, false));
        server.route(GDPR, (request, srv) -> StubServer.Response.json(200,
                "{\"request_number\":" + srv.requests(GDPR).size() + "}"));
    }

    private static StubServer.Response answer(StubServer.Request request, Map<String, JSONObject> profiles, boolean update) {
        try {
            JSONObject body = new JSONObject(request.bodyText());
            String appKey = body.optString("appkey");
            String userId = body.optString("user_id");
            if (appKey.isEmpty() || userId.isEmpty()) {
                return reply(4001, "no appkey or user_id", null);
            }
            String id = appKey + "/" + userId;
            JSONObject profile;
            synchronized (profiles) {
                profile = profiles.get(id);
                if (update) {
                    profile = profile == null ? new JSONObject() : profile;
                    JSONObject properties = body.optJSONObject("properties");
                    Iterator<String> keys = properties == null ? null : properties.keys();
                    while (keys != null && keys.hasNext()) {
                        String key = keys.next();
                        profile.put(key, properties.get(key));
                    }
                    profiles.put(id, profile);
                }
            }
            return profile == null ? reply(4004, "no profile", null) : reply(2000, "success", profile);
        } catch (JSONException e) {
            return StubServer.Response.json(400, "{\"error\":\"not JSON\"}");
        }
    }

    private static StubServer.Response reply(int code, String message, JSONObject properties) throws JSONException {
        JSONObject json = new JSONObject().put("result_code", code).put("result_msg", message);
        if (properties != null) {
            json.put("result_data", new JSONObject().put("properties", properties));
        }
        return StubServer.Response.json(200, json.toString());
    }
}

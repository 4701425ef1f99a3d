/*
 * Builds the device JSON once in the constructor and hands out that same object from getJson.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's ids and push state, as an initialize, restart or delete request sends them. */
public class DeviceProfile implements IDataModel {
    /**
     * Returned as is by getJson, so a change a caller makes to it shows up in later calls.
     */
    private final JSONObject json = new JSONObject();

    public DeviceProfile(String adid, String gaid, String uuid, String idfa, String idfv, String igawId, String dfnId,
                         boolean adIdOptOut, String deviceId, String registrationId, boolean pushEnabled,
                         boolean pushEnabledOs) {
        try {
            // A null id string leaves its key out rather than sending JSON null, because put
            // removes a key whose value is null; the four booleans are always present.
            json.put("adid", adid).put("gaid", gaid).put("uuid", uuid).put("idfa", idfa).put("idfv", idfv)
                    .put("igaw_id", igawId).put("dfn_id", dfnId).put("ad_id_opt_out", adIdOptOut)
                    .put("device_id", deviceId).put("registration_id", registrationId)
                    .put("push_enable", pushEnabled).put("push_enable_os", pushEnabledOs);
        } catch (JSONException ignore) {
            // the names are never null
        }
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}

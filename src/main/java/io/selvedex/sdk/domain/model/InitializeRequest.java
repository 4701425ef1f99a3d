/*
 * Builds the body by starting from a copy of the event data and adding mode, device and time, then
 * chooses the URL by mode.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.request.RequestModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An initialize, restart or delete request: the device profile, the user's properties and the
 * init event. A delete goes to the GDPR server, the others to the event server.
 */
public class InitializeRequest implements RequestModel {

    public enum InitializeMode {
        INITIALIZE,
        RESTART,
        DELETE
    }

    public final DeviceProfile deviceProfile;
    public final UserProperties userProperties;
    public final InitializeMode mode;
    public final String eventDatetime;
    public final JSONObject eventData;
    public final String appKey;

    public InitializeRequest(DeviceProfile deviceProfile, UserProperties userProperties, InitializeMode mode,
                            String eventDatetime, JSONObject eventData, String appKey) {
        this.deviceProfile = deviceProfile;
        this.userProperties = userProperties;
        this.mode = mode;
        this.eventDatetime = eventDatetime;
        this.eventData = eventData;
        this.appKey = appKey;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Copies eventData through its text so the puts below leave the caller's object unchanged;
        // eventData must not be null. Event data keys named mode, device or event_datetime are
        // overwritten.
        JSONObject json = new JSONObject(eventData.toString());
        // mode.name() gives "INITIALIZE", "RESTART" or "DELETE"; a null eventDatetime removes that
        // key.
        json.put("mode", mode.name()).put("device", deviceProfile.getJson()).put("event_datetime", eventDatetime);
        if (userProperties != null) {
            // Copies the property map into a new object; with no UserProperties the key is absent.
            json.put("user_properties", new JSONObject(userProperties.properties));
        }
        return json;
    }

    @Override
    public String getUrlString() {
        // Only DELETE goes to the GDPR URL; any other mode puts the app key into the event URL's
        // format.
        return mode == InitializeMode.DELETE ? ApiUrls.gdprRequestUrl : String.format(ApiUrls.eventApiUrl, appKey);
    }
}

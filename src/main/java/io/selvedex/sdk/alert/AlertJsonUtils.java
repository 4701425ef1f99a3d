package io.selvedex.sdk.alert;

import org.json.JSONObject;

/** Reads the alert (title, body, big text, image) of a push payload. */
public final class AlertJsonUtils {

    private AlertJsonUtils() {
    }

    /**
     * The alert for the device language: custom_alert's entry for the language, else for its first two letters, else
     * the payload's "alert", else an empty object.
     */
    public static JSONObject getAlertJson(String language, JSONObject customAlert, JSONObject pushJson) {
        JSONObject alert = null;
        // With language "pt_BR" and no "pt_BR" entry, the "pt" entry is tried.
        if (customAlert != null && language != null) {
            alert = customAlert.optJSONObject(language);
            if (alert == null && language.length() >= 2) {
                alert = customAlert.optJSONObject(language.substring(0, 2));
            }
        }
        if (alert == null) {
            // pushJson must not be null.
            alert = pushJson.optJSONObject("alert");
        }
        // Never returns null, so callers can read keys without checking.
        return alert == null ? new JSONObject() : alert;
    }

    /** Whether the key holds a value (not JSON null, nor the text "null"). */
    public static boolean isValidKey(JSONObject json, String key) {
        // An empty string still counts as a value.
        return json.has(key) && !json.isNull(key) && !"null".equals(json.optString(key));
    }
}

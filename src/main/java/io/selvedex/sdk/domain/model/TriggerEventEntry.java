/*
 * Holds a stored trigger row, and matches decides whether a logged event's properties satisfy its
 * required property values.
 */
package io.selvedex.sdk.domain.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored event trigger of a campaign. Its evt_properties, when set, is a JSON object of property
 * values the event must carry; a value logged with its data type ("string:red") matches "red".
 */
public class TriggerEventEntry {
    public final String campaignId;
    public final String type;
    public final String eventName;
    public final int priority;
    public final String evtProperties;
    public final long lastUpdated;

    public TriggerEventEntry(String campaignId, String type, String eventName, int priority, String evtProperties,
                             long lastUpdated) {
        this.campaignId = campaignId;
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;
        this.evtProperties = evtProperties;
        this.lastUpdated = lastUpdated;
    }

    public boolean matches(JSONObject eventProperties) {
        // No requirement set: null, empty text or the literal "null" lets every event match.
        if (evtProperties == null || evtProperties.isEmpty() || "null".equals(evtProperties)) {
            return true;
        }
        JSONObject required;
        try {
            required = new JSONObject(evtProperties);
        } catch (JSONException e) {
            // Requirements that cannot be parsed match no event, rather than every event.
            return false;
        }
        Iterator<String> keys = required.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A missing key, or a null properties object, fails the match; a JSON null stored
            // under the key is JSONObject.NULL, not null, so it goes on to the text comparison.
            Object value = eventProperties == null ? null : eventProperties.opt(key);
            if (value == null) {
                return false;
            }
            String text = String.valueOf(value);
            String wanted = String.valueOf(required.opt(key));
            // Both sides are compared as text: wanted "red" matches "red" and "string:red" but not
            // "dark red"; wanted 5 matches "long:5" but not 5.0.
            if (!text.equals(wanted) && !text.endsWith(":" + wanted)) {
                return false;
            }
        }
        // Every required key matched; extra event properties are ignored.
        return true;
    }
}

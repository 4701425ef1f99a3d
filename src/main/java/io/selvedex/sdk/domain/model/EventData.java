package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** An event handed to the app's EventDataListener. */
public class EventData {
    public final String eventName;
    public final JSONObject properties;

    public EventData(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }
}

package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** One event as it is stored and sent ("evt"). */
public class EventModel implements IDataModel {
    public final String name;
    private final JSONObject json;

    /**
     * The JSON is held as passed, and getJson returns that same object.
     */
    public EventModel(String name, JSONObject json) {
        this.name = name;
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}

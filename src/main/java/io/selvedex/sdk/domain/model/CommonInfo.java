package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** The app and device part that every request carries ("common"). */
public class CommonInfo implements IDataModel {
    /**
     * Stored and returned as the same object, so changes to it show in every request built from
     * it.
     */
    private final JSONObject json;

    public CommonInfo(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}

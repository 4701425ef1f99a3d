package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A model that is written as JSON. */
public interface IDataModel {
    /**
     * May throw when a value cannot be written, such as a non-finite number.
     */
    JSONObject getJson() throws JSONException;
}

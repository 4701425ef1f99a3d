package io.selvedex.sdk.request;

import org.json.JSONException;
import org.json.JSONObject;

/** A request body and the URL it is sent to. */
public interface RequestModel {
    /**
     * Throws when the body cannot be built as JSON.
     */
    JSONObject getJson() throws JSONException;

    String getUrlString();
}

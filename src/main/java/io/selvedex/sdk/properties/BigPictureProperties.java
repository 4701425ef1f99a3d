package io.selvedex.sdk.properties;

import org.json.JSONException;
import org.json.JSONObject;

/** The picture of a local big-picture push: a URL, or a drawable resource id (0 for none). */
public class BigPictureProperties {

    private String bigPictureUrl;
    private int resourceId;

    public BigPictureProperties setFromJSONObject(JSONObject json) throws JSONException {
        // A missing key gives null or 0. A resourceId that is present but not a number throws
        // JSONException.
        bigPictureUrl = json.has("bigPictureUrl") ? json.getString("bigPictureUrl") : null;
        resourceId = json.has("resourceId") ? json.getInt("resourceId") : 0;
        return this;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public int getResourceId() {
        return resourceId;
    }
}

/*
 * Extends the platform JSONObject so that JSON null and the literal text "null" act as absent
 * values. getString turns them into null and optString turns them into an empty string.
 * optJSONObject returns an empty object instead of null, and put stores null or "null" as
 * JSONObject.NULL so the key stays present.
 */
package io.selvedex.sdk.data;

import androidx.annotation.Nullable;

import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NullSafeJsonObject extends JSONObject {
    public NullSafeJsonObject() {
    }

    public NullSafeJsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String name) throws JSONException {
        String ret = super.getString(name);
        if (CommonUtils.isNull(ret)) {
            return ret;
        }
        return "null".equals(ret) ? null : ret;
    }


    @Override
    @Nullable
    public JSONObject optJSONObject(@Nullable String name) {

        JSONObject obj = super.optJSONObject(name);

        // The empty object is a plain JSONObject and is not added under name, so a later lookup of
        // the same key still finds nothing.
        if (obj == null) return new JSONObject();

        return obj;
    }


    @Override
    public String optString(String name) {
        String ret = super.optString(name);
        return "null".equals(ret) ? "" : ret;
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        if (value == null || value.equals("null")) {
            value = NULL;
        }

        return super.put(name, value);
    }

}

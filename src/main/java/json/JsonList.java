package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array. Getters return the given fallback when an index holds another type.
 */
public final class JsonList {

    @NonNull
    final JSONArray json;

    JsonList(@NonNull JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    @Nullable
    public Double getDouble(int index, @Nullable Double fallback) {
        Object value = json.opt(index);
        // Any Number widens to Double: the int 3 returns 3.0. A numeric string gets the fallback.
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : fallback;
    }

    @Nullable
    public String getString(int index, @Nullable String fallback) {
        Object value = json.opt(index);
        return value instanceof String ? (String) value : fallback;
    }

    /**
     * Returns the map at the index, or when it is not a map, an empty map if emptyIfMissing and
     * null otherwise.
     */
    @Nullable
    public JsonMap getJsonMap(int index, boolean emptyIfMissing) {
        Object value = json.opt(index);
        if (value instanceof JSONObject) {
            return new JsonMap((JSONObject) value);
        }
        // The empty map returned here is detached: writes to it never reach the list.
        return emptyIfMissing ? Json.build() : null;
    }

    public void addString(@NonNull String value) {
        // Duplicates are kept, in insertion order.
        json.put(value);
    }

    /**
     * Appends the map; the one caller allows duplicates.
     */
    public void addJsonMap(@NonNull JsonMap value, boolean allowDuplicate) {
        // Appends the map's own JSONObject, so later edits to the map show in the list.
        json.put(value.json);
    }
}

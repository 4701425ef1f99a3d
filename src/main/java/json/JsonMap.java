package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object. Getters return the given fallback when a key is missing or holds another type.
 * Nested maps and lists are views of this map's content, not copies.
 */
public final class JsonMap {

    @NonNull
    final JSONObject json;

    JsonMap(@NonNull JSONObject json) {
        this.json = json;
    }

    @Nullable
    public Boolean getBoolean(@NonNull String key, @Nullable Boolean fallback) {
        Object value = json.opt(key);
        // Only a real Boolean counts; the string "true" gets the fallback.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public double getDouble(@NonNull String key, double fallback) {
        Object value = json.opt(key);
        // Any Number converts; a numeric string gets the fallback.
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    public int getInt(@NonNull String key, int fallback) {
        Object value = json.opt(key);
        // intValue() truncates toward zero: 2.9 gives 2, -2.9 gives -2. A long outside the int
        // range wraps.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    @Nullable
    public String getString(@NonNull String key, @Nullable String fallback) {
        Object value = json.opt(key);
        return value instanceof String ? (String) value : fallback;
    }

    /**
     * Returns the map under the key, or when there is none, an empty map if emptyIfMissing and
     * null otherwise.
     */
    @Nullable
    public JsonMap getJsonMap(@NonNull String key, boolean emptyIfMissing) {
        Object value = json.opt(key);
        if (value instanceof JSONObject) {
            // A view over the nested object: writes through it change this map.
            return new JsonMap((JSONObject) value);
        }
        // The empty map made here is not stored under the key, so writes to it are lost.
        return emptyIfMissing ? Json.build() : null;
    }

    /**
     * Returns the list under the key, or when there is none, an empty list if emptyIfMissing and
     * null otherwise.
     */
    @Nullable
    public JsonList getJsonList(@NonNull String key, boolean emptyIfMissing) {
        Object value = json.opt(key);
        if (value instanceof JSONArray) {
            return new JsonList((JSONArray) value);
        }
        // As with maps, the empty list made here is not stored, so writes to it are lost.
        return emptyIfMissing ? JsonLists.build() : null;
    }

    public void setBoolean(@NonNull String key, boolean value) {
        set(key, value);
    }

    public void setDouble(@NonNull String key, double value) {
        set(key, value);
    }

    public void setInt(@NonNull String key, int value) {
        set(key, value);
    }

    /**
     * Sets the string; a null value removes the key.
     */
    public void setString(@NonNull String key, @Nullable String value) {
        set(key, value);
    }

    /**
     * Stores the other map's object itself, so both maps share it afterwards; pass copy() to keep
     * them apart.
     */
    public void setJsonMap(@NonNull String key, @NonNull JsonMap value) {
        set(key, value.json);
    }

    public void setJsonList(@NonNull String key, @NonNull JsonList value) {
        set(key, value.json);
    }

    /**
     * Sets any JSON value; a null value removes the key.
     */
    public void put(@NonNull String key, @Nullable EventParameterValue value) {
        set(key, value == null ? null : value.getValue());
    }

    public void remove(@NonNull String key) {
        json.remove(key);
    }

    /**
     * Returns a deep copy of this map.
     */
    @NonNull
    public JsonMap copy() {
        try {
            // Round-trips through text, so nested maps and lists come out copied, not shared.
            return Json.parse(json.toString());
        } catch (JSONException e) {
            // Text written by JSONObject always parses back.
            throw new IllegalStateException(e);
        }
    }

    private void set(@NonNull String key, @Nullable Object value) {
        try {
            // put with a null value removes the key, which setString and put rely on.
            json.put(key, value);
        } catch (JSONException e) {
            // Only NaN or infinite numbers are refused; the key is then left unset.
            json.remove(key);
        }
    }

    /**
     * Returns the JSON text of this map.
     */
    @NonNull
    @Override
    public String toString() {
        // Compact text that Json.parse reads back, as copy() and the stored settings use.
        return json.toString();
    }
}

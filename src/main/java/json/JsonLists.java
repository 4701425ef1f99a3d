package json;

import androidx.annotation.NonNull;

import org.json.JSONArray;

/**
 * Factory of {@link JsonList} instances.
 */
public final class JsonLists {

    private JsonLists() {
    }

    /**
     * Returns a new empty list.
     */
    @NonNull
    public static JsonList build() {
        // Each call returns a new, unshared list.
        return new JsonList(new JSONArray());
    }
}

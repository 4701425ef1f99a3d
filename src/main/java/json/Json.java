package json;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory of {@link JsonMap} instances.
 */
public final class Json {

    private Json() {
    }

    /**
     * Returns a new empty map.
     */
    @NonNull
    public static JsonMap build() {
        return new JsonMap(new JSONObject());
    }

    /**
     * Parses JSON object text, as stored or as received from a server.
     *
     * @throws JSONException if the text is not a JSON object.
     */
    @NonNull
    public static JsonMap parse(@NonNull String text) throws JSONException {
        // The text must be an object: an array or bare value throws JSONException. Each call
        // returns a new, unshared map.
        return new JsonMap(new JSONObject(text));
    }
}

package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Any JSON value, such as the data of a server response or an event parameter value.
 */
public final class JsonElement implements EventParameterValue {

    @Nullable
    private final Object value;

    private JsonElement(@Nullable Object value) {
        this.value = value;
    }

    /**
     * Wraps a String, Number, Boolean or {@link JsonMap}.
     */
    @NonNull
    public static JsonElement from(@Nullable Object value) {
        // Unwraps a JsonMap to its JSONObject, so getValue gives org.json types and shares the
        // map's content instead of copying it.
        return new JsonElement(value instanceof JsonMap ? ((JsonMap) value).json : value);
    }

    @Nullable
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * The value as a map, or an empty map when it is not one.
     */
    @NonNull
    public JsonMap asJsonMap() {
        // A view over the same object: edits through it change this element's value.
        return value instanceof JSONObject ? new JsonMap((JSONObject) value) : Json.build();
    }
}

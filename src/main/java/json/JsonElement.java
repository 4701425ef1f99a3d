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
     * Wraps a String, Number, Boolean, {@link JsonMap} or {@link JsonList}.
     */
    @NonNull
    public static JsonElement from(@Nullable Object value) {
        if (value instanceof JsonMap) {
            return new JsonElement(((JsonMap) value).json);
        }
        if (value instanceof JsonList) {
            return new JsonElement(((JsonList) value).json);
        }
        return new JsonElement(value == JSONObject.NULL ? null : value);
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
        return value instanceof JSONObject ? new JsonMap((JSONObject) value) : Json.build();
    }
}

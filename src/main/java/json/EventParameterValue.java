package json;

import androidx.annotation.Nullable;

/**
 * A value of an event parameter: a string, number, boolean, map or list.
 */
public interface EventParameterValue {

    /**
     * The value as stored in JSON: String, Number, Boolean, or the org.json object or array.
     */
    @Nullable
    Object getValue();
}

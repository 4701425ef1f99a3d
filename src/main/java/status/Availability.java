package status;

import json.JsonMap;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Describes whether a payload type can be sent, and holds its timeout and its primary and
 * secondary payload maps.
 */
@AnyThread
public interface Availability {

    /**
     * Returns true if the payload is supported, false otherwise.
     *
     * @return True if the payload is supported, false otherwise.
     */
    boolean isSupported();

    /**
     * Whether the payload is switched on; this can differ from isSupported.
     */
    boolean isEnabled();

    /**
     * Timeout in milliseconds for this payload.
     */
    long getTimeoutMillis();

    boolean isValid();

    /**
     * Returns the primary payload.
     *
     * @return The primary payload.
     */
    @NonNull
    JsonMap getPrimaryPayload();

    /**
     * Returns the secondary payload.
     *
     * @return The secondary payload.
     */
    @NonNull
    JsonMap getSecondaryPayload();
}

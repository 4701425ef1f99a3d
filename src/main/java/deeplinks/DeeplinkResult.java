package deeplinks;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * A processed deeplink: where to send the user, and the server's deeplink data.
 */
@AnyThread
public final class DeeplinkResult {

    @NonNull
    private final String destination;
    @NonNull
    private final JsonMap raw;

    DeeplinkResult(@NonNull String destination, @NonNull JsonMap raw) {
        this.destination = destination;
        this.raw = raw;
    }

    @NonNull
    public String getDestination() {
        return destination;
    }

    @NonNull
    @Override
    public String toString() {
        return "destination=" + destination + " raw=" + raw;
    }
}

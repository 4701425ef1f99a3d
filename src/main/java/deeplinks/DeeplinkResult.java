package deeplinks;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * A processed deeplink: where to send the user.
 */
@AnyThread
public final class DeeplinkResult {

    @NonNull
    private final String destination;

    /**
     * Package-private; results outside this package come from DeeplinkResults.build.
     */
    DeeplinkResult(@NonNull String destination) {
        this.destination = destination;
    }

    @NonNull
    public String getDestination() {
        return destination;
    }
}

package deeplink;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The deeplink an instant app was opened with, kept for the full app.
 */
@AnyThread
public final class InstantAppDeeplink {

    @NonNull
    public final String referrer;
    @NonNull
    public final String path;
    /**
     * Seconds, as given to AgentConfig.buildInstantAppDeeplink.
     */
    public final long timeSeconds;

    /**
     * Package-private, so code outside this package builds one only through
     * AgentConfig.buildInstantAppDeeplink.
     */
    InstantAppDeeplink(@NonNull String referrer, @NonNull String path, long timeSeconds) {
        this.referrer = referrer;
        this.path = path;
        this.timeSeconds = timeSeconds;
    }
}

/*
 * Static factory for InstantAppDeeplink. Its constructor is package-private, so code outside the
 * package builds one through buildInstantAppDeeplink.
 */
package deeplink;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Builds what the tracker stores about the app.
 */
@AnyThread
public final class AgentConfig {

    private AgentConfig() {
    }

    @NonNull
    public static InstantAppDeeplink buildInstantAppDeeplink(@NonNull String referrer, @NonNull String path,
                                                             long timeSeconds) {
        return new InstantAppDeeplink(referrer, path, timeSeconds);
    }
}

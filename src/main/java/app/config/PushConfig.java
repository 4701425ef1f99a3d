package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for push settings.
 */
@AnyThread
public interface PushConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * The push token that should be resent.
     *
     * @return The resend push token.
     */
    @NonNull
    String getResendId();

    /**
     * Enabled state.
     *
     * @return {@code true} if enabled, otherwise {@code false}.
     */
    boolean isEnabled();
}

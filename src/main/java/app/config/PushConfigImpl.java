package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;

/**
 * Push is off by default, and the resend id is empty when no token needs to be resent.
 */
@AnyThread
public final class PushConfigImpl implements PushConfig {

    private final boolean enabled;

    @NonNull
    private final String resendId;

    /**
     * Instantiates a new Push config.
     */
    private PushConfigImpl() {
        this.enabled = false;
        // The resend id is never null. An empty value takes the place of "nothing to resend".
        this.resendId = "";
    }

    /**
     * Returns a new Push Config instance with default values.
     */
    @NonNull
    public static PushConfig defaults() {
        return new PushConfigImpl();
    }

    /**
     * Returns a new Push Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static PushConfig fromBundle(@NonNull JsonMap bundle) {
        boolean enabled = bundle.getBoolean("enabled", Boolean.FALSE);
        // A missing key falls back to the same value as the defaults, which keeps the non-null
        // rule on resendId.
        String resendId = bundle.getString("resend_id", "");
        return new PushConfigImpl(enabled, resendId);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        JsonMap bundle = Json.build();
        bundle.setBoolean("enabled", enabled);
        bundle.setString("resend_id", resendId);
        return bundle;
    }

    /**
     * The push token that should be resent.
     *
     * @return The resend push token.
     */
    @Override
    @NonNull
    public String getResendId() {
        return resendId;
    }

    /**
     * Enabled state.
     *
     * @return {@code true} if enabled, otherwise {@code false}.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private PushConfigImpl(boolean enabled, @NonNull String resendId) {
        this.enabled = enabled;
        this.resendId = resendId;
    }
}

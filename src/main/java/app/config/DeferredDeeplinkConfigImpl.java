package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.Json;
import json.JsonMap;

/**
 * There is no defaults(), so an instance exists only when a "deferred_prefetch" map was present.
 * The detail and deeplink fields stay null when their keys are missing.
 */
@AnyThread
public final class DeferredDeeplinkConfigImpl implements DeferredDeeplinkConfig {

    private final boolean match;

    @Nullable
    private final String detail;

    @Nullable
    private final JsonMap deeplink;

    private DeferredDeeplinkConfigImpl(boolean match, @Nullable String detail, @Nullable JsonMap deeplink) {
        this.match = match;
        this.detail = detail;
        this.deeplink = deeplink;
    }

    /**
     * Returns a new Deferred Deeplink Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static DeferredDeeplinkConfig fromBundle(@NonNull JsonMap bundle) {
        boolean match = bundle.getBoolean("match", Boolean.FALSE);
        // A null fallback keeps "missing" separate from an empty string, so toBundle can leave the
        // key out.
        String detail = bundle.getString("detail", null);
        // Passing false gives null instead of an empty map, so getDeeplink returns null when no
        // deeplink was sent.
        JsonMap deeplink = bundle.getJsonMap("deeplink", false);
        return new DeferredDeeplinkConfigImpl(match, detail, deeplink);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        // Only present keys are written, so a round trip through fromBundle keeps null fields
        // null. detail has no getter but survives serialization.
        JsonMap bundle = Json.build();
        bundle.setBoolean("match", match);
        if (detail != null) {
            bundle.setString("detail", detail);
        }
        if (deeplink != null) {
            bundle.setJsonMap("deeplink", deeplink);
        }
        return bundle;
    }

    /**
     * The match flag.
     *
     * @return {@code true} for match, otherwise {@code false}.
     */
    @Override
    public boolean isMatch() {
        return match;
    }

    /**
     * The deferred deeplink.
     *
     * @return The deferred deeplink or {@code null}.
     */
    @Nullable
    @Override
    public JsonMap getDeeplink() {
        return deeplink;
    }
}

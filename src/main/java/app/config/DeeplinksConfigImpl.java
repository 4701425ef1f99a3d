package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.Json;
import json.JsonMap;
import util.TimeUtil;

/**
 * Deferred deeplinks are allowed by default, with timeouts between 0.25 and 30 seconds. The
 * prefetch is the only field that can be absent.
 */
@AnyThread
public final class DeeplinksConfigImpl implements DeeplinksConfig {

    private final boolean allowDeferred;

    private final double timeoutMinimum;

    private final double timeoutMaximum;

    @Nullable
    private final DeferredDeeplinkConfig deferredPrefetch;

    private DeeplinksConfigImpl() {
        this.allowDeferred = true;
        // 0.25 seconds becomes 250 milliseconds in getTimeoutMinimumMillis, and 30 seconds becomes
        // 30000.
        this.timeoutMinimum = 0.25;
        this.timeoutMaximum = 30.0;
        // A null prefetch means no prefetched deferred deeplink result is present.
        this.deferredPrefetch = null;
    }

    /**
     * Returns a new Deeplinks Config instance with default values.
     */
    @NonNull
    public static DeeplinksConfig defaults() {
        return new DeeplinksConfigImpl();
    }

    /**
     * Returns a new Deeplinks Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static DeeplinksConfig fromBundle(@NonNull JsonMap bundle) {
        boolean allowDeferred = bundle.getBoolean("allow_deferred", Boolean.TRUE);
        double timeoutMinimum = bundle.getDouble("timeout_minimum", 0.25);
        double timeoutMaximum = bundle.getDouble("timeout_maximum", 30.0);
        // Passing false gives null when the key is missing, so the prefetch stays absent instead
        // of being parsed from an empty map.
        JsonMap deferredPrefetchMap = bundle.getJsonMap("deferred_prefetch", false);
        DeferredDeeplinkConfig deferredPrefetch = deferredPrefetchMap != null ? DeferredDeeplinkConfigImpl.fromBundle(deferredPrefetchMap) : null;
        return new DeeplinksConfigImpl(allowDeferred, timeoutMinimum, timeoutMaximum, deferredPrefetch);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        JsonMap bundle = Json.build();
        bundle.setBoolean("allow_deferred", allowDeferred);
        bundle.setDouble("timeout_minimum", timeoutMinimum);
        bundle.setDouble("timeout_maximum", timeoutMaximum);
        // The key is omitted when there is no prefetch, so a round trip keeps it null.
        if (deferredPrefetch != null) {
            bundle.setJsonMap("deferred_prefetch", deferredPrefetch.toBundle());
        }
        return bundle;
    }

    /**
     * The minimum timeout in milliseconds.
     *
     * @return The minimum timeout.
     */
    @Override
    public long getTimeoutMinimumMillis() {
        return TimeUtil.secondsToMillis(timeoutMinimum);
    }

    /**
     * The deferred prefetch configuration.
     *
     * @return The deferred prefetch configuration.
     */
    @Nullable
    @Override
    public DeferredDeeplinkConfig getDeferredPrefetch() {
        return deferredPrefetch;
    }

    /**
     * Enable allow deferred deeplinks.
     *
     * @return {@code true} for enabled, otherwise {@code false}.
     */
    @Override
    public boolean isAllowDeferred() {
        return allowDeferred;
    }

    /**
     * The maximum timeout in milliseconds.
     *
     * @return The maximum timeout.
     */
    @Override
    public long getTimeoutMaximumMillis() {
        return TimeUtil.secondsToMillis(timeoutMaximum);
    }

    private DeeplinksConfigImpl(boolean allowDeferred, double timeoutMinimum, double timeoutMaximum, @Nullable DeferredDeeplinkConfig deferredPrefetch) {
        this.allowDeferred = allowDeferred;
        this.timeoutMinimum = timeoutMinimum;
        this.timeoutMaximum = timeoutMaximum;
        this.deferredPrefetch = deferredPrefetch;
    }
}

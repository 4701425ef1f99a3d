package deeplinks;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;

/**
 * Builds deeplink results.
 */
@AnyThread
public final class DeeplinkResults {

    private DeeplinkResults() {
    }

    /**
     * @param deeplink The server's deeplink ({destination, ...}), or null for the fallback
     * @param path     The path asked for; the destination when the deeplink gives none
     */
    @NonNull
    public static DeeplinkResult build(@Nullable JsonMap deeplink, @NonNull String path) {
        // e.g. a null deeplink with path "/shop" gives destination "/shop".
        return new DeeplinkResult(deeplink != null ? deeplink.getString("destination", path) : path);
    }
}

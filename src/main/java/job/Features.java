package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import payload.LinkType;

/**
 * Which payloads the remote config allows, and the store an instant app shares its deeplink through.
 */
@AnyThread
public final class Features {

    @NonNull
    private final ProfileStore profile;

    /**
     * One per Features, so every job sharing this context shares it. It is a separate object from
     * profile.install().
     */
    @NonNull
    private final ProfileStore.Install instantAppStore = new ProfileStore.Install();

    Features(@NonNull ProfileStore profile) {
        this.profile = profile;
    }

    /**
     * A payload is allowed unless the privacy config denies its name.
     */
    public boolean isPayloadAllowed(@NonNull LinkType type) {
        // Reads the latest stored init response on each call, so new config applies at once.
        // Before any init, the defaults decide.
        return !profile.init().getResponse().getPrivacy().getDenyEventNames().contains(type.key);
    }

    @NonNull
    public ProfileStore.Install getInstantAppStore() {
        return instantAppStore;
    }
}

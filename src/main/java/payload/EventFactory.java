package payload;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Builds payloads.
 */
@AnyThread
public final class EventFactory {

    private EventFactory() {
    }

    /**
     * @param url Where to send it; when not a valid URL, the type's URL is used
     */
    @NonNull
    public static Event build(@NonNull LinkType type, long startTimeMillis, int startCount, long timeMillis,
                              @NonNull Uri url) {
        // The URL is checked when sent, not here, so an invalid one is stored as given.
        return new Event(type, startTimeMillis, startCount, timeMillis, url);
    }
}

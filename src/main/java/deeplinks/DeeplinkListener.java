package deeplinks;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * The app's listener for a processed deeplink; called on the main thread.
 */
public interface DeeplinkListener {

    /**
     * Runs on the main thread, so long work here holds up the UI.
     */
    @MainThread
    void onDeeplink(@NonNull DeeplinkResult result);
}

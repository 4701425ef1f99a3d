package n9;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/**
 * Flags that tell whether the app holds a permission.
 */
public final class ContextFlagUtils {

    private ContextFlagUtils() {
    }

    /**
     * True when the permission named by the key is granted to the app.
     */
    public static boolean isEnabled(@NonNull Context context, @NonNull String key) {
        // Checks whether the permission is granted right now, so one that is declared but not yet
        // granted reads false.
        return context.checkSelfPermission(key) == PackageManager.PERMISSION_GRANTED;
    }
}

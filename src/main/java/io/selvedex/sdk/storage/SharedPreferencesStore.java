package io.selvedex.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file that holds the SDK's settings.
 */
public class SharedPreferencesStore {
    public final SharedPreferences sharedPreferences;

    public SharedPreferencesStore(Context context) {
        // A file separate from the push events file, readable only by this app.
        sharedPreferences = context.getSharedPreferences("selvedex_settings", Context.MODE_PRIVATE);
    }
}

package core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install id: a random UUID made on first use and kept in the app's preferences.
 */
public final class InstallIds {
    private static final String KEY = "install_id";

    private InstallIds() {
    }

    /** The install id, or null before init has given a context. */
    public static synchronized String getInstallId() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = AgentImpl.prefs(context);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}

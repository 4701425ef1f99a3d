/*
 * Holds one process-wide Context in a volatile field. Setting it prefers the application context,
 * so an activity passed in is not kept alive.
 */
package core;

import android.content.Context;

/**
 * Keeps the application context given to init.
 */
public final class ContextHolder {
    private static volatile Context context;

    private ContextHolder() {
    }

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}

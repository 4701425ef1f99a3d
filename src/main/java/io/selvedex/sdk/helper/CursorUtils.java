package io.selvedex.sdk.helper;

import android.database.Cursor;

public final class CursorUtils {
    private CursorUtils() {
    }

    /** Closes the cursor if there is one and it is open. */
    public static void close(Cursor cursor) {
        // Closing only when open means a second call, or a call with null, does nothing.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}

package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log lines (SelveDexFacade.writeLog): appended to the file selvedex.log in the app's
 * files folder, and also to the Android log when toLogcat is set.
 */
public final class LogWriter {
    public static final String FILE_NAME = "selvedex.log";

    private LogWriter() {
    }

    /**
     * Static and synchronized, so lines written from different threads of the process do not mix
     * in the file.
     */
    public static synchronized void write(Context context, String tag, String message, int level, boolean toLogcat) {
        if (toLogcat) {
            // Logcat gets the line first, so it is logged there even when the file write fails.
            Log.println(level, tag, message);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The level is written as its number: Log.INFO gives "4".
        String line = time + " " + level + " " + tag + ": " + message + "\n";
        // Opened in append mode, so lines build up across writes and runs.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is logged and not thrown to the app.
            AbxLog.w("writeLog failed", e, true);
        }
    }
}

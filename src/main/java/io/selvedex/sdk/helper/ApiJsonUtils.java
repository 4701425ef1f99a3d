package io.selvedex.sdk.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Base64;

import io.selvedex.sdk.domain.model.SdkSyncState;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State checks over the stored settings, and the JSON, date and encoding helpers of the protocol.
 * The checks that take a Runnable run it only when the answer is false (the SDK may go on).
 */
public final class ApiJsonUtils {

    private ApiJsonUtils() {
    }

    /** The SDK was stopped by a GDPR forget-me (or a delete of the user's data). */
    public static boolean isGdprForgetMe(PreferenceStore settings, Runnable onNotStopped) {
        boolean stopped = settings.getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED, false);
        // The callback runs before the result is returned, and only when not stopped.
        if (!stopped) {
            onNotStopped.run();
        }
        return stopped;
    }

    /** The app config's all-stop is set. */
    public static boolean isSelvedexAllStop(PreferenceStore settings) {
        // Only the value 1 means all-stop; a missing setting reads as -1.
        return settings.getLong(SettingKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1L) == 1L;
    }

    /** The SDK must not run: stopped for GDPR, or all-stop set by the app config. */
    public static boolean checkDisabled(PreferenceStore settings, Runnable onEnabled) {
        // A pause does not count here, unlike in isStopped.
        boolean disabled = settings.getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED, false) || isSelvedexAllStop(settings);
        if (!disabled) {
            onEnabled.run();
        }
        return disabled;
    }

    /** The SDK does no work: stopped, all-stop or paused by the app config. */
    public static boolean isStopped(PreferenceStore settings, Runnable onRunning) {
        // Adds pause to the checkDisabled conditions, so a paused SDK is stopped but not disabled.
        boolean stopped = settings.getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED, false)
                || isSelvedexAllStop(settings)
                || settings.getLong(SettingKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1L) == 1L;
        if (!stopped) {
            onRunning.run();
        }
        return stopped;
    }

    /**
     * Whether a stop or a restart still waits for the server: a stop whose delete request failed,
     * or a restart whose request failed (RepositoryImpl stores the pending flag as !synced).
     */
    public static SdkSyncState getSdkSyncState(PreferenceStore settings) {
        boolean stopped = settings.getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED, false);
        boolean syncFlag = settings.getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false);
        // Stopped with the flag clear means the delete request has not reached the server.
        if (stopped && !syncFlag) {
            return SdkSyncState.DELETE_NOT_SYNCED;
        }
        // Running with the flag set means the restart request has not reached the server; both
        // other combinations give NORMAL.
        if (!stopped && syncFlag) {
            return SdkSyncState.INIT_RESTART_NOT_SYNCED;
        }
        return SdkSyncState.NORMAL;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or a missing process list counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only this process's entry decides; if it is absent, the app counts as background.
            if (process.pid == Process.myPid()) {
                // Only IMPORTANCE_FOREGROUND counts; a visible but not foreground process gives
                // false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getCurrentDate(String pattern) {
        // Uses the default time zone; Locale.US keeps digits and names independent of the device
        // language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Decodes one value of the app config: Base64 of UTF-8 text. */
    public static String decode(String encoded) throws JSONException {
        try {
            // Bad Base64 is rethrown as a JSONException, so config parsing fails in only one way.
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new JSONException("not a config value: " + encoded);
        }
    }

    /** The SHA-256 of the text, in lower-case hex. */
    public static String hash(String text) {
        try {
            // The UTF-8 bytes give a 32-byte digest, which becomes 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a"; a negative byte gives its
                // two low hex digits, e.g. "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    /** The object under the name, or an empty object; never null. */
    public static JSONObject getJsonObject(JSONObject json, String name) {
        JSONObject value = json == null ? null : json.optJSONObject(name);
        // A null json or a non-object value gives a new empty object, which is not stored back.
        return value == null ? new JSONObject() : value;
    }

    private static long parseUtc(String dateTime) throws ParseException {
        // A fresh formatter on every call, because SimpleDateFormat is not safe to share across
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Read as UTC, so the result does not move with the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the leading pattern is read, so trailing text such as fractions is ignored; a null
        // value throws, and the callers catch it.
        return format.parse(dateTime).getTime();
    }

    /** A campaign's start ("yyyy-MM-ddTHH:mm:ss…", UTC) in milliseconds, or 0 when it cannot be read. */
    public static long parseStartDateTime(String dateTime) {
        try {
            return parseUtc(dateTime);
        } catch (ParseException | RuntimeException e) {
            // An unreadable or null start gives 0, the epoch.
            return 0;
        }
    }

    /** A campaign's end in milliseconds, or -1 when it cannot be read. */
    public static long parseEndDateTime(String dateTime) {
        try {
            return parseUtc(dateTime);
        } catch (ParseException | RuntimeException e) {
            // -1 marks an unreadable end, and it lies before every real time.
            return -1;
        }
    }
}

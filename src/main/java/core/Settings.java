package core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The agent's settings: the API key and the server URLs. A URL not set in code before init is read from the app's
 * manifest meta-data ("analytics.report_url", "analytics.segmentation_url"); without one, reports stay stored and
 * segments are not fetched.
 */
public final class Settings {
    private static final Settings INSTANCE = new Settings();

    /**
     * Volatile so values set on the app's thread are seen by the worker that sends and fetches.
     */
    public volatile String apiKey;
    /** Where session reports are POSTed. */
    public volatile String reportUrl;
    /** Where the publisher segments are fetched from (GET). */
    public volatile String segmentationUrl;

    private Settings() {
    }

    public static Settings getInstance() {
        return INSTANCE;
    }

    /**
     * Needs ContextHolder set first; a null context is caught as a RuntimeException and logged,
     * leaving the URLs as they were.
     */
    public void initialize() {
        Bundle meta = null;
        Context context = ContextHolder.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.warn("Settings", "No app meta-data: " + e);
        }
        if (meta != null) {
            // A URL set in code wins; the manifest only fills one still null.
            if (reportUrl == null) {
                // getString gives null when the key is absent or not a string, leaving the URL
                // unset.
                reportUrl = meta.getString("analytics.report_url");
            }
            if (segmentationUrl == null) {
                segmentationUrl = meta.getString("analytics.segmentation_url");
            }
        }
    }
}

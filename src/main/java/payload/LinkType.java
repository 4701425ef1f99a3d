package payload;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.config.UrlConfig;
import app.config.UrlSettings;
import util.ParseUtil;

/**
 * The kinds of payload sent, each with its URL from the init config's networking.urls.
 */
@AnyThread
public enum LinkType {
    Init("init"),
    Smartlink("smartlink"),
    Click("click");

    /**
     * One value shared by all types. setUrls replaces it whole, so readers never see a mix.
     */
    @NonNull
    private static volatile UrlSettings urls = UrlConfig.defaults();

    /**
     * The payload's name, as in the privacy deny list and networking.urls.event_by_name.
     */
    @NonNull
    public final String key;

    LinkType(@NonNull String key) {
        this.key = key;
    }

    /**
     * Takes the URLs of a newly stored init config.
     */
    public static void setUrls(@NonNull UrlSettings urlSettings) {
        urls = urlSettings;
    }

    /**
     * The smartlink URL for a smartlink; for the others their event_by_name URL, else the event URL.
     */
    @NonNull
    public Uri getUrl() {
        // Read once, so this call uses one set of settings even if setUrls runs meanwhile.
        UrlSettings current = urls;
        if (this == Smartlink) {
            return current.getSmartlink();
        }
        // A missing or non-string entry passes null, so the event URL is used.
        return ParseUtil.parseUri(current.getEventByName().getString(key, null), current.getEvent());
    }
}

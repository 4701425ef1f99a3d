package analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.Digests;
import core.InstallIds;
import core.LocaleDefaults;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Collects device information: package name, install ID and its hash, and locale.
 */
public class DeviceInfo implements LocaleDefaults {
    /**
     * The package name for the current application.
     */
    final String packageName;
    /**
     * The install ID for the current application.
     */
    public final String installId;
    /**
     * A SHA-256 hash of the install identifier, URL-safe Base64 encoded; empty if SHA-256 is not
     * available.
     */
    final String installIdHash;
    /**
     * The locale (language-country) for the device.
     */
    final String locale;
    /**
     * The context of the current application.
     */
    public final Context context;
    /**
     * The listener for collection results.
     */
    public final Callback listener;

    /**
     * Create a new DeviceInfo object with the given context.
     *
     * @param context  The context of the current application.
     * @param listener The listener for collection results.
     */
    public DeviceInfo(@NonNull final Context context, @Nullable final Callback listener) {
        // Kept for the caller; the listener is told the result once the fields are set.
        this.context = context;
        this.listener = listener;
        // Read once here; the value does not track later changes.
        this.packageName = context.getPackageName();

        // Install ID for the client the code is executing on.
        this.installId = InstallIds.getInstallId();

        // SHA-256 hash of the install ID.
        MessageDigest digest = Digests.getDigest("SHA-256");
        // Stays empty when no SHA-256 digest or no install ID is available, so callers must
        // accept an empty hash.
        String hash = "";
        if (digest != null && installId != null) {
            // Uses the platform default charset, so the hash depends on how that charset encodes
            // the install ID.
            digest.update(installId.getBytes(Charset.defaultCharset()));
            // URL-safe, unpadded and unwrapped, so the 32-byte digest becomes a single
            // 43-character token that can be put in a URL.
            hash = Base64.encodeToString(digest.digest(), Base64.NO_PADDING |
                    Base64.NO_WRAP | Base64.URL_SAFE);
        }
        // Assigned once after the branch so the final field is set on both paths.
        installIdHash = hash;

        // Obtain the values for the locale values
        Locale defaultLocale = Locale.getDefault();
        // Missing parts fall back to the defaults from LocaleDefaults, so the result always has a
        // value on both sides of the dash.
        String lang = defaultLocale.getLanguage();
        lang = TextUtils.isEmpty(lang) ? DEFAULT_LANGUAGE : lang;
        String country = defaultLocale.getCountry();
        country = TextUtils.isEmpty(country) ? DEFAULT_COUNTRY : country;
        // Example: language "en" and country "US" give "en-US".
        locale = lang + '-' + country;

        // Before the SDK's init there is no install ID: that counts as not collected.
        if (listener != null) {
            if (installId != null) {
                listener.success();
            } else {
                listener.onFailure();
            }
        }
    }
}

/*
 * Writes the build, package and install details of the device and app into the shared preference
 * store in one pass of collectStaticInfo. It also creates the UUID that DynamicDeviceInfoCollector
 * later uses as the fallback source for the ADID and the IGAW id.
 */
package io.selvedex.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.SdkVersion;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;

import java.util.UUID;

public class StaticDeviceInfoCollector extends DeviceInfoCollectorBase {
    public Context context;

    public StaticDeviceInfoCollector(@NonNull PreferenceStore preferences,
                                     @NonNull Context context) {
        super(preferences);
        this.context = context;
    }

    public void collectStaticInfo() {
        // IDFA, IDFV and device id are saved as null here.
        preferences.save(new SettingUpdate(SettingKey.STRING_IDFA, null, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_IDFV, null, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_DEVICE_ID, null, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_OS, Build.VERSION.RELEASE, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_MODEL, Build.MODEL, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_VENDOR, Build.MANUFACTURER, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_PLATFORM, "and", 5, StaticDeviceInfoCollector.class.getName(), true));
        // The device counts as Wi-Fi-only when the package manager reports no telephony feature.
        saveValue(SettingKey.BOOLEAN_IS_WIFI_ONLY,
                !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY), 5, true);

        // Carrier name from the telephony manager, or null if not available.
        String carrier;
        // A null telephony service or any other failure is logged, and the carrier is stored as
        // null.
        try {
            carrier = ((TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName();
        } catch (Exception e) {
            AbxLog.e(e, true);
            carrier = null;
        }
        preferences.save(new SettingUpdate(SettingKey.STRING_CARRIER, carrier, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_PACKAGE_NAME, context.getPackageName(), 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_API_VERSION, SdkVersion.API_VERSION, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_SDK_VERSION, SdkVersion.SDK_VERSION, 5, StaticDeviceInfoCollector.class.getName(), true));

        String installer = null;

        // API 30 and later read the initiating package from the install source info and swallow
        // failures; older versions use getInstallerPackageName. A null result from either path is
        // stored as an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName();
            } catch (Exception e) {
                // Falls back to an empty installer name.
            }
        } else {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }

        preferences.save(new SettingUpdate(SettingKey.STRING_INSTALLER, installer == null ? "" : installer, 5,
                StaticDeviceInfoCollector.class.getName(), true));

        String appVersion;
        // A missing package is logged, and the app version is stored as null.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
            appVersion = null;
        }
        preferences.save(new SettingUpdate(SettingKey.STRING_APP_VERSION, appVersion, 5, StaticDeviceInfoCollector.class.getName(), true));
        preferences.save(new SettingUpdate(SettingKey.STRING_BUILD_ID, Build.ID, 5, StaticDeviceInfoCollector.class.getName(), true));

        // A UUID is generated only when none is stored, so repeated calls keep the same value.
        if (preferences.getString(SettingKey.STRING_UUID, null) == null) {
            String uuid = UUID.randomUUID().toString();
            preferences.save(new SettingUpdate(SettingKey.STRING_UUID, uuid, 5, StaticDeviceInfoCollector.class.getName(), true));
        }
    }

}

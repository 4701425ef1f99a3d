/*
 * Holds override values read from a JSON map: an SDK-disabled flag, a server time number, and app
 * and device identifier overrides. Each instance is immutable. fromJson() reads four keys and
 * passes each matching default constant as the fallback; toJson() writes the same four keys back,
 * so a parsed instance round-trips. defaults() returns the instance built from the constants
 * alone.
 */
package app.config;

import json.Json;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public final class OverrideConfig implements OverrideSettings
{
	/**
	 * The no-argument constructor and the fallbacks in fromJson both use these constants, so
	 * changing one changes both the defaults() instance and the parsed fallbacks.
	 */
	private static final boolean DEFAULT_DISABLED = false;
	private static final double DEFAULT_SERVER_TIME = 0.0;
	@NonNull
	private static final String DEFAULT_APP_ID_OVERRIDE = "";
	@NonNull
	private static final String DEFAULT_DEVICE_ID_OVERRIDE = "";

	private final boolean sdkDisabled;                //sdk_disabled = FALSE         bool
	private final double servertime;       //servertime = 0              float
	@NonNull
	private final String appIdOverride;                //app_id_override = ""        str
	@NonNull
	private final String deviceIdOverride;             //device_id_override = ""     str

	private OverrideConfig()
	{
		this.sdkDisabled = DEFAULT_DISABLED;
		this.servertime = DEFAULT_SERVER_TIME;
		this.appIdOverride = DEFAULT_APP_ID_OVERRIDE;
		this.deviceIdOverride = DEFAULT_DEVICE_ID_OVERRIDE;
	}

	/**
	 * Stores the values as given, with no check on range or format for any of them.
	 */
	private OverrideConfig(boolean sdkDisabled, double servertime, @NonNull String appIdOverride, @NonNull String deviceIdOverride)
	{
		this.sdkDisabled = sdkDisabled;
		this.servertime = servertime;
		this.appIdOverride = appIdOverride;
		this.deviceIdOverride = deviceIdOverride;
	}

	@NonNull
	public static OverrideSettings defaults()
	{
		return new OverrideConfig();
	}

	@NonNull
	public static OverrideSettings fromJson(@NonNull JsonMap json)
	{
		// toJson uses the same key strings. Renaming a key on one side only breaks reading back a
		// serialized instance.
		boolean sdkDisabled = json.getBoolean("sdk_disabled", DEFAULT_DISABLED);
		double servertime = json.getDouble("servertime", DEFAULT_SERVER_TIME);
		String appIdOverride = json.getString("app_id_override", DEFAULT_APP_ID_OVERRIDE);
		String deviceIdOverride = json.getString("device_id_override", DEFAULT_DEVICE_ID_OVERRIDE);
		return new OverrideConfig(sdkDisabled, servertime, appIdOverride, deviceIdOverride);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		json.setBoolean("sdk_disabled", sdkDisabled);
		json.setDouble("servertime", servertime);
		json.setString("app_id_override", appIdOverride);
		json.setString("device_id_override", deviceIdOverride);
		return json;
	}

	@Override
	@NonNull
	public String getAppIdOverride()
	{
		return appIdOverride;
	}

	@Override
	@NonNull
	public String getDeviceIdOverride()
	{
		return deviceIdOverride;
	}

	@Override
	public boolean isSdkDisabled()
	{
		return sdkDisabled;
	}

}

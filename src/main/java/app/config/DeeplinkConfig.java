/*
 * Holds the two deeplink settings read from a JSON map: the install deeplink wait in seconds and
 * the clicks-kill flag. Instances are immutable and are built only through defaults() or
 * fromJson(). toJson() writes back the same two keys, so a parsed instance round-trips.
 */
package app.config;

import json.Json;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import util.TimeUtil;

@AnyThread
public final class DeeplinkConfig implements DeeplinkSettings
{
	/**
	 * Seconds. The value is converted only when read through getInstallDeeplinkWaitMillis.
	 */
	private static final double DEFAULT_INSTALL_DEEPLINK_WAIT = 10.0;
	private static final boolean DEFAULT_CLICKS_KILL = true;

	private final double installDeeplinkWait;
	private final boolean clicksKill;

	private DeeplinkConfig()
	{
		this.installDeeplinkWait = DEFAULT_INSTALL_DEEPLINK_WAIT;
		this.clicksKill = DEFAULT_CLICKS_KILL;
	}

	private DeeplinkConfig(double installDeeplinkWaitSeconds,
						  boolean clicksKill)
	{
		this.installDeeplinkWait = installDeeplinkWaitSeconds;
		this.clicksKill = clicksKill;
	}

	/**
	 * Default
	 */
	@NonNull
	public static DeeplinkSettings defaults()
	{
		return new DeeplinkConfig();
	}

	@NonNull
	public static DeeplinkSettings fromJson(@NonNull JsonMap json)
	{
		// These keys must match the ones in toJson, or a serialized instance will not read back
		// with the same values.
		double installDeeplinkWait = json.getDouble("install_deeplink_wait", DEFAULT_INSTALL_DEEPLINK_WAIT);
		boolean clicksKill = json.getBoolean("install_deeplink_clicks_kill", DEFAULT_CLICKS_KILL);
		return new DeeplinkConfig(installDeeplinkWait, clicksKill);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		json.setDouble("install_deeplink_wait", installDeeplinkWait);
		json.setBoolean("install_deeplink_clicks_kill", clicksKill);
		return json;
	}

	@Override
	public long getInstallDeeplinkWaitMillis()
	{
		return TimeUtil.secondsToMillis(installDeeplinkWait);
	}

	@Override
	public boolean isKillOnClick() {
		return clicksKill;
	}
}

/*
 * Holds the resend identifier and the updates-enabled flag read from a JSON map, and is immutable.
 * fromJson() reads resend_id and updates_enabled with the default constants as fallbacks, and
 * toJson() writes the same two keys back. defaults() returns the instance built from the constants
 * alone.
 */
package app.config;

import json.Json;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public final class ResendConfig implements ResendSettings
{
	private static final String DEFAULT_RESEND_ID = "";    //resend_id = "",           str
	private static final boolean DEFAULT_UPDATES_ENABLED = true;    //updates_enabled = true,   bool

	@NonNull
	private final String resendId;
	private final boolean updatesEnabled;

	private ResendConfig()
	{
		this.resendId = DEFAULT_RESEND_ID;
		this.updatesEnabled = DEFAULT_UPDATES_ENABLED;
	}

	/**
	 * Only fromJson calls this constructor; it stores the parsed values without checks.
	 */
	private ResendConfig(@NonNull String resendId, boolean updatesEnabled)
	{
		this.resendId = resendId;
		this.updatesEnabled = updatesEnabled;
	}

	/**
	 * Default
	 */
	@NonNull
	public static ResendSettings defaults()
	{
		return new ResendConfig();
	}

	@NonNull
	public static ResendSettings fromJson(@NonNull JsonMap json)
	{
		// These key names must match the ones in toJson so that a serialized instance reads back
		// unchanged.
		String resendId = json.getString("resend_id", DEFAULT_RESEND_ID);
		boolean updatesEnabled = json.getBoolean("updates_enabled", DEFAULT_UPDATES_ENABLED);

		return new ResendConfig(resendId, updatesEnabled);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		json.setString("resend_id", resendId);
		json.setBoolean("updates_enabled", updatesEnabled);

		return json;
	}

	@Override
	@NonNull
	public String getResendId()
	{
		return resendId;
	}

	@Override
	public boolean isUpdatesEnabled()
	{
		return updatesEnabled;
	}
}

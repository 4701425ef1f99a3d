/*
 * Holds the enabled flag, a list of source names and an app identifier read from a JSON map.
 * fromJson() turns the sources list into a String array and falls back to the built-in two-entry
 * list when no list comes back. toJson() turns the array back into a list under the same key.
 */
package app.config;

import json.Json;
import json.JsonList;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import util.ParseUtil;

@AnyThread
public final class SourcesConfig implements SourcesSettings
{
	private static final boolean DEFAULT_ENABLED = true;    //enabled = true,       bool
	private static final String DEFAULT_APP_ID = "";    //app_id = ""           str

	private final boolean enabled;
	/**
	 * getSources hands out this same array without copying it, so this instance and its callers
	 * share it.
	 */
	private final String[] sources;
	@NonNull
	private final String appId;

	private SourcesConfig()
	{
		this.enabled = DEFAULT_ENABLED;
		this.sources = new String[]{"facebook", "instagram"};
		this.appId = DEFAULT_APP_ID;
	}

	private SourcesConfig(boolean enabled, @NonNull String[] sources, @NonNull String appId)
	{
		this.enabled = enabled;
		this.sources = sources;
		this.appId = appId;
	}


	/**
	 * Default
	 */
	@NonNull
	public static SourcesSettings defaults()
	{
		return new SourcesConfig();
	}

	@NonNull
	public static SourcesSettings fromJson(@NonNull JsonMap json)
	{
		boolean enabled = json.getBoolean("enabled", DEFAULT_ENABLED);
		JsonList jsonList = json.getJsonList("sources", false);
		String[] sources;

		// A null list falls back to the same built-in entries as the no-argument constructor, so
		// the two literals must be edited together.
		if (jsonList != null) {
			sources = ParseUtil.toStringArray(jsonList);
		} else {
			sources = new String[]{"facebook", "instagram"};
		}

		String appId = json.getString("app_id", DEFAULT_APP_ID);

		return new SourcesConfig(enabled, sources, appId);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		json.setBoolean("enabled", enabled);
		json.setJsonList("sources", ParseUtil.toJsonList(sources));
		json.setString("app_id", appId);

		return json;
	}

	@Override
	@NonNull
	public String[] getSources()
	{
		return sources;
	}

	@Override
	@NonNull
	public String getAppId()
	{
		return appId;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
}

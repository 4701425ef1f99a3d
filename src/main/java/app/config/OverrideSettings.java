/*
 * Read-only view of the override settings, giving the identifier overrides and the SDK-disabled
 * flag.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface OverrideSettings
{

	@NonNull
	JsonMap toJson();

	@NonNull
	String getAppIdOverride();

	@NonNull
	String getDeviceIdOverride();

	boolean isSdkDisabled();

}

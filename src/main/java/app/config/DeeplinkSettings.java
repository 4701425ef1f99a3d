/*
 * Read-only view of the deeplink settings, with the wait given in milliseconds.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface DeeplinkSettings
{

	@NonNull
	JsonMap toJson();

	long getInstallDeeplinkWaitMillis();

	boolean isKillOnClick();

}

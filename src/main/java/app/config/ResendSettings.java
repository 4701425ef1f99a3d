/*
 * Read-only view of the resend identifier and the updates-enabled flag.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface ResendSettings
{

	@NonNull
	JsonMap toJson();

	@NonNull
	String getResendId();

	boolean isUpdatesEnabled();

}

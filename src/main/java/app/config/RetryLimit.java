/*
 * Read-only view of a retry limit: enabled flag, retry count and timeout in milliseconds.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface RetryLimit
{

	@NonNull
	JsonMap toJson();

	long getTimeoutMillis();

	int getRetries();

	boolean isEnabled();

}

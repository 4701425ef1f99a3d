/*
 * Read-only view of a retry policy: enabled flag, retry count, and timeout and retry wait in
 * milliseconds.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface RetryPolicy
{
	@NonNull
	JsonMap toJson();

	long getTimeoutMillis();

	int getRetries();

	long getRetryWaitMillis();

	boolean isEnabled();

}

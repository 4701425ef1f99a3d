/*
 * Holds a retry policy read from a JSON map: an enabled flag, a retry count, and a retry wait and
 * timeout in seconds. It reads and writes the same four keys and defaults as RetryLimitConfig, and
 * also exposes the retry wait converted to milliseconds. Instances are immutable. fromJson()
 * passes each default constant as the fallback for its key, and toJson() writes all four keys
 * back.
 */
package app.config;

import json.Json;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import util.TimeUtil;

@AnyThread
public final class RetryPolicyConfig implements RetryPolicy
{
	private static final boolean DEFAULT_ENABLED = true;        //enabled = true,       bool
	private static final int DEFAULT_RETRIES = 1;            //retries = 1,          int
	private static final double DEFAULT_RETRY_WAIT = 1.0;       //retry_wait = 1,       float
	private static final double DEFAULT_TIMEOUT = 10.0;          //timeout = 10          float

	private final boolean enabled;
	private final int retries;
	/**
	 * Seconds. getRetryWaitMillis converts it through TimeUtil.secondsToMillis on each call.
	 */
	private final double retryWait;
	private final double timeout;

	private RetryPolicyConfig()
	{
		this.enabled = DEFAULT_ENABLED;
		this.retries = DEFAULT_RETRIES;
		this.retryWait = DEFAULT_RETRY_WAIT;
		this.timeout = DEFAULT_TIMEOUT;
	}

	private RetryPolicyConfig(boolean enabled, int retries, double retryWait, double timeout)
	{
		this.enabled = enabled;
		this.retries = retries;
		this.retryWait = retryWait;
		this.timeout = timeout;
	}

	/**
	 * Default
	 */
	@NonNull
	public static RetryPolicy defaults()
	{
		return new RetryPolicyConfig();
	}

	@NonNull
	public static RetryPolicy fromJson(@NonNull JsonMap json)
	{
		boolean enabled = json.getBoolean("enabled", DEFAULT_ENABLED);
		// Stored as given with no bound check, so zero or negative retry counts reach callers of
		// getRetries.
		int retries = json.getInt("retries", DEFAULT_RETRIES);
		double retryWait = json.getDouble("retry_wait", DEFAULT_RETRY_WAIT);
		double timeout = json.getDouble("timeout", DEFAULT_TIMEOUT);

		return new RetryPolicyConfig(enabled, retries, retryWait, timeout);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		// Writes the same keys that fromJson reads, so serializing and re-parsing gives the same
		// values.
		JsonMap json = Json.build();
		json.setBoolean("enabled", enabled);
		json.setInt("retries", retries);
		json.setDouble("retry_wait", retryWait);
		json.setDouble("timeout", timeout);
		return json;
	}

	/**
	 * Gets the timeout.
	 *
	 * @return The timeout in milliseconds
	 */
	@Override
	public long getTimeoutMillis()
	{
		return TimeUtil.secondsToMillis(timeout);
	}

	@Override
	public int getRetries()
	{
		return retries;
	}

	/**
	 * Gets the retry wait.
	 *
	 * @return The retry wait in milliseconds
	 */
	@Override
	public long getRetryWaitMillis()
	{
		return TimeUtil.secondsToMillis(retryWait);
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

}

/*
 * Holds a retry limit read from a JSON map: an enabled flag, a retry count, a retry wait and a
 * timeout, the last two in seconds. Instances are immutable. fromJson() reads the keys enabled,
 * retries, retry_wait and timeout, passing the default constants as fallbacks, and toJson() writes
 * all four keys back.
 */
package app.config;

import json.Json;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import util.TimeUtil;

@AnyThread
public final class RetryLimitConfig implements RetryLimit
{
	private static final boolean DEFAULT_ENABLED = true;        //enabled = true,       bool
	private static final int DEFAULT_RETRIES = 1;            //retries = 1,          int
	private static final double DEFAULT_RETRY_WAIT = 1.0;       //retry_wait = 1,       float
	private static final double DEFAULT_TIMEOUT = 10.0;          //timeout = 10          float

	private final boolean enabled;
	private final int retries;
	/**
	 * Seconds, as read from retry_wait; toJson writes it back.
	 */
	private final double retryWait;
	/**
	 * Seconds. getTimeoutMillis converts it on each call, so the default of 10.0 goes to
	 * TimeUtil.secondsToMillis unless the map holds another timeout.
	 */
	private final double timeout;

	private RetryLimitConfig()
	{
		this.enabled = DEFAULT_ENABLED;
		this.retries = DEFAULT_RETRIES;
		this.retryWait = DEFAULT_RETRY_WAIT;
		this.timeout = DEFAULT_TIMEOUT;
	}

	private RetryLimitConfig(boolean enabled, int retries, double retryWait, double timeout)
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
	public static RetryLimit defaults()
	{
		return new RetryLimitConfig();
	}

	@NonNull
	public static RetryLimit fromJson(@NonNull JsonMap json)
	{
		boolean enabled = json.getBoolean("enabled", DEFAULT_ENABLED);
		// Read as an int and stored with no bound check, so zero or negative counts pass through
		// to getRetries.
		int retries = json.getInt("retries", DEFAULT_RETRIES);
		double retryWait = json.getDouble("retry_wait", DEFAULT_RETRY_WAIT);
		double timeout = json.getDouble("timeout", DEFAULT_TIMEOUT);

		return new RetryLimitConfig(enabled, retries, retryWait, timeout);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		json.setBoolean("enabled", enabled);
		json.setInt("retries", retries);
		json.setDouble("retry_wait", retryWait);
		json.setDouble("timeout", timeout);
		return json;
	}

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

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
}

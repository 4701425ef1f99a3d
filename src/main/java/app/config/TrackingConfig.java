/*
 * Holds tracking settings read from a JSON map: a tracking wait and a seconds-per-request value,
 * both in seconds, the nested URL settings and a retry waterfall. The waterfall is kept as the raw
 * JSON list, so toJson() writes it back unchanged while getRetryWaterfallMillis() parses it on
 * every call. fromJson() builds the URL settings from the nested urls map through
 * UrlConfig.fromJson(), and toJson() nests them back under the same key.
 */
package app.config;

import json.Json;
import json.JsonList;
import json.JsonLists;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.List;
import util.ParseUtil;
import util.TimeUtil;

@AnyThread
public final class TrackingConfig implements TrackingSettings
{
	private static final double DEFAULT_TRACKING_WAIT = 10.0;
	private static final double DEFAULT_SECONDS_PER_REQUEST = 0.0;

	private final double trackingWait;
	private final double secondsPerRequest;
	@NonNull
	private final UrlSettings urls;
	@NonNull
	private final JsonList retryWaterfall;

	/**
	 * Keeps, in order, each entry for which getDouble returns non-null. If none remain, which
	 * includes an empty list, it uses the fixed steps of 7, 30, 300 and 1800 seconds.
	 */
	private double[] parseWaterfall()
	{
		List<Double> list = new ArrayList<>();
		for (int i = 0; i < retryWaterfall.length(); i++) {
			Double seconds = retryWaterfall.getDouble(i, null);
			if (seconds != null) list.add(seconds);
		}
		if (list.isEmpty()) {
			return new double[]{7.0, 30.0, 300.0, 1800.0};
		}

		return ParseUtil.toDoubleArray(list);
	}

	private TrackingConfig()
	{
		this.trackingWait = DEFAULT_TRACKING_WAIT;
		this.secondsPerRequest = DEFAULT_SECONDS_PER_REQUEST;
		this.urls = UrlConfig.defaults();
		this.retryWaterfall = JsonLists.build();
	}

	private TrackingConfig(double trackingWait, double secondsPerRequest, @NonNull UrlSettings urls, @NonNull JsonList retryWaterfall)
	{
		this.trackingWait = trackingWait;
		this.secondsPerRequest = secondsPerRequest;
		this.urls = urls;
		this.retryWaterfall = retryWaterfall;
	}

	/**
	 * Default
	 */
	@NonNull
	public static TrackingSettings defaults()
	{
		return new TrackingConfig();
	}

	@NonNull
	public static TrackingSettings fromJson(@NonNull JsonMap json)
	{
		double trackingWait = json.getDouble("tracking_wait", DEFAULT_TRACKING_WAIT);
		double secondsPerRequest = json.getDouble("seconds_per_request", DEFAULT_SECONDS_PER_REQUEST);
		UrlSettings urlSettings = UrlConfig.fromJson(json.getJsonMap("urls", true));
		JsonList retryWaterfall = json.getJsonList("retry_waterfall", true);

		return new TrackingConfig(trackingWait, secondsPerRequest, urlSettings, retryWaterfall);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		json.setDouble("tracking_wait", trackingWait);
		json.setDouble("seconds_per_request", secondsPerRequest);
		json.setJsonMap("urls", urls.toJson());
		json.setJsonList("retry_waterfall", retryWaterfall);

		return json;
	}

	@Override
	@NonNull
	public UrlSettings getUrls()
	{
		return urls;
	}

	/**
	 * Gets the seconds per request
	 *
	 * @return The seconds per request in milliseconds, or -1 if it is negative
	 */
	@Override
	public long getSecondsPerRequestMillis()
	{
		// The default of zero is not negative, so it goes through the conversion. For example,
		// -3.0 returns -1.
		return secondsPerRequest < 0.0 ? -1 : TimeUtil.secondsToMillis(secondsPerRequest);
	}

	@Override
	@NonNull
	public long[] getRetryWaterfallMillis()
	{
		// The list is parsed again on each call, so every call returns a new array.
		double[] retryWaterfall = parseWaterfall();
		long[] waterfallMillis = new long[retryWaterfall.length];
		for (int x = 0; x < retryWaterfall.length; x += 1) {
			// Rounds to the nearest millisecond. For example, 1.2345 s becomes 1234.5 and rounds
			// to 1235. The fallback steps give 7000, 30000, 300000 and 1800000.
			waterfallMillis[x] = Math.round(retryWaterfall[x] * 1000);
		}
		return waterfallMillis;
	}

	/**
	 * Gets the tracking wait in milliseconds
	 *
	 * @return The tracking wait
	 */
	@Override
	public long getTrackingWaitMillis()
	{
		return TimeUtil.secondsToMillis(trackingWait);
	}

}

/*
 * Read-only view of the tracking settings: the URL settings plus each time value in milliseconds.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface TrackingSettings
{

	@NonNull
	JsonMap toJson();

	@NonNull
	UrlSettings getUrls();

	long getSecondsPerRequestMillis();

	@NonNull
	long[] getRetryWaterfallMillis();

	long getTrackingWaitMillis();
}

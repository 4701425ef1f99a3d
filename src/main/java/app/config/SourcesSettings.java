/*
 * Read-only view of the source settings: enabled flag, source names and app identifier.
 */
package app.config;

import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface SourcesSettings
{

	@NonNull
	JsonMap toJson();

	@NonNull
	String[] getSources();

	@NonNull
	String getAppId();

	boolean isEnabled();

}

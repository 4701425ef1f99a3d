/*
 * Fetches segment sets over HTTP on the agent's worker. It keeps the whole answer under "fetched"
 * and the values the app activated under "active", both in one preferences file. A fetch adds
 * apiKey and installId query parameters and retries once, after half a second, on a failed or
 * unparsable answer. On success it compares each registered spec's fetched set with its active one
 * to report a change or no change. getValues reads only the active set, so new values become
 * visible only after activate copies the fetched set over.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.FetchCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches the segments from the segmentation URL (a JSON object of segment sets, each a JSON object of string
 * values, e.g. {"PUBLISHER": {"tier": "gold"}}), keeps the fetched answer and the activated values in the app's
 * preferences, and tells the registered callbacks.
 */
public final class SegmentationManager {
    private static final String TAG = "SegmentationManager";
    private static final String STORE = "analytics_segments";
    /**
     * Counts the first try. If attempt 1 fails, attempt 2 is scheduled; if attempt 2 fails,
     * onFetchError(false) is sent and fetching stops.
     */
    private static final int ATTEMPTS = 2;
    private static final long RETRY_MILLIS = 500;
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static SegmentationManager instance;

    public final Fetcher fetcher = new Fetcher();
    /**
     * A copy-on-write list, so loops in fetch and tell on the worker are not disturbed by
     * registrations added from another thread.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private SegmentationManager() {
    }

    public static synchronized SegmentationManager getInstance() {
        if (instance == null) {
            instance = new SegmentationManager();
        }
        return instance;
    }

    /** The callback is told about fetches and activations of the spec's segments, on the agent's worker. */
    public void registerCallback(FetchCallback callback, SegmentationSpec spec, Handler handler) {
        registrations.add(new Registration(callback, spec));
    }

    /** The activated values of the spec, empty when none are. */
    public Map<String, String> getValues(SegmentationSpec spec) {
        Map<String, String> values = new HashMap<>();
        // read gives an empty object when there is no context, nothing is stored or the stored
        // text does not parse. In those cases no set is found and the map stays empty.
        JSONObject set = read("active").optJSONObject(spec.name);
        if (set != null) {
            for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, set.optString(key));
            }
        }
        return values;
    }

    /** Makes the last fetched values of the spec the active ones. */
    public void activate(SegmentationSpec spec) {
        JSONObject active = read("active");
        try {
            // If the last fetch had no set for this spec, optJSONObject gives null, and org.json's
            // put with a null value removes the key. Activating then clears the spec's active
            // values.
            active.put(spec.name, read("fetched").optJSONObject(spec.name));
        } catch (JSONException e) {
            Logger.error(TAG, "Activation failed: " + e);
        }
        write("active", active);
        tell(spec, callback -> callback.onActivateComplete(false));
    }

    public final class Fetcher {
        /** Fetches on the agent's worker and returns at once. */
        public void startFetch() {
            AgentImpl.getInstance().submit(() -> fetch(1));
        }
    }

    private void fetch(int attempt) {
        String url = Settings.getInstance().segmentationUrl;
        // Checked first because the install id and the preferences both need a context. This path
        // does not retry, and a null spec in tell reaches every registration.
        if (url == null || ContextHolder.getContext() == null) {
            Logger.warn(TAG, "No segmentation URL or context: nothing fetched");
            tell(null, callback -> callback.onFetchError(false));
            return;
        }
        // appendQueryParameter encodes the key and install id, so characters in them cannot break
        // the query string.
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("apiKey", Settings.getInstance().apiKey)
                .appendQueryParameter("installId", InstallIds.getInstallId()).build();
        Http answer = Http.request("GET", uri.toString(), null);
        JSONObject fetched = null;
        try {
            // Only a 2xx body is parsed. An error status or the -1 failure code leaves fetched
            // null, which counts as a failed attempt.
            fetched = answer.ok() ? new JSONObject(answer.body) : null;
        } catch (JSONException e) {
            Logger.error(TAG, "Bad segments: " + e);
        }
        if (fetched == null) {
            boolean retrying = attempt < ATTEMPTS;
            tell(null, callback -> callback.onFetchError(retrying));
            if (retrying) {
                // The next attempt goes to the agent's delayed scheduler instead of sleeping here,
                // so the worker stays free during the pause.
                AgentImpl.getInstance().schedule(() -> fetch(attempt + 1), RETRY_MILLIS);
            }
            return;
        }
        // The whole answer is stored before the comparison, so a later activate of any spec,
        // registered or not, uses this fetch.
        write("fetched", fetched);
        JSONObject active = read("active");
        for (Registration registration : registrations) {
            String name = registration.spec.name;
            // Compares string forms. String.valueOf(null) is "null", so a set missing from both
            // counts as no change, while a set present in active but missing from fetched counts
            // as a change.
            boolean same = String.valueOf(fetched.optJSONObject(name)).equals(String.valueOf(active.optJSONObject(name)));
            registration.run(same ? FetchCallback::onFetchNoChange : FetchCallback::onFetchSuccess);
        }
    }

    private void tell(SegmentationSpec spec, Call call) {
        for (Registration registration : registrations) {
            // A null spec means every registration; otherwise the names must match exactly.
            if (spec == null || registration.spec.name.equals(spec.name)) {
                registration.run(call);
            }
        }
    }

    private static SharedPreferences prefs() {
        Context context = ContextHolder.getContext();
        return context == null ? null : context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static JSONObject read(String key) {
        try {
            return new JSONObject(prefs() == null ? "{}" : prefs().getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void write(String key, JSONObject value) {
        prefs().edit().putString(key, value.toString()).commit();
    }

    private interface Call {
        void on(FetchCallback callback);
    }

    private static final class Registration {
        final FetchCallback callback;
        final SegmentationSpec spec;

        Registration(FetchCallback callback, SegmentationSpec spec) {
            this.callback = callback;
            this.spec = spec;
        }

        void run(Call call) {
            call.on(callback);
        }
    }
}

package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Keeps the built reports until the report server has taken them, and sends them. Publishes each answer's status.
 */
public final class ReportingProvider extends Provider<Integer> {
    private static final String TAG = "ReportingProvider";
    private static final String STORE = "analytics_reports";
    private volatile boolean started;
    /**
     * Only its last six digits go into the key; it orders reports stored within the same
     * millisecond.
     */
    private int sequence;

    /** Starts sending: the reports kept from earlier runs are sent once the agent has started. */
    public void start() {
        // Set before the flush is queued, so the flush on the worker sees it.
        started = true;
        AgentImpl agent = AgentImpl.getInstance();
        agent.submit(() -> flush(agent));
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** Stores a report; keys sort in the order the reports were made. */
    void store(Context context, JSONObject report) {
        // e.g. time 1700000000123 and sequence 42 give "1700000000123-000042"; zero padding makes
        // string order match creation order.
        String key = String.format(Locale.US, "%013d-%06d", System.currentTimeMillis(), sequence++ % 1000000);
        // commit is synchronous, so the report is on disk when store returns.
        store(context).edit().putString(key, report.toString()).commit();
    }

    /**
     * Sends the stored reports oldest first, deleting each that the server took; at the first failure the rest
     * stay for the next attempt (next session end or next start). Runs on the agent's worker.
     */
    void flush(AgentImpl agent) {
        Context context = agent.context;
        String url = Settings.getInstance().reportUrl;
        // Before start, or without a context, reports stay stored and nothing is sent.
        if (!started || context == null) {
            return;
        }
        if (url == null) {
            Logger.warn(TAG, "No report URL set: reports are kept");
            return;
        }
        // With pinning on only an https URL is used; otherwise every report stays stored.
        if (agent.sslPinning && !url.startsWith("https:")) {
            Logger.warn(TAG, "SSL pinning is on but the report URL is not https: reports are kept");
            return;
        }
        // Publishes a fresh connectivity check first, so the observer read below reflects it.
        ComponentRegistry.getInstance().networkProvider.publish(isConnected(context));
        // Only an explicit false stops sending; a null observed value lets it go ahead.
        if (Boolean.FALSE.equals(ConfigValues.getInstance().networkObserver.get())) {
            Logger.info(TAG, "No network: reports are kept");
            return;
        }
        SharedPreferences store = store(context);
        // A sorted copy of the keys: oldest first, and removing keys while looping does not affect
        // it.
        for (String key : new TreeSet<>(store.getAll().keySet())) {
            Http answer = Http.request("POST", url, store.getString(key, "{}"));
            if (answer.ok()) {
                store.edit().remove(key).commit();
            }
            // Every answer's status is published, failures included.
            publish(answer.code);
            if (agent.reportListener != null) {
                agent.reportListener.onReport(answer.ok(), answer.code);
            }
            // Stopping at the first failure keeps the order: no report is sent before an older one
            // that is still stored.
            if (!answer.ok()) {
                Logger.warn(TAG, "Report not taken (" + answer.code + "): kept for later");
                return;
            }
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Without a ConnectivityManager the device counts as connected.
        return manager == null || (info != null && info.isConnected());
    }
}

/*
 * Singleton agent whose public calls run on the caller's thread: they check initialized, copy the
 * params and read both clocks, then queue a task on a single daemon worker. Each task, whether
 * queued here or a nested Task passed to submit, runs through runLocked under the agent's own
 * monitor, which onCrash also takes, so tasks and the crash path never run at the same time, and a
 * RuntimeException is logged without stopping later tasks. Tasks persist the user data,
 * attributes, session count and paused session in preferences and publish changes through
 * ComponentRegistry providers, and buildReport reads values back from ConfigValues observers.
 * StartupTask sets the context, so tasks that touch preferences fail and are logged until it has
 * run.
 */
package core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.AgentConfig;
import analytics.AnalyticsEvent;
import analytics.EventResult;
import analytics.FlurryModule;
import analytics.GppConsent;
import analytics.Platform;
import analytics.PrivacyInfo;
import analytics.ReportListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The analytics agent. Its tasks run in order on one worker thread and work on the agent's state: the current
 * session with its events and errors, the user data, the attributes and the settings, kept in the app's
 * preferences where they outlive the process. Sessions follow the app's activities: a session starts with the
 * first activity (when auto start is on) and ends once the app has stayed in the background for the continue
 * window; its report is then built, stored and sent by the {@link ReportingProvider}.
 */
public final class AgentImpl {
    private static final String TAG = "FlurryAgentImpl";
    private static final String PREFS = "analytics_agent";
    private static final String OPEN_SESSION = "open_session";
    /**
     * Used only to choose logEvent's return value; an event with more params is still recorded
     * with all of them.
     */
    public static final int MAX_PARAMS = 10;
    /**
     * The breadcrumb deque never grows past this size; LogBreadcrumbTask drops the oldest entry
     * first.
     */
    private static final int MAX_BREADCRUMBS = 10;
    /**
     * recordError keeps at most this many of the top stack frames.
     */
    private static final int MAX_FRAMES = 50;

    /**
     * This class only reads the flag: while it is false, the caller-side methods queue nothing and
     * return failure or nothing.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AgentImpl INSTANCE = new AgentImpl();

    public List<FlurryModule> modules = new ArrayList<>();

    /**
     * One daemon thread, so tasks run strictly in the order they are queued and the thread never
     * keeps the process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "analytics-agent");
        thread.setDaemon(true);
        return thread;
    });

    // State below is used on the worker under the agent's lock.
    Context context;
    ReportListener reportListener;
    /**
     * Volatile because the main thread reads it for the delayed end check in onActivityPaused
     * while the worker writes it.
     */
    volatile long continueSessionMillis = 10000;
    boolean sslPinning;
    private boolean continueOnRestart = true;
    private boolean includeBackgroundSessions;
    private boolean skipBackgroundInit;
    private boolean dataSaleOptOut;
    private int platform = Platform.DEFAULT;
    private String versionName;
    /**
     * Volatile because getSessionCount reads it on the caller's thread without the lock.
     */
    private volatile int sessionCount;
    private Handler mainHandler;
    private Application lifecycleApp;
    /**
     * Null between sessions; events and errors logged then go to the pending arrays and are moved
     * into the next session when it starts.
     */
    private Session current;
    private final JSONArray pendingEvents = new JSONArray();
    private final JSONArray pendingErrors = new JSONArray();
    /**
     * Keyed by name, so only one timed event per name is open at a time; each value is the same
     * object held in the events array, so ending it edits the recorded event in place.
     */
    private final Map<String, JSONObject> openTimedEvents = new HashMap<>();
    private String origin;
    private String deeplink;
    private JSONObject sessionProperties = new JSONObject();
    private final ArrayDeque<JSONObject> breadcrumbs = new ArrayDeque<>();
    private String userId;
    private int age;
    /**
     * -1 means unknown; saveUser leaves any negative gender out of the stored user.
     */
    private int gender = -1;
    private Map<String, List<String>> userProperties = new LinkedHashMap<>();
    private JSONObject attributes = new JSONObject();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread.UncaughtExceptionHandler crashHandler;

    private AgentImpl() {
    }

    public static AgentImpl getInstance() {
        return INSTANCE;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Queues the task; tasks run one after the other in the order queued. */
    public void submit(Runnable task) {
        // Any Runnable, including the nested Task classes, runs inside runLocked.
        worker.execute(() -> runLocked(task));
    }

    void schedule(Runnable task, long delayMillis) {
        // The delay is counted by the worker's executor, not by the main looper.
        worker.schedule(() -> runLocked(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void runLocked(Runnable task) {
        // The agent's monitor, shared with onCrash, so a crash being stored never sees a task
        // halfway through.
        synchronized (this) {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, "Task failed: " + e);
            }
        }
    }

    // ---- calls made on the caller's thread ----

    /**
     * Records a free-form event. timed with begin starts a timed event, timed without begin ends one (merging
     * the params in), and not timed logs a plain event.
     */
    public EventResult logEvent(String name, Map<String, String> params, boolean timed, boolean begin, String id) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to logEvent. Flurry is not initialized");
            return EventResult.kFlurryEventFailed;
        }
        if (TextUtils.isEmpty(name)) {
            Logger.error(TAG, "Event name was empty");
            return EventResult.kFlurryEventFailed;
        }
        // A private copy, so changes the caller makes after returning never reach the queued task.
        Map<String, String> copy = params == null ? new HashMap<>() : new HashMap<>(params);
        // The wall time stamps the event; elapsed realtime measures durations and does not jump
        // when the clock is changed.
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // timed=true, begin=false ends the open timed event of this name. Recorded is returned at
        // once, even when no such event is open; the worker then only logs a warning.
        if (timed && !begin) {
            submit(() -> endTimedEvent(name, copy, null, null, elapsed));
            return EventResult.kFlurryEventRecorded;
        }
        submit(() -> recordEvent(name, copy, wall, elapsed, timed, id));
        // For example, 11 params give kFlurryEventParamsCountExceeded, but all 11 are still
        // recorded by the task queued above.
        return copy.size() > MAX_PARAMS ? EventResult.kFlurryEventParamsCountExceeded : EventResult.kFlurryEventRecorded;
    }

    public EventResult logEventWithParam(String name, String param) {
        // The single value is stored under the key "param".
        return logEvent(name, Collections.singletonMap("param", param), false, false, null);
    }

    public EventResult logEventWithIdentifier(String name, Map<String, String> params, String id) {
        return logEvent(name, params, false, false, id);
    }

    public void endEventWithValue(String name, String value) {
        endTimed(name, null, value, null);
    }

    public void endEventWithIdentifier(String name, Map<String, String> params, String id) {
        endTimed(name, params, null, id);
    }

    private void endTimed(String name, Map<String, String> params, String value, String id) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to endTimedEvent. Flurry is not initialized");
            return;
        }
        Map<String, String> copy = params == null ? new HashMap<>() : new HashMap<>(params);
        long elapsed = SystemClock.elapsedRealtime();
        submit(() -> endTimedEvent(name, copy, value, id, elapsed));
    }

    public int getSessionCount() {
        return sessionCount;
    }

    /** The current session's id, null between sessions. */
    public String getSessionId() {
        // Reads ConfigValues' session observer rather than the current field, and takes no lock.
        return ConfigValues.getInstance().sessionObserver.get();
    }

    public String getInstallId() {
        return InstallIds.getInstallId();
    }

    public void updatePrivacyInfo(PrivacyInfo info) {
        ComponentRegistry.getInstance().privacyProvider.updatePrivacyInfo(info);
    }

    public void setLogEnabled(boolean enabled) {
        if (enabled) {
            Logger.enableLogging();
        } else {
            Logger.disableLogging();
        }
    }

    public void setLogLevel(int level) {
        Logger.setLogLevel(level);
    }

    public void logAttribute(String key, String value, Map<String, String> params) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to logAttribute. Flurry is not initialized");
            return;
        }
        // A null value or null params leaves that key out of the attribute object.
        JSONObject attribute = json("value", value, "params", params == null ? null : new JSONObject(params));
        submit(() -> {
            put(attributes, key, attribute);
            // commit writes synchronously on the worker, so the attributes are on disk before the
            // next task runs.
            prefs(context).edit().putString("attributes", attributes.toString()).commit();
        });
    }

    public void reportError(String id, String message, String errorClass, Map<String, String> params, StackTraceElement[] stack) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to onError. Flurry is not initialized");
            return;
        }
        Map<String, String> copy = params == null ? new HashMap<>() : new HashMap<>(params);
        // The time is taken at the call, not when the worker gets round to the task.
        long time = System.currentTimeMillis();
        submit(() -> recordError(id, message, errorClass, copy, stack, time));
    }

    /** Starts a session now, unless one is running. */
    public void startSession(Context ctx) {
        submit(() -> {
            // A running session is left alone, so repeated calls start at most one session.
            if (current != null) {
                return;
            }
            // Only a published TRUE counts as foreground; null, before any activity event, counts
            // as background.
            boolean foreground = Boolean.TRUE.equals(ConfigValues.getInstance().appStateObserver.get());
            if (skipBackgroundInit && !foreground) {
                Logger.info(TAG, "No session started in the background: skipBackgroundInit is on");
                return;
            }
            // When the app is not in the foreground, the session is marked as a background one.
            startNewSession(!foreground);
        });
    }

    // ---- work done on the worker ----

    private void startup(Context ctx, List<FlurryModule> startModules) {
        // Prefers the application context so the agent does not hold an activity.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mainHandler = new Handler(Looper.getMainLooper());
        SharedPreferences prefs = prefs(context);
        // Startup can run more than once: the in-memory session, timed events, breadcrumbs and
        // session origin are dropped without a report, while an open session kept in preferences
        // is dealt with at the next session start.
        current = null;
        openTimedEvents.clear();
        breadcrumbs.clear();
        endSessionState();
        includeBackgroundSessions = false;
        versionName = null;
        // The count survives restarts, so the next session's number continues from the stored
        // value.
        sessionCount = prefs.getInt("session_count", 0);
        dataSaleOptOut = prefs.getBoolean("data_sale_opt_out", false);
        attributes = parse(prefs.getString("attributes", null));
        JSONObject user = parse(prefs.getString("user", null));
        // optString with a null fallback keeps a missing id null instead of turning it into an
        // empty string.
        userId = user.optString("id", null);
        age = user.optInt("age");
        gender = user.optInt("gender", -1);
        userProperties = new LinkedHashMap<>();
        JSONObject properties = user.optJSONObject("properties");
        // A user without stored properties gives an empty iterator, so the map stays empty.
        for (Iterator<String> keys = properties == null ? Collections.emptyIterator() : properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            userProperties.put(key, toList(properties.optJSONArray(key)));
        }
        ComponentRegistry registry = ComponentRegistry.getInstance();
        // The identity, locale, device, consent and app-state values are published once here;
        // buildReport later reads them back from the ConfigValues observers.
        registry.installProvider.publish(InstallIds.getInstallId());
        registry.localeProvider.publish(Locale.getDefault().getLanguage() + '-' + Locale.getDefault().getCountry());
        registry.deviceProvider.publish(json("model", Build.MODEL, "manufacturer", Build.MANUFACTURER,
                "osVersion", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT));
        registry.consentProvider.publish(dataSaleOptOut);
        registry.sessionProvider.publish(null);
        registry.appStateProvider.publish(false);
        // Stores the loaded user again and publishes it, so the user observer holds it before any
        // report is built.
        saveUser();
        publishConfig();
        // The lifecycleApp check registers the callbacks only once per Application, even when
        // startup runs again.
        if (context instanceof Application && lifecycleApp != context) {
            lifecycleApp = (Application) context;
            lifecycleApp.registerActivityLifecycleCallbacks(new Lifecycle());
        }
        // Modules start on the worker and under the lock, after the stored state is loaded.
        for (FlurryModule module : startModules) {
            module.init(context);
        }
    }

    private void onResume(long elapsed) {
        Session session = current;
        // With a 10000 ms window, paused at elapsed 50000 and resumed at 58000, the 8000 ms gap
        // keeps the session; resumed at 61000, the session ends at 50000, when it was paused.
        if (session != null && session.paused) {
            if (elapsed - session.pausedAt >= continueSessionMillis) {
                endSession(session.pausedAt);
            } else {
                session.paused = false;
            }
        }
        // A new session starts on resume only when the session provider's autoStart flag is set;
        // this also covers the session just ended above.
        if (current == null && ComponentRegistry.getInstance().sessionProvider.autoStart) {
            startNewSession(false);
        }
    }

    private void onPause(long elapsed) {
        // The running session is snapshotted to preferences at each pause, so a process that dies
        // while paused leaves it for resumeOrCloseStoredSession to resume or report.
        if (current != null) {
            current.paused = true;
            current.pausedAt = elapsed;
            JSONObject snapshot = buildReport(current, elapsed - current.startElapsed);
            // pausedAt in the snapshot is wall time, unlike the elapsed pausedAt kept in memory,
            // because elapsed realtime does not carry over a reboot.
            put(snapshot, "pausedAt", System.currentTimeMillis());
            prefs(context).edit().putString(OPEN_SESSION, snapshot.toString()).commit();
        }
    }

    private void startNewSession(boolean background) {
        // Without a context, before startup has run, no session can start.
        if (context == null) {
            return;
        }
        // A session stored by an earlier process is dealt with first; if it is resumed, current is
        // set and no new session starts.
        resumeOrCloseStoredSession();
        if (current != null) {
            return;
        }
        // The count is incremented and committed before the session exists, so the number is never
        // reused after a crash.
        sessionCount++;
        prefs(context).edit().putInt("session_count", sessionCount).commit();
        current = new Session(UUID.randomUUID().toString(), sessionCount, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), background);
        // Events and errors logged while no session ran become part of this session.
        moveAll(pendingEvents, current.events);
        moveAll(pendingErrors, current.errors);
        ComponentRegistry.getInstance().sessionProvider.publish(current.id);
        Logger.info(TAG, "Session " + current.count + " started: " + current.id);
    }

    /**
     * A session still open when the last process stopped goes on when continue-on-restart is on and it was paused
     * less than the continue window ago; otherwise its report is stored and sent.
     */
    private void resumeOrCloseStoredSession() {
        SharedPreferences prefs = prefs(context);
        // The stored copy is removed at once, so it is resumed or reported only once.
        JSONObject stored = parse(prefs.getString(OPEN_SESSION, null));
        prefs.edit().remove(OPEN_SESSION).commit();
        JSONObject session = stored.optJSONObject("session");
        // A missing, empty or unreadable snapshot has no session object, and nothing more is done.
        if (session == null) {
            return;
        }
        long pausedAt = stored.optLong("pausedAt");
        // pausedAt is dropped, so a report built from the snapshot does not carry it.
        stored.remove("pausedAt");
        // With a 10000 ms window, a session paused 4000 ms before now is resumed; one paused 12000
        // ms before, or any paused session when continue-on-restart is off, is sent as a report.
        if (continueOnRestart && System.currentTimeMillis() - pausedAt < continueSessionMillis) {
            // The start is moved back by the stored duration so durations keep running: duration
            // 4000 at elapsed 90000 gives startElapsed 86000.
            current = new Session(session.optString("id"), session.optInt("count"), session.optLong("start"),
                    SystemClock.elapsedRealtime() - session.optLong("duration"), session.optBoolean("background"));
            moveAll(stored.optJSONArray("events"), current.events);
            moveAll(stored.optJSONArray("errors"), current.errors);
            origin = session.optString("origin", null);
            deeplink = session.optString("deeplink", null);
            // A missing properties object becomes the text "null", which is not a JSON object, so
            // parse returns an empty one.
            sessionProperties = parse(String.valueOf(session.optJSONObject("properties")));
            ComponentRegistry.getInstance().sessionProvider.publish(current.id);
        } else {
            // The stored snapshot already has the report's shape, so it is stored and flushed as
            // it is.
            ComponentRegistry.getInstance().reportingProvider.store(context, stored);
            ComponentRegistry.getInstance().reportingProvider.flush(this);
        }
    }

    private void endSession(long endElapsed) {
        Session session = current;
        // Timed events still open are closed at the session's end time and reported with that
        // duration.
        for (JSONObject event : openTimedEvents.values()) {
            put(event, "duration", endElapsed - event.optLong("startElapsed"));
            event.remove("startElapsed");
        }
        openTimedEvents.clear();
        // Built before the session state is cleared, because buildReport reads origin, deeplink
        // and the session properties.
        JSONObject report = buildReport(session, endElapsed - session.startElapsed);
        current = null;
        endSessionState();
        prefs(context).edit().remove(OPEN_SESSION).commit();
        ComponentRegistry.getInstance().sessionProvider.publish(null);
        Logger.info(TAG, "Session " + session.count + " ended: " + session.id);
        ReportingProvider reporting = ComponentRegistry.getInstance().reportingProvider;
        // The report is stored first and then flushed, so it is still on disk if sending fails.
        reporting.store(context, report);
        reporting.flush(this);
    }

    private void endSessionState() {
        origin = null;
        deeplink = null;
        sessionProperties = new JSONObject();
    }

    private JSONObject buildReport(Session session, long duration) {
        ConfigValues values = ConfigValues.getInstance();
        // The location is refreshed so the report carries the latest fix when location reporting
        // is on.
        ComponentRegistry.getInstance().locationProvider.refresh(context);
        android.location.Location location = values.locationObserver.get();
        PrivacyInfo privacy = values.privacyObserver.get();
        JSONObject privacyJson = json("dataSaleOptOut", values.consentObserver.get());
        // The GPP string and section ids are added only when the privacy info given is a
        // GppConsent.
        if (privacy instanceof GppConsent) {
            put(privacyJson, "gpp", ((GppConsent) privacy).gppString);
            put(privacyJson, "gppSectionIds", new JSONArray(((GppConsent) privacy).sectionIds));
        }
        // Live state is deep-copied into the report, so later events cannot change a report
        // already stored; null values such as an unset origin are left out by json.
        return json("apiKey", Settings.getInstance().apiKey, "installId", values.installObserver.get(),
                "package", context.getPackageName(), "locale", values.localeObserver.get(), "platform", platform,
                "versionName", versionName, "device", values.deviceObserver.get(), "config", values.configObserver.get(),
                "session", json("id", session.id, "count", session.count, "start", session.startWall,
                        "duration", duration, "origin", origin, "deeplink", deeplink, "properties", copy(sessionProperties),
                        "background", session.background, "inMetrics", !session.background || includeBackgroundSessions,
                        "lastActivity", values.lifecycleObserver.get()),
                "events", copy(session.events), "errors", copy(session.errors), "attributes", copy(attributes),
                "user", values.userObserver.get(), "privacy", privacyJson,
                "location", location == null ? null : json("latitude", location.getLatitude(),
                        "longitude", location.getLongitude(), "accuracy", (double) location.getAccuracy()));
    }

    private JSONObject recordEvent(String name, Map<String, String> params, long wall, long elapsed, boolean timed, String id) {
        // A null id is left out of the event.
        JSONObject event = json("name", name, "params", new JSONObject(params), "time", wall, "id", id);
        if (timed) {
            put(event, "timed", true);
            put(event, "startElapsed", elapsed);
            openTimedEvents.put(name, event);
        }
        (current != null ? current.events : pendingEvents).put(event);
        ComponentRegistry.getInstance().eventProvider.publish(event);
        return event;
    }

    private void endTimedEvent(String name, Map<String, String> params, String value, String id, long elapsed) {
        // Removing the entry means each timed event can be ended once; a second end only logs a
        // warning.
        JSONObject event = openTimedEvents.remove(name);
        if (event == null) {
            Logger.warn(TAG, "No timed event " + name + " to end");
            return;
        }
        // The duration uses elapsed realtime: started at 10000 and ended at 13500, it is 3500 ms.
        put(event, "duration", elapsed - event.optLong("startElapsed"));
        event.remove("startElapsed");
        JSONObject eventParams = event.optJSONObject("params");
        // End-time params are merged into the start params; a key given at both times takes the
        // end value.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            put(eventParams, entry.getKey(), entry.getValue());
        }
        // A null value removes any "value" key, as JSONObject.put does with null.
        put(event, "value", value);
        if (id != null) {
            put(event, "id", id);
        }
    }

    private void recordError(String id, String message, String errorClass, Map<String, String> params,
                             StackTraceElement[] stack, long time) {
        JSONArray frames = new JSONArray();
        // At most 50 frames; a null stack gives an empty array.
        for (int i = 0; stack != null && i < Math.min(stack.length, MAX_FRAMES); i++) {
            frames.put(stack[i].toString());
        }
        // The breadcrumbs are copied as they stand now, so later breadcrumbs do not change this
        // error.
        JSONObject error = json("id", id, "message", message, "class", errorClass, "time", time,
                "params", new JSONObject(params), "stack", frames, "breadcrumbs", new JSONArray(breadcrumbs));
        (current != null ? current.errors : pendingErrors).put(error);
        ComponentRegistry.getInstance().errorProvider.publish(error);
    }

    /** Records the crash and stores the session's report at once, before the app's own handler runs. */
    private synchronized void onCrash(Throwable crash) {
        // Called on the crashing thread; it waits for any running task to finish, because it takes
        // the same monitor.
        recordError("uncaught", String.valueOf(crash.getMessage()), crash.getClass().getName(),
                Collections.emptyMap(), crash.getStackTrace(), System.currentTimeMillis());
        if (context == null) {
            return;
        }
        // With no session running, one is started so the crash error, just added to the pending
        // errors, moves into a report.
        if (current == null) {
            startNewSession(!Boolean.TRUE.equals(ConfigValues.getInstance().appStateObserver.get()));
        }
        Session session = current;
        current = null;
        // The report is stored but not flushed; it waits in the reporting store for a later flush.
        ComponentRegistry.getInstance().reportingProvider.store(context, buildReport(session,
                SystemClock.elapsedRealtime() - session.startElapsed));
        // The open-session snapshot is removed, so the next start does not resume the crashed
        // session.
        prefs(context).edit().remove(OPEN_SESSION).commit();
    }

    private void saveUser() {
        JSONObject properties = new JSONObject();
        for (Map.Entry<String, List<String>> entry : userProperties.entrySet()) {
            put(properties, entry.getKey(), new JSONArray(entry.getValue()));
        }
        // An age of 0 or less and a negative gender are left out.
        JSONObject user = json("id", userId, "age", age > 0 ? age : null, "gender", gender >= 0 ? gender : null,
                "properties", properties);
        prefs(context).edit().putString("user", user.toString()).commit();
        ComponentRegistry.getInstance().userProvider.publish(user);
    }

    /**
     * Returns the property's live list, creating and storing an empty one on first use, so callers
     * can add to it directly.
     */
    private List<String> userProperty(String key) {
        List<String> values = userProperties.get(key);
        if (values == null) {
            values = new ArrayList<>();
            userProperties.put(key, values);
        }
        return values;
    }

    private void publishConfig() {
        // captureUncaughtExceptions is true while a crash handler is installed.
        ComponentRegistry.getInstance().configProvider.publish(json("continueSessionMillis", continueSessionMillis,
                "continueOnRestart", continueOnRestart, "includeBackgroundSessions", includeBackgroundSessions,
                "sslPinning", sslPinning, "captureUncaughtExceptions", crashHandler != null,
                "skipBackgroundInit", skipBackgroundInit));
    }

    // ---- JSON helpers ----

    /** A JSON object of the key/value pairs; null values are left out. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        // Keys and values alternate; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            // A null value removes the key, and an invalid value such as NaN throws, rethrown
            // unchecked so runLocked logs it.
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
        }
    }

    private static JSONObject parse(String text) {
        try {
            // Null or unreadable text gives an empty object instead of failing.
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject copy(JSONObject object) {
        // A deep copy made by writing and re-reading the JSON text.
        return parse(object.toString());
    }

    private static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static void moveAll(JSONArray from, JSONArray to) {
        // The same JSONArray objects are kept, since the session and the pending lists hold them;
        // a null source does nothing.
        for (int i = 0; from != null && i < from.length(); i++) {
            to.put(from.opt(i));
        }
        // Removing from the end shrinks the source without shifting the remaining entries.
        while (from != null && from.length() > 0) {
            from.remove(from.length() - 1);
        }
    }

    /** One session: its id, count, start, and the events and errors recorded in it. */
    private static final class Session {
        final String id;
        final int count;
        final long startWall;
        final long startElapsed;
        final boolean background;
        final JSONArray events = new JSONArray();
        final JSONArray errors = new JSONArray();
        boolean paused;
        long pausedAt;

        Session(String id, int count, long startWall, long startElapsed, boolean background) {
            this.id = id;
            this.count = count;
            this.startWall = startWall;
            this.startElapsed = startElapsed;
            this.background = background;
        }
    }

    /** Follows the app's activities: a resume starts or continues the session, a pause starts the continue window. */
    private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Cancels every end check posted by earlier pauses; this handler carries no other
            // work.
            mainHandler.removeCallbacksAndMessages(null);
            // App state and the last activity are published on the main thread at once, ahead of
            // the worker task.
            ComponentRegistry.getInstance().appStateProvider.publish(true);
            ComponentRegistry.getInstance().lifecycleProvider.publish(activity.getClass().getName());
            long elapsed = SystemClock.elapsedRealtime();
            submit(() -> onResume(elapsed));
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ComponentRegistry.getInstance().appStateProvider.publish(false);
            long elapsed = SystemClock.elapsedRealtime();
            submit(() -> onPause(elapsed));
            // The end check is posted on the main looper and then queued on the worker. With a
            // 5000 ms window and a pause at elapsed 20000, it runs at 25000 and ends the session
            // only if it is still paused from that same pause.
            mainHandler.postDelayed(() -> submit(() -> {
                if (current != null && current.paused && current.pausedAt == elapsed) {
                    endSession(elapsed);
                }
            }), continueSessionMillis);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** Passes an uncaught exception on to the handler that was there before, once the crash is stored. */
    private final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable crash) {
            // A RuntimeException while storing the crash is logged, so the earlier handler still
            // runs.
            try {
                onCrash(crash);
            } catch (RuntimeException e) {
                Logger.error(TAG, "Crash not stored: " + e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, crash);
            }
        }
    }

    // ---- the tasks FlurryAgent queues ----

    /** A task FlurryAgent queues on the agent. */
    public abstract static class Task implements Runnable {
        final AgentImpl agent;

        Task(AgentImpl agent) {
            this.agent = agent;
        }
    }

    /** Keeps the context, loads the stored state, follows the activities and starts the modules. */
    public static final class StartupTask extends Task {
        private final Context context;
        private final List<FlurryModule> modules;

        public StartupTask(AgentImpl agent, Context context, List<FlurryModule> modules) {
            super(agent);
            this.context = context;
            this.modules = modules;
        }

        @Override
        public void run() {
            agent.startup(context, modules);
        }
    }

    public static final class SetSessionConfigTask extends Task {
        private final long continueSessionMillis;

        /** The config is never set by the builder and carries no settings. */
        public SetSessionConfigTask(AgentImpl agent, long continueSessionMillis, AgentConfig config) {
            super(agent);
            this.continueSessionMillis = continueSessionMillis;
        }

        @Override
        public void run() {
            // The new window applies to later pauses; a delayed end check already posted keeps its
            // old delay.
            agent.continueSessionMillis = continueSessionMillis;
            agent.publishConfig();
        }
    }

    public static final class SetContinueSessionMillisTask extends Task {
        private final long millis;

        public SetContinueSessionMillisTask(AgentImpl agent, long millis) {
            super(agent);
            this.millis = millis;
        }

        @Override
        public void run() {
            agent.continueSessionMillis = millis;
            agent.publishConfig();
        }
    }

    public static final class SetContinueOnRestartTask extends Task {
        private final boolean continueOnRestart;
        private final boolean sslPinning;

        public SetContinueOnRestartTask(AgentImpl agent, boolean continueOnRestart, boolean sslPinning) {
            super(agent);
            this.continueOnRestart = continueOnRestart;
            this.sslPinning = sslPinning;
        }

        @Override
        public void run() {
            agent.continueOnRestart = continueOnRestart;
            agent.sslPinning = sslPinning;
            agent.publishConfig();
        }
    }

    /** Sets the platform sent in the reports. */
    public static final class SetPlatformTask extends Task {
        private final int platform;

        public SetPlatformTask(AgentImpl agent, int platform, Context context) {
            super(agent);
            this.platform = platform;
        }

        @Override
        public void run() {
            agent.platform = platform;
        }
    }

    /** Sets skipBackgroundInit: no session is forced to start while no activity is in the foreground. */
    public static final class SetSkipBackgroundInitTask extends Task {
        private final boolean skipBackgroundInit;

        public SetSkipBackgroundInitTask(AgentImpl agent, boolean skipBackgroundInit) {
            super(agent);
            this.skipBackgroundInit = skipBackgroundInit;
        }

        @Override
        public void run() {
            agent.skipBackgroundInit = skipBackgroundInit;
            agent.publishConfig();
        }
    }

    public static final class SetIncludeBackgroundSessionsTask extends Task {
        private final boolean include;

        public SetIncludeBackgroundSessionsTask(AgentImpl agent, boolean include) {
            super(agent);
            this.include = include;
        }

        @Override
        public void run() {
            agent.includeBackgroundSessions = include;
            agent.publishConfig();
        }
    }

    public static final class SetReportLocationTask extends Task {
        private final boolean reportLocation;

        public SetReportLocationTask(AgentImpl agent, boolean reportLocation) {
            super(agent);
            this.reportLocation = reportLocation;
        }

        @Override
        public void run() {
            // Only forwards the setting to the location provider; buildReport refreshes location
            // through that provider.
            ComponentRegistry.getInstance().locationProvider.setReportLocation(reportLocation);
        }
    }

    public static final class SetSslPinningTask extends Task {
        private final boolean enabled;

        public SetSslPinningTask(AgentImpl agent, boolean enabled) {
            super(agent);
            this.enabled = enabled;
        }

        @Override
        public void run() {
            agent.sslPinning = enabled;
            agent.publishConfig();
        }
    }

    public static final class SetReportListenerTask extends Task {
        private final ReportListener listener;

        public SetReportListenerTask(AgentImpl agent, ReportListener listener) {
            super(agent);
            this.listener = listener;
        }

        @Override
        public void run() {
            agent.reportListener = listener;
        }
    }

    public static final class SetVersionNameTask extends Task {
        private final String versionName;

        public SetVersionNameTask(AgentImpl agent, String versionName) {
            super(agent);
            this.versionName = versionName;
        }

        @Override
        public void run() {
            agent.versionName = versionName;
        }
    }

    /** The origin of the current session, or of the next one when none runs. */
    public static final class SetSessionOriginTask extends Task {
        private final String origin;
        private final String deeplink;

        public SetSessionOriginTask(AgentImpl agent, String origin, String deeplink) {
            super(agent);
            this.origin = origin;
            this.deeplink = deeplink;
        }

        @Override
        public void run() {
            agent.origin = origin;
            agent.deeplink = deeplink;
        }
    }

    /** A property of the current session, or of the next one when none runs. */
    public static final class AddSessionPropertyTask extends Task {
        private final String name;
        private final String value;

        public AddSessionPropertyTask(AgentImpl agent, String name, String value) {
            super(agent);
            this.name = name;
            this.value = value;
        }

        @Override
        public void run() {
            // A null value is stored as JSON null, so the key stays in the session properties,
            // unlike json(), which drops nulls.
            put(agent.sessionProperties, name, value == null ? JSONObject.NULL : value);
        }
    }

    public static final class LogEventTask extends Task {
        private final AnalyticsEvent event;
        private final Map<String, String> params;
        private final long wallMillis;
        private final long elapsedMillis;

        public LogEventTask(AgentImpl agent, AnalyticsEvent event, Map<String, String> params, long wallMillis, long elapsedMillis) {
            super(agent);
            this.event = event;
            this.params = params;
            this.wallMillis = wallMillis;
            this.elapsedMillis = elapsedMillis;
        }

        @Override
        public void run() {
            // Always recorded as a plain event without an id; it is never timed.
            agent.recordEvent(event.eventName, params, wallMillis, elapsedMillis, false, null);
        }
    }

    /** An event with values: its name, id, count, amount, currency and transaction id. */
    public static final class LogEventWithValuesTask extends Task {
        private final String name;
        private final String id;
        private final int count;
        private final double amount;
        private final String currency;
        private final String transactionId;
        private final Map<String, String> params;
        private final long wallMillis;
        private final long elapsedMillis;

        public LogEventWithValuesTask(AgentImpl agent, String name, String id, int count, double amount, String currency,
                                      String transactionId, Map<String, String> params, long wallMillis, long elapsedMillis) {
            super(agent);
            this.name = name;
            this.id = id;
            this.count = count;
            this.amount = amount;
            this.currency = currency;
            this.transactionId = transactionId;
            this.params = params;
            this.wallMillis = wallMillis;
            this.elapsedMillis = elapsedMillis;
        }

        @Override
        public void run() {
            // The metric is put on the event object after recordEvent has added it to the events
            // array, so the report carries it.
            JSONObject event = agent.recordEvent(name, params, wallMillis, elapsedMillis, false, null);
            put(event, "metric", json("id", id, "count", count, "amount", amount, "currency", currency,
                    "transactionId", transactionId));
        }
    }

    public static final class OnErrorTask extends Task {
        private final String id;
        private final long time;
        private final String message;
        private final Throwable throwable;
        private final Map<String, String> params;

        public OnErrorTask(AgentImpl agent, String id, long time, String message, Throwable throwable, Map<String, String> params) {
            super(agent);
            this.id = id;
            this.time = time;
            this.message = message;
            this.throwable = throwable;
            this.params = params;
        }

        @Override
        public void run() {
            // The throwable supplies the error class and stack; a null throwable throws here and
            // the task is logged as failed.
            agent.recordError(id, message, throwable.getClass().getName(), params, throwable.getStackTrace(), time);
        }
    }

    /** Keeps the last breadcrumbs; each error recorded carries them. */
    public static final class LogBreadcrumbTask extends Task {
        private final String breadcrumb;

        public LogBreadcrumbTask(AgentImpl agent, String breadcrumb) {
            super(agent);
            this.breadcrumb = breadcrumb;
        }

        @Override
        public void run() {
            // At the cap, the oldest breadcrumb is dropped before the new one is added.
            if (agent.breadcrumbs.size() == MAX_BREADCRUMBS) {
                agent.breadcrumbs.removeFirst();
            }
            agent.breadcrumbs.addLast(json("message", breadcrumb, "time", System.currentTimeMillis()));
        }
    }

    /** Installs the crash handler in front of the app's own, or takes it out again. */
    public static final class SetCaptureUncaughtExceptionsTask extends Task {
        private final boolean capture;

        public SetCaptureUncaughtExceptionsTask(AgentImpl agent, boolean capture) {
            super(agent);
            this.capture = capture;
        }

        @Override
        public void run() {
            // Counts as installed only while the agent's handler is still the default; if another
            // handler replaced it, capture installs the agent's handler again in front of that
            // one.
            boolean installed = agent.crashHandler != null && Thread.getDefaultUncaughtExceptionHandler() == agent.crashHandler;
            if (capture && !installed) {
                agent.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                agent.crashHandler = agent.new CrashHandler(agent.previousHandler);
                Thread.setDefaultUncaughtExceptionHandler(agent.crashHandler);
            } else if (!capture && installed) {
                // Puts back the handler that was the default when capture was switched on.
                Thread.setDefaultUncaughtExceptionHandler(agent.previousHandler);
                agent.crashHandler = null;
            }
            agent.publishConfig();
        }
    }

    public static final class SetUserIdTask extends Task {
        private final String userId;

        public SetUserIdTask(AgentImpl agent, String userId) {
            super(agent);
            this.userId = userId;
        }

        @Override
        public void run() {
            agent.userId = userId;
            agent.saveUser();
        }
    }

    public static final class SetAgeTask extends Task {
        private final int age;

        public SetAgeTask(AgentImpl agent, int age) {
            super(agent);
            this.age = age;
        }

        @Override
        public void run() {
            agent.age = age;
            agent.saveUser();
        }
    }

    /** 0 or 1 is sent as given; -1 (unknown) leaves the gender out of the report. */
    public static final class SetGenderTask extends Task {
        private final byte gender;

        public SetGenderTask(AgentImpl agent, byte gender) {
            super(agent);
            this.gender = gender;
        }

        @Override
        public void run() {
            // The byte is widened to int, so -1 stays -1.
            agent.gender = gender;
            agent.saveUser();
        }
    }

    public static final class SetDataSaleOptOutTask extends Task {
        private final boolean optOut;

        public SetDataSaleOptOutTask(AgentImpl agent, boolean optOut) {
            super(agent);
            this.optOut = optOut;
        }

        @Override
        public void run() {
            agent.dataSaleOptOut = optOut;
            // Saved so the opt-out survives a restart; startup reads it back.
            prefs(agent.context).edit().putBoolean("data_sale_opt_out", optOut).commit();
            ComponentRegistry.getInstance().consentProvider.publish(optOut);
        }
    }

    /**
     * Clears the stored reports, user data and attributes and the events and errors not yet sent, and sends the
     * server a deletion request for this install.
     */
    public static final class DeleteDataTask extends Task {
        public DeleteDataTask(AgentImpl agent) {
            super(agent);
        }

        @Override
        public void run() {
            Context context = agent.context;
            // Empties the stored reports not yet sent, so none of them go out after the delete.
            ReportingProvider.store(context).edit().clear().commit();
            prefs(context).edit().remove("user").remove("attributes").remove(OPEN_SESSION).commit();
            agent.userId = null;
            agent.age = 0;
            agent.gender = -1;
            agent.userProperties.clear();
            agent.attributes = new JSONObject();
            agent.breadcrumbs.clear();
            agent.openTimedEvents.clear();
            // Moving into a throwaway array empties each list in place while keeping the same
            // array objects.
            moveAll(agent.current != null ? agent.current.events : null, new JSONArray());
            moveAll(agent.current != null ? agent.current.errors : null, new JSONArray());
            moveAll(agent.pendingEvents, new JSONArray());
            moveAll(agent.pendingErrors, new JSONArray());
            agent.saveUser();
            ReportingProvider reporting = ComponentRegistry.getInstance().reportingProvider;
            // The deletion request goes through the report store and is flushed like a session
            // report.
            reporting.store(context, json("apiKey", Settings.getInstance().apiKey, "installId",
                    InstallIds.getInstallId(), "deleteData", true));
            reporting.flush(agent);
        }
    }

    /** Adds the value to the property's values when it is not among them. */
    public static final class AddUserPropertyTask extends Task {
        private final String key;
        private final String value;

        public AddUserPropertyTask(AgentImpl agent, String key, String value) {
            super(agent);
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            List<String> values = agent.userProperty(key);
            // Values stay unique: adding one already present only saves the user again.
            if (!values.contains(value)) {
                values.add(value);
            }
            agent.saveUser();
        }
    }

    public static final class AddUserPropertyListTask extends Task {
        private final String key;
        private final List<String> values;

        public AddUserPropertyListTask(AgentImpl agent, String key, List<String> values) {
            super(agent);
            this.key = key;
            // The list is copied when the task is made, so changes the caller makes afterwards do
            // not reach it.
            this.values = new ArrayList<>(values);
        }

        @Override
        public void run() {
            List<String> current = agent.userProperty(key);
            for (String value : values) {
                if (!current.contains(value)) {
                    current.add(value);
                }
            }
            agent.saveUser();
        }
    }

    /** A property that is present without values. */
    public static final class FlagUserPropertyTask extends Task {
        private final String key;

        public FlagUserPropertyTask(AgentImpl agent, String key) {
            super(agent);
            this.key = key;
        }

        @Override
        public void run() {
            // Any earlier values are replaced by the empty list.
            agent.userProperties.put(key, new ArrayList<>());
            agent.saveUser();
        }
    }

    public static final class RemoveUserPropertyTask extends Task {
        private final String key;

        public RemoveUserPropertyTask(AgentImpl agent, String key) {
            super(agent);
            this.key = key;
        }

        @Override
        public void run() {
            agent.userProperties.remove(key);
            agent.saveUser();
        }
    }

    public static final class RemoveUserPropertyValueTask extends Task {
        private final String key;
        private final String value;

        public RemoveUserPropertyValueTask(AgentImpl agent, String key, String value) {
            super(agent);
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            List<String> values = agent.userProperties.get(key);
            if (values != null) {
                // Removes the value; a property whose last value goes stays present with an empty
                // list.
                values.remove(value);
                agent.saveUser();
            }
        }
    }

    public static final class RemoveUserPropertyListTask extends Task {
        private final String key;
        private final List<String> values;

        public RemoveUserPropertyListTask(AgentImpl agent, String key, List<String> values) {
            super(agent);
            this.key = key;
            this.values = new ArrayList<>(values);
        }

        @Override
        public void run() {
            List<String> current = agent.userProperties.get(key);
            if (current != null) {
                // Removes every given value that is present; the property stays even when none are
                // left.
                current.removeAll(values);
                agent.saveUser();
            }
        }
    }

    /** Replaces the property's values with the one value; a null value removes the property. */
    public static final class SetUserPropertyTask extends Task {
        private final String key;
        private final String value;

        public SetUserPropertyTask(AgentImpl agent, String key, String value) {
            super(agent);
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            if (value == null) {
                agent.userProperties.remove(key);
            } else {
                // A mutable list, so later add tasks can append to it.
                agent.userProperties.put(key, new ArrayList<>(Collections.singletonList(value)));
            }
            agent.saveUser();
        }
    }

    /** Replaces the property's values with the list; a null list removes the property. */
    public static final class SetUserPropertyListTask extends Task {
        private final String key;
        private final List<String> values;

        public SetUserPropertyListTask(AgentImpl agent, String key, List<String> values) {
            super(agent);
            this.key = key;
            // A null list is kept null, which makes run remove the property.
            this.values = values == null ? null : new ArrayList<>(values);
        }

        @Override
        public void run() {
            if (values == null) {
                agent.userProperties.remove(key);
            } else {
                agent.userProperties.put(key, new ArrayList<>(values));
            }
            agent.saveUser();
        }
    }
}

/*
 * Static entry points that check the device API level, validate arguments and forward each call to
 * the AgentImpl singleton, in most cases by building a task object from the arguments and handing
 * it to AgentImpl.submit. Most setters, and the user property calls, also need
 * AgentImpl.initialized to be true; otherwise they log at info level and drop the call.
 * FlurryAgentBuilder.init sets that flag as its last step, so the builder must run before those
 * calls have any effect. Event methods return an EventResult that starts as kFlurryEventFailed
 * when a guard stops them. Error methods trim the current thread's stack so the report begins at
 * the caller's frame.
 */
package analytics;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AgentImpl;
import core.Logger;
import core.AndroidVersion;
import core.ComponentRegistry;
import core.ContextHolder;
import core.ModuleValidator;
import core.Settings;
import core.ConfigValues;
import core.Bootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no instance state: all members are static, and the shared state lives in AgentImpl,
 * ContextHolder, Settings and ComponentRegistry.
 */
public final class FlurryAgent {
    /**
     * TextUtils.isEmpty treats null as empty, so a null or empty name is rejected and logged as an
     * error before the initialized check runs; a null value is passed through to the task
     * unchanged.
     */
    public static void addSessionProperty(@NonNull String name, @Nullable String value) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Logger.error("FlurryAgent", "Session property name was empty");
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to addSessionProperty. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.AddSessionPropertyTask(agent, name, value));
    }

    /**
     * Returns true on API level JELLY_BEAN (16) and above. Below that it logs an error on every
     * call and returns false, so each guarded public method does nothing on such devices.
     */
    private static boolean isSdkSupported() {
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            return true;
        }
        Logger.error("FlurryAgent", String.format(Locale.getDefault(), "Device SDK Version older than %d", Build.VERSION_CODES.JELLY_BEAN));
        return false;
    }

    /**
     * The deletion itself happens inside DeleteDataTask; this method only applies the two guards
     * and submits the task.
     */
    public static void deleteData() {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to deleteData. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.DeleteDataTask(agent));
    }

    /**
     * Calls AgentImpl.logEvent directly with an empty map and the flags true, false.
     * logEventNoParams passes false, false for the same two flags. This method makes no
     * initialized check of its own.
     */
    public static void endTimedEvent(@NonNull String eventId) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().logEvent(eventId, Collections.emptyMap(), true, false, null);
    }

    /**
     * Forwards straight to AgentImpl.endEventWithValue with only the API level guard; neither
     * string is checked here.
     */
    public static void endEventWithValue(@NonNull String eventId, @NonNull String value) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().endEventWithValue(eventId, value);
    }

    /**
     * Makes the same call as endTimedEvent but with the caller's map, which is passed on without
     * being copied.
     */
    public static void endTimedEventWithParams(@NonNull String eventId, @NonNull Map<String, String> parameters) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().logEvent(eventId, parameters, true, false, null);
    }

    /**
     * Goes through endEventWithIdentifier rather than logEvent, so the identifier is handled
     * there; only the API level guard applies here.
     */
    public static void endTimedEventWithMap(@NonNull String eventId, @NonNull Map<String, String> parameters, @NonNull String identifier) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().endEventWithIdentifier(eventId, parameters, identifier);
    }

    /**
     * This method and getSessionId skip the API level check, so they reach AgentImpl on any
     * device.
     */
    public static int getSessionCount() {
        return AgentImpl.getInstance().getSessionCount();
    }

    public static String getSessionId() {
        return AgentImpl.getInstance().getSessionId();
    }

    /**
     * Returns null below API level 16, so callers must handle a null install id.
     */
    public static String getInstallId() {
        if (!isSdkSupported()) {
            return null;
        }
        return AgentImpl.getInstance().getInstallId();
    }

    /**
     * The empty or null breadcrumb is rejected before the initialized check, in the same order as
     * addSessionProperty.
     */
    public static void logBreadcrumb(@NonNull String breadcrumb) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(breadcrumb)) {
            Logger.error("FlurryAgent", "Crash breadcrumb cannot be empty.");
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logBreadcrumb. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.LogBreadcrumbTask(agent, breadcrumb));
    }

    /**
     * No range check is made on age here; any int reaches SetAgeTask once the SDK is initialized.
     */
    public static void setAge(int age) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setAge. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetAgeTask(agent, age));
        }
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setCaptureUncaughtExceptions. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetCaptureUncaughtExceptionsTask(agent, capture));
        }
    }

    /**
     * Raises values under 5000 ms to 5000 before submitting: 2000 becomes 5000, while 7000 stays
     * 7000. The clamped value is discarded when the SDK is not initialized.
     */
    public static void setContinueSessionMillis(long millis) {
        if (!isSdkSupported()) {
            return;
        }
        if (millis < 5000) {
            millis = 5000;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setContinueSessionMillis. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetContinueSessionMillisTask(agent, millis));
        }
    }

    public static void setDataSaleOptOut(boolean optOut) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setDataSaleOptOut. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetDataSaleOptOutTask(agent, optOut));
        }
    }

    /**
     * Only -1, 0 and 1 are accepted. Any other byte, such as 2, is dropped without a log line,
     * whereas an uninitialized SDK does produce a log line.
     */
    public static void setGender(byte gender) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setGender. Flurry is not initialized");
        } else if (gender == 0 || 1 == gender || -1 == gender) {
            agent.submit(new AgentImpl.SetGenderTask(agent, gender));
        }
    }

    /**
     * The method is synchronized on the FlurryAgent class object, so concurrent consent updates
     * are serialized. It skips the initialized check and hands the GppConsent straight to
     * updatePrivacyInfo. It returns true only when that happens; an old device, an empty or null
     * string, or a null or empty id set gives false.
     */
    public static synchronized boolean setGppConsent(@NonNull String gppString, @NonNull Set<Integer> gppSectionIds) {
        if (!isSdkSupported()) {
            return false;
        }
        if (TextUtils.isEmpty(gppString)) {
            Logger.error("FlurryAgent", "GPP string is invalid.");
            return false;
        } else if (gppSectionIds == null || gppSectionIds.isEmpty()) {
            Logger.error("FlurryAgent", "GPP section Ids is empty.");
            return false;
        } else {
            AgentImpl.getInstance().updatePrivacyInfo(new GppConsent(gppString, gppSectionIds));
            return true;
        }
    }

    /**
     * Like the other boolean setters, the flag is applied only through a submitted task and only
     * after init.
     */
    public static void setIncludeBackgroundSessionsInMetrics(boolean include) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setIncludeBackgroundSessionsInMetrics. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetIncludeBackgroundSessionsTask(agent, include));
        }
    }

    /**
     * Applied directly on AgentImpl with no initialized check, so logging can be switched before
     * init.
     */
    public static void setLogEnabled(boolean enabled) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().setLogEnabled(enabled);
    }

    /**
     * The level goes straight to AgentImpl.setLogLevel without validation or an initialized check.
     */
    public static void setLogLevel(int logLevel) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().setLogLevel(logLevel);
    }

    public static void setReportLocation(boolean reportLocation) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setReportLocation. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetReportLocationTask(agent, reportLocation));
        }
    }

    /**
     * originName must be non-empty and is checked before the initialized flag; deeplink may be
     * null and is passed as is.
     */
    public static void setSessionOrigin(@NonNull String originName, @Nullable String deeplink) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(originName)) {
            Logger.error("FlurryAgent", "String originName passed to setSessionOrigin was empty.");
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSessionOrigin. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.SetSessionOriginTask(agent, originName, deeplink));
    }

    public static void setSslPinningEnabled(boolean enabled) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSslPinningEnabled. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetSslPinningTask(agent, enabled));
        }
    }

    /**
     * Unlike setSessionOrigin, no empty check is made on userId before the task is built.
     */
    public static void setUserId(@NonNull String userId) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setUserId. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetUserIdTask(agent, userId));
        }
    }

    public static void setVersionName(@NonNull String versionName) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setVersionName. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetVersionNameTask(agent, versionName));
        }
    }

    /**
     * Has no API level guard, unlike logAttributeWithParams, and passes null as the parameter map.
     */
    public static void logAttribute(@NonNull String key, @NonNull String value) {
        AgentImpl.getInstance().logAttribute(key, value, null);
    }

    public static void logAttributeWithParams(@NonNull String key, @NonNull String value, Map<String, String> parameters) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().logAttribute(key, value, parameters);
    }

    /**
     * The three strings are checked in order and only the first empty one is logged; in that case
     * nothing is reported. No initialized check is made before reportError.
     */
    public static void logError(@NonNull String errorId, @NonNull String message, @NonNull String errorClass, @Nullable Map<String, String> parameters) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(errorId)) {
            Logger.error("FlurryAgent", "String errorId passed to onError was empty.");
        } else if (TextUtils.isEmpty(message)) {
            Logger.error("FlurryAgent", "String message passed to onError was empty.");
        } else if (TextUtils.isEmpty(errorClass)) {
            Logger.error("FlurryAgent", "String errorClass passed to onError was empty.");
        } else {
            // getStackTrace is taken here so the copy below can drop the top frames and start the
            // reported trace at the caller's code. Without a frame of the caller the whole array is
            // kept as it is.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Skip the internal frames at the top of the stack.
            int skip = callerFrame(stackTrace);
            if (stackTrace != null && stackTrace.length > skip) {
                // For example, a 20-frame stack called from frame 3 yields a 17-element array
                // holding frames 3 through 19.
                StackTraceElement[] callerStack = new StackTraceElement[(stackTrace.length - skip)];
                System.arraycopy(stackTrace, skip, callerStack, 0, callerStack.length);
                stackTrace = callerStack;
            }
            AgentImpl agent = AgentImpl.getInstance();
            agent.reportError(errorId, message, errorClass, parameters, stackTrace);
        }
    }

    /**
     * The timestamp is read here, so the error carries the time of this call rather than the time
     * the task runs. The parameters are copied into a new HashMap, so later changes by the caller
     * do not reach the task, and a null map becomes an empty one.
     */
    public static void logThrowable(@NonNull String errorId, @NonNull String message, @NonNull Throwable throwable, @Nullable Map<String, String> parameters) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to onError. Flurry is not initialized");
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        Map<String, String> copy = new HashMap<>();
        if (parameters != null) {
            copy.putAll(parameters);
        }
        agent.submit(new AgentImpl.OnErrorTask(agent, errorId, currentTimeMillis, message, throwable, copy));
    }

    /**
     * Uses the same caller-frame trimming as logError but skips the empty-string checks and
     * reports with a null parameter map.
     */
    public static void logErrorSimple(@NonNull String errorId, @NonNull String message, @NonNull String errorClass) {
        if (!isSdkSupported()) {
            return;
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Skip the internal frames at the top of the stack.
        int skip = callerFrame(stackTrace);
        if (stackTrace != null && stackTrace.length > skip) {
            StackTraceElement[] callerStack = new StackTraceElement[(stackTrace.length - skip)];
            System.arraycopy(stackTrace, skip, callerStack, 0, callerStack.length);
            stackTrace = callerStack;
        }
        AgentImpl agent = AgentImpl.getInstance();
        agent.reportError(errorId, message, errorClass, null, stackTrace);
    }

    /** The index of the caller's frame: the first one below this class's frames (the length when none is). */
    private static int callerFrame(StackTraceElement[] stackTrace) {
        // The first loop walks past the frames above this class, such as the frame of
        // getStackTrace itself. For example, in [Thread.getStackTrace, FlurryAgent.logError, app
        // frame, ...] it stops at 1. If this class never appears, i reaches the length, and the
        // callers then keep the whole array.
        int i = 0;
        while (stackTrace != null && i < stackTrace.length && !FlurryAgent.class.getName().equals(stackTrace[i].getClassName())) {
            i++;
        }
        // The second loop walks past every consecutive frame of this class, so in the example
        // above i ends at 2, the app frame. Nested classes such as FlurryAgent$UserProperties have
        // different names and are not skipped. A null array returns 0.
        while (stackTrace != null && i < stackTrace.length && FlurryAgent.class.getName().equals(stackTrace[i].getClassName())) {
            i++;
        }
        return i;
    }

    /**
     * Builds a string-keyed map from the typed ParamMap and checks it against the event's declared
     * required and optional parameters. A null paramMap only produces a warning; the method goes
     * on with an empty map, so any declared required parameter then counts as missing.
     */
    @NonNull
    public static EventResult logEvent(@NonNull AnalyticsEvent analyticsEvent, @Nullable AnalyticsEvent.ParamMap paramMap) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (analyticsEvent == null) {
            Logger.error("FlurryAgent", "Event passed to logEvent was null.");
            return eventResult;
        }
        if (paramMap == null) {
            Logger.warn("FlurryAgent", "Event parameters passed to logEvent was null.");
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logEvent. Flurry is not initialized");
            return eventResult;
        }
        // Both clocks are read at call time: wall-clock milliseconds and the elapsedRealtime time
        // since boot. The task therefore records when logEvent was called.
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Map<String, String> params = new HashMap<>();
        // The declared arrays are copied into HashSets, so the removals below leave the event's
        // own arrays untouched.
        Set<AnalyticsEvent.EventParam> missingMandatory = new HashSet<>(Arrays.asList(analyticsEvent.requiredParams));
        Set<AnalyticsEvent.EventParam> missingRecommended = new HashSet<>(Arrays.asList(analyticsEvent.optionalParams));
        if (paramMap != null) {
            // Keys that are neither an EventParam nor a String are skipped without any log line.
            for (Map.Entry<Object, String> entry : paramMap.getMap().entrySet()) {
                Object key = entry.getKey();
                if (key instanceof AnalyticsEvent.EventParam) {
                    AnalyticsEvent.EventParam eventParam = (AnalyticsEvent.EventParam) key;
                    // Each parameter is removed from the required set first. A parameter declared
                    // in both arrays is therefore cleared only from the required set and is still
                    // reported as missing in the recommended debug line.
                    if (missingMandatory.contains(eventParam)) {
                        missingMandatory.remove(eventParam);
                    } else if (missingRecommended.contains(eventParam)) {
                        missingRecommended.remove(eventParam);
                    } else {
                        Logger.debug("FlurryAgentImpl", "Log " + analyticsEvent.toString() + " event - not a mandatory nor recommended parameter: " + eventParam);
                    }
                    // Undeclared EventParams are still added to the map and sent. If an
                    // EventParam's value equals a String key, the entry that comes later in the
                    // map's iteration overwrites the earlier one.
                    params.put(eventParam.value, entry.getValue());
                } else if (key instanceof String) {
                    params.put((String) key, entry.getValue());
                }
            }
        }
        // The count covers every entry placed in params, including String-keyed extras and
        // parameters not declared for the event, so eleven entries give
        // kFlurryEventParamsCountExceeded even when all of them are declared. The event is still
        // submitted below; the result only reports the condition.
        EventResult result = params.size() > AgentImpl.MAX_PARAMS ? EventResult.kFlurryEventParamsCountExceeded : EventResult.kFlurryEventRecorded;
        // This assignment comes after the count check, so kFlurryEventParamsMismatched takes
        // precedence. For example, twelve parameters with one required parameter missing give
        // Mismatched, not CountExceeded.
        if (!missingMandatory.isEmpty()) {
            Logger.error("FlurryAgentImpl", "Log " + analyticsEvent.toString() + " event - Missing mandatory parameters: " + missingMandatory);
            result = EventResult.kFlurryEventParamsMismatched;
        }
        // Missing optional parameters only produce a debug line and never change the result.
        if (!missingRecommended.isEmpty()) {
            Logger.debug("FlurryAgentImpl", "Log " + analyticsEvent.toString() + " event - Missing recommended parameters: " + missingRecommended);
        }
        // The event is submitted whatever result was computed, including Mismatched and
        // CountExceeded.
        agent.submit(new AgentImpl.LogEventTask(agent, analyticsEvent, params, currentTimeMillis, elapsedRealtime));
        return result;
    }

    /**
     * Returns whatever AgentImpl.logEvent returns; only the API level failure is decided here.
     */
    @NonNull
    public static EventResult logEventNoParams(@NonNull String eventId) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        return AgentImpl.getInstance().logEvent(eventId, Collections.emptyMap(), false, false, null);
    }

    /**
     * A single parameter string is forwarded to logEventWithParam without any checks here.
     */
    @NonNull
    public static EventResult logEventWithParam(@NonNull String eventId, @NonNull String param) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        return AgentImpl.getInstance().logEventWithParam(eventId, param);
    }

    /**
     * eventId is tested for null despite its annotation and yields kFlurryEventFailed. A null
     * parameters map is only warned about and passed through to logEvent as null.
     */
    @NonNull
    public static EventResult logEventWithParams(@NonNull String eventId, @NonNull Map<String, String> parameters) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (eventId == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return eventResult;
        }
        if (parameters == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentImpl.getInstance().logEvent(eventId, parameters, false, false, null);
    }

    /**
     * Applies the same null handling as logEventWithParams, then routes through
     * logEventWithIdentifier.
     */
    @NonNull
    public static EventResult logEventWithIdentifier(@NonNull String eventId, @NonNull Map<String, String> parameters, @NonNull String identifier) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (eventId == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return eventResult;
        }
        if (parameters == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentImpl.getInstance().logEventWithIdentifier(eventId, parameters, identifier);
    }

    /**
     * The caller's timed flag becomes the third logEvent argument and the fourth is true, the
     * reverse of the true, false pair used by the end-timed methods.
     */
    @NonNull
    public static EventResult logTimedEvent(@NonNull String eventId, @NonNull Map<String, String> parameters, boolean timed) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (eventId == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return eventResult;
        }
        if (parameters == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentImpl.getInstance().logEvent(eventId, parameters, timed, true, null);
    }

    /**
     * Same as logTimedEvent with an empty map, which is why there is no null check on parameters.
     */
    @NonNull
    public static EventResult logEventTimed(@NonNull String eventId, boolean timed) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        return AgentImpl.getInstance().logEvent(eventId, Collections.emptyMap(), timed, true, null);
    }

    /**
     * Returns kFlurryEventRecorded whenever the API level check passes, without an initialized
     * check and before the task has run. Timestamps are taken at call time, and the parameters are
     * copied so a null map becomes an empty one.
     */
    @NonNull
    public static EventResult logMetricEvent(@NonNull String eventId, @NonNull String metricId, int count, double amount, @NonNull String currency, @NonNull String transactionId, @Nullable Map<String, String> parameters) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        AgentImpl agent = AgentImpl.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Map<String, String> copy = new HashMap<>();
        if (parameters != null) {
            copy.putAll(parameters);
        }
        agent.submit(new AgentImpl.LogEventWithValuesTask(agent, eventId, metricId, count, amount, currency, transactionId, copy, currentTimeMillis, elapsedRealtime));
        return EventResult.kFlurryEventRecorded;
    }

    /**
     * The listener task is submitted without an initialized check, so it can be queued before
     * init.
     */
    public static void setReportListener(@NonNull final ReportListener reportListener) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        agent.submit(new AgentImpl.SetReportListenerTask(agent, reportListener));
    }

    /**
     * Collects startup options through chained with* calls; nothing takes effect until init copies
     * the fields into AgentImpl, ComponentRegistry and the submitted tasks.
     */
    public static class FlurryAgentBuilder {
        private AgentConfig config = null;
        private boolean captureUncaughtExceptions = false;
        /**
         * Defaults to android.util.Log.WARN; init passes it to Logger.setLogLevel directly rather
         * than through a task.
         */
        private int logLevel = Log.WARN;
        /**
         * Default session continuation of 10000 ms; withContinueSessionMillis keeps it unless
         * given at least 5000.
         */
        private long continueSessionMillis = 10000;
        private boolean sessionAutoStart = true;
        private boolean continueOnRestart = true;
        private boolean reportLocation = false;
        private boolean sslPinning = false;
        private int platform = Platform.DEFAULT;
        private List<FlurryModule> modules = new ArrayList<>();
        private boolean skipBackgroundInit = false;
        /**
         * Stays null unless withGppConsent receives valid input; init only pushes it to the
         * privacy provider when it is non-null.
         */
        private PrivacyInfo privacyInfo;
        private boolean forceStart = false;

        public FlurryAgentBuilder withSessionAutoStart(boolean sessionAutoStart) {
            this.sessionAutoStart = sessionAutoStart;
            return this;
        }

        /**
         * Values under 5000 are ignored rather than clamped, so the previous value, by default
         * 10000, is kept: 3000 leaves 10000 and 6000 replaces it. setContinueSessionMillis raises
         * small values instead.
         */
        public FlurryAgentBuilder withContinueSessionMillis(long continueSessionMillis) {
            if (continueSessionMillis >= 5000) {
                this.continueSessionMillis = continueSessionMillis;
            }
            return this;
        }

        public FlurryAgentBuilder withSkipBackgroundInit(boolean skipBackgroundInit) {
            this.skipBackgroundInit = skipBackgroundInit;
            return this;
        }

        /**
         * Invalid input is logged and ignored, keeping any earlier valid consent, so the last
         * valid call wins.
         */
        public FlurryAgentBuilder withGppConsent(@NonNull String gppString, @NonNull Set<Integer> gppSectionIds) {
            if (TextUtils.isEmpty(gppString)) {
                Logger.error("FlurryAgent", "GPP string is invalid.");
            } else if (gppSectionIds == null || gppSectionIds.isEmpty()) {
                Logger.error("FlurryAgent", "GPP section Ids is empty.");
            } else {
                this.privacyInfo = new GppConsent(gppString, gppSectionIds);
            }
            return this;
        }

        public FlurryAgentBuilder withContinueOnRestart(boolean continueOnRestart) {
            this.continueOnRestart = continueOnRestart;
            return this;
        }

        public FlurryAgentBuilder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        public FlurryAgentBuilder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * The module is accepted only if ModuleValidator approves its canonical class name.
         * Otherwise an IllegalArgumentException naming the class is thrown and the module list is
         * unchanged.
         */
        public FlurryAgentBuilder withModule(@NonNull FlurryModule flurryModule) throws IllegalArgumentException {
            if (ModuleValidator.isValidModule(flurryModule.getClass().getCanonicalName())) {
                this.modules.add(flurryModule);
                return this;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("The Flurry module you have registered is invalid: ");
            sb.append(flurryModule.getClass().getCanonicalName());
            throw new IllegalArgumentException(sb.toString());
        }

        public FlurryAgentBuilder withPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        public FlurryAgentBuilder withReportLocation(boolean reportLocation) {
            this.reportLocation = reportLocation;
            return this;
        }

        public FlurryAgentBuilder withForceStart(boolean forceStart) {
            this.forceStart = forceStart;
            return this;
        }

        public FlurryAgentBuilder withSslPinning(boolean sslPinning) {
            this.sslPinning = sslPinning;
            return this;
        }

        /**
         * The context and API key are stored before the already-initialized check, so a repeated
         * call replaces both even though it returns early. An empty API key is the only case that
         * throws.
         */
        public void init(@NonNull Context context, @NonNull String apiKey) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("API key not specified");
            }
            ContextHolder.setContext(context);
            Settings.getInstance().apiKey = apiKey;
            AgentImpl agent = AgentImpl.getInstance();
            if (AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to Init. Flurry is already initialized");
                return;
            }
            Logger.info("FlurryAgentImpl", "Initializing Flurry SDK");
            if (AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Overridden call to register. Flurry is already initialized");
            }
            // Modules are set on the agent before Bootstrap runs and before StartupTask receives
            // the same list.
            agent.modules = this.modules;
            Bootstrap.initialize();
            agent.submit(new AgentImpl.StartupTask(agent, context, this.modules));
            ConfigValues configValues = ConfigValues.getInstance();
            ComponentRegistry registry = ComponentRegistry.getInstance();
            // Hook each registered provider up to its observer.
            if (registry != null) {
                registry.locationProvider.subscribe(configValues.locationObserver);
                registry.deviceProvider.subscribe(configValues.deviceObserver);
                registry.networkProvider.subscribe(configValues.networkObserver);
                registry.appStateProvider.subscribe(configValues.appStateObserver);
                registry.lifecycleProvider.subscribe(configValues.lifecycleObserver);
                registry.sessionProvider.subscribe(configValues.sessionObserver);
                registry.userProvider.subscribe(configValues.userObserver);
                registry.consentProvider.subscribe(configValues.consentObserver);
                registry.reportingProvider.subscribe(configValues.reportingObserver);
                registry.localeProvider.subscribe(configValues.localeObserver);
                registry.installProvider.subscribe(configValues.installObserver);
                registry.privacyProvider.subscribe(configValues.privacyObserver);
                registry.eventProvider.subscribe(configValues.eventObserver);
                registry.errorProvider.subscribe(configValues.errorObserver);
                registry.configProvider.subscribe(configValues.configObserver);
            }
            // These steps touch the providers directly, in this order, while the remaining options
            // are passed to AgentImpl as submitted tasks.
            Settings.getInstance().initialize();
            ComponentRegistry.getInstance().reportingProvider.start();
            ComponentRegistry.getInstance().locationProvider.setReportLocation(this.reportLocation);
            ComponentRegistry.getInstance().sessionProvider.autoStart = this.sessionAutoStart;
            if (this.privacyInfo != null) {
                ComponentRegistry.getInstance().privacyProvider.updatePrivacyInfo(this.privacyInfo);
            }
            agent.submit(new AgentImpl.SetCaptureUncaughtExceptionsTask(agent, this.captureUncaughtExceptions));
            Logger.setLogLevel(this.logLevel);
            agent.submit(new AgentImpl.SetSessionConfigTask(agent, this.continueSessionMillis, this.config));
            agent.submit(new AgentImpl.SetContinueOnRestartTask(agent, this.continueOnRestart, this.sslPinning));
            agent.submit(new AgentImpl.SetPlatformTask(agent, this.platform, context));
            agent.submit(new AgentImpl.SetSkipBackgroundInitTask(agent, this.skipBackgroundInit));
            // The flag is set only after every startup task is submitted. Guarded calls made
            // before this point, from any thread, are logged and dropped, and a later init returns
            // at the earlier check.
            AgentImpl.initialized.set(true);
            // With forceStart the session starts immediately with the application context instead
            // of waiting for sessionAutoStart.
            if (this.forceStart) {
                Logger.info("FlurryAgentImpl", "Force start session");
                agent.startSession(context.getApplicationContext());
            }
        }
    }

    /**
     * Each method applies the API level and initialized guards, then submits one task. Keys and
     * value lists are passed to the tasks without copying or empty checks.
     */
    public static class UserProperties {
        public static void addUserProperty(@NonNull String key, @NonNull String value) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.AddUserPropertyTask(agent, key, value));
        }

        public static void addUserPropertyList(@NonNull String key, @NonNull List<String> values) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.AddUserPropertyListTask(agent, key, values));
        }

        public static void flagUserProperty(@NonNull String key) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.flag. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.FlagUserPropertyTask(agent, key));
        }

        public static void removeUserProperty(@NonNull String key) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.RemoveUserPropertyTask(agent, key));
        }

        public static void removeUserPropertyValue(@NonNull String key, @NonNull String value) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.RemoveUserPropertyValueTask(agent, key, value));
        }

        public static void removeUserPropertyList(@NonNull String key, @NonNull List<String> values) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.RemoveUserPropertyListTask(agent, key, values));
        }

        /**
         * value may be null and is handed to SetUserPropertyTask unchanged.
         */
        public static void setUserProperty(@NonNull String key, @Nullable String value) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.SetUserPropertyTask(agent, key, value));
        }

        /**
         * A null list is passed through to SetUserPropertyListTask unchanged.
         */
        public static void setUserPropertyList(@NonNull String key, @Nullable List<String> values) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.SetUserPropertyListTask(agent, key, values));
        }
    }
}

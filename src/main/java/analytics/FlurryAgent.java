package analytics;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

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

public final class FlurryAgent {
    public static void addSessionProperty(@NonNull String str, @Nullable String str2) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(str)) {
            Logger.error("FlurryAgent", "Session property name was empty");
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        // Most setters share this pattern: they check the version, then initialization, then queue
        // a task. A call made before init is logged at info level and dropped, not deferred.
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to addSessionProperty. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.AddSessionPropertyTask(agent, str, str2));
    }

    private static boolean isSdkSupported() {
        if (AndroidVersion.isAtLeast(16)) {
            return true;
        }
        // Every public entry point calls this method first and returns its failure value when the
        // device is older than API 16, logging each time.
        Logger.error("FlurryAgent", String.format(Locale.getDefault(), "Device SDK Version older than %d", new Object[]{16}));
        return false;
    }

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

    public static void endTimedEvent(@NonNull String str) {
        if (!isSdkSupported()) {
            return;
        }
        // Ending a timed event is sent through logEvent with the third flag set; the result is
        // discarded.
        AgentImpl.getInstance().logEvent(str, Collections.emptyMap(), true, false, null);
    }

    public static void endEventWithValue(@NonNull String str, @NonNull String str2) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().endEventWithValue(str, str2);
    }

    public static void endTimedEventWithParams(@NonNull String str, @NonNull Map<String, String> map) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().logEvent(str, map, true, false, null);
    }

    public static void endTimedEventWithMap(@NonNull String str, @NonNull Map<String, String> map, @NonNull String str2) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().endEventWithIdentifier(str, map, str2);
    }

    /**
     * This method and getSessionId skip the SDK version check and call the agent directly on any
     * device.
     */
    public static int getSessionCount() {
        return AgentImpl.getInstance().getSessionCount();
    }

    public static String getSessionId() {
        return AgentImpl.getInstance().getSessionId();
    }

    public static String getInstallId() {
        if (!isSdkSupported()) {
            return null;
        }
        return AgentImpl.getInstance().getInstallId();
    }

    public static void logBreadcrumb(@NonNull String str) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(str)) {
            Logger.error("FlurryAgent", "Crash breadcrumb cannot be empty.");
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logBreadcrumb. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.LogBreadcrumbTask(agent, str));
    }

    public static void setAge(int i) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setAge. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetAgeTask(agent, i));
        }
    }

    public static void setCaptureUncaughtExceptions(boolean z) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setCaptureUncaughtExceptions. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetCaptureUncaughtExceptionsTask(agent, z));
        }
    }

    public static void setContinueSessionMillis(long j) {
        if (!isSdkSupported()) {
            return;
        }
        // Values under 5000 ms are raised to 5000 rather than rejected, so
        // setContinueSessionMillis(1000) stores 5000.
        if (j < 5000) {
            j = 5000;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setContinueSessionMillis. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetContinueSessionMillisTask(agent, j));
        }
    }

    public static void setDataSaleOptOut(boolean z) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setDataSaleOptOut. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetDataSaleOptOutTask(agent, z));
        }
    }

    public static void setGender(byte b) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setGender. Flurry is not initialized");
        } else if (b == 0 || 1 == b || -1 == b) {
            agent.submit(new AgentImpl.SetGenderTask(agent, b));
        }
    }

    /**
     * This method is synchronized and, unlike most setters, updates privacy info directly without
     * checking initialization. It returns false when the string is empty or the section set is
     * null or empty.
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

    public static void setIncludeBackgroundSessionsInMetrics(boolean z) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setIncludeBackgroundSessionsInMetrics. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetIncludeBackgroundSessionsTask(agent, z));
        }
    }

    public static void setLogEnabled(boolean z) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().setLogEnabled(z);
    }

    public static void setLogLevel(int i) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().setLogLevel(i);
    }

    public static void setReportLocation(boolean z) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setReportLocation. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetReportLocationTask(agent, z));
        }
    }

    public static void setSessionOrigin(@NonNull String str, @Nullable String str2) {
        if (!isSdkSupported()) {
            return;
        }
        if (TextUtils.isEmpty(str)) {
            Logger.error("FlurryAgent", "String originName passed to setSessionOrigin was empty.");
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSessionOrigin. Flurry is not initialized");
            return;
        }
        agent.submit(new AgentImpl.SetSessionOriginTask(agent, str, str2));
    }

    public static void setSslPinningEnabled(boolean z) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSslPinningEnabled. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetSslPinningTask(agent, z));
        }
    }

    public static void setUserId(@NonNull String str) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setUserId. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetUserIdTask(agent, str));
        }
    }

    public static void setVersionName(@NonNull String str) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setVersionName. Flurry is not initialized");
        } else {
            agent.submit(new AgentImpl.SetVersionNameTask(agent, str));
        }
    }

    /**
     * This method skips the version check that logAttributeWithParams performs.
     */
    public static void logAttribute(@NonNull String str, @NonNull String str2) {
        AgentImpl.getInstance().logAttribute(str, str2, null);
    }

    public static void logAttributeWithParams(@NonNull String str, @NonNull String str2, Map<String, String> map) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl.getInstance().logAttribute(str, str2, map);
    }

    public static void logError(@NonNull String str, @NonNull String str2, @NonNull String str3, @Nullable Map<String, String> map) {
        if (!isSdkSupported()) {
            return;
        }
        // The first empty argument is logged and the call returns without reporting; nothing is
        // reported unless all three strings are non-empty.
        if (TextUtils.isEmpty(str)) {
            Logger.error("FlurryAgent", "String errorId passed to onError was empty.");
        } else if (TextUtils.isEmpty(str2)) {
            Logger.error("FlurryAgent", "String message passed to onError was empty.");
        } else if (TextUtils.isEmpty(str3)) {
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
                StackTraceElement[] stackTraceElementArr = new StackTraceElement[(stackTrace.length - skip)];
                System.arraycopy(stackTrace, skip, stackTraceElementArr, 0, stackTraceElementArr.length);
                stackTrace = stackTraceElementArr;
            }
            AgentImpl agent = AgentImpl.getInstance();
            agent.reportError(str, str2, str3, map, stackTrace);
        }
    }

    public static void logThrowable(@NonNull String str, @NonNull String str2, @NonNull Throwable th, @Nullable Map<String, String> map) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to onError. Flurry is not initialized");
            return;
        }
        // The timestamp is taken and the map copied now, so later changes to the caller's map or a
        // delayed task run do not alter what is reported.
        long currentTimeMillis = System.currentTimeMillis();
        HashMap hashMap = new HashMap();
        if (map != null) {
            hashMap.putAll(map);
        }
        agent.submit(new AgentImpl.OnErrorTask(agent, str, currentTimeMillis, str2, th, hashMap));
    }

    public static void logErrorSimple(@NonNull String str, @NonNull String str2, @NonNull String str3) {
        if (!isSdkSupported()) {
            return;
        }
        // This follows the same frame trimming as logError, but it runs without the empty-argument
        // checks and passes no parameter map.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Skip the internal frames at the top of the stack.
        int skip = callerFrame(stackTrace);
        if (stackTrace != null && stackTrace.length > skip) {
            StackTraceElement[] stackTraceElementArr = new StackTraceElement[(stackTrace.length - skip)];
            System.arraycopy(stackTrace, skip, stackTraceElementArr, 0, stackTraceElementArr.length);
            stackTrace = stackTraceElementArr;
        }
        AgentImpl agent = AgentImpl.getInstance();
        agent.reportError(str, str2, str3, null, stackTrace);
    }

    /** The index of the caller's frame: the first one below this class's frames (the length when none is). */
    private static int callerFrame(StackTraceElement[] stackTrace) {
        int i = 0;
        while (stackTrace != null && i < stackTrace.length && !FlurryAgent.class.getName().equals(stackTrace[i].getClassName())) {
            i++;
        }
        while (stackTrace != null && i < stackTrace.length && FlurryAgent.class.getName().equals(stackTrace[i].getClassName())) {
            i++;
        }
        return i;
    }

    /**
     * The result reflects only validation done on this thread; the event itself is recorded later
     * by the queued task.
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
        // A null parameter map is allowed. The event is still logged, and any required parameters
        // are then reported missing.
        if (paramMap == null) {
            Logger.warn("FlurryAgent", "Event parameters passed to logEvent was null.");
        }
        AgentImpl agent = AgentImpl.getInstance();
        if (!AgentImpl.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logEvent. Flurry is not initialized");
            return eventResult;
        }
        // Both clocks are read on the calling thread before the event is queued, so the recorded
        // wall time and elapsed time reflect when logEvent was called, not when the task later
        // runs.
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Map<String, String> hashMap = new HashMap<>();
        // These sets are drained as matching keys are found, so whatever remains after the loop is
        // exactly the declared parameters the caller did not supply. Copying into new sets keeps
        // the event's own arrays untouched.
        HashSet hashSet = new HashSet(Arrays.asList(analyticsEvent.requiredParams));
        HashSet hashSet2 = new HashSet(Arrays.asList(analyticsEvent.optionalParams));
        if (paramMap != null) {
            for (Map.Entry<Object, String> entry : paramMap.getMap().entrySet()) {
                Object key = entry.getKey();
                // EventParam keys are stored under their value string, while plain String keys
                // pass through as they are. Keys of any other type are dropped without a log
                // entry.
                if (key instanceof AnalyticsEvent.EventParam) {
                    AnalyticsEvent.EventParam eventParam = (AnalyticsEvent.EventParam) key;
                    if (hashSet.contains(eventParam)) {
                        hashSet.remove(eventParam);
                    } else if (hashSet2.contains(eventParam)) {
                        hashSet2.remove(eventParam);
                    } else {
                        Logger.debug("FlurryAgentImpl", "Log " + analyticsEvent.toString() + " event - not a mandatory nor recommended parameter: " + eventParam);
                    }
                    // An undeclared EventParam is still recorded; it only produces a debug line.
                    // If an EventParam and a String key share the same value, whichever the map
                    // iterates last wins.
                    hashMap.put(eventParam.value, entry.getValue());
                } else if (key instanceof String) {
                    hashMap.put((String) key, (String) entry.getValue());
                }
            }
        }
        // The count covers every entry placed in hashMap, including String-keyed extras and
        // parameters not declared for the event, so eleven entries give
        // kFlurryEventParamsCountExceeded even when all of them are declared. The event is still
        // submitted below; the result only reports the condition.
        EventResult eventResult2 = hashMap.size() > 10 ? EventResult.kFlurryEventParamsCountExceeded : EventResult.kFlurryEventRecorded;
        // A missing mandatory parameter overrides the count result: an event with fifteen
        // parameters that also lacks a required one reports kFlurryEventParamsMismatched, not
        // kFlurryEventParamsCountExceeded.
        if (!hashSet.isEmpty()) {
            Logger.error("FlurryAgentImpl", "Log " + analyticsEvent.toString() + " event - Missing mandatory parameters: " + hashSet);
            eventResult2 = EventResult.kFlurryEventParamsMismatched;
        }
        if (!hashSet2.isEmpty()) {
            Logger.debug("FlurryAgentImpl", "Log " + analyticsEvent.toString() + " event - Missing recommended parameters: " + hashSet2);
        }
        agent.submit(new AgentImpl.LogEventTask(agent, analyticsEvent, hashMap, currentTimeMillis, elapsedRealtime));
        return eventResult2;
    }

    @NonNull
    public static EventResult logEventNoParams(@NonNull String str) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        return AgentImpl.getInstance().logEvent(str, Collections.emptyMap(), false, false, null);
    }

    @NonNull
    public static EventResult logEventWithParam(@NonNull String str, @NonNull String str2) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        return AgentImpl.getInstance().logEventWithParam(str, str2);
    }

    @NonNull
    public static EventResult logEventWithParams(@NonNull String str, @NonNull Map<String, String> map) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (str == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return eventResult;
        }
        // A null map is only warned about and is passed on as null to the agent.
        if (map == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentImpl.getInstance().logEvent(str, map, false, false, null);
    }

    @NonNull
    public static EventResult logEventWithIdentifier(@NonNull String str, @NonNull Map<String, String> map, @NonNull String str2) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (str == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return eventResult;
        }
        if (map == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentImpl.getInstance().logEventWithIdentifier(str, map, str2);
    }

    @NonNull
    public static EventResult logTimedEvent(@NonNull String str, @NonNull Map<String, String> map, boolean timed) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        if (str == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return eventResult;
        }
        if (map == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentImpl.getInstance().logEvent(str, map, timed, true, null);
    }

    @NonNull
    public static EventResult logEventTimed(@NonNull String str, boolean z) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        // This passes true as the fourth flag, while logEventNoParams passes false; this flag
        // distinguishes these two otherwise similar calls.
        return AgentImpl.getInstance().logEvent(str, Collections.emptyMap(), z, true, null);
    }

    @NonNull
    public static EventResult logMetricEvent(@NonNull String str, @NonNull String str2, int i, double d, @NonNull String str3, @NonNull String str4, @Nullable Map<String, String> map) {
        EventResult eventResult = EventResult.kFlurryEventFailed;
        if (!isSdkSupported()) {
            return eventResult;
        }
        AgentImpl agent = AgentImpl.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The caller's map is copied into a fresh HashMap before it is queued, and a null map
        // becomes empty. Unlike logEvent, this path returns kFlurryEventRecorded without checking
        // initialization or parameter count.
        Map<String, String> hashMap = new HashMap<>();
        if (map != null) {
            hashMap.putAll(map);
        }
        double d2 = d;
        agent.submit(new AgentImpl.LogEventWithValuesTask(agent, str, str2, i, d2, str3, str4, hashMap, currentTimeMillis, elapsedRealtime));
        return EventResult.kFlurryEventRecorded;
    }

    /**
     * The listener is queued even before init, because this method does not check the initialized
     * flag.
     */
    public static void setReportListener(@NonNull final ReportListener reportListener) {
        if (!isSdkSupported()) {
            return;
        }
        AgentImpl agent = AgentImpl.getInstance();
        agent.submit(new AgentImpl.SetReportListenerTask(agent, reportListener));
    }

    /**
     * Defaults are a log level of 5, a 10000 ms session continuation, auto-started sessions and
     * continue-on-restart enabled. Configuration that fails validation leaves these defaults
     * unchanged.
     */
    public static class FlurryAgentBuilder {
        private AgentConfig config = null;
        private boolean captureUncaughtExceptions = false;
        private int logLevel = 5;
        private long continueSessionMillis = 10000;
        private boolean sessionAutoStart = true;
        private boolean continueOnRestart = true;
        private boolean reportLocation = false;
        private boolean sslPinning = false;
        private int platform = Platform.DEFAULT;
        private List<FlurryModule> modules = new ArrayList();
        private boolean skipBackgroundInit = false;
        private PrivacyInfo privacyInfo;
        private boolean forceStart = false;

        public FlurryAgentBuilder withSessionAutoStart(boolean z) {
            this.sessionAutoStart = z;
            return this;
        }

        /**
         * Unlike setContinueSessionMillis, a value below 5000 is ignored here and the builder
         * keeps its previous value, which is 10000 by default.
         */
        public FlurryAgentBuilder withContinueSessionMillis(long j) {
            if (j >= 5000) {
                this.continueSessionMillis = j;
            }
            return this;
        }

        public FlurryAgentBuilder withSkipBackgroundInit(boolean z) {
            this.skipBackgroundInit = z;
            return this;
        }

        /**
         * Invalid input is logged and leaves any earlier consent in place; the builder still
         * returns itself so chaining continues.
         */
        public FlurryAgentBuilder withGppConsent(@NonNull String gppString, @NonNull Set<Integer> gppSectionIds) {
            if (TextUtils.isEmpty(gppString)) {
                Logger.error("FlurryAgent", "GPP string is invalid.");
            } else if (gppSectionIds == null || gppSectionIds.isEmpty()) {
                Logger.error("FlurryAgent", "GPP section Ids is empty.");
            } else {
                GppConsent gppConsent = new GppConsent(gppString, gppSectionIds);
                this.privacyInfo = gppConsent;
            }
            return this;
        }

        public FlurryAgentBuilder withContinueOnRestart(boolean z) {
            this.continueOnRestart = z;
            return this;
        }

        public FlurryAgentBuilder withCaptureUncaughtExceptions(boolean z) {
            this.captureUncaughtExceptions = z;
            return this;
        }

        public FlurryAgentBuilder withLogLevel(int i) {
            this.logLevel = i;
            return this;
        }

        /**
         * The module is checked by its canonical class name. An anonymous or local class has a
         * null canonical name, and its validity then depends on how isValidModule treats null.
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

        public FlurryAgentBuilder withPlatform(int i) {
            this.platform = i;
            return this;
        }

        public FlurryAgentBuilder withReportLocation(boolean z) {
            this.reportLocation = z;
            return this;
        }

        public FlurryAgentBuilder withForceStart(boolean z) {
            this.forceStart = z;
            return this;
        }

        public FlurryAgentBuilder withSslPinning(boolean z) {
            this.sslPinning = z;
            return this;
        }

        /**
         * The SDK version check comes first, so on unsupported devices even an empty key returns
         * quietly instead of throwing.
         */
        public void init(@NonNull Context context, @NonNull String str) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            if (TextUtils.isEmpty(str)) {
                throw new IllegalArgumentException("API key not specified");
            }
            // The context and API key are stored before the already-initialized check, so a
            // repeated init call still overwrites the stored key and context.
            ContextHolder.setContext(context);
            Settings.getInstance().apiKey = str;
            AgentImpl agent = AgentImpl.getInstance();
            if (AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to Init. Flurry is already initialized");
                return;
            }
            Logger.info("FlurryAgentImpl", "Initializing Flurry SDK");
            if (AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Overridden call to register. Flurry is already initialized");
            }
            // The module list is shared with the agent, not copied, so adding modules to this
            // builder after init also changes the agent's list.
            agent.modules = this.modules;
            Bootstrap.initialize();
            // Startup is queued before the providers are subscribed and configured. Any ordering
            // with those steps depends on when the agent runs its queued tasks.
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
            // This code assumes ComponentRegistry.getInstance() is non-null from here on, even
            // though the block above allows for null.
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
            agent.submit(new AgentImpl.SetLogLevelTask(agent, this.platform, context));
            agent.submit(new AgentImpl.SetAutoStartTask(agent, this.skipBackgroundInit));
            // The flag is set only after all configuration tasks are queued, so calls made before
            // this line are refused with "not initialized" and not queued behind startup.
            AgentImpl.initialized.set(true);
            // Forcing a start uses the application context, so an Activity context passed to init
            // is not kept by the session.
            if (this.forceStart) {
                Logger.info("FlurryAgentImpl", "Force start session");
                agent.startSession(context.getApplicationContext());
            }
        }
    }

    /**
     * Each method is dropped with an info log until init has completed; queued tasks run in
     * submission order on the agent.
     */
    public static class UserProperties {
        public static void addUserProperty(@NonNull String str, @NonNull String str2) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.AddUserPropertyTask(agent, str, str2));
        }

        public static void addUserPropertyList(@NonNull String str, @NonNull List<String> list) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.AddUserPropertyListTask(agent, str, list));
        }

        public static void flagUserProperty(@NonNull String str) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.flag. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.FlagUserPropertyTask(agent, str));
        }

        public static void removeUserProperty(@NonNull String str) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.RemoveUserPropertyTask(agent, str));
        }

        public static void removeUserPropertyValue(@NonNull String str, @NonNull String str2) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.RemoveUserPropertyValueTask(agent, str, str2));
        }

        public static void removeUserPropertyList(@NonNull String str, @NonNull List<String> list) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.RemoveUserPropertyListTask(agent, str, list));
        }

        public static void setUserProperty(@NonNull String str, @Nullable String str2) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.SetUserPropertyTask(agent, str, str2));
        }

        /**
         * The list may be null; it is handed to the task as given.
         */
        public static void setUserPropertyList(@NonNull String str, @Nullable List<String> list) {
            if (!FlurryAgent.isSdkSupported()) {
                return;
            }
            AgentImpl agent = AgentImpl.getInstance();
            if (!AgentImpl.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
                return;
            }
            agent.submit(new AgentImpl.SetUserPropertyListTask(agent, str, list));
        }
    }
}

/*
 * Robolectric tests that drive the agent only through its public API and check what reaches
 * StubServer. Each test gets a fresh server with the analytics endpoints and a cleared initialized
 * flag. Sessions follow an ActivityController's lifecycle. Time passes by advancing the main
 * looper's virtual clock with idleFor. After each step, drain() waits for the agent's task queue.
 * Reports are read back as the JSON bodies the server recorded on its report endpoint, and the
 * last one is usually the one under test.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.AgentImpl;
import core.Settings;
import stubserver.AnalyticsEndpoints;
import stubserver.StubServer;

/** Init, sessions, events, reports and modules, each from FlurryAgentBuilder.init, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCoreTest {
    private StubServer server;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts with an empty request log and an uninitialized
        // agent.
        server = startServer();
    }

    /** Starts the stand-in server with the analytics endpoints and points the agent's URLs at it, before init. */
    static StubServer startServer() throws Exception {
        // Clearing the flag lets the next init run in full; without it, init is treated as a
        // repeat, as modulesAreChecked... shows through its log line.
        AgentImpl.initialized.set(false);
        StubServer server = StubServer.start();
        AnalyticsEndpoints.install(server);
        Settings.getInstance().reportUrl = server.url(AnalyticsEndpoints.REPORT);
        Settings.getInstance().segmentationUrl = server.url(AnalyticsEndpoints.SEGMENTS);
        return server;
    }

    @After
    public void tearDown() {
        // Stops the server after each test; the next setUp starts a new one.
        server.stop();
    }

    @Test
    public void initTakesItsOptionsAndRefusesEarlyCallsAndAnEmptyKey() throws Exception {
        // Before init, logging is refused. The version name set here never reaches the report, as
        // the versionName check below shows.
        assertEquals(EventResult.kFlurryEventFailed, FlurryAgent.logEventNoParams("early"));
        FlurryAgent.setVersionName("early");
        try {
            // An empty key throws and leaves the flag false, so the init that follows is still the
            // first real one.
            new FlurryAgent.FlurryAgentBuilder().init(app(), "");
            fail("empty key accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(AgentImpl.initialized.get());
        }
        // Auto start is off and force start is on, so a session exists even though no activity has
        // been set up yet.
        init(new FlurryAgent.FlurryAgentBuilder().withSessionAutoStart(false).withForceStart(true)
                .withPlatform(3).withContinueSessionMillis(7000));
        assertNotNull("forced start", FlurryAgent.getSessionId());
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Waiting exactly the configured 7000 ms window after the pause ends the forced session.
        // Its report carries platform 3 and is flagged background.
        JSONObject report = endSession(7000);
        assertEquals(3, report.getInt("platform"));
        assertFalse(report.has("versionName"));
        assertTrue(report.getJSONObject("session").getBoolean("background"));
        // With auto start off, resuming an activity after that session has ended starts no new
        // one.
        activity.resume();
        drain();
        assertNull("no auto start", FlurryAgent.getSessionId());
    }

    @Test
    public void sessionsFollowTheActivitiesAndTheContinueWindow() throws Exception {
        // There is a 6000 ms continue window and no session until an activity is set up.
        init(new FlurryAgent.FlurryAgentBuilder().withContinueSessionMillis(6000));
        assertNull(FlurryAgent.getSessionId());
        activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
        String first = FlurryAgent.getSessionId();
        assertNotNull(first);
        assertEquals(1, FlurryAgent.getSessionCount());
        activity.pause();
        // 5000 ms paused is inside the 6000 ms window, so resuming continues the same session
        // instead of opening a new one.
        idle(5000);
        activity.resume();
        drain();
        assertEquals("continued within the window", first, FlurryAgent.getSessionId());
        // Pausing for the full 6000 ms ends the session. Its duration includes the 5000 ms idled
        // earlier, hence the at-least check.
        JSONObject report = endSession(6000);
        assertNull(FlurryAgent.getSessionId());
        JSONObject session = report.getJSONObject("session");
        assertEquals(first, session.getString("id"));
        assertEquals(1, session.getInt("count"));
        assertTrue(session.getLong("duration") >= 5000);
        assertEquals(FlurryAgent.getInstallId(), report.getString("installId"));
        // A resume after the session has ended opens a new session with a new id, and the count
        // rises to 2.
        activity.resume();
        drain();
        assertNotEquals(first, FlurryAgent.getSessionId());
        assertEquals(2, FlurryAgent.getSessionCount());
    }

    @Test
    public void eventsWithTheirChecksReachTheReport() throws Exception {
        startSession();
        assertEquals(EventResult.kFlurryEventRecorded, FlurryAgent.logEventWithParams("search", Map.of("q", "shoes")));
        assertEquals(EventResult.kFlurryEventRecorded, FlurryAgent.logEventWithIdentifier("buy", Map.of("sku", "7"), "order-1"));
        AnalyticsEvent.ParamMap level = new AnalyticsEvent.ParamMap();
        // An empty ParamMap for this standard event returns ParamsMismatched. Adding the level
        // number turns the same call into Recorded.
        assertEquals(EventResult.kFlurryEventParamsMismatched, FlurryAgent.logEvent(AnalyticsEvent.LEVEL_COMPLETED, level));
        level.getMap().put(AnalyticsEvent.EventParams.levelNumber, "4");
        assertEquals(EventResult.kFlurryEventRecorded, FlurryAgent.logEvent(AnalyticsEvent.LEVEL_COMPLETED, level));
        // Ten extra keys on top of the level number (eleven in all) make the call return
        // ParamsCountExceeded.
        for (int i = 0; i < 10; i++) {
            level.getMap().put("extra" + i, "x");
        }
        assertEquals(EventResult.kFlurryEventParamsCountExceeded, FlurryAgent.logEvent(AnalyticsEvent.LEVEL_COMPLETED, level));
        JSONArray events = endSession(10000).getJSONArray("events");
        // All five calls are expected in order, including the two that did not return Recorded;
        // index 3 is the accepted level event.
        assertEquals(5, events.length());
        assertEquals("shoes", events.getJSONObject(0).getJSONObject("params").getString("q"));
        assertEquals("order-1", events.getJSONObject(1).getString("id"));
        assertEquals("Flurry.LevelCompleted", events.getJSONObject(3).getString("name"));
        // The levelNumber key appears in the report under its wire name.
        assertEquals("4", events.getJSONObject(3).getJSONObject("params").getString("fl.level.number"));
    }

    @Test
    public void timedEventsCarryTheirDuration() throws Exception {
        startSession();
        FlurryAgent.logTimedEvent("video", Map.of("id", "v1"), true);
        FlurryAgent.logEventTimed("load", true);
        FlurryAgent.logEventTimed("notTimed", false);
        // The exact 1500 expected below means timed durations come from the clock that idleFor
        // advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        FlurryAgent.endTimedEventWithParams("video", Map.of("watched", "all"));
        FlurryAgent.endEventWithValue("load", "42");
        JSONArray events = endSession(10000).getJSONArray("events");
        JSONObject video = events.getJSONObject(0);
        assertEquals(1500, video.getLong("duration"));
        assertEquals("v1", video.getJSONObject("params").getString("id"));
        assertEquals("all", video.getJSONObject("params").getString("watched"));
        assertEquals("42", events.getJSONObject(1).getString("value"));
        // The event logged with timed false carries no duration field.
        assertFalse(events.getJSONObject(2).has("duration"));
    }

    @Test
    public void metricEventValuesReachTheReport() throws Exception {
        startSession();
        // Count, amount, currency and transaction id go into a nested metric object, while the map
        // goes into params.
        assertEquals(EventResult.kFlurryEventRecorded,
                FlurryAgent.logMetricEvent("purchase", "sku-9", 2, 4.5, "EUR", "tx-1", Map.of("store", "main")));
        JSONObject event = endSession(10000).getJSONArray("events").getJSONObject(0);
        assertEquals("purchase", event.getString("name"));
        assertEquals("main", event.getJSONObject("params").getString("store"));
        JSONObject metric = event.getJSONObject("metric");
        assertEquals("sku-9", metric.getString("id"));
        assertEquals(2, metric.getInt("count"));
        // The amount is compared with a zero delta, so it must round-trip exactly.
        assertEquals(4.5, metric.getDouble("amount"), 0);
        assertEquals("EUR", metric.getString("currency"));
        assertEquals("tx-1", metric.getString("transactionId"));
    }

    @Test
    public void reportIsKeptWhileTheServerIsDownAndSentLater() throws Exception {
        // The list is synchronized because the listener may be called from the agent's thread
        // while the test thread reads it.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Each callback is recorded as "sent:code", for example "false:503" for a refused upload.
        FlurryAgent.setReportListener((sent, code) -> calls.add(sent + ":" + code));
        startSession();
        String first = FlurryAgent.getSessionId();
        // With the server refusing requests, the first session's report fails once with 503 and is
        // kept rather than dropped.
        server.setDown(true);
        activity.pause();
        drain();
        // 10000 ms is the wait these tests use to let the default continue window pass.
        idle(10000);
        drain();
        assertEquals(List.of("false:503"), calls);
        server.setDown(false);
        // With the server back, the resume starts a second session. By its end, both the kept
        // report and the new one are sent, giving two true:200 calls.
        activity.resume();
        drain();
        String second = FlurryAgent.getSessionId();
        JSONObject last = endSession(10000);
        assertEquals(List.of("false:503", "true:200", "true:200"), calls);
        List<StubServer.Request> reports = server.requests(AnalyticsEndpoints.REPORT);
        // Index 0 is the refused attempt, so index 1 is the first session's report sent again.
        assertEquals(first, new JSONObject(reports.get(1).bodyText()).getJSONObject("session").getString("id"));
        assertEquals(second, last.getJSONObject("session").getString("id"));
    }

    @Test
    public void aSessionOpenAtRestartGoesOnWithinTheWindowOrIsReported() throws Exception {
        startSession();
        String first = FlurryAgent.getSessionId();
        FlurryAgent.logEventNoParams("before");
        // A restart with default options continues the session that was open when the process went
        // away.
        restart(new FlurryAgent.FlurryAgentBuilder());
        assertEquals(first, FlurryAgent.getSessionId());
        // With continue-on-restart off, a new session starts and the old one is reported,
        // including the event logged before the restart.
        restart(new FlurryAgent.FlurryAgentBuilder().withContinueOnRestart(false));
        assertNotEquals(first, FlurryAgent.getSessionId());
        List<StubServer.Request> reports = server.requests(AnalyticsEndpoints.REPORT);
        JSONObject report = new JSONObject(reports.get(reports.size() - 1).bodyText());
        assertEquals(first, report.getJSONObject("session").getString("id"));
        assertEquals("before", report.getJSONArray("events").getJSONObject(0).getString("name"));
    }

    /** The app goes to the background and its process starts again: the agent starts from what it stored. */
    private void restart(FlurryAgent.FlurryAgentBuilder builder) throws InterruptedException {
        activity.pause();
        drain();
        // Clearing the flag lets init run again as in a new process, while whatever the agent
        // stored is still there to be picked up.
        AgentImpl.initialized.set(false);
        init(builder);
        activity.resume();
        drain();
    }

    @Test
    public void modulesAreCheckedAndStartedAndTheLogLevelApplies() throws Exception {
        FlurryAgent.FlurryAgentBuilder builder = new FlurryAgent.FlurryAgentBuilder();
        try {
            // A lambda module is refused when it is added, before init.
            builder.withModule(context -> { });
            fail("anonymous module accepted");
        } catch (IllegalArgumentException expected) {
            // no canonical name
        }
        TestModule.started = null;
        // The module's init receives a context, and its package name is recorded so the test can
        // see the module was started.
        init(builder.withModule(new TestModule()).withLogLevel(Log.INFO));
        assertEquals(app().getPackageName(), TestModule.started);
        // A second init only logs that the agent is already initialized, which is visible at the
        // INFO level chosen above.
        new FlurryAgent.FlurryAgentBuilder().init(app(), "KEY");
        assertEquals(1, alreadyInitializedLines());
        FlurryAgent.setLogLevel(Log.ERROR);
        // After raising the level to ERROR, the third init's message is filtered out, so the count
        // stays at 1.
        new FlurryAgent.FlurryAgentBuilder().init(app(), "KEY");
        assertEquals(1, alreadyInitializedLines());
    }

    public static class TestModule implements FlurryModule {
        /**
         * Volatile so a write from whichever thread runs the module's init is seen by the test
         * thread.
         */
        static volatile String started;

        @Override
        public void init(Context context) {
            started = context.getPackageName();
        }
    }

    private static long alreadyInitializedLines() {
        // Counts matching lines captured by ShadowLog over the whole test.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("Flurry is already initialized")).count();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Draining after init makes its queued work finish before the caller's next step.
     */
    static void init(FlurryAgent.FlurryAgentBuilder builder) throws InterruptedException {
        builder.init(app(), "KEY");
        drain();
    }

    private void startSession() throws InterruptedException {
        init(new FlurryAgent.FlurryAgentBuilder());
        activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
    }

    /** Pauses the activity, lets the continue window pass and returns the report the server received. */
    private JSONObject endSession(long windowMillis) throws Exception {
        // The session ends only if windowMillis reaches the configured continue window; callers
        // pass that value or 10000 for the default.
        activity.pause();
        drain();
        idle(windowMillis);
        drain();
        List<StubServer.Request> reports = server.requests(AnalyticsEndpoints.REPORT);
        assertFalse("no report", reports.isEmpty());
        return new JSONObject(reports.get(reports.size() - 1).bodyText());
    }

    private static void idle(long millis) {
        // Advances the main looper's virtual clock and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the agent has run every task queued so far. */
    static void drain() throws InterruptedException {
        // The latch task is queued after everything already submitted. The test fails if it has
        // not run within 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AgentImpl.getInstance().submit(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}

/*
 * Robolectric tests that check user data, errors, crash capture, attributes, privacy settings,
 * data deletion, segment fetching and DeviceInfo. The server, agent init and task draining come
 * from AnalyticsCoreTest. Every test starts from a server that also serves a segments data file
 * from test resources. A session is opened by setting up an activity. It is ended by pausing it
 * and advancing the main looper 10000 ms. Results are read from the last JSON body the report
 * endpoint recorded. Some tests clear the initialized flag and init again, to check what the agent
 * keeps across a process restart.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static analytics.AnalyticsCoreTest.app;
import static analytics.AnalyticsCoreTest.drain;
import static analytics.AnalyticsCoreTest.init;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import core.AgentImpl;
import core.ContextHolder;
import stubserver.AnalyticsEndpoints;
import stubserver.StubServer;

/** User data, errors, attributes, privacy, segmentation and device info, each from FlurryAgentBuilder.init. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUserPrivacyTest {
    private StubServer server;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        server = AnalyticsCoreTest.startServer();
        // The segments endpoint serves this resource file; the segmentation test expects it to
        // yield tier gold and region north.
        server.dataFile("segments", Paths.get(getClass().getResource("/analytics/segments.json").toURI()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void userDataReachesTheReport() throws Exception {
        start(new FlurryAgent.FlurryAgentBuilder());
        FlurryAgent.setUserId("user-1");
        FlurryAgent.setAge(33);
        FlurryAgent.setGender((byte) 1);
        FlurryAgent.UserProperties.setUserProperty("tier", "gold");
        // "a" is added alone, then within a, b, c. The expected tags of a and c show a value is
        // not kept twice, and that removing one value leaves the others.
        FlurryAgent.UserProperties.addUserProperty("tags", "a");
        FlurryAgent.UserProperties.addUserPropertyList("tags", List.of("a", "b", "c"));
        FlurryAgent.UserProperties.removeUserPropertyValue("tags", "b");
        FlurryAgent.UserProperties.setUserPropertyList("langs", List.of("en", "fr", "de"));
        // Removing a sublist leaves only en. flagUserProperty gives a key with an empty list, and
        // removeUserProperty drops gone entirely.
        FlurryAgent.UserProperties.removeUserPropertyList("langs", List.of("fr", "de"));
        FlurryAgent.UserProperties.flagUserProperty("vip");
        FlurryAgent.UserProperties.setUserProperty("gone", "x");
        FlurryAgent.UserProperties.removeUserProperty("gone");
        JSONObject user = endSession().getJSONObject("user");
        assertEquals("user-1", user.getString("id"));
        assertEquals(33, user.getInt("age"));
        assertEquals(1, user.getInt("gender"));
        // Comparing the whole JSON string also checks key order, which follows the order the
        // properties were first set.
        assertEquals("{\"tier\":[\"gold\"],\"tags\":[\"a\",\"c\"],\"langs\":[\"en\"],\"vip\":[]}",
                user.getJSONObject("properties").toString());
    }

    @Test
    public void errorsCarryTheirBreadcrumbs() throws Exception {
        start(new FlurryAgent.FlurryAgentBuilder());
        FlurryAgent.logBreadcrumb("cart opened");
        FlurryAgent.logError("e1", "bad total", "CartError", Map.of("total", "-1"));
        FlurryAgent.logBreadcrumb("paid");
        FlurryAgent.logErrorSimple("e2", "no receipt", "ReceiptError");
        // A throwable is logged with null params; its class in the report is the throwable's class
        // name.
        FlurryAgent.logThrowable("e3", "thrown", new IllegalArgumentException("x"), null);
        JSONArray errors = endSession().getJSONArray("errors");
        assertEquals(3, errors.length());
        JSONObject first = errors.getJSONObject(0);
        assertEquals("bad total", first.getString("message"));
        assertEquals("CartError", first.getString("class"));
        assertEquals("-1", first.getJSONObject("params").getString("total"));
        // The stack's first frame is the calling test method, not code inside the agent.
        assertTrue("starts at the caller", first.getJSONArray("stack").getString(0).contains("errorsCarryTheirBreadcrumbs"));
        // The first error carries only the breadcrumb logged before it. The second carries both,
        // so breadcrumbs accumulate and each error snapshots those logged so far.
        assertEquals(1, first.getJSONArray("breadcrumbs").length());
        assertEquals("paid", errors.getJSONObject(1).getJSONArray("breadcrumbs").getJSONObject(1).getString("message"));
        assertEquals("ReceiptError", errors.getJSONObject(1).getString("class"));
        assertTrue(errors.getJSONObject(1).getJSONArray("stack").getString(0).contains("errorsCarryTheirBreadcrumbs"));
        JSONObject thrown = errors.getJSONObject(2);
        assertEquals("e3", thrown.getString("id"));
        assertEquals(IllegalArgumentException.class.getName(), thrown.getString("class"));
        assertTrue(thrown.getJSONArray("stack").getString(0).contains("errorsCarryTheirBreadcrumbs"));
    }

    @Test
    public void aCrashIsStoredBeforeTheAppHandlerRunsAndSentOnTheNextStart() throws Exception {
        // The process-wide handler is saved here and restored in the finally block, so other tests
        // are not affected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Integer> storedWhenAppHandlerRan = Collections.synchronizedList(new ArrayList<>());
        // The app's handler records how many entries the analytics_reports preferences hold when
        // it runs. The expected 1 shows the crash was stored before the agent passed the crash on.
        Thread.UncaughtExceptionHandler appHandler = (thread, crash) ->
                storedWhenAppHandlerRan.add(app().getSharedPreferences("analytics_reports", 0).getAll().size());
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        try {
            start(new FlurryAgent.FlurryAgentBuilder().withCaptureUncaughtExceptions(true));
            FlurryAgent.logBreadcrumb("before the crash");
            drain();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            // Joining waits until the thread has died and its uncaught-exception handlers have
            // run.
            crashing.start();
            crashing.join();
            assertEquals(List.of(1), storedWhenAppHandlerRan);
            // The crash is only stored, not sent, until the agent starts again.
            assertTrue(server.requests(AnalyticsEndpoints.REPORT).isEmpty());
            AgentImpl.initialized.set(false);
            // The second init sends the stored crash on its own, with no session, carrying the
            // breadcrumb logged before the crash.
            init(new FlurryAgent.FlurryAgentBuilder());
            JSONObject crash = lastReport().getJSONArray("errors").getJSONObject(0);
            assertEquals("boom", crash.getString("message"));
            assertEquals(IllegalStateException.class.getName(), crash.getString("class"));
            assertEquals("before the crash", crash.getJSONArray("breadcrumbs").getJSONObject(0).getString("message"));
            // This init did not ask for crash capture, so the default handler is the app's own
            // again.
            assertTrue("capture off: the app's handler is back", Thread.getDefaultUncaughtExceptionHandler() == appHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void userDataAttributesAndOptOutOutliveARestart() throws Exception {
        start(new FlurryAgent.FlurryAgentBuilder());
        FlurryAgent.setUserId("user-3");
        FlurryAgent.setGender((byte) 0);
        FlurryAgent.UserProperties.flagUserProperty("vip");
        FlurryAgent.logAttribute("plan", "pro");
        FlurryAgent.setDataSaleOptOut(true);
        // The activity is paused but the window is not waited out, so the restart happens with the
        // session still open.
        activity.pause();
        AgentImpl.initialized.set(false);
        init(new FlurryAgent.FlurryAgentBuilder());
        JSONObject report = resumeAndEnd();
        // The whole user object is compared: no age key appears because none was set, and gender 0
        // is kept.
        assertEquals("{\"id\":\"user-3\",\"gender\":0,\"properties\":{\"vip\":[]}}", report.getJSONObject("user").toString());
        assertEquals("pro", report.getJSONObject("attributes").getJSONObject("plan").getString("value"));
        assertTrue(report.getJSONObject("privacy").getBoolean("dataSaleOptOut"));
    }

    @Test
    public void attributesReachTheReport() throws Exception {
        start(new FlurryAgent.FlurryAgentBuilder());
        FlurryAgent.logAttribute("plan", "pro");
        FlurryAgent.logAttributeWithParams("color", "blue", Map.of("source", "settings"));
        JSONObject attributes = endSession().getJSONObject("attributes");
        // An attribute logged without params serializes to its value only.
        assertEquals("{\"value\":\"pro\"}", attributes.getJSONObject("plan").toString());
        assertEquals("settings", attributes.getJSONObject("color").getJSONObject("params").getString("source"));
    }

    @Test
    public void consentAndOptOutReachTheReportAndDeleteDataClearsAndTellsTheServer() throws Exception {
        // The consent is accepted before init and still appears in the first session's report. The
        // section ids are compared as a set, so their order does not matter.
        assertTrue("taken before init", FlurryAgent.setGppConsent("DBABMA~gpp", Set.of(2, 6)));
        start(new FlurryAgent.FlurryAgentBuilder());
        FlurryAgent.setDataSaleOptOut(true);
        FlurryAgent.setUserId("user-2");
        FlurryAgent.logAttribute("plan", "pro");
        JSONObject privacy = endSession().getJSONObject("privacy");
        assertEquals("DBABMA~gpp", privacy.getString("gpp"));
        assertEquals(Set.of(2, 6), Set.of(privacy.getJSONArray("gppSectionIds").getInt(0),
                privacy.getJSONArray("gppSectionIds").getInt(1)));
        assertTrue(privacy.getBoolean("dataSaleOptOut"));

        // This session's report fails with the server down and is kept; the server is back up
        // before deletion.
        server.setDown(true);
        resumeAndEnd();
        server.setDown(false);
        // An error and an event are logged between sessions, so the deletion must also clear them.
        FlurryAgent.logErrorSimple("late", "between sessions", "LateError");
        FlurryAgent.logEventNoParams("between sessions");
        int sent = server.requests(AnalyticsEndpoints.REPORT).size();
        // The delete request is the only upload. The kept report is not sent, so the count grows
        // by exactly one.
        FlurryAgent.deleteData();
        drain();
        List<StubServer.Request> reports = server.requests(AnalyticsEndpoints.REPORT);
        assertEquals("only the deletion request, not the kept report", sent + 1, reports.size());
        JSONObject deletion = lastReport();
        assertTrue(deletion.getBoolean("deleteData"));
        assertEquals(FlurryAgent.getInstallId(), deletion.getString("installId"));
        // The next session starts with no user id, no attributes and no errors or events left over
        // from before the deletion.
        JSONObject after = resumeAndEnd();
        assertFalse(after.getJSONObject("user").has("id"));
        assertEquals(0, after.getJSONObject("attributes").length());
        // Joining the two arrays' string forms checks that both are empty in one assertion.
        assertEquals("nothing recorded before the deletion", "[][]", after.getJSONArray("errors") + "" + after.getJSONArray("events"));
    }

    @Test
    public void publisherSegmentsAreFetchedAndListenersTold() throws Exception {
        init(new FlurryAgent.FlurryAgentBuilder());
        // A blocking queue lets the test wait for callbacks delivered on another thread.
        BlockingQueue<Map<String, String>> told = new LinkedBlockingQueue<>();
        PublisherSegmentation.SegmentListener listener = told::add;
        PublisherSegmentation.registerFetchListener(listener);
        // Registering can deliver the current segments at once, as the late listener below shows,
        // so the queue is emptied before fetching.
        told.clear();
        Map<String, String> expected = Map.of("tier", "gold", "region", "north");
        PublisherSegmentation.fetch();
        assertEquals("new segments", expected, told.poll(10, TimeUnit.SECONDS));
        assertTrue(PublisherSegmentation.isFetchFinished());
        assertEquals(expected, PublisherSegmentation.getPublisherData());
        // A fetch that returns the same segments still notifies the listener once.
        PublisherSegmentation.fetch();
        assertEquals("no change", expected, told.poll(10, TimeUnit.SECONDS));
        server.setDown(true);
        // With the server down, the fetch and its retry both fail and the listener is told once,
        // with the segments already held.
        PublisherSegmentation.fetch();
        assertEquals("told once after the retry failed too", expected, told.poll(10, TimeUnit.SECONDS));
        // Four requests in all: one for each successful fetch, plus the failed one and its retry.
        assertEquals(4, server.requests(AnalyticsEndpoints.SEGMENTS).size());
        // No further notification arrives within 700 ms, so the failed fetch does not keep
        // retrying in that span.
        assertNull(told.poll(700, TimeUnit.MILLISECONDS));
        BlockingQueue<Map<String, String>> late = new LinkedBlockingQueue<>();
        PublisherSegmentation.registerFetchListener(late::add);
        // A listener registered after a fetch receives the held segments immediately; poll without
        // waiting proves it happened during registration.
        assertEquals(expected, late.poll());
    }

    @Test
    public void deviceInfoGivesPackageInstallIdHashAndLocaleAndTellsItsListener() throws Exception {
        List<String> told = new ArrayList<>();
        Callback listener = new Callback() {
            @Override
            public void success() {
                told.add("success");
            }

            @Override
            public void onFailure() {
                told.add("failure");
            }
        };
        // The held context is cleared by reflection so DeviceInfo is built as before init, then
        // restored in the finally block.
        Field held = ContextHolder.class.getDeclaredField("context");
        held.setAccessible(true);
        Object kept = held.get(null);
        held.set(null, null);
        try {
            assertNull("no install id before init", new DeviceInfo(app(), listener).installId);
        } finally {
            held.set(null, kept);
        }
        init(new FlurryAgent.FlurryAgentBuilder());
        DeviceInfo info = new DeviceInfo(app(), listener);
        // The pre-init DeviceInfo told its listener failure, and the one built after init told it
        // success, in that order.
        assertEquals(List.of("failure", "success"), told);
        assertEquals(app().getPackageName(), info.packageName);
        assertEquals(FlurryAgent.getInstallId(), info.installId);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.installId.getBytes(StandardCharsets.UTF_8));
        // The hash is the unpadded URL-safe Base64 of the SHA-256 digest of the install id's UTF-8
        // bytes.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), info.installIdHash);
        assertEquals(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry(), info.locale);
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr"));
            // A default locale with no country gives fr-US, so a missing country is replaced with
            // US. A null listener is accepted too.
            assertEquals("a missing country falls back", "fr-US", new DeviceInfo(app(), null).locale);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Inits the agent and sets up an activity, which opens a session with auto start on by
     * default.
     */
    private void start(FlurryAgent.FlurryAgentBuilder builder) throws InterruptedException {
        init(builder);
        activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
    }

    /** Pauses the activity and lets the default continue window pass; returns the last report received. */
    private JSONObject endSession() throws Exception {
        activity.pause();
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        drain();
        return lastReport();
    }

    private JSONObject resumeAndEnd() throws Exception {
        // Resuming reopens a session on the same activity before ending it in turn.
        activity.resume();
        drain();
        return endSession();
    }

    private JSONObject lastReport() throws Exception {
        List<StubServer.Request> reports = server.requests(AnalyticsEndpoints.REPORT);
        // Fails with "no report" instead of an index error when nothing was received.
        assertFalse("no report", reports.isEmpty());
        return new JSONObject(reports.get(reports.size() - 1).bodyText());
    }
}

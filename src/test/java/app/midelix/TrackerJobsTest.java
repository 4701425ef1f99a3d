/*
 * Runs a Tracker against a StubServer serving the tracker endpoints and checks the jobs that start
 * with it: the init request and its callback, default parameters, the event queue and its retries,
 * smartlink deeplinks with click reporting, and the scheduler that holds jobs until their
 * dependencies are complete. Tests read the tracker's state through tracker.context.profile and
 * the server's recorded requests. Since the jobs finish asynchronously, each check after an action
 * waits first. It uses await, which polls a condition while idling the main looper, or settle,
 * which pushes no-ops through the serial worker and the Worker executor. restart shuts the tracker
 * down and starts a new one against a different init data file.
 */
package app.midelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import deeplinks.DeeplinkResult;
import executor.ExecutorType;
import init.InitResult;
import job.JobConstants;
import job.JobRunContext;
import json.JsonElement;
import stubserver.StubServer;
import stubserver.TrackerEndpoints;
import task.ScheduledTask;

/** The tracker's jobs, from its start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {

    private StubServer server;
    private Tracker tracker;
    /**
     * A thread-safe list, since await polls its size while the tracker's callback adds to it; it
     * keeps growing across restarts within a test.
     */
    private final List<InitResult> inits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TrackerEndpoints.install(server);
        // These files are served as the init and smartlink responses; restart later swaps the one
        // behind tracker-init.
        server.dataFile("tracker-init", Paths.get("example/tracker-init.json"));
        server.dataFile("tracker-smartlinks", Paths.get("example/tracker-smartlinks.json"));
        // Starting the tracker begins the init job, so tests must await inits before reading the
        // init response from the profile.
        tracker = Tracker.start(RuntimeEnvironment.getApplication(), Uri.parse(server.url("/tracker/init")), inits::add);
    }

    @After
    public void tearDown() {
        tracker.shutdown();
        server.stop();
    }

    @Test
    public void initStoresTheServerConfigAndNotifies() throws Exception {
        // The smartlink URL comes from the init data file and points back at this server, which is
        // why it is compared with server.url.
        await(() -> inits.size() == 1);
        assertEquals(server.url("/tracker/smartlink"),
                tracker.context.profile.init().getResponse().getNetworking().getUrls().getSmartlink().toString());
        assertTrue(inits.get(0).isConsentGdprEnabled());
        assertFalse(inits.get(0).isConsentGdprApplies());
        // Settling and then counting again checks that no second init request or callback follows
        // the first.
        settle();
        assertEquals(1, inits.size());
        assertEquals(1, server.requests("/tracker/init").size());
    }

    @Test
    public void defaultParameterIsSetThenCleared() throws Exception {
        tracker.setDefaultParameter("color", JsonElement.from("blue"));
        // The parameter is stored by a job, so the profile only shows it after waiting; passing
        // null removes the key and leaves "{}".
        await(() -> tracker.context.profile.getSettings().getDefaultParameters().toString().equals("{\"color\":\"blue\"}"));
        tracker.setDefaultParameter("color", null);
        await(() -> tracker.context.profile.getSettings().getDefaultParameters().toString().equals("{}"));
    }

    @Test
    public void queuedEventIsSentAndAFailedSendIsRetried() throws Exception {
        AtomicInteger received = new AtomicInteger();
        // The route answers 503 to the first event request and 200 after that, so exactly one
        // retry is expected, with attempt 1 and then attempt 2 in the bodies.
        server.route("/tracker/event", (request, srv) ->
                StubServer.Response.json(received.incrementAndGet() == 1 ? 503 : 200, "{}"));
        // A click URL that is not a URL queues the click to the event URL.
        assertEquals("shop://home", deeplink("no-click-url", 5000).getDestination());
        // An empty queue means both attempts have been sent and the second one accepted.
        await(() -> tracker.context.profile.getQueue().length() == 0);
        List<StubServer.Request> sent = server.requests("/tracker/event");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).bodyText().contains("\"attempt\":1"));
        assertTrue(sent.get(1).bodyText().contains("\"attempt\":2"));
    }

    @Test
    public void smartlinkGivesTheServerDeeplinkAndQueuesTheClick() throws Exception {
        // With a 5000 ms timeout the server answers in time and its destination is returned. The
        // click then goes to the click URL with the profile's device id and a type ending in
        // _device_id.
        assertEquals("shop://sale/summer", deeplink("summer-sale", 5000).getDestination());
        await(() -> server.requests("/tracker/click").size() == 1);
        StubServer.Request click = server.requests("/tracker/click").get(0);
        assertEquals(tracker.context.profile.main().getDeviceId(), click.queryParameter("device"));
        assertTrue(click.queryParameter("type").endsWith("_device_id"));
        await(() -> tracker.context.profile.getQueue().length() == 0);

        // A path the server does not know comes back as the destination unchanged.
        assertEquals("unknown-path", deeplink("unknown-path", 5000).getDestination());
        // The route now answers after 1000 ms while the request allows only 300 ms. The caller is
        // expected to get the path itself, and no second click is recorded.
        server.route("/tracker/smartlink", (request, srv) -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return StubServer.Response.json(200, "{\"deeplink\":{\"destination\":\"late://\"}}");
        });
        assertEquals("summer-sale", deeplink("summer-sale", 300).getDestination());
        assertEquals(1, server.requests("/tracker/click").size());
    }

    @Test
    public void restrictedConsentSkipsTheClickAndADisabledSdkGivesTheFallback() throws Exception {
        // Under restricted consent the destination is still resolved, but nothing is queued and no
        // click reaches the server.
        restart("/tracker/init-restricted.json");
        assertEquals("shop://sale/summer", deeplink("summer-sale", 5000).getDestination());
        settle();
        assertEquals(0, tracker.context.profile.getQueue().length());
        assertEquals(0, server.requests("/tracker/click").size());

        // With the SDK disabled by the init config, the path is returned as the fallback without
        // asking the server, shown by the unchanged smartlink request count.
        restart("/tracker/init-disabled.json");
        int asked = server.requests("/tracker/smartlink").size();
        assertEquals("summer-sale", deeplink("summer-sale", 5000).getDestination());
        assertEquals(asked, server.requests("/tracker/smartlink").size());
    }

    @Test
    public void aWaterfallWithNonNumbersKeepsTheNumbersAndTheJobsGoOn() throws Exception {
        // The waterfall file mixes numbers with other values; only the numeric entry survives as
        // 250 ms, and the click job still runs.
        restart("/tracker/init-waterfall.json");
        assertEquals("shop://sale/summer", deeplink("summer-sale", 5000).getDestination());
        await(() -> server.requests("/tracker/click").size() == 1);
        assertArrayEquals(new long[]{250},
                tracker.context.profile.init().getResponse().getNetworking().getRetryWaterfallMillis());
    }

    @Test
    public void theNextStartKeepsTheDefaultParametersAndTheDeviceAndCountsTheStart() throws Exception {
        // The second start reuses the stored profile, so the default parameter and device id are
        // there at once, with no waiting, and start_count in the init bodies goes from 1 to 2.
        tracker.setDefaultParameter("color", JsonElement.from("blue"));
        await(() -> tracker.context.profile.getSettings().getDefaultParameters().toString().equals("{\"color\":\"blue\"}"));
        String deviceId = tracker.context.profile.main().getDeviceId();
        await(() -> inits.size() == 1);
        tracker.shutdown();
        tracker = Tracker.start(RuntimeEnvironment.getApplication(), Uri.parse(server.url("/tracker/init")), inits::add);
        assertEquals("{\"color\":\"blue\"}", tracker.context.profile.getSettings().getDefaultParameters().toString());
        assertEquals(deviceId, tracker.context.profile.main().getDeviceId());
        await(() -> inits.size() == 2);
        List<StubServer.Request> sent = server.requests("/tracker/init");
        assertTrue(sent.get(0).bodyText().contains("\"start_count\":1"));
        assertTrue(sent.get(1).bodyText().contains("\"start_count\":2"));
    }

    /**
     * Shuts down the running tracker, points tracker-init at a classpath resource, and starts a
     * new tracker with the same callback list.
     */
    private void restart(String initConfig) throws Exception {
        tracker.shutdown();
        server.dataFile("tracker-init", Paths.get(getClass().getResource(initConfig).toURI()));
        tracker = Tracker.start(RuntimeEnvironment.getApplication(), Uri.parse(server.url("/tracker/init")), inits::add);
    }

    @Test
    public void schedulerRunsJobsWhenTheirDependenciesAreCompleteAndStopsOnCancelAndShutdown() throws Exception {
        // While the gate task under the default-parameter dependency id is not complete, the
        // default-parameter job is held, so after settling the parameters are still "{}".
        GateTask gate = new GateTask(JobConstants.DEFAULT_PARAMETER_DEPENDENCY_ID);
        tracker.scheduler.scheduleTask(gate);
        tracker.setDefaultParameter("blocked", JsonElement.from(1));
        settle();
        assertEquals("{}", tracker.context.profile.getSettings().getDefaultParameters().toString());
        gate.done = true;
        // refresh makes the scheduler check completion again; once the gate reports done, the held
        // job runs and "blocked" is stored.
        tracker.scheduler.refresh();
        await(() -> tracker.context.profile.getSettings().getDefaultParameters().toString().equals("{\"blocked\":1}"));

        // Second phase: with the gate closed again, the queued job is canceled by id, so reopening
        // the gate and refreshing must not store "canceled".
        gate.done = false;
        settle();
        tracker.setDefaultParameter("canceled", JsonElement.from(2));
        ((MideLixScheduler<JobRunContext>) tracker.scheduler).cancelJob(JobConstants.DEFAULT_PARAMETER_JOB_ID);
        settle();
        gate.done = true;
        tracker.scheduler.refresh();
        settle();
        assertEquals("{\"blocked\":1}", tracker.context.profile.getSettings().getDefaultParameters().toString());

        // Shutdown is expected to call cancel on scheduled tasks, and a setDefaultParameter after
        // shutdown changes nothing, checked at once with no wait.
        tracker.shutdown();
        assertTrue(gate.canceled);
        tracker.setDefaultParameter("after", JsonElement.from(3));
        assertEquals("{\"blocked\":1}", tracker.context.profile.getSettings().getDefaultParameters().toString());
    }

    /** A task whose completed state the test sets. */
    private static final class GateTask implements ScheduledTask<JobRunContext> {
        private final String id;
        /**
         * done and canceled are volatile because the test thread and the scheduler each write one
         * and read the other. update and attach do nothing, so completion depends only on done.
         */
        volatile boolean done;
        volatile boolean canceled;

        GateTask(String id) {
            this.id = id;
        }

        @NonNull
        @Override
        public String getId() {
            return id;
        }

        @Override
        public void update() {
        }

        @Override
        public boolean isCompleted() {
            return done;
        }

        @Override
        public void attach(@NonNull HostContext<JobRunContext> context) {
        }

        @Override
        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Turns the callback into a future and waits for it while idling the main looper, then
     * requires a non-null result.
     */
    private DeeplinkResult deeplink(String path, long timeoutMillis) throws Exception {
        CompletableFuture<DeeplinkResult> result = new CompletableFuture<>();
        tracker.processDeeplink(path, timeoutMillis, result::complete);
        await(result::isDone);
        assertNotNull(result.get());
        return result.get();
    }

    /** Lets the serial worker and the worker executor finish what is queued. */
    private void settle() throws Exception {
        // Done twice, so work one executor queues on the other during the first round also gets a
        // turn. Each wait is bounded at 5 seconds.
        for (int i = 0; i < 2; i++) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            tracker.context.environment.execute(() -> done.complete(null));
            done.get(5, TimeUnit.SECONDS);
            tracker.context.environment.getExecutor(ExecutorType.Worker).submit(() -> { }).get(5, TimeUnit.SECONDS);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds, idling the main looper each time so posted
        // callbacks run, and fails with "timed out" after the deadline.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}

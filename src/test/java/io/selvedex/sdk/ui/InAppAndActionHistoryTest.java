/*
 * Exercises the in-app message and action-history features against a stub server. The server
 * serves two configs, a campaign list, a script and a history list. Campaigns enter through fetch,
 * which calls the facade, or through store, which writes a built server answer straight into
 * InAppMessageDao. They are read back with allCampaignIds or the dao, or shown on an event in a
 * Robolectric activity, where the page is driven through its JavaScript bridge. Callback results
 * complete a CompletableFuture, and await also idles the main looper so that posted UI work has
 * run before the checks.
 */
package io.selvedex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.inappview.InAppMessageManager;
import io.selvedex.sdk.push.EventDispatcher;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.push.PushCoreTest;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.webview.InAppMessageWebView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowLooper;

import stubserver.InAppEndpoints;
import stubserver.PushEndpoints;
import stubserver.StubServer;

/**
 * The in-app message and action-history jobs from SelveDexFacade's start: fetch, show on an event,
 * get all and open; action history fetched, queried and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppAndActionHistoryTest {
    /**
     * KEY loads config.json. STOPPED_KEY loads config-allstop.json, which puts the SDK into the
     * stopped state.
     */
    static final String KEY = "inappkey0123456789abcd";
    static final String STOPPED_KEY = "stoppedkey0123456789ab";
    /**
     * Requests to this path are counted to tell whether a fetch went to the server.
     */
    static final String CAMPAIGNS = "/api/v7/inappmessage/campaigns/get";

    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        PushEndpoints.install(server);
        InAppEndpoints.install(server);
        // Every file is registered before pointAt and before any start, so a start with either key
        // can load its config.
        server.dataFile("sdk.config/" + KEY, Paths.get("src/test/resources/inapp/config.json"))
                .dataFile("sdk.config/" + STOPPED_KEY, Paths.get("src/test/resources/inapp/config-allstop.json"))
                .dataFile(InAppEndpoints.CAMPAIGNS, Paths.get("src/test/resources/inapp/campaigns.json"))
                .dataFile(InAppEndpoints.COMMON_JS, Paths.get("src/test/resources/inapp/common.js"))
                .dataFile(InAppEndpoints.HISTORIES, Paths.get("src/test/resources/inapp/histories.json"));
        app = RuntimeEnvironment.getApplication();
        // Only points the SDK at the server. Each test starts the SDK itself with the key it
        // needs.
        PushCoreTest.pointAt(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static EventDispatcher dispatcher() {
        return PushCoreTest.dispatcher();
    }

    void start(String appKey) throws Exception {
        PushCoreTest.initAndWait(app, appKey);
    }

    static void drain() throws Exception {
        PushCoreTest.drain();
    }

    static <T> T await(CompletableFuture<T> future) throws Exception {
        // Waits up to 10 seconds and then idles the main looper, so views added or removed by the
        // callback's work already exist when the test looks.
        T value = future.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return value;
    }

    static Result<Empty> fetch() throws Exception {
        CompletableFuture<Result<Empty>> result = new CompletableFuture<>();
        SelveDexFacade.fetchInAppMessage(result::complete);
        return await(result);
    }

    static List<String> allCampaignIds() throws Exception {
        CompletableFuture<Result<List<DfnInAppMessage>>> result = new CompletableFuture<>();
        SelveDexFacade.getAllInAppMessages(result::complete);
        List<String> ids = new ArrayList<>();
        // The result is cast to Success, so an Error result fails the test with
        // ClassCastException.
        for (DfnInAppMessage message : ((Success<List<DfnInAppMessage>>) await(result)).value) {
            ids.add(message.getCampaignId());
        }
        return ids;
    }

    /** The message view over the activity's content, or null. */
    static InAppMessageWebView messageView(Activity activity) {
        // Returns the first InAppMessageWebView among the direct children of the content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InAppMessageWebView) {
                return (InAppMessageWebView) content.getChildAt(i);
            }
        }
        return null;
    }

    static InAppMessageWebView.Bridge bridge(InAppMessageWebView view) {
        // Fetches the object that the view registered under BRIDGE_NAME from the shadow WebView,
        // so tests can call the page's side of the bridge.
        return (InAppMessageWebView.Bridge) shadowOf(view).getJavascriptInterface(InAppMessageWebView.BRIDGE_NAME);
    }

    @Test
    public void fetchStoresTheCampaignsOrFailsWithTheServerOrWhenStopped() throws Exception {
        start(KEY);
        // With the server down the fetch fails, and that failed request still counts toward
        // CAMPAIGNS.
        server.setDown(true);
        Result<Empty> failed = fetch();
        assertTrue(failed instanceof Error);
        server.setDown(false);

        assertTrue(fetch().isSucceeded());
        assertEquals(List.of("welcome", "midnight"), allCampaignIds());
        // Within minutes_to_expiry the stored campaigns count as current: no second request.
        assertTrue(fetch().isSucceeded());
        // Two requests are the failed fetch and the first successful one. The second successful
        // fetch used the stored campaigns.
        assertEquals(2, server.requests(CAMPAIGNS).size());

        // Starting again with STOPPED_KEY makes fetch fail with the SDK_DISABLED_STATE_ERROR
        // message.
        start(STOPPED_KEY);
        Result<Empty> stopped = fetch();
        assertEquals(ActionHistoryError.SDK_DISABLED_STATE_ERROR.getErrorMessage(), ((Error<Empty>) stopped).getMessage());
    }

    @Test
    public void eventShowsItsMessageUntilTheCapsAndTimesStopIt() throws Exception {
        start(KEY);
        // setup drives the activity through to resumed, so a message can attach to its content
        // view.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertTrue(fetch().isSucceeded());

        // "midnight" has the higher priority but is outside its available time, so "welcome" shows.
        SelveDexFacade.logCustomEvent("open_shop");
        drain();
        InAppMessageWebView view = messageView(activity);
        assertNotNull(view);
        // The view is added invisible and carries a page that loads common.js from the stub.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains(server.url("/inapp/common.js")));
        // The bridge hands the page the campaign as JSON, with its campaign_id and html.
        JSONObject message = new JSONObject(bridge(view).getMessage());
        assertEquals("welcome", message.getString("campaign_id"));
        assertEquals("<p>Welcome</p><br><button data-close>Close</button>", message.getString("html"));

        // loaded() is the page's signal. It makes the view visible and sets the manager's shown
        // flag.
        bridge(view).loaded();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(InAppMessageManager.getInstance().shown.get());

        // Paused, the message closes and comes back on the next resume.
        controller.pause();
        // Pausing the activity removes the view. Resuming puts a new view on the content, and that
        // view needs its own loaded().
        assertNull(messageView(activity));
        controller.resume();
        ShadowLooper.idleMainLooper();
        view = messageView(activity);
        assertNotNull(view);
        bridge(view).loaded();

        // close() removes the view after the main looper has run and clears shown.
        bridge(view).close();
        ShadowLooper.idleMainLooper();
        assertNull(messageView(activity));
        assertFalse(InAppMessageManager.getInstance().shown.get());

        // Its per-session cap of one is used up.
        SelveDexFacade.logCustomEvent("open_shop");
        drain();
        assertNull(messageView(activity));
    }

    @Test
    public void getAllListsTheMessagesAndOpenShowsTheOneAskedFor() throws Exception {
        start(KEY);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(fetch().isSucceeded());
        assertEquals(List.of("welcome", "midnight"), allCampaignIds());

        CompletableFuture<Result<Empty>> unknown = new CompletableFuture<>();
        // An unknown campaign id answers with Error and adds no view.
        SelveDexFacade.openInAppMessage("no-such-campaign", unknown::complete);
        assertTrue(await(unknown) instanceof Error);
        assertNull(messageView(controller.get()));

        // Opened on request, a message shows outside its available time.
        CompletableFuture<Result<Empty>> opened = new CompletableFuture<>();
        SelveDexFacade.openInAppMessage("midnight", opened::complete);
        assertTrue(await(opened).isSucceeded());
        drain();
        InAppMessageWebView view = messageView(controller.get());
        assertNotNull(view);
        assertEquals("midnight", new JSONObject(bridge(view).getMessage()).getString("campaign_id"));
    }

    static RepositoryImpl repository() {
        return (RepositoryImpl) dispatcher().repository;
    }

    /** One campaign of the in-app server's answer, triggered by custom:look. */
    static JSONObject campaign(String id, String lastUpdated, String timezoneType, int offset, JSONArray availableTime,
                               JSONObject frequencyCap) throws Exception {
        // Every campaign uses the same start and end dates and is triggered by custom:look. Its
        // html is its own id, so shown content can be told apart.
        return new JSONObject().put("campaign_id", id).put("identifier_type", "adid").put("type", "modal")
                .put("timezone_type", timezoneType).put("timezone_offset", offset)
                .put("start_datetime", "2020-01-01T00:00:00").put("end_datetime", "2099-12-31T23:59:59")
                .put("last_updated_datetime", lastUpdated).put("contents", new JSONObject().put("html", id))
                .put("frequency_cap", frequencyCap).put("available_time", availableTime)
                .put("triggers", new JSONArray().put(new JSONObject().put("type", "inappevent").put("evt", "custom:look")));
    }

    static InAppMessageDao store(JSONObject... campaigns) throws Exception {
        InAppMessageDao dao = repository().inAppMessageDao;
        // The answer is wrapped the way the server sends it: status "changed", checksum "c", and
        // the campaigns under in_app_messages.
        dao.insertApiResponse(new JSONObject().put("data", new JSONObject().put("status", "changed").put("checksum", "c")
                .put("in_app_messages", new JSONArray(List.of(campaigns)))).toString(), "");
        return dao;
    }

    @Test
    public void campaignRulesPickTheNewestKeepGlobalTimesAndLongPeriodCaps() throws Exception {
        start(KEY);
        JSONObject noCap = new JSONObject();
        // Equal priority: the campaign updated last wins, whatever the fraction digits of the other.
        InAppMessageDao dao = store(campaign("older", "2024-05-01T10:00:00.9999999Z", "Local", 0, new JSONArray(), noCap),
                campaign("newer", "2024-05-01T12:00:00.0000000Z", "Local", 0, new JSONArray(), noCap));
        // Both campaigns use the same trigger, so the one with the later last_updated_datetime is
        // picked: 12:00 beats 10:00.9999999.
        assertEquals("newer", dao.getInAppMessageByEventName("custom:look").getCampaignId());

        // A negative offset that takes the hour below zero still finds the all-day window.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Minutes 0 to 1439 cover a whole day, on all seven days as listed.
        JSONArray allDay = new JSONArray().put(new JSONObject().put("start_min", 0).put("end_min", 1439)
                .put("days", new JSONArray(List.of("Mon", "Tue", "Wed", "Thur", "Fri", "Sat", "Sun"))));
        // A 30-day period allows one show: the one that opening it counts.
        JSONObject monthly = new JSONObject().put("per_period", new JSONObject().put("period_in_minutes", 43200).put("per_period", 1));
        dao = store(campaign("west", "2024-05-01T10:00:00.0000000Z", "Global", -(hour + 1), allDay, noCap),
                campaign("monthly", "2024-05-01T10:00:00.0000000Z", "Local", 0, new JSONArray(), monthly));
        assertTrue(dao.isCampaignIdTimeAvailable("west"));
        assertTrue(dao.isCampaignIdFrequencyAvailable("monthly"));
        CompletableFuture<Result<Empty>> opened = new CompletableFuture<>();
        // Opening "monthly" through the manager counts as its one show, so afterwards the
        // frequency check fails.
        InAppMessageManager.getInstance().openInAppMessage("monthly", opened::complete);
        assertTrue(await(opened).isSucceeded());
        assertFalse(dao.isCampaignIdFrequencyAvailable("monthly"));
    }

    @Test
    public void aBadDateSkipsOnlyItsCampaignAndNoActiveCampaignClearsThemAll() throws Exception {
        start(KEY);
        JSONObject noCap = new JSONObject();
        // "yesterday" cannot be read as a date, so only "undated" is left out. "dated" is still
        // stored, along with checksum "c".
        InAppMessageDao dao = store(campaign("undated", "yesterday", "Local", 0, new JSONArray(), noCap),
                campaign("dated", "2024-05-01T10:00:00.0000000Z", "Local", 0, new JSONArray(), noCap));
        assertEquals(List.of("dated"), allCampaignIds());
        assertEquals("c", repository().settings.getString(SettingKey.STRING_IN_APP_MESSAGE_CHECKSUM, null));

        // A "changed" answer with checksum "__no_active_campaign__" and no list removes every
        // stored campaign.
        dao.insertApiResponse(new JSONObject().put("data", new JSONObject().put("status", "changed")
                .put("checksum", "__no_active_campaign__")).toString(), "");
        assertEquals(List.of(), allCampaignIds());
        assertNull(dao.getInAppMessageByEventName("custom:look"));
    }

    @Test
    public void failedFetchOfExpiredCampaignsCompletesOnceAndDropsThem() throws Exception {
        start(KEY);
        assertTrue(fetch().isSucceeded());
        // 11 × 24 × 60 × 60 × 1000 = 950,400,000 ms, so the last response time is set back eleven
        // days.
        long elevenDaysAgo = System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000;
        // Moving the last response time back makes the stored campaigns count as expired, so the
        // fetch has to reach the server, and the server is down.
        repository().settings.save(new SettingUpdate(SettingKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, elevenDaysAgo, 5, "test", true));
        server.setDown(true);

        AtomicInteger calls = new AtomicInteger();
        CompletableFuture<Result<Empty>> result = new CompletableFuture<>();
        // Counting the calls checks that the callback runs exactly once even after drain. The
        // error message mentions "expired", and the stored campaigns are gone.
        SelveDexFacade.fetchInAppMessage(r -> {
            calls.incrementAndGet();
            result.complete(r);
        });
        Result<Empty> failed = await(result);
        drain();
        assertEquals(1, calls.get());
        assertTrue(((Error<Empty>) failed).getMessage().contains("expired"));
        assertEquals(List.of(), allCampaignIds());
    }

    static List<String> historyIds(Result<List<ActionHistory>> result) {
        List<String> ids = new ArrayList<>();
        // The result is cast to Success, so an Error result fails the test here.
        for (ActionHistory history : ((Success<List<ActionHistory>>) result).value) {
            ids.add(history.historyId);
        }
        return ids;
    }

    static List<String> fetchHistories() throws Exception {
        CompletableFuture<Result<List<ActionHistory>>> fetched = new CompletableFuture<>();
        // "salt" is passed as the first argument and shows up as the Authorization header of the
        // list request.
        SelveDexFacade.sdkManager.fetchActionHistory("salt", ActionHistoryIdType.ADID, null, fetched::complete);
        return historyIds(await(fetched));
    }

    static List<String> localPage(int start, int size, List<String> groups) throws Exception {
        CompletableFuture<Result<List<ActionHistory>>> page = new CompletableFuture<>();
        // Reads from the local store by start index and page size. groups null means no filter by
        // group.
        dispatcher().sdkContext.getActionHistory(start, size, groups, page::complete);
        return historyIds(await(page));
    }

    @Test
    public void actionHistoryIsFetchedQueriedAndDeletedHereAndOnTheServer() throws Exception {
        start(KEY);
        assertEquals(List.of("h1", "h2", "h3"), fetchHistories());
        assertEquals("salt", server.requests("/api/v6/ActionHistory/List").get(0).header("Authorization"));

        // In the "notice" group, page 0 of size 1 holds h3 and page 1 holds h1, so h2 is not in
        // that group.
        assertEquals(List.of("h3"), localPage(0, 1, List.of("notice")));
        assertEquals(List.of("h1"), localPage(1, 1, List.of("notice")));
        CompletableFuture<Result<List<ActionHistory>>> byIds = new CompletableFuture<>();
        dispatcher().sdkContext.getAllActionHistory(List.of("h1", "h2"), byIds::complete);
        // Asking for h1 and h2 returns them as h2 then h1, in the store's order, not the order
        // asked for.
        assertEquals(List.of("h2", "h1"), historyIds(await(byIds)));

        CompletableFuture<Result<Empty>> deleted = new CompletableFuture<>();
        // Deleting h1 removes it locally and sends a request to a path built from KEY and the
        // stored ADID, with history_id in the body.
        dispatcher().sdkContext.deleteActionHistory("salt", "h1", 1000L, deleted::complete);
        assertTrue(await(deleted).isSucceeded());
        assertEquals(List.of("h3", "h2"), localPage(0, 10, null));
        String adid = repository().settings.getString(SettingKey.STRING_ADID, null);
        StubServer.Request delete = server.requests("/api/v6/actionhistory/").get(0);
        assertEquals("/api/v6/actionhistory/" + KEY + "/device/" + adid, delete.path);
        assertEquals("h1", new JSONObject(delete.bodyText()).getString("history_id"));
        // The stub's list afterwards lacks h1, so the server-side delete took effect.
        assertEquals(List.of("h2", "h3"), fetchHistories());

        CompletableFuture<Result<Empty>> all = new CompletableFuture<>();
        // Deleting everything empties both the local store and the server's list.
        SelveDexFacade.sdkManager.deleteAllActionHistory("salt", null, all::complete);
        assertTrue(await(all).isSucceeded());
        assertEquals(List.of(), localPage(0, 10, null));
        assertEquals(List.of(), fetchHistories());

        // Without an ADID the delete cannot name its device: one error, and no request.
        repository().settings.save(new SettingUpdate(SettingKey.STRING_ADID, null, 5, "test", true));
        AtomicInteger calls = new AtomicInteger();
        CompletableFuture<Result<Empty>> failed = new CompletableFuture<>();
        dispatcher().sdkContext.deleteActionHistory("salt", "h2", 2000L, r -> {
            calls.incrementAndGet();
            failed.complete(r);
        });
        assertTrue(((Error<Empty>) await(failed)).getMessage().contains(ActionHistoryError.NULL_ID_ERROR.getErrorMessage()));
        // drain and an empty task on actionHistoryExecutor let any queued work finish, so a late
        // second callback or request would be counted.
        drain();
        repository().actionHistoryExecutor.submit(() -> { }).get();
        CompletableFuture<Result<Empty>> allFailed = new CompletableFuture<>();
        SelveDexFacade.sdkManager.deleteAllActionHistory("salt", null, r -> {
            calls.incrementAndGet();
            allFailed.complete(r);
        });
        assertTrue(((Error<Empty>) await(allFailed)).getMessage().contains(ActionHistoryError.NULL_ID_ERROR.getErrorMessage()));
        drain();
        repository().actionHistoryExecutor.submit(() -> { }).get();
        // Two calls mean one callback per failed delete. Two requests are still only the delete of
        // h1 and the delete of all from earlier.
        assertEquals(2, calls.get());
        assertEquals(2, server.requests("/api/v6/actionhistory/").size());
    }
}

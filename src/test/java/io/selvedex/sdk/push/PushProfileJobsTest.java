/*
 * Exercises the profile side of the facade against a stub server that
 * PushEventsJobsTest.startServer starts for KEY. Covered are login and logout, user properties,
 * agreement, CI identity, subscription status, forget me with restart, and the disabled state.
 * Each test starts the SDK itself with PushCoreTest.initAndWait, calls the facade, then checks the
 * callback results collected in results and the requests the server received. upload flushes
 * queued events before reading them, and lastEvent picks one event by group and name. waitFor
 * polls for state that changes on other threads, such as the switch to DisabledSelvedexApi.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SdkSyncState;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.settings.SettingKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import results.SetCiProfileResult;
import results.SetSubscriptionStatusResult;
import results.SubscriptionStatusResult;
import stubserver.ProfileEndpoints;
import stubserver.PushEndpoints;
import stubserver.StubServer;

/** Login and ids, user properties, CI identity, subscription, forget me, restart and the disabled state, from SelveDexFacade. */
@RunWith(RobolectricTestRunner.class)
public class PushProfileJobsTest {
    /**
     * The app key that names both the config file and the event upload path "/api/v6/event/" +
     * KEY.
     */
    static final String KEY = "profilejobskeyxxxxxxxx";

    StubServer server;
    Application app;
    /**
     * Callbacks add to this list from whatever thread they run on. A copy-on-write list lets the
     * test thread read it while they do. Tests read results by index, so entries must arrive in
     * call order.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PushEventsJobsTest.startServer(app, KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends the kept events, as the upload timer does, and returns every event the server got. */
    List<JSONObject> upload() throws Exception {
        // drain and then quickDispatchEvent push every queued event to the stub, the same way the
        // upload timer does, before the server's list is read.
        PushCoreTest.drain();
        ((AppComponent) SelveDexFacade.sdkManager.sdkComponent).eventWriter.quickDispatchEvent();
        return PushEndpoints.events(server);
    }

    /**
     * Matches on group plus ":" plus event_name, for example "abx:login". The loop keeps
     * overwriting found, so the last match wins, and null means no event of that name was sent.
     */
    static JSONObject lastEvent(List<JSONObject> events, String name) throws Exception {
        JSONObject found = null;
        for (JSONObject event : events) {
            if (name.equals(event.getString("group") + ":" + event.getString("event_name"))) {
                found = event;
            }
        }
        return found;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 5 seconds and returns silently on timeout. The assertions
        // after it are what report a condition that never became true.
        long end = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void loginAndLogoutStoreTheIdTellTheServerAndComplete() throws Exception {
        PushCoreTest.initAndWait(app, KEY);

        // Results land in call order: null gives "userId is null", blank "  " gives "userId is
        // empty", and "user-1" succeeds.
        SelveDexFacade.loginWithCompletion(null, results::add);
        SelveDexFacade.loginWithCompletion("  ", results::add);
        SelveDexFacade.loginWithCompletion("user-1", results::add);
        // The external id is not checked right away. It shows up in the user_properties of the
        // abx:logout event as "abxwalterci_abx:external_id".
        SelveDexFacade.setExternalId("crm-7");
        PushCoreTest.drain();
        assertEquals("user-1", SelveDexFacade.getSelvedexId());
        SelveDexFacade.logoutWithCompletion(results::add);
        PushCoreTest.drain();

        // After logout the id reads as an empty string, not null.
        assertEquals("", SelveDexFacade.getSelvedexId());
        assertEquals("userId is null", ((Error<?>) results.get(0)).getMessage());
        assertEquals("userId is empty", ((Error<?>) results.get(1)).getMessage());
        assertTrue(results.get(2) instanceof Success);
        assertTrue(results.get(3) instanceof Success);
        List<JSONObject> events = upload();
        // User properties are sent as type-prefixed strings, so the user id appears as
        // "string:user-1".
        assertEquals("string:user-1", lastEvent(events, "abx:login").getJSONObject("user_properties").get("abx:user_id"));
        JSONObject atLogout = lastEvent(events, "abx:logout").getJSONObject("user_properties");
        assertEquals("string:user-1", atLogout.get("abx:user_id"));
        assertEquals("string:crm-7", atLogout.get("abxwalterci_abx:external_id"));
        // Logout also removes the stored registration id from the data registry.
        assertNull(SelveDexFacade.sdkManager.getDataRegistry().getString(SettingKey.STRING_REGISTRATION_ID, null));
    }

    @Test
    public void userPropertiesAgeAndGenderReachTheServerWithinTheLimit() throws Exception {
        PushCoreTest.initAndWait(app, KEY);

        // Age, gender and the saved properties are only checked on the custom event logged
        // afterwards, which carries the user properties current at that moment.
        SelveDexFacade.setAge(30);
        SelveDexFacade.setGender(SelveDexFacade.Gender.FEMALE);
        SelveDexFacade.saveUserProperties(new SelveDexFacade.UserPropertyModel()
                .withProperty("level", 5).withProperty("age", 7).withProperty("plan", "gold"));
        SelveDexFacade.logCustomEvent("after_save");

        // The app config allows 3 properties: "c:age" and "plan" are dropped.
        JSONObject properties = lastEvent(upload(), "custom:after_save").getJSONObject("user_properties");
        assertEquals(3, properties.length());
        // Age 30 is sent as "long:30", and Gender.FEMALE as "long:1".
        assertEquals("long:30", properties.get("abxwalterci_abx:age"));
        assertEquals("long:1", properties.get("abxwalterci_abx:gender"));
        assertEquals("long:5", properties.get("abxwalterci_level"));
    }

    @Test
    public void agreementIsStoredAndReportedOnce() throws Exception {
        PushCoreTest.initAndWait(app, KEY);

        SelveDexFacade.setAgreement(true);
        // setAgreement(true) is called twice. Push ends up enabled, and exactly one set_push event
        // is uploaded.
        SelveDexFacade.setAgreement(true);

        assertTrue(SelveDexFacade.sdkManager.isPushEnabled());
        int setPush = 0;
        for (JSONObject event : upload()) {
            // Counts matches on event_name alone, whatever the group, so any set_push event is
            // counted.
            setPush += "set_push".equals(event.getString("event_name")) ? 1 : 0;
        }
        assertEquals(1, setPush);
    }

    @Test
    public void ciIdentityIsSentAndItsErrorsReported() throws Exception {
        PushCoreTest.initAndWait(app, KEY);

        // The calls are one id set before login, an empty phone number after login, and the same
        // id after login. results.get(0), get(1) and get(2) follow that order.
        SelveDexFacade.setKakaoId("kakao-1", results::add);
        SelveDexFacade.login("user-2");
        PushCoreTest.drain();
        SelveDexFacade.setPhoneNumber("", results::add);
        SelveDexFacade.setKakaoId("kakao-1", results::add);
        PushCoreTest.drain();

        assertEquals(-254, ((SetCiProfileResult) results.get(0)).getResultCode());
        assertEquals(-253, ((SetCiProfileResult) results.get(1)).getResultCode());
        assertTrue(((SetCiProfileResult) results.get(2)).isSuccess());
        // Only the first request to CI_UPDATE is read. It carries the logged-in user_id and the id
        // under properties.
        JSONObject sent = new JSONObject(server.requests(ProfileEndpoints.CI_UPDATE).get(0).bodyText());
        assertEquals("user-2", sent.getString("user_id"));
        assertEquals("kakao-1", sent.getJSONObject("properties").getString("abx:kakao_id"));
    }

    @Test
    public void subscriptionIsStoredOnTheServerAndReadBack() throws Exception {
        PushCoreTest.initAndWait(app, KEY);
        SelveDexFacade.login("user-3");
        PushCoreTest.drain();

        // The listener is registered before and after the update, so results holds the read
        // before, the update result, and the read after, in that order.
        SelveDexFacade.registerListener(results::add);
        SelveDexFacade.updateSubscriptionStatus(new SubscriptionStatus.Builder()
                .setInformativeNotificationFlag(SubscriptionStatus.Type.SUBSCRIBED)
                .setMarketingNotificationFlagForSmsChannel(SubscriptionStatus.Type.UNSUBSCRIBED).build(), results::add);
        SelveDexFacade.registerListener(results::add);
        PushCoreTest.drain();

        // Nothing stored yet: the failed answer carries no properties, and every flag reads UNDEFINED.
        SubscriptionStatusResult before = (SubscriptionStatusResult) results.get(0);
        assertEquals(4004, before.getResultCode());
        assertEquals(SubscriptionStatus.Type.UNDEFINED, before.getInformativeFlag());
        // The update succeeds even though the earlier read failed, and the read after it returns
        // the stored flags.
        assertTrue(((SetSubscriptionStatusResult) results.get(1)).isSuccess());
        SubscriptionStatusResult after = (SubscriptionStatusResult) results.get(2);
        assertTrue(after.isSuccess());
        assertEquals(SubscriptionStatus.Type.SUBSCRIBED, after.getInformativeFlag());
        assertEquals(SubscriptionStatus.Type.UNSUBSCRIBED, after.getMarketingSmsFlag());
        // The marketing flag was never set in the update, so it stays UNDEFINED.
        assertEquals(SubscriptionStatus.Type.UNDEFINED, after.getMarketingFlag());
    }

    @Test
    public void forgetMeSendsTheRequestAndStopsAndRestartReachesTheServer() throws Exception {
        PushCoreTest.initAndWait(app, KEY);
        SelveDexFacade.login("user-4");
        PushCoreTest.drain();

        // forgetMe replaces the dispatcher's sdkContext with DisabledSelvedexApi on another
        // thread. waitFor holds the test until the switch is visible.
        SelveDexFacade.forgetMe(app);
        waitFor(() -> PushCoreTest.dispatcher().sdkContext instanceof DisabledSelvedexApi);
        // This event is logged after the switch, and the later upload must not contain it.
        SelveDexFacade.logCustomEvent("after_forget_me");

        assertTrue(SelveDexFacade.isSdkDisabled());
        assertEquals("", SelveDexFacade.getSelvedexId());
        JSONObject request = new JSONObject(server.requests(ProfileEndpoints.GDPR).get(0).bodyText());
        // The forget-me request sent to the GDPR endpoint has mode "DELETE".
        assertEquals("DELETE", request.getString("mode"));
        assertNull(lastEvent(upload(), "custom:after_forget_me"));

        // restartSDK is called on the disabled context and reports its status through the
        // callback. waitFor waits for that single entry.
        PushCoreTest.dispatcher().sdkContext.restartSDK(KEY, true, (status, message) -> results.add(status));
        waitFor(() -> !results.isEmpty());

        assertEquals(ResultCallback.ResultStatus.SUCCESS, results.get(0));
        assertFalse(SelveDexFacade.isSdkDisabled());
        List<StubServer.Request> restart = server.requests("/api/v6/event/" + KEY);
        // The restart is sent to the event path for KEY with mode "RESTART".
        assertEquals("RESTART", new JSONObject(restart.get(0).bodyText()).getString("mode"));
        // The action history that forget me dropped is there again.
        PushCoreTest.dispatcher().repository.queryActionHistories(0, 10, null, results::add);
        waitFor(() -> results.size() == 2);
        // The query for histories now answers with a Success, as the second entry of results.
        assertTrue(results.get(1) instanceof Success);
    }

    @Test
    public void aDeleteOrRestartTheServerDidNotTakeIsSentAgainAtTheNextStart() throws Exception {
        PushCoreTest.initAndWait(app, KEY);
        // The server is down while forget me runs, so the DELETE does not reach it, yet the SDK
        // still switches to DisabledSelvedexApi.
        server.setDown(true);
        SelveDexFacade.forgetMe(app);
        waitFor(() -> PushCoreTest.dispatcher().sdkContext instanceof DisabledSelvedexApi);
        server.setDown(false);

        PushCoreTest.initAndWait(app, KEY);
        // The next start sends the DELETE again. The test waits for
        // BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC to become true.
        waitFor(() -> SelveDexFacade.sdkManager.getDataRegistry().getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false));

        // Two GDPR requests show the stub counts the one made while down as well as the resend.
        assertEquals(2, server.requests(ProfileEndpoints.GDPR).size());
        assertEquals(SdkSyncState.NORMAL, ApiJsonUtils.getSdkSyncState(SelveDexFacade.sdkManager.getDataRegistry()));

        server.setDown(true);
        // A restart while the server is down still calls back, but leaves the sync state at
        // INIT_RESTART_NOT_SYNCED.
        PushCoreTest.dispatcher().sdkContext.restartSDK(KEY, true, (status, message) -> results.add(status));
        waitFor(() -> !results.isEmpty());
        server.setDown(false);
        assertEquals(SdkSyncState.INIT_RESTART_NOT_SYNCED, ApiJsonUtils.getSdkSyncState(SelveDexFacade.sdkManager.getDataRegistry()));

        // The next start sees the unsynced restart, runs the SDK, and brings the sync state back
        // to NORMAL once the server takes the request.
        assertTrue(PushCoreTest.initAndWait(app, KEY) instanceof RunningSdkContext);
        waitFor(() -> ApiJsonUtils.getSdkSyncState(SelveDexFacade.sdkManager.getDataRegistry()) == SdkSyncState.NORMAL);

        List<StubServer.Request> restarts = server.requests("/api/v6/event/" + KEY);
        assertEquals(2, restarts.size());
        // The second request to the event path, sent at that start, has mode "INITIALIZE".
        assertEquals("INITIALIZE", new JSONObject(restarts.get(1).bodyText()).getString("mode"));
        assertEquals(SdkSyncState.NORMAL, ApiJsonUtils.getSdkSyncState(SelveDexFacade.sdkManager.getDataRegistry()));
    }

    @Test
    public void theDisabledStateAnswersLoginAndLogoutAndStillSendsTheDelete() throws Exception {
        // Starting with "short-key" yields DisabledSelvedexApi instead of a running context.
        assertTrue(PushCoreTest.initAndWait(app, "short-key") instanceof DisabledSelvedexApi);

        SelveDexFacade.loginWithCompletion("user-5", results::add);
        SelveDexFacade.logoutWithCompletion(results::add);
        SelveDexFacade.logCustomEvent("dropped");
        SelveDexFacade.forgetMe(app);
        PushCoreTest.drain();
        waitFor(() -> !server.requests(ProfileEndpoints.GDPR).isEmpty());

        // In the disabled state only login and logout call back, both with Error, while the logged
        // event is dropped.
        assertEquals(2, results.size());
        assertTrue(results.get(0) instanceof Error);
        assertTrue(results.get(1) instanceof Error);
        // forgetMe still sends exactly one GDPR request, even though the SDK is disabled.
        assertEquals(1, server.requests(ProfileEndpoints.GDPR).size());
        assertNull(lastEvent(upload(), "custom:dropped"));
    }
}

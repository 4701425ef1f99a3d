/*
 * Sends events through SelveDexFacade to a StubServer and checks what reaches the bulk endpoint:
 * which events are dropped, how attribute values are typed, how product lists are paged, and when
 * an upload happens, by count or by time. Setup serves one app config for KEY and points the SDK
 * at the server. Each test then initializes with PushCoreTest.initAndWait and uses
 * PushCoreTest.drain to wait for the worker.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.EventUploadTrigger;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ProfileEndpoints;
import stubserver.PushEndpoints;
import stubserver.StubServer;

/** Events from SelveDexFacade to the event server: custom, with attributes, SDK and paged product events; upload by count and time. */
@RunWith(RobolectricTestRunner.class)
public class PushEventsJobsTest {
    static final String KEY = "eventsjobskeyxxxxxxxxx";
    static final String BULK = "/api/v6/event/bulk/";

    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer(app, KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand-in server with the push and profile endpoints and the app config for the key; the SDK points at it. */
    static StubServer startServer(Application app, String appKey) throws IOException {
        StubServer server = StubServer.start();
        PushEndpoints.install(server);
        ProfileEndpoints.install(server);
        // The config data file is named CONFIG_FILE plus the key, which is how an app key selects
        // its config.
        server.dataFile(PushEndpoints.CONFIG_FILE + appKey, Paths.get("src/test/resources/push-events/config.json"));
        PushCoreTest.pointAt(app, server);
        return server;
    }

    @Test
    public void eventsGoInOneBulkWhenTheCountIsReached() throws Exception {
        PushCoreTest.initAndWait(app, KEY);
        // With the MIN count interval, the nine kept events logged below must not trigger an
        // upload; the tenth, view_4, triggers exactly one bulk request.
        SelveDexFacade.setEventUploadCountInterval(SelveDexFacade.UploadCountInterval.MIN);

        // These four are expected to be dropped: two names blocked by the app config, a null name
        // and an empty name.
        SelveDexFacade.logCustomEvent("blocked_event");
        SelveDexFacade.logSdkEvent("blocked_step", null);
        SelveDexFacade.logCustomEvent(null);
        SelveDexFacade.logCustomEvent("");
        SelveDexFacade.logCustomEvent("open_menu");
        // The test expects exactly color, size and gift to arrive: "bad key!" is dropped, and so
        // is note, the fourth valid attribute.
        SelveDexFacade.logCustomEventWithAttributes("add_item", new SelveDexFacade.AttributeModel()
                .addAttribute("color", "red").addAttribute("bad key!", 1).addAttribute("size", 3)
                .addAttribute("gift", true).addAttribute("note", "fourth"));
        SelveDexFacade.logSdkEvent("purchase_step", new JSONObject().put("step", 2));
        List<SelveDexFacade.CommerceProduct> products = new ArrayList<>();
        // 250 products with ids p0 to p249 go out as three purchase events of 100, 100 and 50
        // items, each carrying order_id; the third page starts at p200.
        for (int i = 0; i < 250; i++) {
            products.add(new SelveDexFacade.CommerceProduct().setProductId("p" + i).setPrice(i));
        }
        SelveDexFacade.logProductEvents(products, "purchase", new JSONObject().put("order_id", "o-1"));
        for (int i = 1; i <= 3; i++) {
            SelveDexFacade.logCustomEvent("view_" + i);
        }
        PushCoreTest.drain();
        assertTrue(server.requests(BULK).isEmpty());

        SelveDexFacade.logCustomEvent("view_4");
        PushCoreTest.drain();

        assertEquals(1, server.requests(BULK + KEY).size());
        assertEquals(Arrays.asList("custom:open_menu", "custom:add_item", "abx:purchase_step", "abx:purchase",
                "abx:purchase", "abx:purchase", "custom:view_1", "custom:view_2", "custom:view_3", "custom:view_4"),
                PushCoreTest.eventNames(server));
        List<JSONObject> events = PushEndpoints.events(server);
        JSONObject attributes = events.get(1).getJSONObject("param");
        assertEquals(3, attributes.length());
        // Attribute values arrive as type:value strings, so int 3 becomes "long:3", while the SDK
        // event's JSON param keeps its number as it is.
        assertEquals("string:red", attributes.get("color"));
        assertEquals("long:3", attributes.get("size"));
        assertEquals("boolean:true", attributes.get("gift"));
        assertEquals(2, events.get(2).getJSONObject("param").getInt("step"));
        for (int page = 0; page < 3; page++) {
            JSONObject param = events.get(3 + page).getJSONObject("param");
            assertEquals(page < 2 ? 100 : 50, param.getJSONArray("abx:items").length());
            assertEquals("string:o-1", param.getString("order_id"));
        }
        assertEquals("p200", events.get(5).getJSONObject("param").getJSONArray("abx:items").getJSONObject(0).get("product_id"));
    }

    @Test
    public void keptEventsGoOutWhenTheTimeIntervalPasses() throws Exception {
        PushCoreTest.initAndWait(app, KEY);
        // The upload trigger is reached by casting sdkComponent to AppComponent; the MIN time
        // interval sets its period to 30000 ms.
        EventUploadTrigger trigger = ((AppComponent) SelveDexFacade.sdkManager.sdkComponent).uploadTrigger;
        SelveDexFacade.setEventUploadTimeInterval(SelveDexFacade.UploadTimeInterval.MIN);
        assertEquals(30_000, trigger.periodMillis);

        SelveDexFacade.logCustomEvent("open_menu");
        PushCoreTest.drain();
        assertTrue(server.requests(BULK).isEmpty());
        // The same restart that setEventUploadTimeInterval does, with a period short enough to wait for.
        trigger.periodMillis = 100;
        trigger.stop();
        trigger.start();
        // Polls every 20 ms for up to 5 seconds. A 100 ms period should upload well before then,
        // and a timeout is reported by the assertion below rather than here.
        long end = System.currentTimeMillis() + 5_000;
        while (server.requests(BULK).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertEquals(Arrays.asList("custom:open_menu"), PushCoreTest.eventNames(server));
    }
}

/*
 * Decides whether an event is a standard abx event. Its group must be exactly "abx" and its name
 * must be in a set of names that the constructor fills once.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.domain.model.Event;

import java.util.HashSet;

public class StandardEventFilter {

    /**
     * Public and mutable, so names added after construction also count in isStandardEvent.
     */
    public HashSet<String> standardEvents;

    public StandardEventFilter() {
        standardEvents = new HashSet<>();
        // App Common
        standardEvents.add("start_session");
        standardEvents.add("end_session");
        standardEvents.add("daily_first_open");
        standardEvents.add("user_property_changed");
        standardEvents.add("login");
        standardEvents.add("logout");
        standardEvents.add("deeplink_open");
        standardEvents.add("adid_changed");

        // Game
        standardEvents.add("level_achieved");
        standardEvents.add("tutorial_completed");
        standardEvents.add("character_created");
        standardEvents.add("stage_cleared");

        // Common
        standardEvents.add("sign_up");
        standardEvents.add("use_credit");
        standardEvents.add("app_update");
        standardEvents.add("invite");

        // Commerce
        standardEvents.add("purchase");
        standardEvents.add("refund");
        standardEvents.add("add_to_cart");
        standardEvents.add("add_to_wishlist");
        standardEvents.add("product_view");
        standardEvents.add("category_view");
        standardEvents.add("review_order");
        standardEvents.add("search");
        standardEvents.add("share");
        standardEvents.add("view_home");
        standardEvents.add("list_view");
        standardEvents.add("cart_view");

        // Others
        standardEvents.add("paymentinfo_added");
        standardEvents.add("set_push");
        standardEvents.add("open_push");
        standardEvents.add("in_app_message_action");


    }

    /**
     * Both checks are exact, case-sensitive string matches, and a name outside the set gives
     * false. For example, group "abx" with name "adid_changed", as sent by
     * DynamicDeviceInfoCollector, gives true.
     */
    public boolean isStandardEvent(Event event) {
        if (!"abx".equals(event.group)) {
            return false;
        }

        if (!standardEvents.contains(event.name)) {
            return false;
        }

        return true;
    }

}

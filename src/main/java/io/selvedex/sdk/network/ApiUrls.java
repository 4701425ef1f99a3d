package io.selvedex.sdk.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The server URLs. PushManager.configureServerEndpoints sets them from the manifest meta-data before
 * any request is made; the fields stay public and writable for that.
 */
public final class ApiUrls {
    /**
     * A String.format pattern with one %s.
     */
    public static String eventsPath = "/api/v6/event/%s";
    public static List<String> urlList = new ArrayList<>();

    /**
     * These stay null until configured; a request built before that has no URL.
     */
    public static String eventServerUrl;
    public static String inAppMessageUrl;
    public static String gdprServerUrl;
    public static String webApiServerUrl;
    public static String eventApiUrl;
    public static String sdkConfigUrl;
    public static String profileUrl;
    public static String profileUpdateUrl;
    public static String ciUpdateUrl;
    public static String gdprRequestUrl;
    public static String eventBulkUrl;
    public static String deferredDeeplinkUrl;
    public static String driveWorksUrl;
    public static String actionHistoryListUrl;
    public static String actionHistoryDeviceUrl;
    public static String actionHistoryUserUrl;
    public static String attributionUrl;

    private ApiUrls() {
    }
}

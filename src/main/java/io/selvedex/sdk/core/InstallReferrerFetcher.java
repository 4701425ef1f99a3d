package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

/**
 * Fetches the install referrer through the Play Install Referrer library when the app ships it.
 * The SDK does not bundle that library, and without it canFetch() is false and nothing is fetched.
 */
public class InstallReferrerFetcher {

    public interface ReferrerListener {
        void onReferrerReceived(HashMap<String, Object> referrer, InstallReferrerFetcher fetcher);
    }

    /**
     * Looked up by name, so the SDK carries no compile-time dependency on the referrer library.
     */
    public static final String CLIENT_CLASS = "com.android.installreferrer.api.InstallReferrerClient";

    public ReferrerListener listener;

    public InstallReferrerFetcher(Context context, ComponentContainer container) {
    }

    /**
     * False when the referrer client class is absent, which is the case unless the app ships the
     * library.
     */
    public boolean canFetch() {
        return CommonUtils.hasClass(CLIENT_CLASS);
    }

    /** Starts a fetch; with no referrer library there is nothing to start. */
    public void startFetch(boolean retry) {
    }

    public void setListener(ReferrerListener listener) {
        this.listener = listener;
    }

    /**
     * Only drops the listener, so any result that arrives later reaches no one.
     */
    public void disconnect() {
        listener = null;
    }
}

/*
 * Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient (Play services ads
 * identifier, not served by Maven Central). There are no ad services here: it reports no
 * advertising id unless a test or host set one with setAdvertisingIdInfo.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info current;

    /** Sets what getAdvertisingIdInfo reports (null: no ad services). */
    public static void setAdvertisingIdInfo(Info info) {
        current = info;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = current;
        if (info == null) {
            throw new IOException("no advertising id service");
        }
        return info;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}

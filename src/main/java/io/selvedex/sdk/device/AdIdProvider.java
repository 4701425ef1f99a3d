package io.selvedex.sdk.device;

/** Where the advertising id comes from. */
public interface AdIdProvider {

    /** An advertising id and whether the user limits ad tracking. */
    class AdIdInfo {
        public final String adId;
        public final boolean limitAdTracking;

        /**
         * Both values are stored as given and cannot change afterwards.
         */
        public AdIdInfo(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }
    }
}

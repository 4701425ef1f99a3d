package io.selvedex.sdk.domain.model;

/** Whose action history a server call is about: the logged-in user's or the device's (ADID). */
public enum ActionHistoryIdType {
    /**
     * Picks the user URL; ADID picks the device URL.
     */
    USER_ID,
    ADID
}

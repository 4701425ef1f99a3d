package io.selvedex.sdk.domain.model;

/** Whether a stop (delete) or a restart still has to reach the server. */
public enum SdkSyncState {
    /**
     * NORMAL covers both stopped with the flag set and running with the flag clear.
     */
    NORMAL,
    INIT_RESTART_NOT_SYNCED,
    DELETE_NOT_SYNCED
}

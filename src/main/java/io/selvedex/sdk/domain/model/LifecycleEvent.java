package io.selvedex.sdk.domain.model;

/** Activity lifecycle steps handed to the in-app message manager. */
public enum LifecycleEvent {
    /**
     * Pause is the only step this type can express.
     */
    ON_PAUSE
}

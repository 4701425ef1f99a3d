package io.selvedex.sdk.ui.push.models;

/** One push shown: its notification id and when it was shown (epoch ms). */
public class PushEvent {

    public final int eventId;
    /**
     * Milliseconds since the epoch, as stored in the push database.
     */
    public final long notificationTime;

    public PushEvent(int eventId, long notificationTime) {
        this.eventId = eventId;
        this.notificationTime = notificationTime;
    }
}

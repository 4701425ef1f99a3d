/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served by
 * Maven Central): a received push message with the members the push SDK calls. The host's messaging
 * service (or a test) builds it from the sender, the priority and the data map.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_HIGH = 1;

    private final String from;
    private final int priority;
    private final int originalPriority;
    private final Map<String, String> data;

    public RemoteMessage(String from, int priority, int originalPriority, Map<String, String> data) {
        this.from = from;
        this.priority = priority;
        this.originalPriority = originalPriority;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public int getPriority() {
        return priority;
    }

    public int getOriginalPriority() {
        return originalPriority;
    }

    public Map<String, String> getData() {
        return data;
    }
}

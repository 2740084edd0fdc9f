package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging's client, whose server can't be had here: the topics this
 * device is subscribed to, kept in memory.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Subscribes this device to the topic. */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Any topic string is kept, unlike Firebase, which rejects names with disallowed
        // characters by throwing IllegalArgumentException.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** Unsubscribes this device from the topic. */
    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }
}

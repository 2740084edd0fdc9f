package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Realtime Database location, whose server can't be had here: its
 * children, kept in memory.
 */
public class DatabaseReference {
    private final Map<String, Object> children = new LinkedHashMap<>();

    /** Writes each entry as a child of this location. */
    public synchronized Task<Void> updateChildren(Map<String, Object> values) {
        // Keys that contain "/" are stored as they are given, whereas Firebase treats them as
        // paths to deeper children.
        children.putAll(values);
        return Tasks.forResult(null);
    }

    public synchronized Map<String, Object> getChildren() {
        return new LinkedHashMap<>(children);
    }
}

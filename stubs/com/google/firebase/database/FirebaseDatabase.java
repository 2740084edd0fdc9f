package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database client, whose server can't be had here: one
 * in-memory tree per database URL.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    private final DatabaseReference root = new DatabaseReference();

    /**
     * Works with no initialized FirebaseApp, unlike Firebase's getInstance, which throws without
     * one.
     */
    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = instances.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(url, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return root;
    }
}

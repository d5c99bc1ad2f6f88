// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database client):
// the data lives in a local JSON file, see LocalStore.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }
}

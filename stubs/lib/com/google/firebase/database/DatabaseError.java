// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database client):
// a failed read of the local store.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}

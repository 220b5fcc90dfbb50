// Stand-in for the Firebase Realtime Database error (firebase-database is not served by the registry).
// The in-memory database never fails, so no error is ever made; the app only names the type.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}

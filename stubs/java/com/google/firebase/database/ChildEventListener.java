// Stand-in for the Firebase Realtime Database child listener (firebase-database is not served by the registry).
// The in-memory stand-in never moves children or cancels, so onChildMoved and onCancelled are not called.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}

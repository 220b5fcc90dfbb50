// Stand-in for Firebase Authentication's signed-in user (firebase-auth is not served by the registry).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}

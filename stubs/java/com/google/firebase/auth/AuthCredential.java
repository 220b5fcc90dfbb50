// Stand-in for Firebase Authentication's credential (firebase-auth is not served by the registry).
package com.google.firebase.auth;

public class AuthCredential {
    private final String mProvider;

    AuthCredential(String provider) {
        mProvider = provider;
    }

    public String getProvider() {
        return mProvider;
    }
}

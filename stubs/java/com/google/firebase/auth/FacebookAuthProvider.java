// Stand-in for Firebase Authentication's Facebook provider (firebase-auth is not served by the registry).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com");
    }
}

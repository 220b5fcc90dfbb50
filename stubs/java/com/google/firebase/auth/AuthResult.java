// Stand-in for Firebase Authentication's sign-in result (firebase-auth is not served by the registry).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}

// Stand-in for Firebase Crash Reporting (firebase-crash is retired and not served); collects nothing.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void setCrashCollectionEnabled(boolean enabled) {
    }
}

// Stand-in for Firebase Authentication (firebase-auth is not served by the registry): a plain local sign-in.
// Sign-in completes on the main looper, as the real network call does, so getCurrentUser() stays null until
// the returned Task completes; its listeners run through the served play-services-tasks Task.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser mUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(false);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(true);
    }

    public void signOut() {
        mUser = null;
    }

    private Task<AuthResult> signIn(final boolean newUser) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (newUser || mUser == null)
                    mUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                final FirebaseUser user = mUser;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }
}

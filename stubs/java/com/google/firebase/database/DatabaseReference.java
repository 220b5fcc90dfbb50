// Stand-in for the Firebase Realtime Database reference (firebase-database is not served by the registry).
// Writes go to the in-memory tree in Query; removeValue() on the root clears the tree (the reset for runs and tests).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long sLastPushTime;
    private static long sPushCount;

    DatabaseReference(List<String> path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String path) {
        List<String> p = new ArrayList<>(mPath);
        for (String key : path.split("/")) if (!key.isEmpty()) p.add(key);
        return new DatabaseReference(p);
    }

    /** A child with a unique key that sorts after every key pushed before it in this process. */
    public DatabaseReference push() {
        long time, count;
        synchronized (DatabaseReference.class) {
            sLastPushTime = time = Math.max(System.currentTimeMillis(), sLastPushTime);
            count = sPushCount++;
        }
        return child(encode(time, 8) + encode(count, 12));
    }

    private static String encode(long n, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, n /= 64) chars[i] = PUSH_CHARS.charAt((int) (n % 64));
        return new String(chars);
    }

    public String getKey() {
        return key();
    }

    public Task<Void> setValue(Object value) {
        write(mPath, plain(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}

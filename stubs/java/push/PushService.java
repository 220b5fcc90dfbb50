package push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the push service (GCM-style: device registration plus delivery of a server's
 * messages), as no push library the code could use is served. Within one JVM: register() gives an
 * app a registration id; the backend's send() hands the message's data to that app as a
 * RECEIVE broadcast on its main thread, as the platform delivers a push to a receiver.
 */
public final class PushService {
    public static final String RECEIVE = "push.intent.RECEIVE";
    private static final Map<String, Context> DEVICES = new ConcurrentHashMap<>();

    private PushService() {
    }

    /** One device here: a new registration (Robolectric makes a new application per test) replaces the last. */
    public static String register(Context context) {
        String id = UUID.randomUUID().toString();
        DEVICES.clear();
        DEVICES.put(id, context.getApplicationContext());
        return id;
    }

    /** Delivers data to the app registered under registrationId; false if the id is unknown. */
    public static boolean send(String registrationId, Map<String, String> data) {
        final Context app = registrationId == null ? null : DEVICES.get(registrationId);
        if (app == null) return false;
        final Intent intent = new Intent(RECEIVE).setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
        return true;
    }
}

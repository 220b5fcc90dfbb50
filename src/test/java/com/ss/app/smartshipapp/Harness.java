package com.ss.app.smartshipapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.accountkit.internal.AccountKitInitProvider;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.activities.SplashActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** What the job tests share: a fresh backend and app state, calls to the backend, waiting, and moving between screens. */
public final class Harness {
    private Harness() {
    }

    /** A new run: the backend replacement started and emptied, the Firebase tree emptied, the app's singletons new. */
    public static void reset() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // Android grants a manifest's normal permissions at install and runs its init providers at process start;
        // Robolectric leaves both to the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.ss.app.smartshipapp.FacebookInitProvider");
        Robolectric.setupContentProvider(AccountKitInitProvider.class, "com.ss.app.smartshipapp.AccountKitInitialization");
        // The Facebook SDK keeps its session in statics, which outlive a test here.
        LoginManager.getInstance().logOut();
        // CommonData lives as long as the app's process; every test is a new process.
        Field instance = CommonData.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // So is the image loader with its memory cache (the backend's picture ids restart with each test).
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** POSTs JSON to the backend as another device would; returns the whole reply envelope. */
    public static JSONObject api(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://delivery.example/api/" + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Registers an e-mail account on the backend and returns its User object (with AuthToken). */
    public static JSONObject registerUser(String email, int userType) throws Exception {
        JSONObject reply = api("Account/Register",
                new JSONObject().put("Username", email).put("Password", "secret1").put("UserType", userType).toString());
        if (!reply.getBoolean("IsSuccess")) fail(reply.toString());
        return reply.getJSONObject("Data").getJSONObject("User");
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, while background requests finish. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for: " + what);
    }

    /** Holds back the app's background requests (they share AsyncTask's serial queue) until the returned latch counts down. */
    public static CountDownLatch slowNetwork() {
        final CountDownLatch latch = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return latch;
    }

    /** Waits for `from` to start an activity of the given class, and creates it with that intent. */
    public static <T extends Activity> T next(final Activity from, final Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i;
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                        started[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Taps an order detail's share button and its plain-text share; returns the text handed to the chooser. */
    public static String sharedText(Activity detail) {
        detail.findViewById(R.id.sharing_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sharing_action).performClick();
        Intent shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The texts of the visible TextViews under a view, top to bottom, joined with " | ". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Signs in with a stored token as the app does at start: Splash, then Main. */
    public static MainActivity signIn(String token) throws Exception {
        PreferenceDb.setAuthToken(RuntimeEnvironment.getApplication(), token);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash, MainActivity.class);
    }

    /** Signs in, opens the More tab and taps its header: the user's own profile. */
    public static ProfileActivity openOwnProfile(final MainActivity main) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        waitUntil("More tab with the user", () -> {
            View header = main.findViewById(R.id.headerLayout);
            return header != null && header.performClick() && shadowOf(main).peekNextStartedActivityForResult() != null;
        });
        return next(main, ProfileActivity.class);
    }

    /** A small portrait PNG (a photo-like shape) whose colour differs with i. */
    public static byte[] png(int i) throws Exception {
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) for (int y = 0; y < 80; y++) img.setRGB(x, y, 0x203040 * (i + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** POSTs a multipart form as the app does (a "Data" JSON part and an "Image" file part); returns the reply envelope. */
    public static JSONObject postMultipart(String path, String json, byte[] image) throws Exception {
        HttpEntity entity = MultipartEntityBuilder.create().addTextBody("Data", json, ContentType.APPLICATION_JSON)
                .addBinaryBody("Image", image, ContentType.APPLICATION_OCTET_STREAM, "p.png").build();
        HttpURLConnection conn = (HttpURLConnection) new URL("https://delivery.example/api/" + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream out = conn.getOutputStream()) {
            entity.writeTo(out);
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Adds a picture to the user's profile as another device would. */
    public static void uploadPicture(String token, byte[] image) throws Exception {
        JSONObject reply = postMultipart("Account/UploadPicture", new JSONObject().put("AuthToken", token).toString(), image);
        if (!reply.getBoolean("IsSuccess")) fail(reply.toString());
    }
}

/*
 * Launches the app from SplashActivity under Robolectric twice, once with nothing stored and once
 * with the auth token of a newly registered user of type 1. Each test resets the shared harness,
 * launches through launch(), follows the intent the splash starts with Harness.next, and prints
 * each screen's visible texts through show(). A first launch is expected to reach IntroActivity,
 * and a stored token to reach MainActivity, whose tab host is then switched and checked tab by
 * tab.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;

import com.ss.app.smartshipapp.activities.HistoryFragment;
import com.ss.app.smartshipapp.activities.IntroActivity;
import com.ss.app.smartshipapp.activities.ListOrdersFragment;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.MoreFragment;
import com.ss.app.smartshipapp.activities.SplashActivity;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start (README: mvn -q test -Dtest=AppStartTest): the manifest's launcher activity launched under
 * Robolectric against the backend replacement, once as a first launch and once with the stored token of
 * a known user; prints the screens reached and what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        // Starts each test with an emptied backend, an emptied Firebase tree and new app
        // singletons, so no user or token carries over.
        Harness.reset();
    }

    @Test
    public void firstLaunchGoesFromSplashToIntro() throws Exception {
        Activity splash = launch("first launch");
        // Harness.next reads the application's started-activity queue until an IntroActivity
        // intent appears, then builds that activity from the intent.
        IntroActivity intro = Harness.next(splash, IntroActivity.class);
        show(intro);
        assertTrue(intro.findViewById(R.id.pager) != null);
    }

    @Test
    public void storedTokenReLogsInToMainWithThreeTabs() throws Exception {
        JSONObject user = Harness.registerUser("seller@shop.example", 1);
        // The token is stored before the splash is built, so the launch below starts with it
        // already in place.
        PreferenceDb.setAuthToken(RuntimeEnvironment.getApplication(), user.getString("AuthToken"));
        Activity splash = launch("start with the stored token of user " + user.getLong("UserId"));
        MainActivity main = Harness.next(splash, MainActivity.class);
        show(main);
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // The tab shown at start must hold ListOrdersFragment; tabs 0 and 2 are checked next.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof ListOrdersFragment);
        tabs.setCurrentTab(0);
        // Runs the main looper so the fragment transaction from the tab switch completes before
        // the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof HistoryFragment);
        tabs.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof MoreFragment);
        // The backend store's cleartext() must render as "[]" once sign-in and the three tabs have
        // run.
        assertEquals("[]", BackendServer.store().cleartext().toString());
    }

    private static Activity launch(String what) {
        System.out.println("START (" + what + "): launching " + SplashActivity.class.getName());
        // setup() takes the activity through create, start and resume, and get() returns the
        // instance.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        return splash;
    }

    private static void show(Activity activity) {
        // Harness.texts walks the decor view and joins the non-empty texts of the visible
        // TextViews with " | ".
        System.out.println("  screen " + activity.getClass().getSimpleName() + " shows: "
                + Harness.texts(activity.getWindow().getDecorView()));
    }
}

/*
 * Picks the startup route. An intent carrying SplashExit ends the process. With no stored auth
 * token, the intro screen opens after one second. With a token and a cached user, the user's
 * token, type and id are written back to preferences, MainActivity opens after one second, and
 * reLogin(false) refreshes the session in the background. With a token but no cached user,
 * reLogin(true) waits for the server before opening MainActivity. If reLogin fails, a message is
 * shown and the screen closes after a long delay.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        hideActionBar(true);

        Bundle extras = getIntent().getExtras();
        // finish runs before System.exit, and the return keeps the routing below from running.
        if (extras != null && extras.getBoolean("SplashExit", false)) {
            finish();
            System.exit(0);
            return;
        }
        if (PreferenceDb.getAuthToken(this) == null) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, 1000);
        } else {
            // relogin
            User user = CommonData.getInstance().getUser();
            // Writes the cached user's values to preferences so later reads match it before the
            // server replies.
            if (user != null) {
                PreferenceDb.setAuthToken(this, user.getAuthToken());
                PreferenceDb.setUserType(this, user.getUserType());
                PreferenceDb.setUserId(this, (int) user.getUserId());

                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                }, 1000);

                // Navigation is already scheduled, so this call only refreshes the user,
                // preferences and notifications.
                reLogin(false);
                return;
            }

            reLogin(true);
        }
    }

    /**
     * Posts the stored token and user type with an empty accessToken. hasInfo true means no screen
     * has been opened yet, so only a successful parse then opens MainActivity.
     */
    private void reLogin(final boolean hasInfo) {
        HttpRequest request = new HttpRequest();
        JSONObject json = new JSONObject();
        try {
            json.put("authToken", PreferenceDb.getAuthToken(this));
            json.put("accessToken", "");
            json.put("userType", PreferenceDb.getUserType(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://shipping-app.example/api/Account/FacebookLogin";
        request.postDataSync(this, url, json, new ResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // A response without a "User" object or "Notifications" array throws
                    // JSONException, which is caught below.
                    User user = new Gson().fromJson(response.getJSONObject("User").toString(), User.class);
                    CommonData.getInstance().setUser(user);

                    Context context = CommonData.getInstance().getContext();
                    // The user is read back from CommonData, and preferences are written with
                    // CommonData's context rather than this activity.
                    user = CommonData.getInstance().getUser();
                    PreferenceDb.setAuthToken(context, user.getAuthToken());
                    PreferenceDb.setUserType(context, user.getUserType());
                    PreferenceDb.setUserId(context, (int) user.getUserId());

                    Gson gson = new GsonBuilder().create();
                    user.setNotifications(gson.fromJson(response.getJSONArray("Notifications").toString(), Notification[].class));
                    if (hasInfo) {

                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                } catch (JSONException e) {
                    Utility.showToastMess(getString(R.string.error_occus));
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    exitApp();
                                }
                            }, 50000);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, final String errorMessage) {
                SplashActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Utility.showToastMess(errorMessage);

                        // auto exit application
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                exitApp();
                            }
                        }, 50000);
                    }
                });
            }
        });
    }

    /**
     * Finishes this activity 3000 ms after being called.
     */
    private void exitApp() {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                SplashActivity.this.finish();
            }
        }, 3000);
    }
}

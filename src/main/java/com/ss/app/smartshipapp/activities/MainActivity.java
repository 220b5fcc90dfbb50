/*
 * Hosts the app's main screen: a tab host with three fragment tabs, which opens on the middle one,
 * and a custom action bar whose title, buttons and click handling depend on the fragment currently
 * shown in the tab content. On creation it shows any message carried by the launching intent. It
 * makes sure a user is loaded, logging in first if needed, before checking the app version and
 * prompting about notifications or overlay permission. Once location permission is held, it
 * registers a pending broadcast for periodic network location updates. Order ids that arrive at
 * creation or through onNewIntent open the shipper or seller order detail screen according to the
 * stored user type, and onDestroy releases the location registration and wake lock taken in
 * onCreate.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.services.IntervalUpdateLocationReceiver;
import com.ss.app.smartshipapp.utils.ICallback;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    private static final String TAB_SPEC_PROFILE = "TabProfile";
    private static final String TAB_SPEC_HOME = "TabHome";
    private static final String TAB_SPEC_HISTORY = "TabHistory";

    /**
     * Minimum times between location updates, in milliseconds: 30000 ms (30 s) for shippers and
     * 60000 ms (one minute) for every other user type.
     */
    public static final int TIME_INTERVAL_UPDATE_LOCATION = 30000;
    public static final int SELLER_TIME_INTERVAL_UPDATE_LOCATION = 60000;

    private static final String TAG = "SplashActivity";
    public CallbackManager mCallbackManager;
    private LocationManager mLocationManager;
    private User mUser;
    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later; while it is
     * true, the next back press performs the default back action.
     */
    private boolean doubleBackToExitPressedOnce;
    private FragmentTabHost mTabHost;
    private Context mContext;
    /**
     * Built once in onCreate and used both to request and to remove location updates, so onDestroy
     * unregisters exactly the broadcast registered here.
     */
    private PendingIntent intervalPendingIntent;
    /**
     * A partial wake lock keeps the CPU running while the screen is off, so location broadcasts
     * can still be handled; it is held from onCreate until onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected boolean useCustomActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        Intent alarmReceive_Intent = new Intent(this, IntervalUpdateLocationReceiver.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call with an equal intent reuses
        // this PendingIntent and replaces its extras instead of creating a second one.
        intervalPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmReceive_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call; tabs are added as history, orders list, more, so
        // index 1 selected below is the orders list.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        TabSpec spec = setIndicator(mContext, mTabHost.newTabSpec(TAB_SPEC_HISTORY), R.drawable.tab_history_bg);
        mTabHost.addTab(spec, HistoryFragment.class, null);
        spec = setIndicator(mContext, mTabHost.newTabSpec(TAB_SPEC_HOME), R.drawable.tab_home_bg);
        mTabHost.addTab(spec, ListOrdersFragment.class, null);
        spec = setIndicator(mContext, mTabHost.newTabSpec(TAB_SPEC_PROFILE), R.drawable.tab_more_ss);
        mTabHost.addTab(spec, MoreFragment.class, null);
        mTabHost.setCurrentTab(1);
        String strMsg = getIntent().getStringExtra("Message");
        // A missing extra yields 0, which the orderId > 0 test below treats as no order to open.
        long orderId = getIntent().getLongExtra("OrderId", 0);
        if (strMsg != null && !strMsg.isEmpty()) {
            Utility.showErrorDialog(strMsg, getString(R.string.tin_nhan_moi));
        }
        initFacebook();
        mUser = CommonData.getInstance().getUser();
        // When no user is cached, the version check is deferred into the login callback, which
        // rereads the user from CommonData, because checkAppVersion reads the server version code
        // from mUser.
        if (mUser != null) {
            checkAppVersion();
        } else {
            Utility.login(mContext, new ICallback() {
                @Override
                public void callback() {
                    mUser = CommonData.getInstance().getUser();
                    checkAppVersion();
                }
            });
        }

        // Without fine location permission, the permission is requested with request code 99 and
        // onCreate returns early. In that case none of the location updates, the order detail
        // launch or the automatic page like runs during this creation.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            return;
        } else {
            try {
                // A shipper, the type routed to OrderDetailShipperActivity below, gets the shorter
                // 30000 ms interval and a partial wake lock.
                if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) {
                    // A minimum distance of 0 means only time limits the updates; each update is
                    // delivered as a broadcast to IntervalUpdateLocationReceiver through the
                    // pending intent, not to a callback in this activity.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIME_INTERVAL_UPDATE_LOCATION, 0, intervalPendingIntent);
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SSwakeLock");
                    mWakeLock.acquire();
                } else {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SELLER_TIME_INTERVAL_UPDATE_LOCATION, 0, intervalPendingIntent);
                }
                // An intent carrying an OrderId opens the detail screen on top of this one; the
                // user type is read again from PreferenceDb to choose the shipper or seller
                // screen.
                if (orderId > 0) {
                    Intent intent;
                    if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) {
                        intent = new Intent(mContext, OrderDetailShipperActivity.class);
                    } else {
                        intent = new Intent(mContext, OrderDetailSellerActivity.class);
                    }
                    intent.putExtra("OrderId", orderId);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs only when a user was already present, that user is not in a group, and a Facebook
        // access token exists.
        if (mUser != null && !mUser.isInGroup() && AccessToken.getCurrentAccessToken() != null) {
            ArrayList<String> arr = new ArrayList<>();
            arr.add("tulipphotoapp");arr.add("smartshipapp");
            Utility.autoLikePage(arr, mContext);
        }
    }

    /**
     * Shows at most one prompt per call, checked in priority order. First comes the update prompt
     * when the server version code is above the installed versionCode, then the notifications
     * prompt, then, on Android M and later, the overlay prompt for a shipper. For example,
     * installed 12 and server 13 shows only the update prompt, while equal values fall through to
     * the notification check.
     */
    private void checkAppVersion() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            Log.d("DEBUG", String.format("%d", version));
            int versionServer = mUser.getVersionCodeNo();
            Log.d("DEBUG", String.format("%d", versionServer));
            if (versionServer > version) {
                Utility.showMessageConfirm(mContext, R.string.update_app, getString(R.string.remind_update_new_version), 0, 0, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_android)));
                        startActivity(browserIntent);
                    }
                });
            } else {
                // Reached only when no update is pending; the notification prompt takes precedence
                // over the overlay prompt.
                if (!NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
                    Utility.showMessageConfirm(mContext, R.string.turn_on_noti, getString(R.string.alert_turn_on_noti), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent localIntent = new Intent();
                            // Opens the system per-app notification settings screen by explicit
                            // class name, passing the package name and uid as extras for that
                            // screen to identify this app.
                            localIntent.setClassName("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity");
                            localIntent.putExtra("app_package", getPackageName());
                            localIntent.putExtra("app_uid", getApplicationInfo().uid);
                            startActivity(localIntent);
                        }
                    });
                } else {
                    // Overlay permission is a runtime setting only from API 23, so the version
                    // test must come before Settings.canDrawOverlays is called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mUser.isShipper() && !Settings.canDrawOverlays(mContext)) {
                        Utility.showMessageConfirm(mContext, R.string.appread_on_top_header, getString(R.string.appear_on_top_mes), 0, 0, null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + mContext.getPackageName()));
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to the running instance. An OrderId above 0 opens the matching
        // detail screen and forwards the message with it; otherwise only the message is shown in a
        // dialog.
        long orderId = intent.getLongExtra("OrderId", 0);
        String strMessage = intent.getStringExtra("Message");
        if (orderId > 0) {
            Intent notiIntent;
            if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) {
                notiIntent = new Intent(mContext, OrderDetailShipperActivity.class);
            } else {
                notiIntent = new Intent(mContext, OrderDetailSellerActivity.class);
            }
            notiIntent.putExtra("OrderId", orderId);
            notiIntent.putExtra("Message", strMessage);
            startActivity(notiIntent);
        } else {
            Utility.showErrorDialog(strMessage, getString(R.string.tin_nhan_moi));
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit: the first shows a toast and sets the flag, and a second
        // press inside that window runs the default back handling.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(mContext, getText(R.string.double_back_to_exit), Toast.LENGTH_SHORT).show();
        // Created on the UI thread, so this Handler posts the reset runnable to the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private void initFacebook() {
        // A CallbackManager is created only when no Facebook token exists; otherwise
        // mCallbackManager stays null and onActivityResult skips forwarding to it.
        if (AccessToken.getCurrentAccessToken() == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    @Override
    public void initCustomActionBar() {
        // inflate custom view
        mCustomViewActionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_activity_main, null);
        // update action bar
        ActionBar actionBar = getSupportActionBar();
        // DISPLAY_SHOW_CUSTOM replaces the default title and home display with the inflated custom
        // view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mCustomViewActionBar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
        // The custom view's parent is the Toolbar; zeroing its content insets and padding lets the
        // custom layout span the full bar width.
        Toolbar parent = (Toolbar) mCustomViewActionBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setContentInsetStartWithNavigation(0);
        parent.setContentInsetEndWithActions(0);
        parent.setPadding(0, 0, 0, 0);

        // set on click layout center
        mCustomViewActionBar.findViewById(R.id.layout_center).setOnClickListener(this);

        // menuRightButton
        ImageButton menuRightButton = (ImageButton) mCustomViewActionBar.findViewById(R.id.menuBarRight);
        ImageButton menuSearchButton = (ImageButton) mCustomViewActionBar.findViewById(R.id.menuSearch);
        TextView txtBarCenter = (TextView) mCustomViewActionBar.findViewById(R.id.txtBarCenter);
        TextView txtSubTitle = (TextView) mCustomViewActionBar.findViewById(R.id.sub_title);
        // Title and buttons are chosen from the fragment present in the tab content when this
        // method runs; if none matches, the layout's default visibility and text stay unchanged.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        if (fragment instanceof ListOrdersFragment) {
            txtBarCenter.setText(getString(R.string.header_seller_list_orders));
            txtBarCenter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The subtitle is given text but stays hidden on the orders list.
            txtSubTitle.setVisibility(View.GONE);
            menuSearchButton.setVisibility(View.VISIBLE);
            txtSubTitle.setText(getString(R.string.click_to_change));
            // set on click layout right
            menuRightButton.setOnClickListener(this);
            menuSearchButton.setOnClickListener(this);
        } else if (fragment instanceof HistoryFragment) {
            txtBarCenter.setText(getString(R.string.header_history));
            txtSubTitle.setText(getString(R.string.click_to_change));
            menuRightButton.setVisibility(View.GONE);
            menuSearchButton.setVisibility(View.GONE);
        } else if (fragment instanceof MoreFragment) {
            menuSearchButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the GCM registration check repeats each time the activity
        // becomes visible.
        Utility.checkRegisterGCM(mContext);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private TabSpec setIndicator(Context ctx, TabSpec spec, int resid) {
        // Inflates a fresh tab_item view for each tab, sets the given drawable as the image
        // background, and returns the spec with that view as its indicator.
        View v = LayoutInflater.from(ctx).inflate(R.layout.tab_item, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.img_tab);
        imageView.setBackgroundResource(resid);
        return spec.setIndicator(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // Tapping the center title opens the current fragment's filter popup: orders filter on the
        // orders list, history selection on history.
        if (id == R.id.layout_center) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
            if (fragment instanceof ListOrdersFragment) {
                ListOrdersFragment orderFragment = (ListOrdersFragment) fragment;
                orderFragment.showPopupSelectFilterOrders();
            } else if (fragment instanceof HistoryFragment) {
                HistoryFragment historyFragment = (HistoryFragment) fragment;
                historyFragment.showPopupSelectHistory();
            }
            logEvent("onClick", "Filter", fragment.getClass().getName(), "Close App");
        } else if (id == R.id.menuSearch) {
            // The search button shakes before opening CheckPhotActivity.
            shake(view);
            startActivity(new Intent(mContext, CheckPhotActivity.class));
        }
    }

    public long getCurrentUserId() {
        // Returns 0 when no user is loaded, otherwise the cached user's id.
        if (CommonData.getInstance().getUser() == null) return 0;
        return CommonData.getInstance().getUser().getUserId();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 9000 is handled here alone and is never passed to super or the Facebook callback
        // manager. A RESULT_CANCELED result closes the activity.
        if (requestCode == 9000) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // For other request codes super handles the result first, then the Facebook callback
            // manager receives it when initFacebook created one.
            super.onActivityResult(requestCode, resultCode, data);
            if (mCallbackManager != null) {
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            // Removing updates with the same PendingIntent stops the broadcasts registered in
            // onCreate.
            mLocationManager.removeUpdates(intervalPendingIntent);
        }
        // Non-null only when a shipper had the location permission at creation.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    public void handleRightLogic() {
        // The right button opens notifications from the orders list or settings from a
        // ProfileFragment; for any other fragment it does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        if (fragment instanceof ListOrdersFragment) {
            startActivity(new Intent(mContext, NotificationActivity.class));
        } else if (fragment instanceof ProfileFragment) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    @Override
    public void handleLeftLogic() {
        // The base handling runs first; a payment screen is then opened only when a
        // ProfileFragment is shown.
        super.handleLeftLogic();
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        if (fragment instanceof ProfileFragment) {
            startActivity(new Intent(this, PaymentActivity.class));
        }
    }
}

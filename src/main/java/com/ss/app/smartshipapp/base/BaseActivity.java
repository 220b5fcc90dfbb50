/*
 * Base activity that builds a shared action bar with left, centre and right slots, sends taps on
 * them to handlers that subclasses can override, and logs screen and tap events to Firebase
 * Analytics. onCreate either calls initActionBar, which inflates the bar and binds its views
 * through findViews, or calls initCustomActionBar when a subclass's useCustomActionBar returns
 * true. Helpers such as showMenuLeft or hideRightTextMenu work on the views that findViews binds,
 * so they need initActionBar to have run first. Each create and resume hands this activity to the
 * CommonData singleton, and a missing network connection prompts the user to open system settings.
 */
package com.ss.app.smartshipapp.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.CreateOrderActivity;
import com.ss.app.smartshipapp.activities.FavoriteShipperActivity;
import com.ss.app.smartshipapp.activities.LoginActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.PromotionActivity;
import com.ss.app.smartshipapp.activities.RegisterActivity;
import com.ss.app.smartshipapp.activities.SettingActivity;
import com.ss.app.smartshipapp.activities.SplashActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.Utility;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected Handler handler;
    protected View mCustomViewActionBar;
    private Context mBaseContext;
    private TextView txtBarLeft;
    private TextView txtBarRight;
    private ImageButton menuBarLeft;
    private ImageButton menuBarRight;
    private TextView txtBarCenter;
    private Dialog progressDialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseContext = this;

        // The splash screen gets neither analytics nor crash reporting set up here, and logEvent
        // also returns early for it.
        if (!(this instanceof SplashActivity)) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Collection through Firebase Crash is turned off, and Crashlytics is started through
            // Fabric instead.
            FirebaseCrash.setCrashCollectionEnabled(false);
            Fabric.with(this, new Crashlytics());
        }

        // useCustomActionBar returns false in this class, so the standard bar is built unless a
        // subclass overrides it.
        if (!useCustomActionBar()) {
            initActionBar();
        } else {
            initCustomActionBar();
        }

        handler = new Handler();
        // This is set again in onResume, so the singleton holds whichever activity was last
        // created or resumed.
        CommonData.getInstance().setContext(this);

        if (!Utility.isConnected(mBaseContext)) {
            Utility.showMessageConfirm(mBaseContext, R.string.ask_network_setting_title, getString(R.string.ask_network_setting), 0, 0, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonData.getInstance().setContext(this);
        // Each resume logs a SELECT_CONTENT event whose name is the concrete class name and whose
        // content is "Activity".
        logEvent("onResume", this.getClass().getName(), "Activity", FirebaseAnalytics.Event.SELECT_CONTENT);
    }

    /**
     * Empty in this class. A subclass that returns true from useCustomActionBar builds its own bar
     * here, and in that case findViews never binds the bar fields.
     */
    public void initCustomActionBar() {
    }

    public void initActionBar() {
        mCustomViewActionBar = LayoutInflater.from(mBaseContext).inflate(R.layout.actionbar_layout, null);
        findViews(mCustomViewActionBar);
        // getSupportActionBar returns null when the theme has no action bar, so this method needs
        // a theme that supplies one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mCustomViewActionBar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0f); // hide shadow
        // The cast assumes the custom view sits directly inside the support Toolbar. Zeroing the
        // Toolbar's insets and padding lets the custom layout span the full width.
        Toolbar parent = (Toolbar) mCustomViewActionBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setContentInsetStartWithNavigation(0);
        parent.setContentInsetEndWithActions(0);
        parent.setPadding(0, 0, 0, 0);
    }

    private void findViews(View parent) {
        txtBarLeft = (TextView) parent.findViewById(R.id.txtBarLeft);
        menuBarLeft = (ImageButton) parent.findViewById(R.id.menuBarLeft);
        txtBarCenter = (TextView) parent.findViewById(R.id.txtBarCenter);
        txtBarRight = (TextView) parent.findViewById(R.id.txtBarRight);
        menuBarRight = (ImageButton) parent.findViewById(R.id.menuBarRight);

        // Default show button back
        if (!(this instanceof MainActivity)) {
            showMenuLeft(R.drawable.back_icon);
        }

        // All four bar controls share this activity as their listener, so each tap reaches
        // onClick, which dispatches by view id.
        txtBarLeft.setOnClickListener(this);
        menuBarLeft.setOnClickListener(this);
        txtBarRight.setOnClickListener(this);
        menuBarRight.setOnClickListener(this);

        if (this instanceof LoginActivity || this instanceof RegisterActivity
                || this instanceof PromotionActivity || this instanceof SettingActivity
                || this instanceof FavoriteShipperActivity) {
        }

    }

    public void hideLeftTextMenu() {
        menuBarLeft.setVisibility(View.GONE);
        txtBarLeft.setVisibility(View.GONE);
    }

    public ImageButton getMenuBarRight() {
        return menuBarRight;
    }

    public void hideRightTextMenu() {
        menuBarRight.setVisibility(View.GONE);
        txtBarRight.setVisibility(View.GONE);
    }

    public void hideLeftRightMenuBar() {
        hideLeftTextMenu();
        hideRightTextMenu();
    }

    public void showTextLeft(String text) {
        txtBarLeft.setVisibility(View.VISIBLE);
        // A null text leaves the label's current text in place, but the label is still shown and
        // the icon button in that slot is still hidden.
        if (text != null) txtBarLeft.setText(text);
        menuBarLeft.setVisibility(View.GONE);
    }

    public void showTextRight(String text) {
        txtBarRight.setVisibility(View.VISIBLE);
        if (text != null) txtBarRight.setText(text);
        menuBarRight.setVisibility(View.GONE);
    }

    /**
     * The icon and the text label in a slot are mutually exclusive, so showing one always hides
     * the other.
     */
    public void showMenuLeft(int res) {
        txtBarLeft.setVisibility(View.GONE);
        menuBarLeft.setVisibility(View.VISIBLE);
        menuBarLeft.setImageResource(res);
    }

    public void showMenuRight(int res) {
        txtBarRight.setVisibility(View.GONE);
        menuBarRight.setVisibility(View.VISIBLE);
        menuBarRight.setImageResource(res);
    }

    public void setTextCenter(String text) {
        txtBarCenter.setText(text);
    }

    public void hideActionBar(boolean yes) {
        setActionBarVisible(!yes);
    }

    /**
     * Shows or hides the action bar container found in the decor view, rather than going through
     * the ActionBar API. getIdentifier returns 0 for an unknown name, so each lookup is checked
     * for 0 and for a matching view before it is used.
     */
    public void setActionBarVisible(boolean visible) {

        final Window window = getWindow();
        final View view = window.getDecorView();

        // getting actionBarContainer
        final int actionBarContainerId;

        // Below Honeycomb the container id comes from the app's own resources; from Honeycomb on
        // it is the framework id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Resources resources = getResources();
            actionBarContainerId = resources.getIdentifier("action_bar_container", "id", getPackageName());
        } else {
            actionBarContainerId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        }

        if (actionBarContainerId != 0 && view.findViewById(actionBarContainerId) != null) {
            view.findViewById(actionBarContainerId).setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }

        // getting actionBarContainer v7
        final String packageName;

        // BaseActivity extends AppCompatActivity, so this branch always uses the app package,
        // where the support library defines its own action_bar_container id.
        if (this instanceof AppCompatActivity) {
            packageName = getPackageName();
        } else {
            packageName = "android";
        }

        Resources resources = getResources();
        final int actionBarContainerId_v7 = resources.getIdentifier("action_bar_container", "id", packageName);
        if (actionBarContainerId_v7 != 0 && view.findViewById(actionBarContainerId_v7) != null) {
            view.findViewById(actionBarContainerId_v7).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menuBarLeft:
                handleLeftLogic();
                logEvent("handleLeftLogic", this.getClass().getName(), "menuBarLeft", "Click");
                return;
            case R.id.txtBarLeft:
                handleLeftLogic();
                logEvent("handleLeftLogic", this.getClass().getName(), "txtBarLeft", "Click");
                return;
            case R.id.txtBarRight:
                handleRightLogic();
                logEvent("handleRightLogic", this.getClass().getName(), "txtBarRight", "Click");
                return;
            // Only the right icon button runs shake before its handler, and shake is an empty hook
            // in this class.
            case R.id.menuBarRight:
                shake(v);
                handleRightLogic();
                logEvent("handleRightLogic", this.getClass().getName(), "menuBarRight", "Click");
                return;
        }
    }

    public void shake(View v) {

    }

    /**
     * MainActivity ignores the left button. CreateOrderActivity steps back instead of closing: at
     * mStep 2 it jumps to step 1, and it finishes only at step 0.
     */
    public void handleLeftLogic() {
        if (!(this instanceof MainActivity)) {
            if (this instanceof CreateOrderActivity) {
                CreateOrderActivity activity = (CreateOrderActivity) this;
                if (activity.mStep == 0) finish();
                else activity.jumpToStep(activity.mStep - 1);
            } else {
                finish();
            }
        }
    }

    /**
     * Empty hook that subclasses override to act on taps of the right text or the right icon.
     */
    public void handleRightLogic() {

    }

    /**
     * Tries the framework actionBarSize attribute first, then the support library's, and returns 0
     * if neither resolves. The value is converted to pixels for the current display, so 56dp at
     * density 2.0 gives 112.
     */
    public int getActionBarHeight() {
        int top = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            top = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        if (top == 0) {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                top = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return top;
    }

    protected boolean useCustomActionBar() {
        return false;
    }

    public TextView getTextBarLeft() {
        return txtBarLeft;
    }

    public TextView getTextBarRight() {
        return txtBarRight;
    }

    /**
     * Each call builds a new non-cancelable dialog and stores it in progressDialog, replacing any
     * earlier one; hideProgressDialog dismisses only the one stored there.
     */
    public void showProgressDialog(String message) {
        progressDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(message).create();
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * eventName becomes the Firebase event name, and the three strings go into its parameter
     * bundle under the keys id, name and content. The analytics instance is fetched here if
     * onCreate has not set it yet.
     */
    public void logEvent(String id, String name, String content, String eventName) {
        if (this instanceof SplashActivity) return;
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putString("content", content);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}

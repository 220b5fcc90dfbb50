/*
 * Shows a pull-to-refresh list of FbOrder items tied to the user's Facebook group settings, with a
 * popup filter that switches `choice` between all orders and pinned orders. Every load goes
 * through getFacebookOrder. Without a Facebook access token it starts a web-view login whose
 * success callback calls getFacebookOrder again and links the account to the server. With a token
 * it resolves group ids and, if there are none, opens FbGroupSettingActivity, whose result
 * triggers a fresh load through onActivityResult. The list shows mFaceOrders, while results of
 * automatic polls wait in mNewOrders until the top button merges them in. isGetting marks a load
 * in progress so PollingTask does not start overlapping loads.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.FacebookOrderAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.dbs.DbHandler;
import com.ss.app.smartshipapp.messages.LinkFaceResponse;
import com.ss.app.smartshipapp.model.FbOrder;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.requests.LinkFacebookRequest;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFacebookActivity extends BaseActivity {

    private PullToRefreshListView mOrdersListView;
    private FacebookOrderAdapter mFacebookAdapter;

    /**
     * The list the adapter shows. A filter change or a settings result replaces it with a new
     * empty list rather than clearing it, so the new instance must be passed to setListOrders each
     * time.
     */
    private ArrayList<FbOrder> mFaceOrders;
    /**
     * Orders held back by automatic polls. Their count is shown on the top button, and they are
     * moved to the front of mFaceOrders only when that button is tapped.
     */
    private ArrayList<FbOrder> mNewOrders;
    /**
     * Receives forwarded activity results in onActivityResult so the Facebook login callback
     * registered in getFacebookOrder can fire.
     */
    public CallbackManager mCallbackManager;
    private Context mContext;
    private DbHandler mDbHandler;
    private View mSetting;
    private Button mTopButton;

    /**
     * True from the start of an async load until its onPostExecute. It is set and cleared on the
     * UI thread and checked there by PollingTask.
     */
    private boolean isGetting;

    private TextView mEmptyView;
    private AdView mAdView;
    /**
     * Read off the UI thread too, by doInBackground and by PollingTask on its timer thread.
     */
    private int choice = -1; // -1: all orders; 0: pinned orders
    private View mAddPost;
    private RadioGroup mToggleBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_facebook);
        mContext = ShopFacebookActivity.this;
        mDbHandler = new DbHandler(mContext);
        mCallbackManager = CallbackManager.Factory.create();
        mFaceOrders = new ArrayList<>();
        mNewOrders = new ArrayList<>();

        mEmptyView = (TextView) findViewById(R.id.empty_list_item);
        mToggleBtn = (RadioGroup) findViewById(R.id.toggle_button);

        mTopButton = (Button) findViewById(R.id.to_top_button);
        // Hides itself, then prepends pending orders as one block, keeping their order: with
        // mFaceOrders [A,B] and mNewOrders [C,D], the list becomes [C,D,A,B] before scrolling to
        // the top.
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                if (mNewOrders.size() > 0) {
                    mFaceOrders.addAll(0, mNewOrders);
                    mNewOrders.clear();
                    mFacebookAdapter.setListOrders(mFaceOrders);
                }
                mOrdersListView.getRefreshableView().smoothScrollToPosition(0);
            }
        });
        mOrdersListView = (PullToRefreshListView) findViewById(R.id.orderListView);
        mOrdersListView.setEmptyView(mEmptyView);
        mOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Shows the button while the first visible index grows and hides it once the list is back
        // at index 0. Going from 3 to 5 shows it, going from 5 to 4 leaves it as is, and going
        // from 5 to 0 hides it. Showing it replaces any new-feed count text with the to-top text.
        mOrdersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0 and holds the first visible index from the previous callback.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (this.mLastFirstVisibleItem < firstVisibleItem) {
                    mTopButton.setVisibility(View.VISIBLE);
                    mTopButton.setText(getString(R.string.to_top));
                } else if (firstVisibleItem == 0) {
                    mTopButton.setVisibility(View.GONE);
                }
                this.mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Enables pulling from both the top and the bottom edge of the list.
        mOrdersListView.setMode(PullToRefreshBase.Mode.BOTH);
        mOrdersListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        mSetting = findViewById(R.id.changeFBSettingBtn);
        // Opened for a result so onActivityResult can reload when the settings report a change.
        mSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FbGroupSettingActivity.class);
                startActivityForResult(intent, ShipperPageFragment.REQUEST_FB_GROUP);
            }
        });
        mAddPost = findViewById(R.id.postFeedButton);
        // Opens the same settings screen in post mode. It is not started for a result, so
        // returning from it does not reload the list.
        mAddPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FbGroupSettingActivity.class);
                intent.putExtra("IsPost", true);
                startActivity(intent);
            }
        });
        // At creation choice is still -1, so all three controls start visible. Afterwards the
        // filter popup changes only mToggleBtn.
        mToggleBtn.setVisibility(choice == -1 ? View.VISIBLE : View.GONE);
        mSetting.setVisibility(choice == -1 ? View.VISIBLE : View.GONE);
        mAddPost.setVisibility(choice == -1 ? View.VISIBLE : View.GONE);
        mToggleBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });
        // The adapter starts on the same list instance. The first load is not automatic, so its
        // onPostExecute pushes mFaceOrders to the adapter.
        mFacebookAdapter = new FacebookOrderAdapter(mContext, mFaceOrders);
        mOrdersListView.setAdapter(mFacebookAdapter);
        getFacebookOrder(true, false);

        // Banner ad
        mAdView = (AdView) findViewById(R.id.adView);
        // Ad callbacks only log and do not affect the order list.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Ad", "Loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("Ad", "FailsLoaded" + errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d("Ad", "Closed");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d("Ad", "Opened");
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void initCustomActionBar() {
        // Inflates the custom bar and zeroes the Toolbar insets and padding so the custom view
        // spans the full width. Clicks on the left, right and center views go to this activity's
        // onClick.
        mCustomViewActionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_activity_main, null);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(mCustomViewActionBar);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setElevation(0);
        Toolbar parent = (Toolbar) mCustomViewActionBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setContentInsetStartWithNavigation(0);
        parent.setContentInsetEndWithActions(0);
        parent.setPadding(0, 0, 0, 0);
        TextView subTitle = (TextView) mCustomViewActionBar.findViewById(R.id.sub_title);
        TextView txtBarCenter = (TextView) mCustomViewActionBar.findViewById(R.id.txtBarCenter);
        ImageButton imgLeft = (ImageButton) mCustomViewActionBar.findViewById(R.id.menuBarLeft);
        imgLeft.setImageResource(R.drawable.ic_back_red);
        mCustomViewActionBar.findViewById(R.id.menuBarLeft).setOnClickListener(this);
        mCustomViewActionBar.findViewById(R.id.menuBarRight).setOnClickListener(this);
        imgLeft.setVisibility(View.VISIBLE);
        subTitle.setVisibility(View.VISIBLE);
        txtBarCenter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_orrange, 0);
        mCustomViewActionBar.findViewById(R.id.layout_center).setOnClickListener(this);
        // Labels the bar from the current filter. updateTitle later uses a different string for
        // the pinned case.
        if (choice == -1)
            txtBarCenter.setText(R.string.tat_ca);
        else txtBarCenter.setText(R.string.pin_order);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Left closes the screen, right opens notifications, and the center opens the filter
        // popup.
        switch (v.getId()) {
            case R.id.menuBarLeft:
                finish();
                break;
            case R.id.menuBarRight:
                Intent intent = new Intent(mContext, NotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_center:
                showPopupSelectFilterOrders();
                break;
            default:
                break;
        }
    }

    /**
     * isAuto marks a poll: its results surface as a count on the top button instead of replacing
     * the adapter's list. Without a token no load starts. A callback is registered and a login is
     * launched, and the load is retried from onSuccess.
     */
    public void getFacebookOrder(boolean refresh, final boolean isAuto) {
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Setting the token first makes the recursive call take the loading
                            // branch instead of prompting for login again.
                            AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                            getFacebookOrder(true, isAuto);
                            // The server link request is sent only when the cached user is not yet
                            // marked as linked to Facebook.
                            if (!CommonData.getInstance().getUser().isLinkedFacebook()) {
                                linkToFace(loginResult.getAccessToken().getToken());
                            }
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d("TAG", "ERRROR");
                        }
                    });
            // Forces the login into a web view and asks for the publish permission.
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
            LoginManager.getInstance().logInWithPublishPermissions(
                    this,
                    Arrays.asList("publish_actions"));
            // Stops the refresh spinner right away, because no load is running while the login is
            // pending.
            mOrdersListView.onRefreshComplete();
        } else {
            // Group ids come from saved preferences first, then from the cached user. If both are
            // empty, the settings screen is opened and the method returns before isGetting is set.
            String[] groups = PreferenceDb.getFBGroupSettings(mContext);
            if (groups == null || groups.length == 0) {
                User user = CommonData.getInstance().getUser();
                if (user == null || user.getFbGroups() == null || user.getFbGroups().length == 0) {
                    Intent intent = new Intent(mContext, FbGroupSettingActivity.class);
                    intent.putExtra("IsPost", false);
                    startActivityForResult(intent, ShipperPageFragment.REQUEST_FB_GROUP);
                    return;
                } else groups = user.getFbGroups();
            }

            // Set before execute and cleared only in onPostExecute, so PollingTask skips while
            // this task is in flight.
            isGetting = true;
            new AsyncTask<Object, Void, ArrayList<JSONArray>>() {

                @Override
                protected ArrayList<JSONArray> doInBackground(Object[] params) {
                    if (choice == 0) {
                        return null;
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(ArrayList<JSONArray> mList) {
                    super.onPostExecute(mList);
                    if (isAuto) {
                        if (mNewOrders.size() > 0) {
                            mTopButton.setText(String.format(getString(R.string.new_feed_alert), mNewOrders.size()));
                            mTopButton.setVisibility(View.VISIBLE);
                        }
                    } else
                        mFacebookAdapter.setListOrders(mFaceOrders);
                    mOrdersListView.onRefreshComplete();
                    isGetting = false;
                }
            }.execute();
        }
    }

    public void updateTitle() {
        TextView txtBarCenter = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.txtBarCenter);
        // choice 0 shows the saved-orders title, and any other value shows the all-orders title.
        String title = (choice == 0 ? getString(R.string.saved) : getString(R.string.tat_ca));
        txtBarCenter.setText(title);
    }

    /**
     * Linear scan comparing each feed's "id" string with postId. An entry whose lookup throws
     * JSONException is logged and skipped. An empty list returns false.
     */
    private boolean isContainOrder(ArrayList<JSONObject> feeds, String postId) {
        for (int i = 0; i < feeds.size(); i++) {
            JSONObject o = feeds.get(i);
            try {
                if (o.getString("id").equals(postId))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends the Facebook token to the server off the UI thread. Only a successful response updates
     * the cached user's face name. A null or failed response is ignored.
     */
    private void linkToFace(final String faceAuth) {
        new AsyncTask<Object, Void, LinkFaceResponse>() {

            @Override
            protected LinkFaceResponse doInBackground(Object[] params) {
                HttpRequest mRequest = new HttpRequest();
                LinkFacebookRequest linkFacebookRequest = new LinkFacebookRequest();
                linkFacebookRequest.setFacebookToken(faceAuth);
                LinkFaceResponse faceResponse = mRequest.PostObject("https://shipping-app.example/api/Account/LinkToFacebook", linkFacebookRequest, LinkFaceResponse.class, mContext);
                return faceResponse;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(LinkFaceResponse response) {
                super.onPostExecute(response);
                if (response != null && response.isSuccess()) {
                    CommonData.getInstance().getUser().setFaceName(response.getData().getFaceName());
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view is destroyed along with the activity.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only for the group-settings request with RESULT_OK and HasSetting true.
        // The list is emptied first so old groups' orders are not shown during the load.
        if (requestCode == ShipperPageFragment.REQUEST_FB_GROUP) {
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("HasSetting", false)) {
                    mFaceOrders = new ArrayList<>();
                    mFacebookAdapter.setListOrders(mFaceOrders);
                    getFacebookOrder(true, false);
                }
            }
        }
        // Runs for every request code so the Facebook SDK receives its login result.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a top-anchored, full-width popup with two active choices. Its vertical offset is the
     * action bar height minus 20dp in pixels, so if the bar is 168 px and 20dp converts to 60 px,
     * y is 108 and the popup overlaps the lower part of the bar.
     */
    public void showPopupSelectFilterOrders() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_filter_order);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.TOP);

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.y = getActionBarHeight() - Utility.convertDpToPixel(20, mContext);
        window.setAttributes(wlp);

        // hide the unused filters
        dialog.findViewById(R.id.ready).setVisibility(View.GONE);
        dialog.findViewById(R.id.shipping).setVisibility(View.GONE);
        dialog.findViewById(R.id.shipped).setVisibility(View.GONE);
        dialog.findViewById(R.id.delete).setVisibility(View.GONE);

        // Both choices set the filter, swap in a new empty list, retitle the bar and reload.
        // Pinned mode also hides the toggle and the top button. Every tap ends by dismissing the
        // dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.all:
                        choice = -1;
                        mToggleBtn.setVisibility(View.VISIBLE);
                        mEmptyView.setText(getString(R.string.empty_text_fb_order));
                        updateTitle();
                        mFaceOrders = new ArrayList<>();
                        mFacebookAdapter.setListOrders(mFaceOrders);
                        getFacebookOrder(true, false);
                        break;
                    case R.id.waiting:
                        mToggleBtn.setVisibility(View.GONE);
                        mTopButton.setVisibility(View.GONE);
                        choice = 0;
                        mFaceOrders = new ArrayList<>();
                        mFacebookAdapter.setListOrders(mFaceOrders);
                        mEmptyView.setText(R.string.empty_pin_list_order);
                        updateTitle();
                        getFacebookOrder(true, false);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.all).setOnClickListener(listener);
        dialog.findViewById(R.id.waiting).setOnClickListener(listener);
        // Reuses the filterNew row as the pinned-orders choice, with a pin icon and label.
        ImageView imgFilterIcon = (ImageView) dialog.findViewById(R.id.filterNew_img);
        imgFilterIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_pin_fill));
        TextView txtFilterText = (TextView) dialog.findViewById(R.id.filterNew_text);
        txtFilterText.setText(R.string.pin_order);

        dialog.show();
    }

    @Override
    protected boolean useCustomActionBar() {
        return true;
    }

    /**
     * Runs on a timer thread and does nothing in pinned mode. Otherwise it moves to the UI thread
     * and checks isGetting there, the same thread that sets and clears it, before starting an
     * automatic load.
     */
    class PollingTask extends TimerTask {
        @Override
        public void run() {
            if (choice == 0) return; //saved order collection
            ((BaseActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isGetting) return;
                    getFacebookOrder(true, true);
                }
            });
        }
    }
}

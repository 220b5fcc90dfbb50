/*
 * Searches the Firebase Realtime Database for orders that match a Facebook id or a phone number
 * and lists them. On create it sets up the list and banner ad, and signs in anonymously when no
 * Firebase user exists. It then runs a search from the "FBId" or "PhoneNumber" intent extras,
 * either at once or after that sign-in completes. Each search queries the "Orders" and "HCMOrders"
 * nodes with one shared listener, which fills mFaceOrders, refreshes the adapter, writes a summary
 * and closes the progress dialog. Separate helpers handle a Facebook login that signs into
 * Firebase with the Facebook credential and links the account through an HTTP post.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.FacebookOrderAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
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

public class CheckPhotActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneTextView;
    private View mSearchBt;
    private PullToRefreshListView mOrderListView;
    private TextView mTextEmpty, mTextInfo;
    /**
     * Receives Facebook login results forwarded by onActivityResult; created in onCreate before
     * any login can start.
     */
    private CallbackManager mCallbackManager;
    private Context mContext;
    private FacebookOrderAdapter mFacebookAdapter;
    private Button mTopButton;
    /**
     * The same list instance is held by the adapter; each search clears it and valueEventListener
     * fills it from both queries.
     */
    private ArrayList<FbOrder> mFaceOrders;
    /**
     * Progress dialog opened by initSearchQuery and dismissed by valueEventListener on data or on
     * cancel.
     */
    Dialog mProgressHUD;
    private View mInfoLo;
    private LinearLayout mSearchLo;
    private AdView mAdView;
    private String mFbId;
    private String mPhoneNumber;
    private String mFbName;
    /**
     * Last query on "Orders"; kept in a field so onDestroy can detach the listener from it.
     */
    private Query mQueryListener;
    /**
     * Read from PreferenceDb: 0 sets mDatabaseName to "Orders", any other value (for example 1) to
     * "HCMOrders".
     */
    private int mSelectedId;
    /**
     * Last query on "HCMOrders", kept for the same detach in onDestroy.
     */
    private Query mQueryListenerHcm;
    private String mDatabaseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_phot);
        setTextCenter(getString(R.string.search_order_by_phone));
        showTextRight("SmartShip");
        mCallbackManager = CallbackManager.Factory.create();
        mContext = this;
        mFaceOrders = new ArrayList<>();
        mSelectedId = PreferenceDb.getFbSetting(mContext);
        if(mSelectedId == 0)
            mDatabaseName = "Orders";
        else
            mDatabaseName = "HCMOrders";
        // The adapter wraps mFaceOrders itself, so later clears and additions act on the list it
        // shows.
        mFacebookAdapter = new FacebookOrderAdapter(mContext, mFaceOrders);
        mPhoneTextView = (EditText) findViewById(R.id.phoneNumber_search);
        mSearchLo = (LinearLayout) findViewById(R.id.search_lo);
        mInfoLo = findViewById(R.id.info_lo);
        mSearchBt = findViewById(R.id.search_phot_bt);
        mSearchBt.setOnClickListener(this);
        mOrderListView = (PullToRefreshListView) findViewById(R.id.orderListView);
        mTextEmpty = (TextView) findViewById(R.id.empty_list_item);
        mTextInfo = (TextView) findViewById(R.id.textViewInfo);
        mTopButton = (Button) findViewById(R.id.to_top_button);
        // Must run after mOrderListView and mTopButton are looked up, since it attaches listeners
        // to both.
        initListView();
        mOrderListView.setAdapter(mFacebookAdapter);
        mAdView = (AdView) findViewById(R.id.adView);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Ad", "Loaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d("Ad", "FailsLoaded"  + i);

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d("Ad", "Closed");

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d("Ad", "Opened" );

            }
        });

        // Users in a group get no banner; a null user or one outside a group gets a default ad
        // request.
        User user = CommonData.getInstance().getUser();
        if(user != null && user.isInGroup())
            mAdView.setVisibility(View.GONE);
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // With no Firebase user, loginAnonymous starts sign-in and runs the extras-based search in
        // its own completion callback.
        if(FirebaseAuth.getInstance().getCurrentUser() == null)
            loginAnonymous();

        mFbId = getIntent().getStringExtra("FBId");
        mFbName = getIntent().getStringExtra("FBName");
        mPhoneNumber = getIntent().getStringExtra("PhoneNumber");

        // Returning here keeps queries from running before sign-in finishes; the anonymous sign-in
        // callback runs the search instead.
        if(FirebaseAuth.getInstance().getCurrentUser() == null)
            return;
        // A non-empty FbId wins over PhoneNumber; either way the search bar is hidden because the
        // caller fixed the query.
        if(mFbId != null && !mFbId.isEmpty()) {
            mSearchLo.setVisibility(View.GONE);
            initSearchQuery(mFbId, "FbId");
        }
        else if(mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
            mSearchLo.setVisibility(View.GONE);
            initSearchQuery(mPhoneNumber, "PhoneNumber");
        }
    }

    /**
     * Disables pull-to-refresh, shows mTextEmpty when the list has no rows, and wires the
     * scroll-to-top button.
     */
    void initListView() {
        mOrderListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mOrderListView.setEmptyView(mTextEmpty);
        mTopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button hides itself before the smooth scroll, since onScroll only hides it
                // once row 0 is first visible.
                v.setVisibility(View.GONE);
                mOrderListView.getRefreshableView().smoothScrollToPosition(0);
            }
        });
        mOrderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible row from the previous onScroll call; starts at 0.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button shows while the first visible row index grows, which means scrolling
                // down. It hides once the first visible row is 0, back at the top.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    mTopButton.setText(getString(R.string.to_top));
                    mTopButton.setVisibility(View.VISIBLE);
                } else if (firstVisibleItem == 0) {
                    mTopButton.setVisibility(View.GONE);
                }
                // Stored for the next comparison: going from row 3 to 5 shows the button, going
                // from 5 to 2 leaves it as it is, and reaching 0 hides it.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // BaseActivity handles its own views first; only the search button is handled here.
        super.onClick(v);
        if (v.getId() == R.id.search_phot_bt) {
            String phone = mPhoneTextView.getText().toString();
            // Needs at least 10 characters: "0912345678" starts a search, while "091234567" shows
            // the error dialog.
            if (!phone.isEmpty() && phone.length() >= 10) {
              initSearchQuery(phone, "PhoneNumber");
            } else
                Utility.showErrorDialog(getString(R.string.alert_enter_phone_number), "");
        }
    }
    /**
     * Clears earlier results, then queries both nodes for children whose fieldName equals value.
     * Both queries share valueEventListener, so their results collect in the same list.
     */
    void initSearchQuery(String value, String fieldName){
        // Clearing first stops the previous search's orders from mixing in; the adapter is not
        // refreshed until the listener runs.
        mFaceOrders.clear();
        mInfoLo.setVisibility(View.GONE);
        // Stored in the field so the shared listener can dismiss it.
        mProgressHUD = Utility.showSyncDialog(mContext);
        mQueryListener = FirebaseDatabase.getInstance().getReference().child("Orders").orderByChild(fieldName).equalTo(value);
        mQueryListenerHcm = FirebaseDatabase.getInstance().getReference().child("HCMOrders").orderByChild(fieldName).equalTo(value);

        // Each single-value listener fires once per query, so onDataChange runs twice per search,
        // once for each node.
        mQueryListener.addListenerForSingleValueEvent(valueEventListener);
        mQueryListenerHcm.addListenerForSingleValueEvent(valueEventListener);

    }

    /**
     * Each call adds to the list without clearing it, so with 2 matches in one node and 3 in the
     * other the list ends with 5 orders, the batch from whichever node answers later at the front.
     */
    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mQueryListener.removeEventListener(valueEventListener);
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                FbOrder fbOrder = ds.getValue(FbOrder.class);
                // Inserting at index 0 reverses the snapshot's order, so its last child shows
                // first.
                mFaceOrders.add(0, fbOrder);

            }
            mFacebookAdapter.setListOrders(mFaceOrders);
            // The summary depends on which extras were given: FbId gives name, phone and count,
            // PhoneNumber alone gives phone and count, a manual search gives only the count. The
            // count is the list size so far, which after both callbacks is the combined total.
            if(mFbId != null && !mFbId.isEmpty())
                mTextInfo.setText(String.format("Facebook: %s \r\n SĐT: %s \r\n Đã tạo: %d đơn hàng.", mFbName, mPhoneNumber, mFaceOrders.size()));
            else if(mPhoneNumber != null && !mPhoneNumber.isEmpty())
                mTextInfo.setText(String.format("SĐT: %s \r\n Đã tạo: %d đơn hàng.", mPhoneNumber, mFaceOrders.size()));
            else
                mTextInfo.setText(String.format("Đã tạo: %d đơn hàng.",mFaceOrders.size()));

            mInfoLo.setVisibility(View.VISIBLE);
            if(mProgressHUD != null)
                mProgressHUD.dismiss();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Closes the dialog and shows an error; orders already added by the other query stay
            // in the list.
            if (mProgressHUD != null)
                mProgressHUD.dismiss();
            Utility.showErrorDialog("Can't get order from database", "");
        }
    };

    /**
     * Posts the Facebook token on a background thread through HttpRequest.PostObject, and on the
     * main thread copies the returned Facebook name into the current user in CommonData.
     */
    private void linkToFace(final String faceAuth){
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest httpRequest = new HttpRequest();
                LinkFacebookRequest request= new LinkFacebookRequest();
                request.setFacebookToken(faceAuth);
                return httpRequest.PostObject("https://shipping.example/api/Account/LinkToFacebook", request , LinkFaceResponse.class,mContext);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                LinkFaceResponse response = (LinkFaceResponse) o;
                // A null result or an unsuccessful response leaves the user unchanged.
                if(response != null && response.isSuccess()) {
                    CommonData.getInstance().getUser().setFaceName(response.getData().getFaceName());
                }
            }
        }.execute();
    }

    /**
     * Turns the Facebook access token into a Firebase credential and signs in with it; failure
     * shows an error dialog, and success does nothing further here.
     */
    private void fbAuthFacebookAccessToken(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful())
                    Utility.showErrorDialog("Can't get order from database", "");

            }
        });
    }


    /**
     * The local dialog is separate from the mProgressHUD field, so a search started in the
     * callback can open its own dialog.
     */
    private void loginAnonymous() {
        final Dialog mProgressHUD = Utility.showSyncDialog(mContext);
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // On success it repeats onCreate's extras logic, which returned early while no
                // user existed; on failure it only closes the dialog and no search runs.
                if (task.isSuccessful()) {

                    mProgressHUD.dismiss();
                    if(mFbId != null && !mFbId.isEmpty()) {
                        mSearchLo.setVisibility(View.GONE);
                        initSearchQuery(mFbId, "FbId");
                    }
                    else if(mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
                        mSearchLo.setVisibility(View.GONE);
                        initSearchQuery(mPhoneNumber, "PhoneNumber");
                    }
                } else
                    mProgressHUD.dismiss();
            }
        });
    }

    /**
     * Does nothing when a Facebook token already exists. Otherwise it registers the callback, then
     * starts a web-view-only login asking for publish permission; the result arrives through
     * onActivityResult.
     */
    private void loginFb() {
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    // Storing the token first makes later calls to
                    // AccessToken.getCurrentAccessToken see the new login.
                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                    fbAuthFacebookAccessToken(loginResult.getAccessToken());
                    // Linking through the HTTP post happens only for users not yet linked to
                    // Facebook.
                    if(!CommonData.getInstance().getUser().isLinkedFacebook())
                        linkToFace(loginResult.getAccessToken().getToken());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("TAG", "ERRROR");
                }
            });
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
            LoginManager.getInstance().logInWithPublishPermissions((BaseActivity) mContext, Arrays.asList("publish_actions"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK deliver the login result to the callback registered in
        // loginFb.
        if(mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both queries are checked, since neither exists until a search has run.
        if(mQueryListener != null)
           mQueryListener.removeEventListener(valueEventListener);
        if(mQueryListenerHcm != null)
                mQueryListenerHcm.removeEventListener(valueEventListener);
    }

}

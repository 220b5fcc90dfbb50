/*
 * Shows one tab of a shipper's order list, with behaviour picked by mPosition, which setPosition
 * must set before onCreate. Position 0 lists open orders fetched with the device location,
 * position 1 lists received orders filtered by choice and the parent's search text, and position 2
 * shows a live feed of FbOrder entries from a Firebase Realtime Database node. Positions 0 and 1
 * page through server replies by mPageIndex, and postData turns each JSON reply into mListOrders
 * for a ListOrderAdapter. Position 2 reads the latest 20 entries once and then keeps a child
 * listener on the same query; entries matching the keyword filter appear at once, while the rest
 * wait in mNewOrders until the top button or a pull-down merges them. For position 2, choice
 * switches between that live feed (-1) and pages read from the local DbHandler, and the parent
 * ListOrdersFragment receives the counters shown in its tabs.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.FacebookOrderAdapter;
import com.ss.app.smartshipapp.adapters.ListOrderAdapter;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.dbs.DbHandler;
import com.ss.app.smartshipapp.messages.LinkFaceResponse;
import com.ss.app.smartshipapp.model.FbOrder;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.requests.LinkFacebookRequest;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipperPageFragment extends BaseFragment {
    /**
     * Tab selector read by nearly every method; onCreate and getLayoutId branch on it, so it has
     * to be set before the fragment is created.
     */
    private int mPosition;
    private PullToRefreshListView mOrdersListView;

    private ListOrderAdapter mOrdersAdapter;
    /**
     * Orders for positions 0 and 1; page one replaces the contents, later pages append to them.
     */
    private ArrayList<Order> mListOrders;
    /**
     * Live feed entries on screen, newest at index 0, since every insert goes to the front.
     */
    private ArrayList<FbOrder> mFaceOrders;
    /**
     * Entries received but not yet shown; the top button or a pull-down moves them to the front of
     * mFaceOrders.
     */
    private ArrayList<FbOrder> mNewOrders;
    /**
     * Entries read from DbHandler, shown in place of mFaceOrders whenever choice is not -1.
     */
    private ArrayList<FbOrder> mSaveFaceOrders;
    private FacebookOrderAdapter mFacebookAdapter;
    private String mUrl;
    /**
     * One-based page for the next request; raised on pull-up and stepped back after a failure or
     * an empty page, so the same page is asked for again.
     */
    private int mPageIndex = 1;
    private Button mTopButton;
    private ListOrdersFragment mParent;
    private LocationManager mLocationManager;
    private Location mLocation;
    private LocationListener mLocationListener;
    /**
     * For position 1 it is sent as the Status filter; for position 2, -1 selects the live feed and
     * any other value the saved list.
     */
    private int choice = -1;

    private TextView mEmptyView;

    /**
     * Makes the location-service check in findViews run once per instance, even if the view is
     * built again.
     */
    private boolean isAskForGPS = false;
    /**
     * Stays true until the first successful reply, which makes needload report true and lets that
     * reply clear the preloaded orders.
     */
    private boolean mIsFirst = true;
    /**
     * The TotalRecords value from the last reply, shown in the parent's counter.
     */
    private int mTotalRecords = 0;


    //Beep
    private MediaPlayer mMediaPlayer;
    /**
     * Asset name for the beep; while null, playBeep uses beep.mp3.
     */
    private String beepSoundFile;
    /**
     * Cancelled and cleared in onPause for position 2.
     */
    private Timer mTimer;
    //End Beep
    public static int REQUEST_FB_GROUP = 567;
    private Context mContext;
    private static final String TAG = "FIREBASE";
    /**
     * Region setting; 0 selects the "Orders" node and any other value the "HCMOrders" node.
     */
    private int mSelectedId = 0;
    private String mDatabaseName = "Orders";
    /**
     * One-shot query for the first 20 entries; while it is non-null, initDatabase does nothing,
     * which keeps listeners from being added twice.
     */
    private Query mFirstLoad;
    /**
     * Query that carries mChildEventListener; created only after the first load finishes.
     */
    private Query mQueryListener;
    private DbHandler mDbHandler;
    public void setPosition(int pos){
        mPosition = pos;
    }
    public int getPosition(){
        return mPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mPageIndex = 1;

        if(mPosition == 0){
            // Without the permission it asks for it with request code 99 and returns, leaving the
            // listener, manager and location unset; postData then sends 0 for Lat and Lng, and the
            // saved orders are not loaded.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                return;
            }
            initLocationListener();
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // The network provider's last fix is tried first and GPS second; both can return null.
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(mLocation == null){
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // Updates are requested only when Utility reports a connection, at most every 60000 ms
            // with no minimum distance; each update reloads page one through the listener.
            if(Utility.isConnected(mContext))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, mLocationListener);
            // Shows the up to five orders stored by saveFbOrders until the first reply replaces
            // them.
            if(mListOrders == null || mListOrders.size() == 0){
                mListOrders = PreferenceDb.getSaveNewOrder(mContext);
            }
        }

        if(mPosition == 2){

            if(mFaceOrders == null){
                // Preloaded entries come from the last saveFbOrders call, and each gets its save
                // flag reset to false.
                mFaceOrders = PreferenceDb.getFBOrderPreload(mContext);
                for (FbOrder temp:
                        mFaceOrders) {
                    temp.setSave(false);
                }
            }

            if (mNewOrders == null){
                mNewOrders = new ArrayList<>();
            }

            if(mSaveFaceOrders == null){
                mSaveFaceOrders = new ArrayList<>();
            }

            if(mDbHandler == null){
                mDbHandler = new DbHandler(mContext);
            }

            // Same mapping as initDatabase: 0 means "Orders", anything else "HCMOrders".
            mSelectedId = PreferenceDb.getFbSetting(mContext);
            if (mSelectedId == 0)
                mDatabaseName = "Orders";
            else
                mDatabaseName = "HCMOrders";

        }

    }

    /**
     * Shows a sync dialog, signs into Firebase anonymously and starts the database listeners on
     * success; on failure it only dismisses the dialog.
     */
    private void loginAnonymous(){
        final Dialog mProgressHUD = Utility.showSyncDialog(mContext);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInAnonymously()
            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()){
                        // Sign in success, load the orders
                        if(mProgressHUD != null)
                            mProgressHUD.dismiss();
                        initDatabase();

                    } else {
                        if(mProgressHUD != null)
                            mProgressHUD.dismiss();
                    }
                }
            });
    }

    /**
     * Only acts for position 2. With no Firebase user it starts the anonymous sign-in and,
     * alongside it, a credential sign-in from the current Facebook token or an interactive login;
     * each successful path ends in initDatabase, whose mFirstLoad check keeps a second call from
     * adding another query. With a user already signed in, it starts a login only when no token
     * exists and loads the database at once.
     */
    public void initFirebase() {
        if (mPosition != 2)
            return;
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() == null) {
            loginAnonymous();
            if (AccessToken.getCurrentAccessToken() != null) {
                fbAuthFacebookAccessToken(AccessToken.getCurrentAccessToken());
            } else {
                loginFb();
            }
        }else{
            if (AccessToken.getCurrentAccessToken() == null){
                loginFb();
            }

            initDatabase();
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Context is refreshed here and in onStart and onResume, because postData and playBeep
        // read mContext from callbacks that can arrive later.
        mContext = context;
    }

    private void initLocationListener(){
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The listener is only ever built for position 0, but the check keeps location
                // updates from triggering a request on any other tab.
                if(mPosition != 0){
                    return;
                }

                mLocation = location;
                // The list is fetched again from page one, as reload does.
                mPageIndex = 1;
                // Passes true so the request goes through the path that adds the stored auth
                // token.
                postData(true);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }

    @Override
    protected int getLayoutId() {

        if ( mPosition == 2){
            return R.layout.fragment_list_facebook_order;
        }
        return R.layout.sub_fragment_shipper;
    }

    @Override
    protected void findViews(View v) {
        mEmptyView = (TextView)v.findViewById(R.id.empty_list_item);
        // Positions 0 and 2 keep the layout's default empty text; only the received-orders tab
        // gets its own.
        if(mPosition == 1){
            mEmptyView.setText(R.string.empty_list_my_orders);
        }
        mOrdersListView = (PullToRefreshListView)v.findViewById(R.id.orderListView);
        mOrdersListView.setEmptyView(mEmptyView);

        mTopButton = (Button)v.findViewById(R.id.to_top_button);
        // Hides itself, merges pending entries in the live feed, scrolls to the top and asks the
        // parent to load ads.
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                if (mPosition == 2){
                    if (mNewOrders.size()>0){
                        // Inserting at index 0 keeps the pending entries, already newest first,
                        // ahead of the older ones.
                        mFaceOrders.addAll(0,mNewOrders);
                        mNewOrders.clear();
                        mFacebookAdapter.setListOrders(mFaceOrders);
                        if (mParent.mTextQtyFaceOrder != null) {
                            mParent.mTextQtyFaceOrder.setVisibility(View.GONE);
                            // The counter is set after the clear, so it reads 0 while hidden.
                            mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
                        }
                    }
                }
                mOrdersListView.getRefreshableView().smoothScrollToPosition(0);
                if (mParent != null) {
                    mParent.loadAds();
                }
            }
        });

        // Guesses direction by comparing the first visible row with the previous call. Scrolling
        // down, say from row 0 to 3, shows the button, labelled with the pending count in live
        // mode or as "to top" otherwise. When the previous first row was 1 and the list did not
        // move further down, other tabs hide the button, while the feed shows it only if entries
        // are pending.
        mOrdersListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScrollStateChanged (AbsListView view, int newState){

            }
            // Starts at 0, so the first downward scroll counts as moving away from the top.
            private int mLastFirstVisibleItem;
            public void onScroll (AbsListView view,final int firstVisibleItem, int visibleItemCount,
                                  int totalItemCount){
                if(mLastFirstVisibleItem<firstVisibleItem)
                {
                    mTopButton.setVisibility(View.VISIBLE);
                    if (mPosition == 2) {
                        if (mNewOrders.size()>0){
                            if (choice == -1){
                                //display alert new post
                                if (!hasFilter()) {
                                    mTopButton.setText(String.format(mContext.getString(R.string.new_feed_alert),mNewOrders.size()));
                                }else{
                                    mTopButton.setText(String.format(mContext.getString(R.string.view_filtered_orders),mNewOrders.size()));
                                }
                                mTopButton.setVisibility(View.VISIBLE);

                                if (mParent.mTextQtyFaceOrder != null) {
                                    mParent.mTextQtyFaceOrder.setVisibility(View.VISIBLE);
                                    mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
                                }
                            }
                        }else{
                            mTopButton.setText(getString(R.string.to_top));
                        }
                    } else
                        mTopButton.setText(getString(R.string.to_top));
                }else if(mLastFirstVisibleItem==1){
                    if (mPosition == 2) {
                        if (mNewOrders.size() > 0)
                            mTopButton.setVisibility(View.VISIBLE);

                    }
                    else
                        mTopButton.setVisibility(View.GONE);
                }
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });

        mOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(mPosition == 2)
                    return;

                Order o = (Order)(adapterView.getItemAtPosition(i));
                Intent intent = new Intent(mContext, OrderDetailShipperActivity.class);
                intent.putExtra("OrderId", o.getOrderId() );
                intent.putExtra("BidPrice", o.getBidPrice() );
                getParentFragment().startActivityForResult(intent, 1);
            }
        });

        // Both gestures are enabled here; for the live feed this is narrowed to pull-down further
        // below.
        mOrdersListView.setMode(PullToRefreshBase.Mode.BOTH );
        mOrdersListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down always restarts from page one.
                mPageIndex = 1;
                if (mPosition == 2) {
                    // The empty background task only defers onPostExecute, so the update and
                    // onRefreshComplete run later on the main thread rather than inside the
                    // refresh callback.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            // choice 0 reloads saved page one; any other value merges pending
                            // entries the same way the top button does.
                            if(choice == 0){
                                getSaveFbOrder();
                            }else {
                                mTopButton.setVisibility(View.GONE);
                                if (mNewOrders.size()>0){
                                    mFaceOrders.addAll(0,mNewOrders);
                                    mNewOrders.clear();
                                    mFacebookAdapter.setListOrders(mFaceOrders);
                                    if (mParent.mTextQtyFaceOrder != null) {
                                        mParent.mTextQtyFaceOrder.setVisibility(View.GONE);
                                        mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
                                    }
                                }

                            }
                            mOrdersListView.onRefreshComplete();
                        }
                    }.execute();
                } else {
                    // Without a location fix the open-orders tab checks the location service with
                    // request code 78, then requests anyway with Lat and Lng of 0.
                    if (mLocation == null && mPosition == 0)
                        Utility.checkLocationService((MainActivity) mContext, 78);
                    postData(false);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The live feed has no pages, so in live mode the increment is undone; in saved
                // mode the page stays raised and only the indicator is cleared.
                mPageIndex++;
                if (mPosition == 2) {
                    if (choice == -1)
                        mPageIndex--;
                    refreshComplete();
                    return;
                }
                if (mLocation == null && mPosition == 0)
                    Utility.checkLocationService((MainActivity) mContext, 78);
                // Uses the no-token path, so failures also end the indicator and show a toast.
                postData(false);
            }
        });

        if(mPosition == 2) {
            // Live mode allows only pull-down because there is nothing further to page in.
            if (choice == -1)
                mOrdersListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // The view can be rebuilt while the fragment lives on, so lists are created only when
            // missing and existing contents are kept.
            if (mFaceOrders == null){
                mFaceOrders = PreferenceDb.getFBOrderPreload(mContext);
            }
            if (mNewOrders == null){
                mNewOrders = new ArrayList<>();
            }

            if(mSaveFaceOrders == null){
                mSaveFaceOrders = new ArrayList<>();
            }

            // Restores the pending-entries alert for a rebuilt view.
            if (mNewOrders.size() > 0){
                if (choice == -1){
                    //display alert new post
                    if (!hasFilter()) {
                        mTopButton.setText(String.format(mContext.getString(R.string.new_feed_alert),mNewOrders.size()));
                    }else{
                        mTopButton.setText(String.format(mContext.getString(R.string.view_filtered_orders),mNewOrders.size()));
                    }
                    mTopButton.setVisibility(View.VISIBLE);
                }
            }

            mFacebookAdapter = new FacebookOrderAdapter(mContext, mFaceOrders);
            mOrdersListView.setAdapter(mFacebookAdapter);

        }else if((mPosition == 0)||(mPosition == 1)) {
            if(mListOrders == null)
                mListOrders = new ArrayList<>();
            mOrdersAdapter = new ListOrderAdapter(mContext, mListOrders);
            mOrdersListView.setAdapter(mOrdersAdapter);

        }
        // Without a parent the counters, the location check and the first open-orders request are
        // all skipped.
        if(mParent == null)
            return;

        if (mPosition == 0){
            if (mParent.mTextQtyNewOrder != null) {
                mParent.mTextQtyNewOrder.setText(String.format("%d", mTotalRecords));
            }
            if(!isAskForGPS) {
                // When checkLocationService returns false, the first page is requested at once;
                // either way isAskForGPS stops the check from repeating.
                if (!Utility.checkLocationService((MainActivity) mContext, 78))
                    postData(false);
                isAskForGPS = true;
            }
        }
        else if(mPosition == 1) {
            if (mParent.mTextQtyMyOrder != null) {
                mParent.mTextQtyMyOrder.setText(String.format("%d", mTotalRecords));
            }
        }else {
            if (mParent.mTextQtyFaceOrder != null) {
                // The feed counter shows the number of pending entries, not a server total.
                mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
            }
        }


        Log.d("DEBUG", String.format("%d",mPosition));

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Ends the pull indicator through an AsyncTask's onPostExecute, so the call happens later on
     * the main thread.
     */
    private void refreshComplete(){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {

                super.onPostExecute(o);
                mOrdersListView.onRefreshComplete();
            }
        }.execute();
    }

    /**
     * Posts the token in the background through HttpRequest.PostObject and handles the reply on
     * the main thread; on success the returned face name is stored on the shared CommonData user,
     * and a null or unsuccessful reply changes nothing.
     */
    private void linkToFace(final String face){

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                HttpRequest httpRequest = new HttpRequest();
                LinkFacebookRequest linkFacebookRequest = new LinkFacebookRequest();
                linkFacebookRequest.setFacebookToken(face);
                LinkFaceResponse faceResponse = httpRequest.PostObject(
                        "https://orders.example/api/Account/LinkToFacebook",
                        linkFacebookRequest,LinkFaceResponse.class,
                        mContext
                );
                return faceResponse;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                LinkFaceResponse response = (LinkFaceResponse)o;
                if (response != null && response.isSuccess()) {
                    CommonData.getInstance().getUser().setFaceName(response.getData().getFaceName());
                }
            }
        }.execute();
    }

    /**
     * Exchanges the Facebook token for a Firebase credential; success starts the database
     * listeners, failure shows an error dialog.
     */
    private void fbAuthFacebookAccessToken(AccessToken token) {
        AuthCredential  credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Login success");
                            initDatabase();
                        } else {
                            Utility.showErrorDialog("Can't get order from database","");
                        }
                    }
                });

    }

    // Orders whose message contains one of the comma separated filter keywords
    boolean isFilter(FbOrder order){
        // An empty keyword setting disables filtering, and a null or empty message never matches.
        // Example: setting "q1, giao" and message "Giao hang Q1" lowercases to "giao hang q1"; the
        // key " giao" trims to "giao", which it contains, so the entry counts as filtered.
        String keyword = PreferenceDb.getFBFilterKeyword(mContext);
        if (keyword.isEmpty())
            return false;
        else{
            String contentNews = order.getMessage();
            if (contentNews != null && !contentNews.isEmpty()){
                contentNews = contentNews.toLowerCase();
                String [] listKey = keyword.split(",");
                for (String key:listKey
                     ) {
                    if (!key.isEmpty() && contentNews.contains(key.trim())){
                        return true;
                    }
                }
                return false;
            }else
                return false;
        }
    }

    /**
     * Any non-empty keyword setting counts as an active filter; it only decides which alert text
     * the top button shows.
     */
    boolean hasFilter(){
        String keyword = PreferenceDb.getFBFilterKeyword(mContext);
        if (keyword.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * Shows the pending count on the top button and the parent's counter, only in live mode and
     * only when entries are waiting; returns early when detached and mContext is null.
     */
    void displayPendingViewFbOrder(){
        if (mNewOrders.size() > 0) {
            if (choice == -1) {

                if (mContext == null)
                    return;
                //display alert new post
                if (!hasFilter()) {
                    mTopButton.setText(String.format(mContext.getString(R.string.new_feed_alert), mNewOrders.size()));
                } else {
                    mTopButton.setText(String.format(mContext.getString(R.string.view_filtered_orders), mNewOrders.size()));
                }
                mTopButton.setVisibility(View.VISIBLE);
                if (mParent.mTextQtyFaceOrder != null) {
                    mParent.mTextQtyFaceOrder.setVisibility(View.VISIBLE);
                    mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
                }
            }
        }
    }

    /**
     * Picks the node from mSelectedId, then, only while mFirstLoad is null, reads the newest 20
     * entries once; the completion of that read registers the child listener on a second,
     * identical query.
     */
    void initDatabase() {
        if(mSelectedId == 0)
            mDatabaseName = "Orders";
        else
            mDatabaseName = "HCMOrders";
        if (mFirstLoad == null){
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            // orderByChild with limitToLast(20) yields the 20 largest CreatedTime values in
            // ascending order, so adding each at index 0 leaves the newest first: times 1, 2, 3
            // become [3, 2, 1].
            mFirstLoad = mDatabase.child(mDatabaseName).orderByChild("CreatedTime").limitToLast(20);
            // The listener is built once and reused, so the removeEventListener calls in
            // removeEvent, onResume and changeSettingFbRegion are given the same instance that was
            // added.
            if (mValueEventListener == null) {
                mValueEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            FbOrder fbOrder = postSnapshot.getValue(FbOrder.class);
                            // Entries already held in either list, matched by feed id, are
                            // skipped.
                            if (isContainOrder(mNewOrders, fbOrder) || isContainOrder(mFaceOrders, fbOrder))
                                continue;
                            fbOrder.setNew(true);
                            if (mFaceOrders == null)
                                mFaceOrders = new ArrayList<>();
                            // Filter matches go straight to the visible list; the rest wait to be
                            // revealed.
                            if (isFilter(fbOrder)) {
                                mFaceOrders.add(0, fbOrder);
                            } else {
                                if (mNewOrders == null)
                                    mNewOrders = new ArrayList<>();
                                mNewOrders.add(0, fbOrder);
                            }
                        }
                        // Only reached when the list was never created and no entry arrived; the
                        // preload then stands in.
                        if (mFaceOrders == null)
                            mFaceOrders = PreferenceDb.getFBOrderPreload(mContext);

                        // In saved mode the adapter shows mSaveFaceOrders, so the live list is
                        // pushed to it only when choice is -1.
                        if (choice == -1) {
                            if (mFacebookAdapter == null)
                                mFacebookAdapter = new FacebookOrderAdapter(mContext, mFaceOrders);
                            else
                                mFacebookAdapter.setListOrders(mFaceOrders);
                        }

                        displayPendingViewFbOrder();

                        if (mSelectedId == 0)
                            mDatabaseName = "Orders";
                        else
                            mDatabaseName = "HCMOrders";
                        // Added once per node. When the child listener is registered, Firebase
                        // replays onChildAdded for the entries already in the query; those found
                        // in mFaceOrders are dropped, and those waiting in mNewOrders are moved to
                        // its front.
                        if (mQueryListener == null) {
                            mQueryListener = mDatabase.child(mDatabaseName).orderByChild("CreatedTime").limitToLast(20);
                            mQueryListener.addChildEventListener(mChildEventListener);
                        }
                        //play beep response
                        playBeep();
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
            }
            mFirstLoad.addListenerForSingleValueEvent(mValueEventListener);
        }
    }

    private void getSaveFbOrder(){
        // Page numbers of 0 or below are raised to 1 before the read.
        if (mPageIndex <= 0){
            mPageIndex = 1;
        }
        ArrayList<FbOrder> listSaved = mDbHandler.getAllFbOrders(mPageIndex);
        if (listSaved.size() > 0){
            // Page one starts the saved list again.
            if (mPageIndex == 1)
                mSaveFaceOrders.clear();
            // A non-empty page goes in front and the page advances; an empty page steps back.
            // Example: page 1 gives 10 rows, which replace the list, and mPageIndex becomes 2;
            // page 2 gives 5 rows, which are placed ahead of those 10, and it becomes 3.
            mSaveFaceOrders.addAll(0,listSaved);
            mFacebookAdapter.setListOrders(mSaveFaceOrders);
            mPageIndex ++;
        }else {
            mPageIndex --;
        }
    }

    private ValueEventListener mValueEventListener;
    /**
     * Handles live additions and edits on mQueryListener; it only acts while the stored user type
     * is shipper, and otherwise detaches itself from the query.
     */
    ChildEventListener mChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) {
                FbOrder fbOrder = dataSnapshot.getValue(FbOrder.class);
                fbOrder.setNew(true);
                // An entry already visible is left as it is.
                if (isContainOrder(mFaceOrders, fbOrder))
                    return;

                if (isFilter(fbOrder)) {
                    mFaceOrders.add(0, fbOrder);
                    if (choice == -1)
                        mFacebookAdapter.setListOrders(mFaceOrders);
                } else {
                    if (mNewOrders == null)
                        mNewOrders = new ArrayList<>();
                    // A pending entry with the same feed id is replaced and moved to the front, so
                    // the pending count does not grow.
                    int idx = getExistingIndex(mNewOrders,fbOrder);
                    if (idx == -1)
                        mNewOrders.add(0,fbOrder);
                    else {
                        mNewOrders.remove(idx);
                        mNewOrders.add(0, fbOrder);
                    }
                    //display alert new post
                    displayPendingViewFbOrder();
                }
            } else {
                if (mQueryListener != null) {
                    mQueryListener.removeEventListener(mChildEventListener);
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) {
                FbOrder fbOrder = dataSnapshot.getValue(FbOrder.class);
                fbOrder.setNew(true);
                int idx = getExistingIndex(mFaceOrders, fbOrder);
                if (idx == -1) {
                    idx = getExistingIndex(mNewOrders, fbOrder);
                    if (idx == -1)
                        mNewOrders.add(0, fbOrder);
                    else {
                        mNewOrders.remove(idx);
                        mNewOrders.add(0, fbOrder);
                    }
                    if (mNewOrders.size() > 0) {
                        if (choice == -1) {
                            //display alert new post
                            if (!hasFilter()) {
                                mTopButton.setText(String.format(mContext.getString(R.string.new_feed_alert), mNewOrders.size()));
                            } else {
                                mTopButton.setText(String.format(mContext.getString(R.string.view_filtered_orders), mNewOrders.size()));
                            }
                            mTopButton.setVisibility(View.VISIBLE);
                            if (mParent.mTextQtyFaceOrder != null) {
                                mParent.mTextQtyFaceOrder.setVisibility(View.VISIBLE);
                                mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
                            }
                        }
                    }
                } else {
                    // Visible entries stay visible after an edit, even if they no longer match the
                    // filter.
                    mFaceOrders.remove(idx);
                    mFaceOrders.add(0, fbOrder);
                    if (choice == -1)
                        mFacebookAdapter.setListOrders(mFaceOrders);
                }
            } else {
                if (mQueryListener != null) {
                    mQueryListener.removeEventListener(mChildEventListener);
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    //sound
    public void playBeep(){
        if(mContext == null)
            return;
        if (PreferenceDb.getVibrationSetting(mContext)){        // Vibrate for 500 milliseconds
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            v.vibrate(500);
        }
        if(PreferenceDb.getBeepSetting(mContext)) {
            // The previous beep's player is released before a new one takes its place.
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            // A new player is made for each beep so that a beep still in progress is not reused.
            mMediaPlayer = new MediaPlayer();

            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                }
                String temp = "beep.mp3";
                if (beepSoundFile != null) {
                    temp = beepSoundFile;
                }
                // The asset's offset and length are handed to the player, and the descriptor is
                // closed once setDataSource returns.
                AssetFileDescriptor descriptor = mContext.getAssets().openFd(temp);
                mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

                descriptor.close();

                mMediaPlayer.prepare();
                mMediaPlayer.setVolume(1f, 1f);
                mMediaPlayer.start();
            } catch (Exception e) {
                // Any failure to load or play the sound is printed and swallowed, so a missing
                // asset never interrupts the feed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when no Facebook token exists and mContext is a MainActivity, whose callback
     * manager receives the result; a successful login stores the token, signs into Firebase, links
     * the account when the user is not yet linked and calls Utility.autoJoinSmartShipGroup.
     */
    private void loginFb(){
        if (AccessToken.getCurrentAccessToken() == null) {
            MainActivity activity = (MainActivity)mContext;
            if (activity == null)
                return;
            LoginManager.getInstance().registerCallback(activity.mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                            fbAuthFacebookAccessToken(loginResult.getAccessToken());
                            if (!CommonData.getInstance().getUser().isLinkedFacebook())
                                linkToFace(loginResult.getAccessToken().getToken());
                            Utility.autoJoinSmartShipGroup(mContext);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d("TAG", "ERRROR");
                        }
                    });

            // Login is forced into a web view and asks for the publish_actions permission.
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);

            LoginManager.getInstance().logInWithPublishPermissions(
                    activity,
                    Arrays.asList("publish_actions"));
        }
    }

    /**
     * Linear search by feed id; a null list counts as containing nothing.
     */
    private boolean isContainOrder(ArrayList<FbOrder> listOrder,FbOrder fbOrder){
        if (listOrder == null)
            return false;
        for (int i = 0; i < listOrder.size(); i++) {
            FbOrder temp = listOrder.get(i);
            if (temp.getFeedId().equals(fbOrder.getFeedId()))
                return true;
        }
        return false;
    }

    /**
     * Same search as isContainOrder but returns the index, or -1 for a null list or no match, so
     * callers can remove and reinsert.
     */
    private int getExistingIndex(ArrayList<FbOrder> listOrder, FbOrder fbOrder){
        if (listOrder == null)
            return -1;
        for (int i = 0; i < listOrder.size(); i++) {
            FbOrder temp = listOrder.get(i);
            if (temp.getFeedId().equals(fbOrder.getFeedId()))
                return i;
        }
        return -1;
    }

    /**
     * True before the first successful load or when the tab's list is empty; the parent can use it
     * to decide whether to request data.
     */
    public boolean needload(){
        if(mIsFirst)
            return true;
        if((mPosition == 1) || (mPosition == 0)){
            if(mListOrders.size() == 0){
                return true;
            }
        }
        else if(mPosition == 2){
            if(mFaceOrders.size() == 0){
                return true;
            }

        }
        return false;
    }

    /**
     * Builds the request for positions 0 and 1 and returns early for position 2. With
     * isNeedCredential the stored auth token goes into the body and postDataSync is used;
     * otherwise postDataWithAuthToken is used. On success, page one replaces the list and rebuilds
     * the adapter, later pages append, and an empty later page steps the index back: a pull-up to
     * page 3 with no rows sets it to 2, so the next pull-up asks for 3 again.
     */
    public void postData(boolean isNeedCredential){
        if(mPosition == 0) {
            mUrl = "https://orders.example/api/Order/GetShipperOpenOrders";
        }else {
            mUrl = "https://orders.example/api/Order/GetShipperReceivedOrders";
        }

        // Falls back from the attached context to the parent's context, and gives up when none is
        // available.
        if (mContext == null)
            mContext = getContext();
        if (mContext == null){
            mContext = mParent.getContext();
        }
        if(mContext == null){
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // Page numbers below 1 are sent as 1.
            data.put("PageIndex", mPageIndex < 1 ? 1 : mPageIndex);
            if(mPosition == 0){
                data.put("Status", Order.ORDER_STATUS_WAITING);
                // Without a location fix the request sends 0 for both coordinates.
                data.put("Lat", mLocation != null ? mLocation.getLatitude() : 0);
                data.put("Lng", mLocation != null ? mLocation.getLongitude() : 0);
            }
            else if(mPosition == 1){
                // choice is sent as the status, along with the parent's current search text when a
                // parent is set.
                data.put("Status", choice);
                if(mParent != null) {
                    data.put("Keyword", mParent.mSearchOrderView.getQuery());
                }
            } else if (mPosition == 2){
                return;
            }

            if (isNeedCredential)
                data.put("authToken", PreferenceDb.getAuthToken(mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest httpRequest = new HttpRequest();
        if(isNeedCredential)
            httpRequest.postDataSync(mContext, mUrl, data, new ResponseHandler() {
                @Override
                public void onFailure(int statusCode, String responseString) {
                    // A failed later page steps back so the same page is asked for next time; page
                    // one stays at 1.
                    if(mPageIndex > 1)
                        mPageIndex--;
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        JSONArray listOrders = response.getJSONArray("Orders");
                        // On the first reply, the preloaded open orders are cleared when the
                        // server returns any.
                        if (mIsFirst && mPosition == 0 && listOrders.length() > 0)
                            mListOrders.clear();
                        mTotalRecords = response.getInt("TotalRecords");
                        if(mParent != null) {
                            if(mPosition == 0) {
                                mParent.mTextQtyNewOrder.setText(String.format("%d", mTotalRecords));
                            }
                            else if (mPosition == 1)
                                mParent.mTextQtyMyOrder.setText(String.format("%d", mTotalRecords));
                        }
                        Order order = null;
                        Gson gson = new Gson();
                        String json = "";
                        if (mPageIndex == 1) {
                            mListOrders.clear();
                            for (int i = 0; i < listOrders.length(); i++) {
                                order = null;
                                json = listOrders.getJSONObject(i).toString();
                                order = gson.fromJson(json, Order.class);
                                mListOrders.add(order);
                            }

                            mOrdersAdapter = new ListOrderAdapter(mContext, mListOrders);
                            mOrdersListView.setAdapter(mOrdersAdapter);
                        } else {
                            if (listOrders.length() == 0)
                                mPageIndex--;
                            else {
                                for (int i = 0; i < listOrders.length(); i++) {
                                    order = null;
                                    json = listOrders.getJSONObject(i).toString();
                                    order = gson.fromJson(json, Order.class);
                                    mListOrders.add(order);
                                }
                                mOrdersAdapter.setListOrders(mListOrders);
                            }
                        }
                        // Cleared after the first reply is parsed, even one with no orders.
                        mIsFirst = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        else{
            // Failures on this path also end the pull indicator and show the server's message as a
            // toast.
            httpRequest.postDataWithAuthToken(mContext, true, mUrl, data, new ResponseHandler() {
                @Override
                public void onFailure(int statusCode, String responseString) {
                    if(mPageIndex > 1)
                        mPageIndex--;
                    if(mOrdersListView != null){
                        mOrdersListView.onRefreshComplete();
                    }
                    Utility.showToastMess(responseString);
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        JSONArray listOrders = response.getJSONArray("Orders");
                        mTotalRecords = response.getInt("TotalRecords");

                        if(mParent != null) {
                            if(mPosition == 0) {
                                mParent.mTextQtyNewOrder.setText(String.format("%d", mTotalRecords));
                            }
                            else if (mPosition == 1)
                                mParent.mTextQtyMyOrder.setText(String.format("%d", mTotalRecords));
                        }
                        Order order = null;
                        Gson gson = new Gson();
                        String json = "";
                        if (mPageIndex == 1) {
                            mListOrders.clear();
                            for (int i = 0; i < listOrders.length(); i++) {
                                order = null;
                                json = listOrders.getJSONObject(i).toString();
                                order = gson.fromJson(json, Order.class);
                                mListOrders.add(order);
                            }

                            mOrdersAdapter = new ListOrderAdapter(mContext, mListOrders);
                            mOrdersListView.setAdapter(mOrdersAdapter);
                        } else {
                            if (listOrders.length() == 0)
                                mPageIndex--;
                            else {
                                for (int i = 0; i < listOrders.length(); i++) {
                                    order = null;
                                    json = listOrders.getJSONObject(i).toString();
                                    order = gson.fromJson(json, Order.class);
                                    mListOrders.add(order);
                                }
                                mOrdersAdapter.setListOrders(mListOrders);
                            }
                        }
                        mIsFirst = false;
                        // The indicator ends only after the list has been updated.
                        mOrdersListView.onRefreshComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // The detail screen asks for a refresh through the NeedReload extra; the reload uses
            // the credential path.
            boolean needReLoad = data.getBooleanExtra("NeedReload", false);
            if(needReLoad){
                postData(true);
            }
        }
    }

    /**
     * Restarts the order tabs from page one; the live feed has nothing to reload.
     */
    public void reload() {

        if(mPosition == 2)
            return;
        mPageIndex = 1;
        postData(false);
    }
    public int getChoice() {
        return choice;
    }

    /**
     * Acts only when the value changes. Position 0 ignores it; position 1 requests again with the
     * new status at the current page; position 2 resets the page and switches between the live
     * feed and the saved list.
     */
    public void setChoice(int choice) {
        if(choice != this.choice) {
            this.choice = choice;
            switch (mPosition){
                case 0:
                    break;
                case 1:
                    postData(false);
                    break;
                case 2:
                    mPageIndex = 1;
                    if (this.choice == -1) {
                        // Back to the live feed: pull-down only, the live list on the adapter, and
                        // the pending alert restored.
                        mOrdersListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                        mFacebookAdapter.setListOrders(mFaceOrders);
                        if (mNewOrders.size() > 0) {
                            //display alert new post
                            if (!hasFilter()) {
                                mTopButton.setText(String.format(mContext.getString(R.string.new_feed_alert), mNewOrders.size()));
                            } else {
                                mTopButton.setText(String.format(mContext.getString(R.string.view_filtered_orders), mNewOrders.size()));
                            }
                            mTopButton.setVisibility(View.VISIBLE);
                            if (mParent.mTextQtyFaceOrder != null) {
                                mParent.mTextQtyFaceOrder.setVisibility(View.VISIBLE);
                                mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
                            }
                        }

                    } else {
                        // The choice is stored even before the view exists; the saved list then
                        // loads later through the pull-down path.
                        if (mOrdersListView == null)
                            return;
                        mOrdersListView.setMode(PullToRefreshBase.Mode.BOTH);
                        mTopButton.setVisibility(View.GONE);
                        getSaveFbOrder();
                    }
                    break;
            }
        }
    }

    /**
     * Must be set before the view is built, because findViews skips the counters and the first
     * open-orders request without a parent.
     */
    public void setmParent(ListOrdersFragment mParent) {
        this.mParent = mParent;
    }

    @Override
    public void onPause(){
        super.onPause();
        if (mPosition == 2) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        mContext = getContext();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Stops location updates and detaches both Firebase listeners. The queries stay non-null, so
     * initDatabase does nothing afterwards until onResume or changeSettingFbRegion clears them.
     */
    public void removeEvent(){
        if(mLocationManager != null && mLocationListener != null){
            mLocationManager.removeUpdates(mLocationListener);
        }
        if (mPosition == 2) {
            if (mFirstLoad != null){
                mFirstLoad.removeEventListener(mValueEventListener);
            }
            if (mQueryListener != null) {
                mQueryListener.removeEventListener(mChildEventListener);
            }
        }


    }

    /**
     * Keeps a small preload for the next onCreate. For the feed, up to 5 pending entries come
     * first, and while fewer than 5 are pending, up to 5 visible ones are added: 3 pending and 8
     * visible store 8, while 6 pending store 5. For open orders the first 5 are stored, and
     * nothing is stored when the list is empty.
     */
    public void saveFbOrders(){
        if (mPosition == 2){
            ArrayList<FbOrder> listOrder = new ArrayList<>();
            if (mNewOrders != null) {
                int temp = mNewOrders.size() < 5? mNewOrders.size():5;
                listOrder.addAll(mNewOrders.subList(0, temp));
            }
            if (listOrder.size() < 5 && mFaceOrders != null){
                int temp = mFaceOrders.size() < 5? mFaceOrders.size():5;
                listOrder.addAll(mFaceOrders.subList(0, temp));
            }
            if (mContext == null){
                mContext = getContext();
            }
            if(mContext == null)
                return;

            PreferenceDb.setFBOrderPreload(mContext,listOrder);
        }
        if (mPosition == 0){
            if (mListOrders != null){
                int size = mListOrders.size();
                if (size > 5)
                    size = 5;
                if (size > 0)
                    PreferenceDb.setSaveNewOrder(mContext,mListOrders.subList(0,size));

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext = getActivity();
        if (mPosition == 2){
            // A region changed in settings while paused is noticed here: both queries are detached
            // and cleared so that initDatabase builds new ones on the new node.
            if (mSelectedId != PreferenceDb.getFbSetting(mContext)) {
                mSelectedId = PreferenceDb.getFbSetting(mContext);

                if (mFirstLoad != null) {
                    mFirstLoad.removeEventListener(mValueEventListener);
                    mFirstLoad = null;
                }
                if (mQueryListener != null) {
                    mQueryListener.removeEventListener(mChildEventListener);
                    mQueryListener = null;
                }
                initDatabase();
            }

        }
    }

    /**
     * Live mode clears the visible list; saved mode deletes every stored row and clears the saved
     * list. Pending entries are left as they are.
     */
    public void cleanUpOrder(){
        if (mPosition != 2)
            return;
        if (mFacebookAdapter != null){
            if (choice == -1){
                if (mFaceOrders != null) {
                    mFaceOrders.clear();
                    mFacebookAdapter.setListOrders(mFaceOrders);
                }
            }else{
                //db
                if (mDbHandler != null){
                    mDbHandler.deleteAllFbOrder();
                }
                if (mSaveFaceOrders != null){
                    mSaveFaceOrders.clear();
                    mFacebookAdapter.setListOrders(mSaveFaceOrders);
                }
            }
        }
    }

    /**
     * Switches the feed to another node: it detaches and drops both queries, empties both lists
     * and the counter, shows the empty list, then loads the new node through initDatabase.
     */
    public void changeSettingFbRegion(int selectedId){
        if (mPosition != 2){
            return;
        }

        mSelectedId = selectedId;
        if (mFirstLoad != null){
            mFirstLoad.removeEventListener(mValueEventListener);
            mFirstLoad = null;
        }
        if (mQueryListener != null){
            mQueryListener.removeEventListener(mChildEventListener);
            mQueryListener = null;
        }
        if(mFaceOrders != null){
            mFaceOrders.clear();
        }
        if (mNewOrders != null){
            mNewOrders.clear();
            if (mParent.mTextQtyFaceOrder != null) {
                mParent.mTextQtyFaceOrder.setVisibility(View.GONE);
                mParent.mTextQtyFaceOrder.setText(String.format("%d", mNewOrders.size()));
            }
        }
        mFacebookAdapter.setListOrders(mFaceOrders);
        initDatabase();
    }

}

/*
 * Shows the order list screen for the signed-in user and builds one of two layouts, chosen by the
 * stored user type. Sellers get a single pull-to-refresh list fed by postData, which pages through
 * a server endpoint using mPageIndex, mChoice and the search query, and rebuilds or extends
 * mListSellerOrders. Shippers get a ViewPager of ShipperPageFragment pages (three, or two for
 * group members) that load their own data. This fragment drives the tab highlighting, shared
 * title, filter choice and settings, and reaches the pages through the adapter's listFragments.
 * When no user is cached, onCreate starts a login whose callback fills mUser and calls
 * loadListOrders, so several paths check mUser for null until then.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.ListOrderAdapter;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.TemplateOrder;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the seller's create, quick-create and nearby buttons and for
 * the three shipper tabs, all routed through onClick below. The list, the search view, the pager
 * and the dialogs use their own anonymous listeners.
 */
public class ListOrdersFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set to the hosting activity in onCreate and used as the context for preferences, dialogs,
     * drawables and intents throughout.
     */
    private Context mContext;
    private static final String TAG = "ListOrdersFragment";
    // This is button use to create new order
    private LinearLayout mCreateOrderButton;
    private ListOrderAdapter mOrdersAdapter;
    private PullToRefreshListView mOrdersListView;
    private User mUser;
    /**
     * Endpoint that postData posts to. Only loadListOrders sets it, to the seller active-orders
     * endpoint.
     */
    private String mUrl;
    // This is setting button
    private ImageButton mSettingbtn;
    /**
     * 1-based page that postData requests. Pull-down, search and reloads reset it to 1 and pull-up
     * adds one. An empty or failed later page steps it back: a pull-up from 3 asks for 4, and if
     * page 4 comes back empty the index returns to 3, so the next pull-up asks for 4 again.
     */
    private int mPageIndex;
    // This represent the current order types
    private int mChoice = Order.ORDER_STATUS_ALL;
    // This represent for current selected position of tab fragment
    private int mPosition = 0;
    /**
     * Copied from TotalRecords in each postData response and shown only in the seller title.
     */
    private int mTotalRecords;
    // Filter of Order.
    public SearchView mSearchOrderView;

    // Shipper Pager
    private ViewPager mPager;
    /**
     * Created once and reused when findViews runs again for a new view, so the same
     * ShipperPageFragment instances stay in listFragments across view rebuilds.
     */
    private ShipperPagerAdapter mPagerAdapter;

    /**
     * Seller orders collected across pages. It stays null until the first page arrives, and
     * loadListOrders uses that null to tell a first load from a reattach to a rebuilt view.
     */
    private ArrayList<Order> mListSellerOrders;
    //Tab
    private LinearLayout mNewOrderTab, mMyOrderTab, mFaceOrderTab;
    private View mNewOrderSelected, mMyOrderSelected, mFaceOrderSelected;
    public TextView mTextQtyNewOrder, mTextQtyMyOrder, mTextQtyFaceOrder;
    public TextView mTextTabNewOrder, mTextTabMyOrder, mTextTabFaceOrder;
    /**
     * Scroll-to-top button, shown by the list's scroll listener while the user scrolls down and
     * hidden again at the top.
     */
    private Button mTopButton;
    //Google ads
    private AdView mAdView;
    /**
     * Built on the first loadAds call and reused by every later one. onDestroy clears it along
     * with destroying the AdView.
     */
    private AdRequest mAdRequest;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When nothing is cached, mUser stays null until the login response arrives. findViews,
        // loadAds and loadListOrders all check for that.
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mPageIndex = 1;
        // Log in again if no user info is cached
        if (!CommonData.getInstance().hasUserInfo()) {
            loginAction();
        } else {
            mUser = CommonData.getInstance().getUser();
        }
    }

    /**
     * Branches on the stored user type, the same preference getLayoutId uses, so each branch only
     * looks up ids that exist in its own layout. Both branches end by setting up the banner ad and
     * calling loadListOrders, which does work only for sellers.
     */
    @Override
    protected void findViews(View view) {
        ActionBar actionBar = baseActivity.getSupportActionBar();
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.txtBarCenter);
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SELLER) {
            // If this is a seller
            mCreateOrderButton = (LinearLayout) view.findViewById(R.id.createOrder);
            mSearchOrderView = (SearchView) view.findViewById(R.id.searhOrder);
            mCreateOrderButton.setOnClickListener(this);
            // Create quick order button
            view.findViewById(R.id.createOrderQuick).setOnClickListener(this);
            // Nearby shipper
            view.findViewById(R.id.shipper_nearby).setOnClickListener(this);
            View subTitle = actionBar.getCustomView().findViewById(R.id.sub_title);
            subTitle.setVisibility(View.VISIBLE);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_orrange, 0);
            mOrdersListView = (PullToRefreshListView) view.findViewById(R.id.orderListView);
            // Opens the order detail with request code 1. onActivityResult reloads from page 1
            // when that screen returns NeedReload.
            mOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Order order = (Order) parent.getItemAtPosition(position);
                    Intent intent = new Intent(mContext, OrderDetailSellerActivity.class);
                    intent.putExtra("OrderId", order.getOrderId());
                    startActivityForResult(intent, 1);
                }
            });
            // Both pull directions are enabled: pulling down resets to page 1 and pulling up asks
            // for the next page. Both pass false, so the request goes through
            // postDataWithAuthToken, whose callbacks end the pull indicator on success, parse
            // error and failure.
            mOrdersListView.setMode(PullToRefreshBase.Mode.BOTH);
            mOrdersListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Do something when the pull to refresh pull down action happened
                    mPageIndex = 1;
                    postData(false);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Do something when the pull to refresh pull up action happened
                    mPageIndex++;
                    postData(false);
                }

            });
            mOrdersListView.setEmptyView(view.findViewById(R.id.empty_list_item));

            mTopButton = (Button) view.findViewById(R.id.to_top_button);
            // A tap hides the button, smooth-scrolls the inner ListView to the first row and
            // requests a fresh banner ad.
            mTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    mOrdersListView.getRefreshableView().smoothScrollToPosition(0);
                    loadAds();
                }
            });

            // Shows the button whenever the first visible row index grows and hides it once row 0
            // is first again. For example, going from row 0 to row 3 shows it, and scrolling back
            // to row 0 hides it. Scrolling up but stopping at row 2 leaves it visible, because
            // only a larger index or zero changes it.
            mOrdersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Starts at 0, matching an unscrolled list, and is updated on every scroll
                // callback after the comparison.
                private int mLastFirstVisibleItem;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (this.mLastFirstVisibleItem < firstVisibleItem) {
                        mTopButton.setText(getString(R.string.to_top));
                        mTopButton.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem == 0) {
                        mTopButton.setVisibility(View.GONE);

                    }
                    this.mLastFirstVisibleItem = firstVisibleItem;
                }
            });

            // Find view for searcher
            int searchPlateId = mSearchOrderView.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            EditText searchPlate = (EditText) mSearchOrderView.findViewById(searchPlateId);
            searchPlate.setTextSize(14);
            searchPlate.setTextColor(Color.BLACK);
            mSearchOrderView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke sends a new request with the current query, from page 1.
                    // Returning false keeps SearchView's default handling.
                    mPageIndex = 1;
                    postData(true);
                    return false;
                }
            });

            mSearchOrderView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Update after the searchView closes. Close fires only with an empty query,
                    // and a pull-up since that query may have moved the page on, so list from
                    // page 1 again.
                    mPageIndex = 1;
                    postData(true);
                    return false;
                }
            });


        } else {
            // This is Shipper

            titleTextView.setText(R.string.don_hang_moi);
            // ------------- Declare tab layout ------------- //
            mNewOrderTab = (LinearLayout) view.findViewById(R.id.newOrderTab);
            mNewOrderTab.setOnClickListener(this);

            mMyOrderTab = (LinearLayout) view.findViewById(R.id.myOrderTab);
            mMyOrderTab.setOnClickListener(this);

            // Group members get only two pager pages, so the third tab and its separator are
            // hidden to match the adapter's page count.
            mFaceOrderTab = (LinearLayout) view.findViewById(R.id.faceOrder);
            // mUser is null while the login started in onCreate is running; the shipper then gets
            // the pages of one outside a group, as the ads below do.
            if (mUser != null && mUser.isInGroup()) {
                mFaceOrderTab.setVisibility(View.GONE);
                view.findViewById(R.id.facebookTabSeperate).setVisibility(View.GONE);
            }
            mFaceOrderTab.setOnClickListener(this);

            mNewOrderSelected = view.findViewById(R.id.selected_new_order);
            mMyOrderSelected = view.findViewById(R.id.selected_my_order);
            mFaceOrderSelected = view.findViewById(R.id.selected_face_order);

            // The search box applies only to the shipper's second tab. It stays hidden until
            // selectSubOrderTab shows it for tab 1.
            mSearchOrderView = (SearchView) view.findViewById(R.id.searhOrder);
            mSearchOrderView.setVisibility(View.GONE);


            // Text for tabs
            mTextTabNewOrder = (TextView) view.findViewById(R.id.text_selected_new_order);
            mTextTabMyOrder = (TextView) view.findViewById(R.id.text_selected_my_order);
            mTextTabFaceOrder = (TextView) view.findViewById(R.id.text_selected_face_order);

            // Text for qty of orders
            mTextQtyNewOrder = (TextView) view.findViewById(R.id.text_new_order_qty);
            mTextQtyMyOrder = (TextView) view.findViewById(R.id.text_my_order_qty);
            // When findViews runs again for a rebuilt view, the field still holds the old badge
            // TextView. If that badge was visible, its count is copied onto the new badge so the
            // number is not lost.
            String oldQty = "";
            if (mTextQtyFaceOrder != null && mTextQtyFaceOrder.getVisibility() == View.VISIBLE) {
                oldQty = mTextQtyFaceOrder.getText().toString();
            }
            mTextQtyFaceOrder = (TextView) view.findViewById(R.id.text_face_order_qty);
            if (!oldQty.isEmpty()) {
                mTextQtyFaceOrder.setText(oldQty);
                mTextQtyFaceOrder.setVisibility(View.VISIBLE);
            }
            //============= Process for viewpager =======//
            mPager = (ViewPager) view.findViewById(R.id.pager);
            // Reuses the adapter, and its page fragments, that were kept from an earlier view of
            // this fragment. Only the first build creates one.
            if (mPagerAdapter == null) {
                mPagerAdapter = new ShipperPagerAdapter(getChildFragmentManager());
            }
            mPager.setAdapter(mPagerAdapter);
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // mPosition is set before selectSubOrderTab because updateTitle reads it. Then
                    // load fetches the page's data unless the page reports it needs no load.
                    mPosition = position;
                    selectSubOrderTab(position);
                    mPagerAdapter.load(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            mSettingbtn = (ImageButton) view.findViewById(R.id.fab);
            mSettingbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap adds 180 degrees to the current rotation, so the icon goes 0, 180,
                    // 360 on successive taps, then opens the settings dialog.
                    float actualDegrees = view.getRotation() + 180f;
                    view.animate().rotation(actualDegrees).setInterpolator(new AccelerateDecelerateInterpolator());
                    showQuickSetting();
                }
            });

            // ViewPager fires onPageSelected only when the item actually changes, and the pager
            // starts at 0. Moving to page 1 or 2 therefore loads that page through the listener
            // above. When page 0 stays current, no selection event fires, so it is loaded
            // explicitly before the confirm dialog is shown.
            if (mUser != null && mUser.isInGroup()) {
                mPager.setCurrentItem(1);
            } else {
                if (AccessToken.getCurrentAccessToken() != null)
                    mPager.setCurrentItem(2);
                else {
                    mPagerAdapter.load(0);
                    // Only the confirm action moves to page 2. The pager field is checked because
                    // the callback runs later, when the user taps.
                    Utility.showMessageConfirm(mContext, 0, getString(R.string.ask_to_switch_firebase), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mPager != null)
                                mPager.setCurrentItem(2);
                        }
                    });
                }
            }

            // Find view for searcher
            int searchPlateId = mSearchOrderView.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            EditText searchPlate = (EditText) mSearchOrderView.findViewById(searchPlateId);
            searchPlate.setTextSize(14);
            searchPlate.setTextColor(Color.BLACK);
            // The search box is visible only on tab 1, so typing reloads just the page at position
            // 1, with loading shown.
            mSearchOrderView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                        if (page.getPosition() == 1) {
                            page.postData(true);
                        }
                    }
                    return false;
                }
            });

            mSearchOrderView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Update after the searchView closes.
                    for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                        if (page.getPosition() == 2) {
                            page.postData(true);
                        }
                    }
                    return false;
                }
            });
        }

        // ===== Google Ads ============= //
        mAdView = (AdView) view.findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Ad", "Loaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d("Ad", "FailsLoaded" + i);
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

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.d("Ad", "Left");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d("Ad", "Impression");
            }
        });
        // Group members never see the banner. loadAds returns early for them as well, so later
        // calls do not show it again.
        if (mUser != null && mUser.isInGroup())
            mAdView.setVisibility(View.GONE);
        else
            loadAds();
        loadListOrders();

    }

    /**
     * Opens a full-width dialog at the bottom of the screen, pre-filled from PreferenceDb. Nothing
     * is stored until OK is tapped, and cancel or a back press discards the edits.
     */
    public void showQuickSetting() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_setting_view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        window.setGravity(Gravity.BOTTOM);


        final Switch swbeep = (Switch) dialog.findViewById(R.id.beepSetting);
        swbeep.setChecked(PreferenceDb.getBeepSetting(mContext));
        final Switch swnoti = (Switch) dialog.findViewById(R.id.notificationSetting);
        swnoti.setChecked(PreferenceDb.getNotiSetting(mContext));
        final Switch swVibration = (Switch) dialog.findViewById(R.id.virationSetting);
        swVibration.setChecked(PreferenceDb.getVibrationSetting(mContext));
        final RadioGroup lct = (RadioGroup) dialog.findViewById(R.id.locationGroup);
        // Captured here so the OK handler can tell whether the region choice changed while the
        // dialog was open.
        final int settingId = PreferenceDb.getFbSetting(mContext);
        // A stored 0 checks hnoi and any other value checks hcm. On OK the choice is written back
        // as 0 or 1.
        if (settingId == 0) {
            lct.check(R.id.hnoi);
        } else {
            lct.check(R.id.hcm);
        }

        final EditText quickCmt = (EditText) dialog.findViewById(R.id.editTextComment);
        quickCmt.setText(PreferenceDb.getFBQickComment(mContext));

        final EditText filterEdt = (EditText) dialog.findViewById(R.id.editTextFilter);
        filterEdt.setText(PreferenceDb.getFBFilterKeyword(mContext));

        // Opens the group settings screen with IsPost false. It is not started for a result, so
        // nothing returns to this dialog.
        dialog.findViewById(R.id.viewFbGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, FbGroupSettingActivity.class);
                intent.putExtra("IsPost", false);
                mContext.startActivity(intent);
            }
        });

        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceDb.setBeepSetting(mContext, swbeep.isChecked());
                PreferenceDb.setVibrationSetting(mContext, swVibration.isChecked());
                PreferenceDb.setNotiSetting(mContext, swnoti.isChecked());
                int changeId = 0;
                if (lct.getCheckedRadioButtonId() == R.id.hnoi)
                    changeId = 0;
                else
                    changeId = 1;
                PreferenceDb.setFBSettingId(mContext, changeId);
                PreferenceDb.setFBQickComment(mContext, quickCmt.getText().toString());
                // The filter keyword is stored lower-cased, so "Ship" is saved as "ship".
                PreferenceDb.setFbFilterKeyword(mContext, filterEdt.getText().toString().toLowerCase());
                // The page at position 2 is notified only on a real change. For example, if the
                // stored value was 0 and the user picks hcm, changeSettingFbRegion(1) is called.
                // Reselecting the same region notifies nothing.
                if (changeId != settingId) {
                    for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                        if (page.getPosition() == 2) {
                            page.changeSettingFbRegion(changeId);
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Called from tab clicks, create-order and the to-top button. Each call starts a new load with
     * the same cached request and makes the banner visible. It returns early for group members and
     * when the AdView is not bound yet.
     */
    public void loadAds() {
        if (mUser != null && mUser.isInGroup())
            return;
        if (mAdView == null)
            return;
        if (mAdRequest == null)
            mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);
        mAdView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void configActionBar() {
        baseActivity.initCustomActionBar();
    }

    /**
     * Sellers get the seller layout and every other stored type gets the shipper layout. findViews
     * must branch on the same value.
     */
    @Override
    protected int getLayoutId() {
        int userType = PreferenceDb.getUserType(mContext);
        if (userType == User.USER_TYPE_SELLER) {
            return R.layout.fragment_list_orders_seller;
        } else {
            return R.layout.fragment_list_orders_shipper;
        }
    }

    // Do login action using facebook account
    private void loginAction() {
        HttpRequest httpRequest = new HttpRequest();
        String url = "https://orders.example/api/Account/FacebookLogin";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("AuthToken", PreferenceDb.getAuthToken(mContext));
            jsonRequest.put("DeviceType", 1);
            jsonRequest.put("DeviceId", "device_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        httpRequest.postData(mContext, false, url, jsonRequest, new ResponseHandler() {
            @Override
            public void onSuccess(int resultCode, JSONObject res) {

                try {
                    // The user is stored in CommonData before branching, so the profile screen and
                    // this fragment both read the same object.
                    User user = new Gson().fromJson(res.getJSONObject("User").toString(), User.class);
                    CommonData.getInstance().setUser(user);
                    // This is new user --> navigate to register screen
                    if (res.getBoolean("IsMissingUserInfo")) {
                        // Finishes the host activity and opens the profile editor with
                        // IsRegistered so the missing details can be filled in. The order list is
                        // not loaded.
                        getActivity().finish();
                        Intent intent = new Intent(mContext, EditProfileActivity.class);
                        intent.putExtra("IsRegistered", true);
                        getActivity().startActivity(intent);
                    } else { // This is existing user
                        mUser = CommonData.getInstance().getUser();
                        // Save user data into preference db
                        PreferenceDb.setAuthToken(mContext, mUser.getAuthToken());
                        PreferenceDb.setUserType(mContext, mUser.getUserType());
                        PreferenceDb.setUserId(mContext, (int) mUser.getUserId());
                        // Check if we have any token to register
                        Utility.checkRegisterGCM(mContext);
                        // mUser is set now, so loadListOrders can run. For a seller this fetches
                        // page 1 with loading shown.
                        loadListOrders();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int resultCode, String response) {
                // A failed connection (501) is no refusal of the stored session, which stays
                if (resultCode == 501) {
                    Utility.showErrorDialog(response, mContext.getString(R.string.error_occus));
                    return;
                }
                // Any other failure shows a dialog with the server's message under a fixed title.
                // Its OK clears the stored token, type and id, finishes the host activity and
                // opens IntroActivity, so the next start has no session.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext,
                        R.style.Base_Theme_AppCompat_Light_Dialog));
                builder.setMessage(response).setTitle("Lỗi không thể đăng nhập").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        PreferenceDb.setAuthToken(mContext, null);
                        PreferenceDb.setUserType(mContext, 0);
                        PreferenceDb.setUserId(mContext, 0);
                        getActivity().finish();
                        // Create new intent
                        Intent intent = new Intent(getActivity(), IntroActivity.class);
                        startActivity(intent);
                    }
                });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Restyles the shipper tabs for tabId 0, 1 or 2. It copies that page's filter into mChoice,
     * switches the pager, marks the chosen tab with its colour and red badge, and sets the title
     * area. When the item changes, setCurrentItem fires onPageSelected, which sets mPosition, runs
     * this method again and loads the page, so a tab tap and a swipe end in the same state.
     */
    private void selectSubOrderTab(int tabId) {
        mPager.setCurrentItem(tabId);
        ActionBar actionBar = baseActivity.getSupportActionBar();
        TextView subTitle = (TextView) actionBar.getCustomView().findViewById(R.id.sub_title);
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.txtBarCenter);
        // mChoice takes the filter of the page being shown, so the filter dialog and updateTitle
        // reflect that page and not the previous one.
        for (ShipperPageFragment page : mPagerAdapter.listFragments) {
            if (tabId == page.getPosition()) {
                mChoice = page.getChoice();
            }
        }
        // Tab 1 is the only tab with the search box. It shows the subtitle and the dropdown arrow
        // and takes its title from updateTitle.
        if (tabId == 1) {
            mSearchOrderView.setVisibility(View.VISIBLE);
            mNewOrderSelected.setVisibility(View.INVISIBLE);
            mFaceOrderSelected.setVisibility(View.INVISIBLE);
            mMyOrderSelected.setVisibility(View.VISIBLE);
            mTextTabNewOrder.setTextColor(ContextCompat.getColor(mContext, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabFaceOrder.setTextColor(ContextCompat.getColor(mContext, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabMyOrder.setTextColor(ContextCompat.getColor(mContext, R.color.orange_color));
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable
            // for the same badges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTextQtyMyOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_red));
                mTextQtyNewOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyFaceOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
            } else {
                mTextQtyMyOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_red));
                mTextQtyNewOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyFaceOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
            }
            subTitle.setVisibility(View.VISIBLE);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_orrange, 0);
            updateTitle();
        } else if (tabId == 0) {
            mSearchOrderView.setVisibility(View.GONE);
            mNewOrderSelected.setVisibility(View.VISIBLE);
            mMyOrderSelected.setVisibility(View.INVISIBLE);
            mFaceOrderSelected.setVisibility(View.INVISIBLE);
            subTitle.setVisibility(View.GONE);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            titleTextView.setText(getString(R.string.don_hang_moi));
            mTextTabMyOrder.setTextColor(ContextCompat.getColor(mContext, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabFaceOrder.setTextColor(ContextCompat.getColor(mContext, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabNewOrder.setTextColor(ContextCompat.getColor(mContext, R.color.orange_color));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTextQtyMyOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyNewOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_red));
                mTextQtyFaceOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
            } else {
                mTextQtyMyOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyNewOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_red));
                mTextQtyFaceOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
            }
        } else if (tabId == 2) {
            mSearchOrderView.setVisibility(View.GONE);
            mNewOrderSelected.setVisibility(View.INVISIBLE);
            mMyOrderSelected.setVisibility(View.INVISIBLE);
            mFaceOrderSelected.setVisibility(View.VISIBLE);
            mTextTabMyOrder.setTextColor(ContextCompat.getColor(mContext, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabNewOrder.setTextColor(ContextCompat.getColor(mContext, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabFaceOrder.setTextColor(ContextCompat.getColor(mContext, R.color.com_facebook_blue));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTextQtyMyOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyNewOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyFaceOrder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_red));
            } else {
                mTextQtyMyOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyNewOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_grey));
                mTextQtyFaceOrder.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_badge_red));
            }
            if (subTitle != null)
                subTitle.setVisibility(View.VISIBLE);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_orrange, 0);
            updateTitle();
        }
    }

    /**
     * Only sellers load here; shipper pages load themselves through the pager adapter. An existing
     * list is reattached without a request, so returning to a recreated view shows the previous
     * orders. While the login started in onCreate is still running, mUser is null and nothing
     * loads; the login callback calls this again.
     */
    private void loadListOrders() {
        if (mUser != null && mUser.getUserType() == User.USER_TYPE_SELLER) {
            // postData reads mUrl for every seller request, so it is set here before the first
            // fetch.
            mUrl = "https://orders.example/api/Order/GetSellerActiveOrders";
            if (mListSellerOrders == null) {
                postData(true);
            } else {
                // Set adapter
                mOrdersAdapter = new ListOrderAdapter(mContext, mListSellerOrders);
                mOrdersListView.setAdapter(mOrdersAdapter);
            }
        }
    }

    /**
     * Sellers refetch page 1 with the current mChoice. Shippers get a new title, and only the page
     * at mPosition receives the new choice.
     */
    public void refreshListOrders() {
        if (mUser.getUserType() == User.USER_TYPE_SELLER) {
            mPageIndex = 1;
            // Passing false sends the request through postDataWithAuthToken, which also ends any
            // running pull indicator.
            postData(false);
        } else {
            updateTitle();
            // Apply the selected filter to the current page
            if (mPagerAdapter != null) mPagerAdapter.refreshAllFragmentsWithChoice(mChoice);
        }
    }

    /**
     * showLoading picks between two request calls whose success handlers parse the response the
     * same way. The true path also puts AuthToken in the body and only rolls back the page on
     * failure. The false path also ends the pull indicator and shows an error dialog.
     */
    private void postData(boolean showLoading) {
        HttpRequest httpRequest = new HttpRequest();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("PageIndex", mPageIndex);
            jsonRequest.put("Status", mChoice);
            // The keyword always comes from the search box. An empty query sends an empty keyword,
            // which is what the close handler relies on.
            jsonRequest.put("Keyword", mSearchOrderView.getQuery());
            if (showLoading)
                jsonRequest.put("AuthToken", PreferenceDb.getAuthToken(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (showLoading) {
            httpRequest.postDataSync(mContext, this.mUrl, jsonRequest, new ResponseHandler() {
                @Override
                public void onSuccess(int resultCode, JSONObject res) {
                    try {
                        JSONArray jsonArray = res.getJSONArray("Orders");
                        // TotalRecords is read and the title updated before the order list is
                        // parsed, so non-seller users still get a new title even though no orders
                        // are parsed for them.
                        mTotalRecords = res.getInt("TotalRecords");
                        updateTitle();
                        Gson gson = new Gson();
                        if (mUser.getUserType() == User.USER_TYPE_SELLER) {
                            // Page 1 replaces the list and builds a new adapter, so a new filter
                            // or search shows from the top. Later pages append to the same list
                            // and hand it back to the existing adapter.
                            if (mPageIndex == 1) {
                                mListSellerOrders = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject objOrder = jsonArray.getJSONObject(i);
                                    Order order = gson.fromJson(objOrder.toString(), Order.class);
                                    mListSellerOrders.add(order);
                                }
                                // Set adapter
                                mOrdersAdapter = new ListOrderAdapter(mContext, mListSellerOrders);
                                mOrdersListView.setAdapter(mOrdersAdapter);
                            } else {
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject objOrder = jsonArray.getJSONObject(i);
                                        Order order = gson.fromJson(objOrder.toString(), Order.class);
                                        mListSellerOrders.add(order);
                                    }
                                    mOrdersAdapter.setListOrders(mListSellerOrders);
                                } else {
                                    // An empty later page means there is nothing past the last
                                    // page. The index steps back so the next pull-up asks for the
                                    // same page number again.
                                    mPageIndex--;
                                }

                            }
                            mOrdersListView.onRefreshComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int resultCode, String response) {
                    // A failed later page is rolled back, for example from 4 to 3, so the next
                    // pull-up retries page 4. Page 1 is never decremented below 1.
                    if (mPageIndex > 1) {
                        mPageIndex--;
                    }
                }
            });
        } else {
            httpRequest.postDataWithAuthToken(mContext, true, this.mUrl, jsonRequest, new ResponseHandler() {
                @Override
                public void onSuccess(int resultCode, JSONObject res) {
                    try {
                        JSONArray jsonArray = res.getJSONArray("Orders");
                        mTotalRecords = res.getInt("TotalRecords");
                        updateTitle();
                        Gson gson = new Gson();
                        if (mUser.getUserType() == User.USER_TYPE_SELLER) {
                            if (mPageIndex == 1) {
                                mListSellerOrders = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject objOrder = jsonArray.getJSONObject(i);
                                    Order order = gson.fromJson(objOrder.toString(), Order.class);
                                    mListSellerOrders.add(order);
                                }
                                // Set adapter
                                mOrdersAdapter = new ListOrderAdapter(mContext, mListSellerOrders);
                                mOrdersListView.setAdapter(mOrdersAdapter);
                            } else {
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject objOrder = jsonArray.getJSONObject(i);
                                        Order order = gson.fromJson(objOrder.toString(), Order.class);
                                        mListSellerOrders.add(order);
                                    }
                                    mOrdersAdapter.setListOrders(mListSellerOrders);
                                } else {
                                    mPageIndex--;
                                }

                            }
                            mOrdersListView.onRefreshComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error also ends the pull indicator, so the list does not stay in
                        // its refreshing state.
                        mOrdersListView.onRefreshComplete();
                    }
                }

                @Override
                public void onFailure(int resultCode, String response) {
                    if (mPageIndex > 1) {
                        mPageIndex--;
                    }
                    // Ends the pull indicator, so the user can pull again.
                    mOrdersListView.onRefreshComplete();
                    Utility.showErrorDialog(response, mContext.getString(R.string.error_occus));
                }
            });
        }
    }

    /**
     * Updates the action bar title from the current order type (mChoice).
     *               0: Order add with status waiting.<br>
     *               1: Order ready.<br>
     *               2: Order been shipping.<br>
     *               3: Order been shipped.<br>
     *               4: Order delete <br>
     */
    public void updateTitle() {
        // getString needs an attached fragment. Network callbacks can arrive after detach, and
        // this return stops them from touching resources then.
        if (!isAdded())
            return;
        ActionBar actionBar = baseActivity.getSupportActionBar();
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.txtBarCenter);
        // ORDER_STATUS_ALL and any value not listed below keep the tat_ca text.
        // ORDER_STATUS_DELETED and ORDER_STATUS_BREAK share da_huy.
        String typeText = getString(R.string.tat_ca);
        switch (mChoice) {
            case Order.ORDER_STATUS_WAITING:
                typeText = getString(R.string.dang_cho);
                break;
            case Order.ORDER_STATUS_READY:
                typeText = getString(R.string.san_sang);
                break;
            case Order.ORDER_STATUS_SHIPPING:
                typeText = getString(R.string.dang_giao);
                break;
            case Order.ORDER_STATUS_SHIPPED:
                typeText = getString(R.string.da_giao);
                break;
            case Order.ORDER_STATUS_DELETED:
                typeText = getString(R.string.da_huy);
                break;
            case Order.ORDER_STATUS_BREAK:
                typeText = getString(R.string.da_huy);
                break;
            default:
                break;
        }
        // Sellers see the type followed by the record count. For example, with mChoice at
        // ORDER_STATUS_READY and 12 records, the title is the san_sang text, then 12.
        if (mUser != null && mUser.getUserType() == User.USER_TYPE_SELLER)
            titleTextView.setText(String.format("%s %d đơn", typeText, mTotalRecords));
        else {
            // Shippers see no count. On position 2 the status labels are replaced: don_hang_moi
            // normally, or saved when mChoice is 0.
            if (mPosition == 2) {
                typeText = getString(R.string.don_hang_moi);
                if (mChoice == 0)
                    typeText = getString(R.string.saved);
            }
            titleTextView.setText(typeText);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes back from the order detail and from create-order. Only a result
        // carrying NeedReload triggers a reload: sellers refetch page 1 with loading shown, and
        // shippers reload only the page at mPosition.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            boolean needReload = data.getBooleanExtra("NeedReload", false);
            if (needReload) {
                if (mUser.isSeller()) {
                    mPageIndex = 1;
                    postData(true);
                } else {
                    for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                        if (mPosition == page.getPosition()) {
                            page.reload();
                        }
                    }
                }
            }
        }
        // The quick-order list uses its own RESULT_CODE as the request code. The chosen template
        // is forwarded to CreateOrderActivity with request code 1, so that screen's result comes
        // back through the branch above.
        if (requestCode == ListTemplateOrderActivity.RESULT_CODE && resultCode == Activity.RESULT_OK) {
            // Create new order from template here.
            TemplateOrder template = (TemplateOrder) data.getSerializableExtra("Template");
            Intent intent = new Intent(mContext, CreateOrderActivity.class);
            intent.putExtra("Template", template);
            intent.putExtra("CategoryId", template.getCategoryId());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab id maps to a fixed pager position: newOrderTab to 0, myOrderTab to 1 and
        // faceOrder to 2. Tab clicks and create-order also request a fresh ad.
        switch (view.getId()) {
            case R.id.createOrder:
                showPopupSelectCategory();
                loadAds();
                break;
            case R.id.createOrderQuick:
                startActivityForResult(new Intent(mContext, ListTemplateOrderActivity.class), ListTemplateOrderActivity.RESULT_CODE);
                break;
            case R.id.shipper_nearby:
                startActivity(new Intent(mContext, UserNearbyActivity.class));
                break;
            case R.id.newOrderTab:
                selectSubOrderTab(0);
                loadAds();
                break;
            case R.id.myOrderTab:
                selectSubOrderTab(1);
                loadAds();
                break;
            case R.id.faceOrder:
                selectSubOrderTab(2);
                loadAds();
                break;
        }
    }

    /**
     * Opens a bottom dialog with three category rows that share one listener. normal maps to 1,
     * congkenh to 5 and urgent to 7. Each tap dismisses the dialog and opens CreateOrderActivity
     * with that CategoryId and request code 1.
     */
    private void showPopupSelectCategory() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_category);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int categoryId = 6;
                switch (view.getId()) {
                    case R.id.congkenh:
                        categoryId = 5;
                        break;
                    case R.id.urgent:
                        categoryId = 7;
                        break;
                    case R.id.normal:
                        categoryId = 1;
                        break;
                }
                dialog.dismiss();
                Intent intent = new Intent(mContext, CreateOrderActivity.class);
                intent.putExtra("CategoryId", categoryId);
                startActivityForResult(intent, 1);
            }
        };
        LinearLayout normalTab = (LinearLayout) dialog.findViewById(R.id.normal);
        normalTab.setOnClickListener(listener);
        LinearLayout congKenh = (LinearLayout) dialog.findViewById(R.id.congkenh);
        congKenh.setOnClickListener(listener);
        LinearLayout urgent = (LinearLayout) dialog.findViewById(R.id.urgent);
        urgent.setOnClickListener(listener);

        dialog.show();
    }

    /**
     * Destroys the banner and drops the cached request. For shippers it also calls removeEvent on
     * every page. The user type comes from preferences, so this works even when mUser is still
     * null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
            mAdRequest = null;
        }
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER && mPagerAdapter != null) {
            for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                page.removeEvent();
            }
        }
    }

    /**
     * On each stop, the shipper pages at positions 0 and 2 save their orders. The page at position
     * 1 is not asked to save.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER && mPagerAdapter != null) {
            for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                if (page.getPosition() == 2 || page.getPosition() == 0)
                    page.saveFbOrders();
            }
        }
    }

    /**
     * Holds all shipper pages in listFragments and creates them eagerly in the constructor.
     * getItem hands out those same instances, so the outer fragment's loops over listFragments
     * reach the pages the pager shows.
     */
    private class ShipperPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Three pages by default and two for group members, whose third (Facebook) tab is hidden
         * in findViews.
         */
        int PAGE_SIZE = 3;
        public ArrayList<ShipperPageFragment> listFragments;

        public ShipperPagerAdapter(FragmentManager fm) {
            super(fm);
            // If mUser is still null because the login is pending, the adapter is built with three
            // pages.
            if (mUser != null && mUser.isInGroup()) {
                PAGE_SIZE = 2;
            }
            listFragments = new ArrayList<>();
            for (int i = 0; i < PAGE_SIZE; i++) {
                ShipperPageFragment page = new ShipperPageFragment();
                // Each page gets a back-reference to this fragment and its fixed position. The
                // outer code finds pages by that position, not by list index.
                page.setmParent(ListOrdersFragment.this);
                page.setPosition(i);
                listFragments.add(page);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return listFragments.get(position);
        }

        @Override
        public int getCount() {
            return PAGE_SIZE;
        }

        /**
         * Only the page at mPosition receives the choice. The other pages keep their own filter.
         */
        public void refreshAllFragmentsWithChoice(int choice) {
            for (ShipperPageFragment page : listFragments) {
                if (mPosition == page.getPosition()) {
                    page.setChoice(choice);
                }
            }
        }

        /**
         * Ignores positions past the last page, so load(2) does nothing when a group member has
         * two pages. Pages 0 and 1 fetch through postData(false) and page 2 calls initFirebase. A
         * page whose needload returns false is left as it is.
         */
        public void load(int position) {
            if (position > PAGE_SIZE - 1)
                return;
            ShipperPageFragment page = listFragments.get(position);
            if (!page.needload())
                return;
            if (position == 0 || position == 1) {
                page.postData(false);
            }
            if (position == 2) {
                page.initFirebase();
            }
        }

    }

    /**
     * Show the filter pop up filter types.
     */
    public void showPopupSelectFilterOrders() {
        // Shippers on the new-order tab have no filter, so nothing opens there. Every other case
        // opens a dialog pinned to the top.
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER && mPosition == 0)
            return;
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_filter_order);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams wmlp = window.getAttributes();
        // The dialog's top edge sits 20dp above the bottom of the action bar, converted to pixels
        // for this device.
        wmlp.y = baseActivity.getActionBarHeight() - Utility.convertDpToPixel(20, baseActivity);  //y position
        window.setAttributes(wmlp);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the check mark on all six rows first, so only the tapped row ends up
                // marked.
                dialog.findViewById(R.id.all).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                dialog.findViewById(R.id.waiting).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                dialog.findViewById(R.id.ready).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                dialog.findViewById(R.id.shipping).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                dialog.findViewById(R.id.shipped).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                dialog.findViewById(R.id.delete).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                ActionBar actionBar = baseActivity.getSupportActionBar();
                TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.txtBarCenter);
                // Starts from the current filter, so a tap that sets no new value leaves mChoice
                // as it is and nothing refreshes.
                int choice = mChoice;
                switch (view.getId()) {
                    case R.id.all:
                        choice = Order.ORDER_STATUS_ALL;
                        break;
                    case R.id.waiting:
                        choice = Order.ORDER_STATUS_WAITING;
                        break;
                    case R.id.ready:
                        choice = Order.ORDER_STATUS_READY;
                        break;
                    case R.id.shipping:
                        choice = Order.ORDER_STATUS_SHIPPING;
                        break;
                    case R.id.shipped:
                        // If this is facebook order --> clean up
                        if (mPosition == 2) {
                            dialog.dismiss();
                            Utility.showMessageConfirm(mContext, 0, getString(R.string.delete_all_order_alert), 0, 0, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    for (ShipperPageFragment page : mPagerAdapter.listFragments) {
                                        if (2 == page.getPosition()) {
                                            page.cleanUpOrder();
                                            // Returns after the first page found at position 2, so
                                            // cleanUpOrder runs once.
                                            return;
                                        }
                                    }
                                }
                            });
                            break;
                        } else {
                            choice = Order.ORDER_STATUS_SHIPPED;
                            break;
                        }
                    case R.id.delete:
                        choice = Order.ORDER_STATUS_DELETED;
                        break;
                }
                view.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                // Refreshes only on a real change. For example, tapping ready while ready is
                // already current just closes the dialog.
                if (mChoice != choice) {
                    mChoice = choice;
                    refreshListOrders();
                }
                dialog.dismiss();
            }
        };
        View all = dialog.findViewById(R.id.all);
        all.setOnClickListener(listener);
        View waiting = dialog.findViewById(R.id.waiting);
        waiting.setOnClickListener(listener);
        View ready = dialog.findViewById(R.id.ready);
        ready.setOnClickListener(listener);
        View shipping = dialog.findViewById(R.id.shipping);
        shipping.setOnClickListener(listener);
        View shipped = dialog.findViewById(R.id.shipped);
        shipped.setOnClickListener(listener);
        View delete = dialog.findViewById(R.id.delete);
        delete.setOnClickListener(listener);
        // Pre-marks the row of the current filter. A value outside these six leaves every row
        // unmarked.
        switch (mChoice) {
            case Order.ORDER_STATUS_ALL:
                all.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                break;
            case Order.ORDER_STATUS_WAITING:
                waiting.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                break;
            case Order.ORDER_STATUS_READY:
                ready.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                break;
            case Order.ORDER_STATUS_SHIPPING:
                shipping.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                break;
            case Order.ORDER_STATUS_SHIPPED:
                shipped.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                break;
            case Order.ORDER_STATUS_DELETED:
                delete.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                break;
        }

        // Page 2 relabels the rows: all becomes don_hang_moi, waiting becomes saved and shipped
        // becomes delete_all_order. The shipping, ready and delete rows are hidden, leaving three
        // choices.
        if (mPosition == 2) {
            ImageView importantImg = (ImageView) dialog.findViewById(R.id.filterAllIcon);
            importantImg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.status_new));
            ImageView filterNew = (ImageView) dialog.findViewById(R.id.filterNew_img);
            TextView allTxt = (TextView) dialog.findViewById(R.id.textViewAll);
            allTxt.setText(R.string.don_hang_moi);
            filterNew.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_pin_fill));
            TextView newOrderTxt = (TextView) dialog.findViewById(R.id.filterNew_text);
            newOrderTxt.setText(R.string.saved);
            ImageView doneImg = (ImageView) dialog.findViewById(R.id.filter_doneImg);
            doneImg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_delete_red));
            TextView doneTxt = (TextView) dialog.findViewById(R.id.filter_doneTxt);
            doneTxt.setText(R.string.delete_all_order);
            shipping.setVisibility(View.GONE);
            ready.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
        }
        dialog.show();
    }
}

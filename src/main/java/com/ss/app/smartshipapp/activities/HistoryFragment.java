/*
 * Shows two paged histories in pull-to-refresh lists: orders within a date range and credit
 * changes, with a popup switching which one is visible. onCreate sets both page indexes to 1 and
 * the range to the current Sunday-to-Saturday week. findViews wires the views through initViews,
 * then either requests both lists or, when isLoaded is set, rebinds the adapters and totals kept
 * in fields. loadContent posts the range and page for orders and rebuilds or extends
 * mOrderHistories, while loadContentPayment requests credit entries by page alone. Tapping a row
 * opens an order detail or profile screen, or shows a dialog with the credit change.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.CreditHistoryAdapter;
import com.ss.app.smartshipapp.adapters.ListOrderHistoryAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.CreditHistory;
import com.ss.app.smartshipapp.objects.OrderHistory;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment implements OnClickListener {
    private PullToRefreshListView mListView;
    private PullToRefreshListView mListViewCredit;
    /**
     * Totals from the latest order response. They are kept in fields so findViews can show them
     * again when the view is rebuilt without a new request.
     */
    private int mTotalRecord;
    private double mTotalFee;
    private double mTotalAmount;
    private LinearLayout mContainer;
    private LinearLayout mContainerPayment;
    /**
     * One-based page numbers for the order and credit lists. A value of 1 makes the next response
     * replace its list, and any higher value appends to it.
     */
    private int mPageIndex;
    private int mPageIndexCredit;
    private TextView mDateTimeTextViewFrom;
    private TextView mDateTimeTextViewTo;
    private TextView mSumFee;
    private TextView mSumAmount;
    private TextView mNumOrders;
    private TextView mSoDonHang;
    private TextView mTongTienHang;
    private TextView mPhiGiaoHang;
    /**
     * Formats the range for the server request, sending only the day part. The on-screen labels
     * use a separate dd/MM/yyyy format.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The first value is the start of the range and the second is the end. Both are replaced as a
     * whole because Pair cannot be changed in place.
     */
    private Pair<Date, Date> mPairDate;
    private Context mContext;
    private ArrayList<OrderHistory> mOrderHistories;
    private ListOrderHistoryAdapter mAdapter;
    /**
     * Set only after an order response has been parsed. Credit loading does not affect it.
     */
    private boolean isLoaded;
    private static final int TAB_ORDER = 0;
    private static final int TAB_CREDIT = 1;
    /**
     * Remembers the visible tab so findViews can restore it through changeTab after the view is
     * recreated.
     */
    private int mContentTab = TAB_ORDER;
    private CreditHistoryAdapter mCreditAdapter;
    private List<CreditHistory> mListCreditHistory;
    private Button mTopButtonOrder;
    private Button mTopButtonCredit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as the context for requests, adapters, intents and the popup dialog.
        mContext = getActivity();
        mPageIndex = 1;
        mPageIndexCredit = 1;
        isLoaded = false;
        // Worked out once per fragment instance, so a rebuilt view keeps the range the user last
        // chose.
        mPairDate = getDateRange();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void configActionBar() {
        baseActivity.initCustomActionBar();
    }

    @Override
    protected void findViews(View view) {
        User user = CommonData.getInstance().getUser();
        // Without a user the order container starts hidden. initViews looks it up again in every
        // case.
        if(user == null) {
            mContainer = (LinearLayout)view.findViewById(R.id.container);
            mContainer.setVisibility(View.GONE);
        }

        initViews(view);
        // On the first creation both lists are fetched. Later, the fields still hold the previous
        // data, so it is displayed again without a request.
        if(!isLoaded) {
            loadContent();
            loadContentPayment();
        }
        else {
            mNumOrders.setText(String.valueOf(mTotalRecord));
            mSumAmount.setText(Utility.displayCurrency(mTotalAmount));
            mSumFee.setText(Utility.displayCurrency(mTotalFee));
            mListView.setAdapter(mAdapter);

            // mCreditAdapter stays null until a credit response has been parsed, so the credit
            // list can remain unbound here.
            if(mCreditAdapter != null)
                mListViewCredit.setAdapter(mCreditAdapter);

            // Restores which container is visible and the action bar title. On a first load, the
            // payment container keeps its layout visibility until a tab is picked.
            changeTab(mContentTab);
        }
    }

    /**
     * Exactly one of the two containers is visible after this call. It relies on the custom action
     * bar view containing txtBarCenter.
     */
    private void changeTab(int tab) {
        mContentTab = tab;
        if(mContentTab == TAB_ORDER) {
            mContainer.setVisibility(View.VISIBLE);
            mContainerPayment.setVisibility(View.GONE);
            TextView txtCenter = (TextView) baseActivity.getSupportActionBar().getCustomView().findViewById(R.id.txtBarCenter);
            txtCenter.setText(getString(R.string.header_history));
        }
        else {
            mContainer.setVisibility(View.GONE);
            mContainerPayment.setVisibility(View.VISIBLE);
            TextView txtCenter = (TextView) baseActivity.getSupportActionBar().getCustomView().findViewById(R.id.txtBarCenter);
            txtCenter.setText(getString(R.string.history_payment));
        }
    }

    /**
     * Arrow buttons move one end of the range by a single day. backButton and nextButton widen it,
     * while fromNextButton and toBackButton narrow it. For example, a range from the 5th to the
     * 11th becomes the 4th to the 11th after backButton. Each arrow and each picked date resets
     * mPageIndex to 1, so the reload replaces the list and does not append to it.
     */
    @Override
    public void onClick(View v) {
        // The date pickers are bounded by the other end of the range: From cannot pass To, and To
        // cannot go before From. The arrow buttons apply no such bound. Only the order list is
        // reloaded, because credit requests do not use the range.
        switch (v.getId()) {
            case R.id.backButton:
                mPageIndex = 1;
                Date minDate = mPairDate.first;
                Calendar c = Calendar.getInstance();
                c.setTime(minDate);
                c.add(Calendar.DATE, -1);
                mPairDate = Pair.create(c.getTime(), mPairDate.second);
                loadContent();
                break;
            case R.id.nextButton:
                mPageIndex = 1;
                Date maxDate = mPairDate.second;
                c = Calendar.getInstance();
                c.setTime(maxDate);
                c.add(Calendar.DATE, 1);
                mPairDate = Pair.create(mPairDate.first, c.getTime());
                loadContent();
                break;
            case R.id.fromNextButton:
                mPageIndex = 1;
                minDate = mPairDate.first;
                c = Calendar.getInstance();
                c.setTime(minDate);
                c.add(Calendar.DATE, 1);
                mPairDate = Pair.create(c.getTime(), mPairDate.second);
                loadContent();
                break;
            case R.id.toBackButton:
                mPageIndex = 1;
                maxDate = mPairDate.second;
                c = Calendar.getInstance();
                c.setTime(maxDate);
                c.add(Calendar.DATE, -1);
                mPairDate = Pair.create(mPairDate.first, c.getTime());
                loadContent();
                break;
            case R.id.dateTimeTextFrom:
                // The cast requires mContext to be a BaseActivity, so that its fragment manager
                // can host the picker.
                new SlideDateTimePicker.Builder(((BaseActivity) mContext).getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                mPageIndex = 1;
                                // The picked Date includes the chosen time. Only its day part
                                // reaches the server through mDateFormat.
                                mPairDate = Pair.create(date, mPairDate.second);
                                loadContent();
                            }
                        })
                        .setInitialDate(mPairDate.first)
                        .setMaxDate(mPairDate.second)
                        .build()
                        .show();
                break;
            case R.id.dateTimeTextTo:
                new SlideDateTimePicker.Builder(((BaseActivity) mContext).getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                mPageIndex = 1;
                                mPairDate = Pair.create(mPairDate.first, date);
                                loadContent();
                            }
                        })
                        .setInitialDate(mPairDate.second)
                        .setMinDate(mPairDate.first)
                        .build()
                        .show();
                break;
            default:
                break;
        }
    }

    private void initViews(View view) {
        mContainerPayment = (LinearLayout)view.findViewById(R.id.container_payment);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.backButton);
        view.findViewById(R.id.fromNextButton).setOnClickListener(this);
        view.findViewById(R.id.toBackButton).setOnClickListener(this);
        backButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        // Without a logged-in user, the stored user type decides the role
        User user = CommonData.getInstance().getUser();
        // Worked out once per view creation and captured by the item click listeners below.
        boolean isShipper = (user != null) ? user.isShipper() : PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER;

        // CREDIT
        mListViewCredit = (PullToRefreshListView)view.findViewById(R.id.listViewPayment);
        mTopButtonCredit = (Button) view.findViewById(R.id.to_top_button_credit);
        mTopButtonOrder = (Button) view.findViewById(R.id.to_top_button_order);
        // Pulling down reloads page 1 of the credit list, and pulling up requests the next page.
        // Both go through loadContentPayment.
        mListViewCredit.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPageIndexCredit = 1;
                loadContentPayment();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPageIndexCredit++;
                loadContentPayment();
            }
        });

        mListViewCredit.setMode(PullToRefreshBase.Mode.BOTH);
        mListViewCredit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CreditHistory creditHistory = (CreditHistory) parent.getItemAtPosition(position);
                // Entries with change type 7 go to the profile of getFromUserId when it is
                // positive. Otherwise they show their notes together with the signed credit
                // change.
                if (creditHistory.getChangeType() == 7){
                    if(creditHistory.getFromUserId() > 0){
                        Intent intent = new Intent(mContext, ProfileActivity.class);
                        intent.putExtra("UserId", creditHistory.getFromUserId());
                        startActivityForResult(intent, 1);
                    }else{

                        // The difference is truncated toward zero. For example, going from 150 to
                        // 100 gives -50 and shows "-50", while going from 100 to 102.7 shows "+2".
                        float change = creditHistory.getNewCredit() - creditHistory.getOldCredit();
                        Utility.showErrorDialog(creditHistory.getNotes(), change >= 0 ? "+" + (int)change : "-" + (int)-change);
                    }
                }else {
                    // Other entries that are linked to an order open its detail screen. The
                    // shipper or seller screen is chosen by role, the same way as in the order
                    // list below.
                    if(creditHistory.getOrderId() > 0){
                        if(isShipper){
                            Intent intent = new Intent(mContext, OrderDetailShipperActivity.class);
                            // The order id is put as a long extra, so the receiving screen has to
                            // read it as a long.
                            intent.putExtra("OrderId", (long)creditHistory.getOrderId());
                            startActivityForResult(intent, 1);
                        }else{
                            Intent intent = new Intent(mContext, OrderDetailSellerActivity.class);
                            intent.putExtra("OrderId", (long)creditHistory.getOrderId());
                            startActivityForResult(intent, 1);
                        }
                    }else{
                        float change = creditHistory.getNewCredit() - creditHistory.getOldCredit();
                        Utility.showErrorDialog(creditHistory.getNotes(), change >= 0 ? "+" + (int)change : "-" + (int)-change);
                    }
                }
            }
        });

        // Hides itself and scrolls the credit list back to its first row.
        mTopButtonCredit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                mListViewCredit.getRefreshableView().smoothScrollToPosition(0);
            }
        });

        mListViewCredit.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0 and belongs to this listener alone, so the two lists track their
            // scrolling separately.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll( AbsListView absListView, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Each list's listener keeps its own previous first row. The button shows whenever
                // the first visible row moves down, and hides only when the new first row is 0, the
                // top. So 3→2 and 1→1 keep it visible, while 1→0 and 5→0 hide it.
                if(mLastFirstVisibleItem<firstVisibleItem)
                {
                    mTopButtonCredit.setVisibility(View.VISIBLE);
                }
                else if(firstVisibleItem == 0)
                {
                    mTopButtonCredit.setVisibility(View.GONE);
                }
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });

        // ORDER
        mListView = (PullToRefreshListView)view.findViewById(R.id.listView);
        // Taps open the order detail screen for the role. Shippers and sellers get different
        // activities, and each receives the order id as a long.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderHistory orderHistory = (OrderHistory) parent.getItemAtPosition(position);
                if(isShipper) {
                    Intent intent = new Intent(mContext, OrderDetailShipperActivity.class);
                    intent.putExtra("OrderId", (long)orderHistory.getOrderId());
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(mContext, OrderDetailSellerActivity.class);
                    intent.putExtra("OrderId", (long)orderHistory.getOrderId());
                    startActivityForResult(intent, 1);
                }
            }
        });

        // Mode.BOTH enables both pull directions. Pulling down resets to page 1, and pulling up
        // advances one page through loadContent.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPageIndex = 1;
                loadContent();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPageIndex ++;
                loadContent();
            }
        });

        // Only the order list has an empty view. The list shows it when its adapter holds no rows.
        mListView.setEmptyView(view.findViewById(R.id.empty_list_item));
        mTopButtonOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                mListView.getRefreshableView().smoothScrollToPosition(0);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll( AbsListView absListView, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Uses the same show and hide rule as the credit list's listener, applied to the
                // order list's own top button.
                if(mLastFirstVisibleItem<firstVisibleItem)
                {
                    mTopButtonOrder.setVisibility(View.VISIBLE);
                }
                else if(firstVisibleItem == 0)
                {
                    mTopButtonOrder.setVisibility(View.GONE);
                }
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });

        mDateTimeTextViewTo = (TextView)view.findViewById(R.id.dateTimeTextTo);
        // The OR keeps the existing paint flags and adds only the underline.
        mDateTimeTextViewTo.setPaintFlags(mDateTimeTextViewTo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mDateTimeTextViewTo.setOnClickListener(this);
        mDateTimeTextViewFrom = (TextView)view.findViewById(R.id.dateTimeTextFrom);
        mDateTimeTextViewFrom.setPaintFlags(mDateTimeTextViewFrom.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mDateTimeTextViewFrom.setOnClickListener(this);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // The labels show the initial range here. loadContent refreshes them after each successful
        // order response.
        mDateTimeTextViewFrom.setText(dateFormat.format(mPairDate.first));
        mDateTimeTextViewTo.setText(dateFormat.format(mPairDate.second));
        mTongTienHang = (TextView)view.findViewById(R.id.tongtienhang);
        // Shippers see the order count and its label, and sellers see the goods total and its
        // label. The fee views keep the visibility set in the layout.
        mTongTienHang.setVisibility(isShipper ? View.GONE : View.VISIBLE);
        mNumOrders = (TextView)view.findViewById(R.id.numOrders);
        mNumOrders.setVisibility(isShipper ? View.VISIBLE : View.GONE);
        mPhiGiaoHang = (TextView)view.findViewById(R.id.phigiaohang);
        mSoDonHang = (TextView)view.findViewById(R.id.sodonhang);
        mSoDonHang.setVisibility(isShipper ? View.VISIBLE : View.GONE);
        mSumFee = (TextView)view.findViewById(R.id.sumFee);
        mSumAmount = (TextView)view.findViewById(R.id.sumAmount);
        mSumAmount.setVisibility(isShipper ? View.GONE : View.VISIBLE);
        // Looked up again here so that mContainer is set even when findViews skipped it for a
        // logged-in user. It stays hidden until the first load answers.
        mContainer = (LinearLayout)view.findViewById(R.id.container);
        if(!isLoaded)
            mContainer.setVisibility(View.GONE);
    }

    private void loadContent() {
        // Page 1 hides the content until its response arrives, and onSuccess or onFailure shows
        // it again.
        if(mPageIndex == 1)
            mContainer.setVisibility(View.GONE);

        JSONObject jsonObject = new JSONObject();
        try {
            // Only the day part is sent, so the times set by getDateRange or by a picker never
            // reach the server. If a put throws, the request is still sent with whatever keys were
            // added.
            jsonObject.put("FromDate", mDateFormat.format(mPairDate.first));
            jsonObject.put("ToDate", mDateFormat.format(mPairDate.second));
            jsonObject.put("PageIndex", mPageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new HttpRequest().postDataWithAuthToken(mContext, true, "https://shipping.example/api/Account/GetUserHistory", jsonObject,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            // The totals and their text views are replaced by every response,
                            // whether it is for page 1 or a later page.
                            mTotalRecord = response.getInt("TotalRecords");
                            mTotalFee = response.getDouble("TotalShipFee");
                            mTotalAmount = response.getDouble("TotalAmount");
                            mNumOrders.setText(String.valueOf(mTotalRecord));
                            mSumAmount.setText(Utility.displayCurrency(mTotalAmount));
                            mSumFee.setText(Utility.displayCurrency(mTotalFee));

                            // Refreshes the labels from mPairDate, which the arrows and pickers
                            // have already changed before the request was sent.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            mDateTimeTextViewFrom.setText(dateFormat.format(mPairDate.first));
                            mDateTimeTextViewTo.setText(dateFormat.format(mPairDate.second));

                            Gson gson = new Gson();
                            JSONArray jsonArray = response.getJSONArray("UserHistory");

                            // Page 1 builds a new list and a new adapter. Later pages append to
                            // the same list and pass it back to the existing adapter.
                            if(mPageIndex == 1) {
                                mOrderHistories = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    OrderHistory orderHistory = gson.fromJson(jsonArray.getJSONObject(i).toString(), OrderHistory.class);
                                    mOrderHistories.add(orderHistory);
                                }

                                mAdapter = new ListOrderHistoryAdapter(mContext, mOrderHistories);
                                mListView.setAdapter(mAdapter);
                            } else {
                                // An empty later page means there are no more rows. Stepping back
                                // lets the next pull request the same page again, so if page 3
                                // comes back empty the index returns to 2 and the next pull asks
                                // for 3 again.
                                if(jsonArray.length() == 0)
                                    mPageIndex --;
                                else {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        OrderHistory orderHistory = gson.fromJson(jsonArray.getJSONObject(i).toString(), OrderHistory.class);
                                        mOrderHistories.add(orderHistory);
                                    }
                                    mAdapter.setOrderHistories(mOrderHistories);
                                }
                            }

                            // Ends the pull indicator for both pull directions. The container is
                            // revealed once a response parses or the request fails.
                            mListView.onRefreshComplete();
                            mContainer.setVisibility(View.VISIBLE);
                            isLoaded = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        // A failed later page rolls the index back so no page is skipped. Page 1
                        // is never decremented, so the index never drops below 1. The pull
                        // indicator ends and the content hidden for page 1 is shown again.
                        if(mPageIndex > 1)
                            mPageIndex --;
                        mListView.onRefreshComplete();
                        mContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Sends only PageIndex as a query parameter. Neither the date range nor isLoaded is involved.
     */
    public void loadContentPayment() {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("PageIndex", String.valueOf(mPageIndexCredit)));

        new HttpRequest().getDataWithAuthToken(mContext, "https://shipping.example/api/Account/GetShopNearBy", params,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            Type collectionType = new TypeToken<List<CreditHistory>>() {}.getType();

                            String historyRawJson = response.getJSONArray("CreditHistory").toString();
                            if(historyRawJson == null || historyRawJson.isEmpty()) return;
                            // Page 1 replaces the list. Later pages call addAll on the existing
                            // list, which needs an earlier page-1 success to have created it. An
                            // empty later page adds nothing and leaves mPageIndexCredit advanced.
                            if (mPageIndexCredit == 1){
                                mListCreditHistory = new Gson().fromJson(historyRawJson, collectionType);
                            }else{
                                mListCreditHistory.addAll((List<CreditHistory>) new Gson().fromJson(historyRawJson, collectionType));
                            }

                            // The adapter is created and bound once. After that it only receives
                            // the current list.
                            if(mCreditAdapter == null) {
                                mCreditAdapter = new CreditHistoryAdapter(mContext, mListCreditHistory);
                                mListViewCredit.setAdapter(mCreditAdapter);
                            } else
                                mCreditAdapter.setCreditHistories(mListCreditHistory);

                            // Reached only on a successful parse. A JSONException leaves the pull
                            // indicator running.
                            mListViewCredit.onRefreshComplete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        // Like the order list: a failed later page rolls the index back, and the
                        // pull indicator ends.
                        if(mPageIndexCredit > 1)
                            mPageIndexCredit --;
                        mListViewCredit.onRefreshComplete();
                    }
                });
    }

    /**
     * Gets the beginning and ending Dates of a week
     * @return Week dates entry
     */
    public Pair<Date, Date> getDateRange() {
        // For example, on a Wednesday the result runs from the previous Sunday at 00:00:00.000 to
        // the coming Saturday at 23:59:59.999.
        Calendar c1 = getCalendarForNow();
        // Sets DAY_OF_WEEK to its smallest and largest values (Calendar.SUNDAY and
        // Calendar.SATURDAY) of a week that starts on Sunday whatever the locale.
        c1.set(Calendar.DAY_OF_WEEK, c1.getActualMinimum(Calendar.DAY_OF_WEEK));
        setTimeToBeginningOfDay(c1);
        Date firstDayDate = c1.getTime();

        // A second calendar is used so that moving c1 to Sunday does not change the starting point
        // for Saturday.
        Calendar c2 = getCalendarForNow();
        c2.set(Calendar.DAY_OF_WEEK, c2.getActualMaximum(Calendar.DAY_OF_WEEK));
        setTimeToEndOfDay(c2);
        Date lastDayDate = c2.getTime();

        return Pair.create(firstDayDate, lastDayDate);
    }

    /**
     * The first day of the week is set before the time, so setting DAY_OF_WEEK stays within the
     * Sunday-start week that contains today.
     */
    private static Calendar getCalendarForNow() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setTime(new Date());
        return calendar;
    }

    private static void setTimeToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Using the last millisecond of the day makes the range cover the whole of its final day.
     */
    private static void setTimeToEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Opens a borderless, full-width popup at the top of the window for choosing between the order
     * and credit tabs. A tap outside the popup closes it.
     */
    public void showPopupSelectHistory() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_history);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.TOP);

        WindowManager.LayoutParams wlp = window.getAttributes();

        // With TOP gravity, y is measured from the top of the window. The popup is therefore
        // placed at the action bar height less Utility.convertDpToPixel(20, baseActivity).
        wlp.y = baseActivity.getActionBarHeight() - Utility.convertDpToPixel(20, (baseActivity));
        window.setAttributes(wlp);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both selection icons, then marks the tapped row. The icons belong to this
                // dialog instance only, so the next popup starts from the layout's defaults.
                dialog.findViewById(R.id.order).findViewById(R.id.icon_selected).setVisibility(View.GONE);
                dialog.findViewById(R.id.credit).findViewById(R.id.icon_selected).setVisibility(View.GONE);

                int tab;
                // Any tapped view other than the credit row falls back to the order tab.
                switch (v.getId()) {
                    case R.id.credit:
                        tab = TAB_CREDIT;
                        break;
                    default:
                        tab = TAB_ORDER;
                        break;
                }

                v.findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                changeTab(tab);
                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.order).setOnClickListener(listener);
        dialog.findViewById(R.id.credit).setOnClickListener(listener);
        dialog.show();
    }
}

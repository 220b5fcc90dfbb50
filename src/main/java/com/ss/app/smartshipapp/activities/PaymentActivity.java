/*
 * Hosts the top-up screen: two swipeable pages, banking at position 0 and card charging at
 * position 1, with tab headers kept in step. The user's credit is shown in the title bar, drawn
 * first from the cached user in CommonData and then refreshed from the server by getCredit. It is
 * refreshed again whenever a broadcast with action "ActionGCMMessage" and Type 10 arrives.
 * PhonePaymentFragment also calls updateCredit after a charge. The receiver registered in onCreate
 * is unregistered in onDestroy.
 */
package com.ss.app.smartshipapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mCardTab;
    private LinearLayout mBankingTab;

    private View mCardSelected;
    private View mBankingSelected;

    private TextView mTextTabCard;
    private TextView mTextTabBanking;

    private ViewPager mPager;

    PhonePaymentFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        setTextCenter(getString(R.string.pay_money));

        mCardTab = (LinearLayout) findViewById(R.id.cardCharging);
        mCardTab.setOnClickListener(this);

        mBankingTab = (LinearLayout) findViewById(R.id.bankingTab);
        mBankingTab.setOnClickListener(this);

        mPager = (ViewPager) findViewById(R.id.pagerPayment);

        mTextTabCard = (TextView) findViewById(R.id.text_selected_card);
        mTextTabBanking = (TextView) findViewById(R.id.text_selected_banking);

        mCardSelected = findViewById(R.id.selected_card);
        mBankingSelected = findViewById(R.id.selected_banking);

        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 falls through to PhonePaymentFragment, so the card
                // page is position 1.
                if (position == 0) {
                    return new BankFragment();
                }

                return new PhonePaymentFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectSubOrderTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The cached credit is shown at once, then listening for pushes starts, then the server is
        // asked. The success handler redraws the bar through updateCredit.
        updateCredit();
        registerBroadCastReceiver();
        getCredit();
    }

    /**
     * Position 0 marks the banking tab as selected and any other value marks the card tab. The
     * chosen tab's underline becomes visible and its label turns orange, while the other underline
     * goes INVISIBLE and its label takes the unselected color.
     */
    private void selectSubOrderTab(int position) {
        mPager.setCurrentItem(position);
        if (position == 0) {
            mCardSelected.setVisibility(View.INVISIBLE);
            mBankingSelected.setVisibility(View.VISIBLE);

            mTextTabCard.setTextColor(ContextCompat.getColor(this, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabBanking.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
        } else {
            mBankingSelected.setVisibility(View.INVISIBLE);
            mCardSelected.setVisibility(View.VISIBLE);

            mTextTabBanking.setTextColor(ContextCompat.getColor(this, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabCard.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Tab ids map to the positions used by getItem: card is 1 and banking is 0.
            case R.id.cardCharging:
                selectSubOrderTab(1);
                break;
            case R.id.bankingTab:
                selectSubOrderTab(0);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay matched.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * The credit double is cast to int, which truncates the fraction. For example, a credit of
     * 12.7 shows as "12" followed by a space and the R.string.xu text.
     */
    public void updateCredit() {
        showTextRight((int) CommonData.getInstance().getUser().getCredit() + " " + getString(R.string.xu));
        getTextBarRight().setBackgroundResource(R.drawable.buyer_contact);

        // The sides get 10dp converted to pixels, and the top and bottom get half that. On a
        // device where 10dp is 30px, the padding is 30, 15, 30, 15.
        int padding = Utility.convertDpToPixel(10, this);
        getTextBarRight().setPadding(padding, padding / 2, padding, padding / 2);
        getTextBarRight().setTextColor(ContextCompat.getColor(this, R.color.orange_color));
    }

    /**
     * As a field initializer, the receiver exists before onCreate registers it. A missing Type
     * extra reads as 0 and, like any value other than 10, is ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ActionGCMMessage")) {
                int Type = intent.getIntExtra("Type", 0);
                switch (Type) {
                    case 10:
                        getCredit();
                        break;
                }
            }
        }
    };

    private void registerBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ActionGCMMessage");
        registerReceiver(mBroadcastReceiver, filter);
    }

    private void getCredit() {
        HttpRequest httpRequest = new HttpRequest();
        // The request carries an empty JSON object as its body.
        JSONObject jsonObject = new JSONObject();
        httpRequest.postDataWithAuthToken(this, false, "https://shipping-service.example/api/Account/GetCredit", jsonObject,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject json_obj_main) {
                        try {
                            // The server value replaces the stored credit outright, whereas
                            // PhonePaymentFragment adds its charge response to the credit. A
                            // missing or non-numeric Credit is only logged, and the display stays
                            // unchanged.
                            double Credit = json_obj_main.getDouble("Credit");
                            CommonData.getInstance().getUser().setCredit(Credit);
                            updateCredit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures are ignored, which leaves the cached credit on screen.
                    @Override
                    public void onFailure(int statusCode, String message) {
                    }
                });
    }
}

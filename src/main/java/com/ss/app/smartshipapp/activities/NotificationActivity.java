/*
 * Shows a two-page swipeable screen under a notification title, with tappable tab headers kept in
 * step with the pager. Page 0 holds NotisFragment and page 1 holds NewsFragment. A tab tap and a
 * swipe both end in selectSubOrderTab, which moves the pager and repaints the tab underlines and
 * label colors.
 */
package com.ss.app.smartshipapp.activities;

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

public class NotificationActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mNewsTab;
    private LinearLayout mNotisTab;

    private View mNewsSelected;
    private View mNotisSelected;

    private TextView mTextTabNews;
    private TextView mTextTabNotis;

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        setTextCenter(getString(R.string.thong_bao));

        mNewsTab = (LinearLayout) findViewById(R.id.newsTab);
        mNewsTab.setOnClickListener(this);

        mNotisTab = (LinearLayout) findViewById(R.id.notis_tab);
        mNotisTab.setOnClickListener(this);

        mPager = (ViewPager) findViewById(R.id.pagerNotis);

        mTextTabNews = (TextView) findViewById(R.id.text_selected_news);
        mTextTabNotis = (TextView) findViewById(R.id.text_selected_notis);

        mNewsSelected = findViewById(R.id.selected_news);
        mNotisSelected = findViewById(R.id.selected_notis);

        // FragmentPagerAdapter calls getItem only when a page's fragment does not yet exist in the
        // fragment manager. Any position other than 1 falls through to NotisFragment, so position
        // 0 is the notification list.
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 1) {
                    return new NewsFragment();
                }

                return new NotisFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        // Swipes reach the tab highlighting here. Only page selection matters; scroll progress and
        // state changes are ignored.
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
    }

    /**
     * Position 1 highlights the news tab and every other value highlights the notifications tab.
     * The selected tab's underline view becomes visible and its label turns orange, while the
     * other underline becomes INVISIBLE (keeping its layout space) and its label takes the
     * unselected color. Calling setCurrentItem with the page already showing, as happens from
     * onPageSelected, leaves the pager where it is.
     */
    private void selectSubOrderTab(int position) {
        mPager.setCurrentItem(position);
        if (position == 1) {
            mNotisSelected.setVisibility(View.INVISIBLE);
            mNewsSelected.setVisibility(View.VISIBLE);

            mTextTabNotis.setTextColor(ContextCompat.getColor(this, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabNews.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
        } else {
            mNewsSelected.setVisibility(View.INVISIBLE);
            mNotisSelected.setVisibility(View.VISIBLE);

            mTextTabNews.setTextColor(ContextCompat.getColor(this, R.color.tab_shipper_main_screen_text_unselected));
            mTextTabNotis.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Tab ids map to pager positions that match getItem: news is 1 and notifications is 0.
            case R.id.newsTab:
                selectSubOrderTab(1);
                break;
            case R.id.notis_tab:
                selectSubOrderTab(0);
                break;
        }
    }
}

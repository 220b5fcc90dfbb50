/*
 * Hosts the place pickers as three swipeable pages (favourites, search by name and map) and keeps
 * the tab header in step with the page shown. The screen title comes from the IsFrom and IsHub
 * intent extras, and IsHub is also passed to the favourites page. The screen opens on the search
 * page and shows Utility's location-service alert at creation and whenever the search or map tab
 * is tapped. The search and map pages set this activity's result and finish it when a place is
 * picked.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.utils.Utility;

public class SelectPlaceActivity extends BaseActivity {
    /**
     * Held so the inner click listeners can pass this activity to
     * Utility.showAlertLocationService.
     */
    private Context mContext;

    private ViewPager mViewPager;
    private PlaceSelectPagerAdapter mPlaceSelectPagerAdapter;
    private TextView mFavoriteTxt;
    private TextView mSearchTxt;
    private TextView mMapTxt;
    /**
     * Read from the IsHub extra, defaulting to false. It sets the title and is handed to each
     * favourites fragment the adapter creates.
     */
    private boolean IsHub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_place);
        this.mContext = this;

        mPlaceSelectPagerAdapter = new PlaceSelectPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPlaceSelectPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both swipes and setCurrentItem calls land here, so the tab highlight follows the
                // page however it changed.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mFavoriteTxt = (TextView) findViewById(R.id.text_favorite_tab);
        mSearchTxt = (TextView) findViewById(R.id.text_search_Tab);
        mMapTxt = (TextView) findViewById(R.id.text_map_tab);
        boolean IsFrom = getIntent().getBooleanExtra("IsFrom", true);
        IsHub = getIntent().getBooleanExtra("IsHub", false);
        if (IsFrom)
            setTextCenter(getString(R.string.header_select_from));
        else
            setTextCenter(getString(R.string.header_select_to));
        // Checked after the from/to choice, so a hub title replaces it.
        if (IsHub)
            setTextCenter(getString(R.string.dia_chi_hub));
        // Starts on page 1, search by name, with its tab highlighted.
        selectTab(1);
        mViewPager.setCurrentItem(1, true);

        findViewById(R.id.favoriteTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the tab at once; the page change that follows also reaches selectTab
                // through the listener.
                selectTab(0);
                mViewPager.setCurrentItem(0, true);
            }
        });
        findViewById(R.id.searchTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                mViewPager.setCurrentItem(1, true);
                Utility.showAlertLocationService(mContext);
            }
        });
        findViewById(R.id.mapTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
                mViewPager.setCurrentItem(2, true);
                Utility.showAlertLocationService(mContext);
            }
        });
        Utility.showAlertLocationService(mContext);
    }

    /**
     * Colours the chosen tab orange with its selected icon and the other two white with plain
     * icons. Positions outside 0 to 2 change nothing.
     */
    private void selectTab(int position) {
        switch (position) {
            case 0:
                mFavoriteTxt.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
                mSearchTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
                mMapTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
                mFavoriteTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favourite_icon_selected, 0, 0);
                mSearchTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search_addr_icon, 0, 0);
                mMapTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_icon, 0, 0);
                break;
            case 1:
                mFavoriteTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
                mSearchTxt.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
                mMapTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
                mFavoriteTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favourite_icon, 0, 0);
                mSearchTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search_addr_icon_selected, 0, 0);
                mMapTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_icon, 0, 0);
                break;
            case 2:
                mFavoriteTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
                mSearchTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
                mMapTxt.setTextColor(ContextCompat.getColor(this, R.color.orange_color));
                mFavoriteTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favourite_icon, 0, 0);
                mSearchTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search_addr_icon, 0, 0);
                mMapTxt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_icon_selected, 0, 0);
                break;
            default:
                break;
        }
    }

    public class PlaceSelectPagerAdapter extends FragmentStatePagerAdapter {

        public PlaceSelectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three pages, matching the three tabs and the cases in selectTab.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment. Any position other than 0 or 1 gets the map page.
            if (position == 0) {
                SearchPlaceByFavoriteFragment f = new SearchPlaceByFavoriteFragment();
                f.setHub(IsHub);
                return f;
            } else if (position == 1) {
                return new SearchPlaceByNameFragment();
            } else
                return new SearchPlaceByMapFragment();
        }
    }
}

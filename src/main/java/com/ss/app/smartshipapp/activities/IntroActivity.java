/*
 * Entry screen shown before login: a four-page swipeable image carousel with a dot indicator, plus
 * login and register buttons. Both buttons start their screens for a result with request code 0,
 * and onActivityResult reads only the returned result code to close this screen and open either
 * profile editing or the main screen. Back must be pressed twice within two seconds to leave.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.CirclePageIndicator;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager mPager;
    private ImagePagerAdapter mPagerAdapter;
    private CirclePageIndicator mIndicator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        hideActionBar(true);

        mPager = (ViewPager)findViewById(R.id.pager);
        mPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.button_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button_register:
                intent = new Intent(IntroActivity.this, RegisterActivity.class);
                startActivityForResult(intent, 0);
                break;

            case R.id.button_login:
                intent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivityForResult(intent, 0);
                break;

            default:
                break;
        }
    }
    /**
     * Set by the first back press and cleared by a Runnable posted 2000 ms later; a second press
     * while it is still true exits.
     */
    private boolean doubleBackToExitPressedOnce;
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getText(R.string.double_back_to_exit), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }


    /**
     * Adapter for the viewPager.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Must match the four positions ImagePagerFragment maps to images.
         */
        private static final int NUM_PAGES = 4;

        public ImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Builds a new fragment for each position and passes the index through its arguments
         * bundle, which survives fragment recreation, rather than through a constructor.
         */
        @Override
        public Fragment getItem(int position) {

            ImagePagerFragment imageFragment = new ImagePagerFragment();
            Bundle args = new Bundle();
            args.putInt("Position", position);
            imageFragment.setArguments(args);


            return imageFragment;

        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 80 opens profile editing with IsRegistered set, code 81 opens the main screen, and
        // this screen finishes in both cases; any other code, such as a cancel, leaves it open.
        if (resultCode == 80) {
            finish();
            Intent intent = new Intent(IntroActivity.this, EditProfileActivity.class);
            intent.putExtra("IsRegistered", true);
            startActivity(intent);
        }
        if (resultCode == 81) {
            finish();
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    public static class ImagePagerFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView =  (ViewGroup) inflater.inflate(R.layout.fragment_intro, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
            // Positions outside 0 to 3 match no case and leave the image view as the layout set
            // it.
            int position = getArguments().getInt("Position");
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.intro_rating);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.intro_follow);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.intro_safe);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.intro_status);
                    break;
            }
            return rootView;
        }
    }

}

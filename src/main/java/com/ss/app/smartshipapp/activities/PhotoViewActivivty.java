/*
 * Full-screen gallery that takes a list of image URLs and a start index from the launching intent.
 * It shows one zoomable image per page in a ViewPager and links a circle indicator to the pager.
 * The adapter reads mUrls from the activity, so the list must be set before setAdapter is called.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.CirclePageIndicator;
import com.ss.app.smartshipapp.custom.TouchImageView;
import com.ss.app.smartshipapp.objects.CommonData;

import java.util.ArrayList;

public class PhotoViewActivivty extends BaseActivity {
    private ArrayList<String> mUrls;
    private CirclePageIndicator mIndicator;
    // Images View Pager & Adapter
    private ViewPager mPager;
    private ImagePagerAdapter mPagerAdapter;
    //MISC
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        mContext = PhotoViewActivivty.this;
        // This is null when the extra is absent, and the adapter then reports zero pages.
        mUrls = getIntent().getStringArrayListExtra("Images");
        setTextCenter("Bộ sưu tập ảnh");
        //Construct Images view pager
        mPager = (ViewPager) findViewById(R.id.photoPager);
        mPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        String pos = getIntent().getStringExtra("Pos");
        // "Pos" arrives as a string and must be a decimal integer, otherwise Integer.valueOf
        // throws NumberFormatException. A value past the last page is clamped by ViewPager.
        mPager.setCurrentItem(Integer.valueOf(pos), true);
        //Images Indicator
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
    }

    public static class ImagePagerFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated layout is only a container. The image view is built in code and added
            // to it even when there is no URL, which leaves an empty page.
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.photo_view_item, container, false);
            String url = getArguments().getString("Url");
            TouchImageView imageView = new TouchImageView(layout.getContext());
            if (url != null) {
                if (!url.isEmpty()) {
                    imageView.setMaxZoom(4f); // Thiết lập độ zoom cho ảnh

                    CommonData.getInstance().getImageLoader(layout.getContext()).displayImage(url, imageView);
                }
            }

            layout.addView(imageView);

            return layout;
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for pages that are out of view, so a large
     * gallery does not hold every image fragment alive.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh fragment, and its URL travels in the arguments bundle, which
            // survives recreation of the fragment.
            ImagePagerFragment pagerFragment = new ImagePagerFragment();
            Bundle args = new Bundle();
            args.putInt("Position", position);
            if (mUrls != null)
                args.putString("Url", mUrls.get(position));
            pagerFragment.setArguments(args);

            return pagerFragment;
        }

        @Override
        public int getCount() {
            if (mUrls != null)
                return mUrls.size();
            else
                return 0;
        }
    }
}

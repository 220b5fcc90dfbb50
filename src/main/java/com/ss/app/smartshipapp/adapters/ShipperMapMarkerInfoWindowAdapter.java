package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.model.ItemImage;
import com.ss.app.smartshipapp.model.UserImage;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.ShipperNearBy;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.viewModels.UserPictureViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Supplies the contents of a shipper marker's info window from the ShipperNearBy stored as the
 * marker tag. The last marker and shipper are kept in fields so the picture request callback can
 * update them.
 */
public class ShipperMapMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context mContext;
    private TextView mNameView;
    private TextView mDescView;
    private TextView mNumOrders;
    private TextView mTotalOrderLbl;
    private ImageView mVerifyPhone;
    private ImageView mVerifyEmail;
    private ImageView mVerifyFace;
    private RatingBar mRateView;
    private RoundedImageView mImageAvatar;
    private LinearLayout mRecyclerView;
    private TextView mTotalRateView;
    private GridImageListAdapter mRecyclerAdapter;
    private ShipperNearBy mShipper;
    private Marker mMarker;
    private boolean mIsGetImages;
    private ArrayList<ItemImage> mItems;

    public ShipperMapMarkerInfoWindowAdapter(Context context) {
        mContext = context;
        mIsGetImages = false;
        mItems = new ArrayList<>();
    }

    /**
     * Returning null keeps the map's default window frame, so the map goes on to call
     * getInfoContents for the inner view.
     */
    @Override
    public View getInfoWindow(final Marker marker) {
        mMarker = marker;
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // The tag must be a ShipperNearBy or this cast throws. A marker with no tag gets no custom
        // contents. Another shipper's window has not had its pictures fetched yet.
        if (marker.getTag() != mShipper) mIsGetImages = false;
        mShipper = (ShipperNearBy) marker.getTag();

        if (mShipper == null) return null;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.shipper_map_maker_info_window, null);

        mImageAvatar = (RoundedImageView) view.findViewById(R.id.roundedAvatar);
        mRecyclerView = (LinearLayout) view.findViewById(R.id.recyclerView);
        mRateView = (RatingBar) view.findViewById(R.id.ratingBar);
        mTotalRateView = (TextView) view.findViewById(R.id.numRating);
        mNameView = (TextView)view.findViewById(R.id.name);
        mDescView = (TextView)view.findViewById(R.id.shortDesc);

        mVerifyPhone = (ImageView) view.findViewById(R.id.verifyPhone);
        mVerifyEmail = (ImageView) view.findViewById(R.id.verifyEmail);
        mVerifyFace = (ImageView) view.findViewById(R.id.verifyFace);

        mNumOrders = (TextView) view.findViewById(R.id.numOrders);
        mTotalOrderLbl = (TextView) view.findViewById(R.id.totalOrderLbl);

        mNameView.setText(mShipper.getDisplayName());

        // Falls back to the short description when the full description is null or empty.
        String desc = "";
        if(mShipper.getDescription() != null && !mShipper.getDescription().isEmpty()) {
            desc = mShipper.getDescription();
        } else {
            desc = mShipper.getShortDesc();
        }
        mDescView.setText(desc);
        mTotalRateView.setText(String.format("(%d)", mShipper.getTotalRates()));
        mNumOrders.setText(String.format("(%d) đơn", mShipper.getTotalOrders()));
        mRateView.setRating(mShipper.getRate());
        if(mShipper.isLinkedFacebook()) {
            mVerifyFace.setImageResource(R.drawable.facebook_enable);
        }
        if(mShipper.isVerifiedEmail()) {
            mVerifyEmail.setImageResource(R.drawable.email_enable);
        }
        if(mShipper.isVerifiedPhone()){
            mVerifyPhone.setImageResource(R.drawable.phone_icon);
        }
        // User type 1 gets the da_giao label. Every other type gets the total created label.
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SELLER) {
            mTotalOrderLbl.setText(mContext.getString(R.string.da_giao));
        } else {
            mTotalOrderLbl.setText(mContext.getString(R.string.total_created_order));
        }

        String urlString = mShipper.getPictureUrl();
        CommonData.getInstance().getImageLoader(mContext).displayImage(urlString, mImageAvatar);

        // Null images means the pictures have not been fetched yet. An empty array means they were
        // fetched and there are none, and showImage then leaves the strip empty.
        if (mShipper.getImages() == null)
            getUserPicture();
        else
            // nhiều hơn 4 thì hiện 4 sau + (số ảnh còn lại)
            // không có thì ẩn hết đi
            showImage();

        // The map draws the info window once as a static image, so later changes to the view are
        // not visible. After 2000 ms the window is hidden and shown again, which runs
        // getInfoContents again with any images loaded by then. The flag stored back on the tag
        // limits this redraw to once per shipper; it is stored on this window's shipper, even if
        // another marker's window opened meanwhile.
        if (!mShipper.isShownBefore()) {
            final ShipperNearBy shipper = mShipper;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shipper.setShownBefore(true);
                    marker.setTag(shipper);

                    // hide info window and show again
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            }, 2000);

        }

        return view;
    }

    private void getUserPicture() {
        // Set only on success, and cleared when another shipper's window opens. A failed request is
        // tried again on the next getInfoContents call. The reply is stored on the shipper and
        // marker it was asked for, even if another marker's window opened meanwhile.
        if (mIsGetImages) return;
        final ShipperNearBy shipper = mShipper;
        final Marker marker = mMarker;
        String getUserPictureUrl = "https://api.example/api/Account/GetUserPicture/";
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("UserId", String.valueOf(mShipper.getUserId())));

        new HttpRequest().getDataWithAuthTokenSync(mContext, getUserPictureUrl, params, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                mIsGetImages = true;
                UserPictureViewModel userPictureViewModel = new Gson().fromJson(object.toString(), UserPictureViewModel.class);
                // Storing the images on the shipper and the tag makes the next redraw take the
                // showImage path instead of requesting again.
                shipper.setImages(userPictureViewModel.getPictures());
                marker.setTag(shipper);
                showImage();
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void showImage() {
        mRecyclerView.removeAllViews();
        UserImage[] images = mShipper.getImages();
        if (images == null || images.length == 0) return;
        // At most 4 thumbnails. For example, 7 images show 4, and the fourth is overlaid with
        // "+3".
        int maxCount = images.length > 4 ? 4 : images.length;
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < maxCount; i++) {
            View parent = mInflater.inflate(R.layout.user_image_item, null);
            ImageView pictureView = (ImageView) parent.findViewById(R.id.pictureView);
            TextView countView = (TextView) parent.findViewById(R.id.tvCount);
            CommonData.getInstance().getImageLoader(mContext).displayImage(images[i].getUrl(), pictureView);
            if (images.length > 4 && i == maxCount - 1) {
                countView.setVisibility(View.VISIBLE);
                int remain = images.length - maxCount;
                String txt = "+" + String.valueOf(remain);
                countView.setText(txt);
                countView.setTextSize(16);
            }

            // 80 and 80 are the width and height in pixels of each thumbnail's layout params.
            mRecyclerView.addView(parent, 80, 80);
        }
    }
}

/*
 * Builds the "more" tab: a menu of rows that each open another screen, topped by a header showing
 * a user's profile. The user comes from the CommonData cache when present, otherwise from the
 * server by id in loadInfo. Either path ends in updateInfo, which fills the header and picks the
 * state of the shipper-group row. That row leads to registerTrustShipper, which joins or leaves
 * the group and writes the new shipper type to both mCurrentInfo and the cached user so the two
 * stay in step. Settings and profile are opened for a result, and onActivityResult sends the user
 * to the intro screen on result code 78.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row containers from the layout; each is wired to this fragment's onClick, which dispatches
     * on the view id.
     */
    LinearLayout mShippers, mAccount, mNoti, mHelp, mHeader, mSetting, mFeedback, mBuyingSS, mSaleOff;
    private LinearLayout mGuide, mNews, mNearby, mCheckPhot, mQrReader, mShipperParent, mPrivacy;
    private Context mContext;
    private ImageView mShipperIc, mShipperTypeIc;
    private ImageView mVerifyPhone, mVerifyEmail, mVerifyFace;
    private TextView mRegisterTv, mShipperTypeTv, mNearbyText, mAccountText;
    private RoundedImageView mRoundedAvatar;
    private TextView mName, mNumber;
    private RatingBar mRatingBar;
    private ImageView mImageUserType;
    /**
     * User whose details fill the header, either the cached CommonData user or the result of
     * loadInfo; it stays null until one of those sets it.
     */
    private User mCurrentInfo;
    /**
     * Taken from MainActivity at creation; it stays 0 under any other host, and loadInfo then
     * fetches nothing.
     */
    private long mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Only a MainActivity host supplies the user id, so any other host leaves mUserId at 0.
        if (mContext instanceof MainActivity) {
            mUserId = ((MainActivity) mContext).getCurrentUserId();
        }
    }

    @Override
    protected void findViews(View contentView) {
        // Looks up each view, registers the click listener and sets the starting visibility before
        // showing the user, so every field updateInfo touches is assigned by the time it runs.
        mHeader = (LinearLayout) contentView.findViewById(R.id.headerLayout);
        mHeader.setOnClickListener(this);

        mQrReader = (LinearLayout) contentView.findViewById(R.id.qr_reader_row);
        mQrReader.setOnClickListener(this);

        mNearby = (LinearLayout) contentView.findViewById(R.id.nearby_row);
        mNearby.setOnClickListener(this);
        mNearbyText = (TextView) contentView.findViewById(R.id.userNearbyText);
        // A shipper never sees the nearby-users row.
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) {
            mNearby.setVisibility(View.GONE);
        }

        mCheckPhot = (LinearLayout) contentView.findViewById(R.id.check_phot_row);
        mCheckPhot.setOnClickListener(this);

        mBuyingSS = (LinearLayout) contentView.findViewById(R.id.buy_ss_row);
        mBuyingSS.setOnClickListener(this);

        mSaleOff = (LinearLayout) contentView.findViewById(R.id.sale_off_row);
        mSaleOff.setOnClickListener(this);

        mNoti = (LinearLayout) contentView.findViewById(R.id.noti_row);
        mNoti.setOnClickListener(this);

        mHelp = (LinearLayout) contentView.findViewById(R.id.help_row);
        mHelp.setOnClickListener(this);

        mGuide = (LinearLayout) contentView.findViewById(R.id.guide_row);
        mGuide.setOnClickListener(this);

        mPrivacy = (LinearLayout) contentView.findViewById(R.id.privacy_row);
        mPrivacy.setOnClickListener(this);

        mNews = (LinearLayout) contentView.findViewById(R.id.news_row);
        mNews.setOnClickListener(this);

        mFeedback = (LinearLayout) contentView.findViewById(R.id.feed_back_row);
        mFeedback.setOnClickListener(this);

        mSetting = (LinearLayout) contentView.findViewById(R.id.setting_row);
        mSetting.setOnClickListener(this);

        mShippers = (LinearLayout) contentView.findViewById(R.id.shippers_row);
        mShipperParent = (LinearLayout) contentView.findViewById(R.id.mShipper);

        mAccount = (LinearLayout) contentView.findViewById(R.id.external_row);
        mAccount.setOnClickListener(this);
        mAccountText = (TextView) contentView.findViewById(R.id.external_account_text);

        // The donate row is not kept in a field; its click is matched by id in onClick.
        contentView.findViewById(R.id.donate_row).setOnClickListener(this);

        // Both shipper rows start hidden; updateInfo reveals them only for the user and shipper
        // types that use them.
        mShipperParent.setVisibility(View.GONE);
        mShippers.setOnClickListener(this);
        mShippers.setVisibility(View.GONE);

        mRegisterTv = (TextView) contentView.findViewById(R.id.register_trust_text);
        mShipperTypeTv = (TextView) contentView.findViewById(R.id.shipperType);
        mShipperIc = (ImageView) contentView.findViewById(R.id.shipper_ic);
        mShipperTypeIc = (ImageView) contentView.findViewById(R.id.shipperTypeIC);

        mRoundedAvatar = (RoundedImageView) contentView.findViewById(R.id.roundedAvatar);
        mName = (TextView) contentView.findViewById(R.id.name);
        mRatingBar = (RatingBar) contentView.findViewById(R.id.ratingBar);
        mImageUserType = (ImageView) contentView.findViewById(R.id.imageIconType);

        mNumber = (TextView) contentView.findViewById(R.id.userNoTv);
        mVerifyPhone = (ImageView) contentView.findViewById(R.id.verifyPhone);
        mVerifyEmail = (ImageView) contentView.findViewById(R.id.verifyEmail);
        mVerifyFace = (ImageView) contentView.findViewById(R.id.verifyFace);

        // The cached user saves a request; without it loadInfo fetches asynchronously and the
        // header stays unfilled until the response arrives.
        if (!CommonData.getInstance().hasUserInfo()) {
            loadInfo();
        } else {
            mCurrentInfo = CommonData.getInstance().getUser();
            updateInfo();
        }
    }

    @Override
    public void onClick(View view) {
        // Each row is matched by its view id; any id not listed here is ignored.
        switch (view.getId()) {
            case R.id.feed_back_row:
                startActivity(new Intent(mContext, FeedbackActivity.class));
                break;

            case R.id.nearby_row:
                startActivity(new Intent(mContext, UserNearbyActivity.class));
                break;

            case R.id.buy_ss_row:
                startActivity(new Intent(mContext, PaymentActivity.class));
                break;

            case R.id.check_phot_row:
                startActivity(new Intent(mContext, CheckPhotActivity.class));
                break;

            case R.id.qr_reader_row:
                startActivity(new Intent(mContext, QrReaderActivity.class));
                break;

            case R.id.sale_off_row:
                startActivity(new Intent(mContext, PromotionActivity.class));
                break;

            case R.id.external_row:
                startActivity(new Intent(mContext, ExternalAccountActivity.class));
                break;

            case R.id.help_row:
                startActivity(new Intent(mContext, SupportActivity.class));
                break;

            case R.id.guide_row:
                // The guide, privacy and news rows open the same PolicyActivity and differ only in
                // the page passed as the Url extra.
                Intent guideIntent = new Intent(mContext, PolicyActivity.class);
                guideIntent.putExtra("Url", "http://service.example/pages/huong-dan");
                startActivity(guideIntent);
                break;

            case R.id.privacy_row:
                Intent privacyIntent = new Intent(mContext, PolicyActivity.class);
                privacyIntent.putExtra("Url", "http://service.example/pages/dieu-khoan");
                startActivity(privacyIntent);
                break;

            case R.id.news_row:
                Intent newsIntent = new Intent(mContext, PolicyActivity.class);
                newsIntent.putExtra("Url", "http://service.example/pages/tin-tuc");
                startActivity(newsIntent);
                break;

            case R.id.noti_row:
                startActivity(new Intent(mContext, NotificationActivity.class));
                break;

            case R.id.setting_row:
                // Opened for a result with request code 0 so onActivityResult can react to a
                // result code of 78.
                startActivityForResult(new Intent(mContext, SettingActivity.class), 0);
                break;

            case R.id.shippers_row:
                // A seller, or a parent shipper, opens the shipper list: a seller's favourite
                // shippers, otherwise the trusted shippers. Any other combination gets a confirm
                // dialog that either leaves the group (a child shipper) or asks to join.
                if (mCurrentInfo.getUserType() == User.USER_TYPE_SELLER || mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_PARENT) {
                    Intent intent = new Intent(mContext, FavoriteShipperActivity.class);
                    // A seller gets the favourite-friend list and a parent shipper the trusted
                    // list.
                    intent.putExtra("ShipperType", mCurrentInfo.getUserType() == User.USER_TYPE_SELLER ? User.FAVORITE_FRIEND_SHIPPER : User.FAVORITE_TRUST_SHIPPER);
                    startActivity(intent);
                } else {
                    // The message matches what the confirm callback will do: a child shipper is
                    // asked about leaving, anyone else about joining.
                    String message = getString(mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD ? R.string.noti_leave_trust_ship : R.string.noti_ask_register_trust_shipper);
                    Utility.showMessageConfirm(mContext, 0, message, 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Runs only when the user confirms, and the child check is made again
                            // at that moment.
                            registerTrustShipper(mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD);
                        }
                    });
                }
                break;

            case R.id.headerLayout:
                // The header can be tapped before loadInfo returns, so a tap with no user loaded
                // does nothing.
                if (mCurrentInfo == null)
                    return;
                Intent profileActivity = new Intent(mContext, ProfileActivity.class);
                profileActivity.putExtra("UserId", mCurrentInfo.getUserId());
                startActivityForResult(profileActivity, 0);
                break;
            case R.id.donate_row:
                // Opens the payment page in whichever app handles ACTION_VIEW for it, such as a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
                startActivity(intent);
                break;
        }
    }

    /**
     * Sends a join or leave request for the trusted-shipper group and updates the shipper row to
     * match. Joining is refused locally unless both phone and email are verified; leaving has no
     * such check. The request body carries no fields, so only the endpoint chosen by isLeaving
     * tells join from leave.
     */
    private void registerTrustShipper(final boolean isLeaving) {
        if (!isLeaving) {
            if (!mCurrentInfo.isVerifiedPhone() || !mCurrentInfo.isVerifiedEmail()) {
                Utility.showErrorDialog(getString(R.string.noti_xac_minh_tk), "");
                return;
            }
        }

        final JSONObject jsonObject = new JSONObject();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.postDataWithAuthToken(mContext, false, isLeaving ? "https://service.example/api/TrustShipper/LeaveFromTrustShipper" : "https://service.example/api/TrustShipper/RequestTrustShipper", jsonObject, new ResponseHandler() {

            @Override
            public void onSuccess(int code, JSONObject response) {
                Utility.showErrorDialog(getString(isLeaving ? R.string.leave_trust_ship_group_success :
                        R.string.register_trust_ship_group_success), "");
                if (!isLeaving) {
                    mShippers.setVisibility(View.GONE);
                    // After a join request the type becomes SHIPPER_TYPE_REQUESTED_TRUST. updateInfo()
                    // does not show the shipper row for it unless the user is a seller.
                    mCurrentInfo.setShipperType(User.SHIPPER_TYPE_REQUESTED_TRUST);
                    // The cached user is changed too, so a later findViews that reads CommonData
                    // shows the new state without another request.
                    CommonData.getInstance().getUser().setShipperType(User.SHIPPER_TYPE_REQUESTED_TRUST);
                } else {
                    // After leaving, the row becomes the join prompt only if the user would pass
                    // the join check above; otherwise it is hidden.
                    if (mCurrentInfo.isVerifiedPhone() && mCurrentInfo.isVerifiedEmail()) {
                        mShipperIc.setImageResource(R.drawable.trust_shipper);
                        mRegisterTv.setText(R.string.register_trust_ship_group);
                    } else {
                        mShippers.setVisibility(View.GONE);
                    }

                    // The parent/child badge no longer applies once the type is SHIPPER_TYPE_NONE.
                    mShipperParent.setVisibility(View.GONE);
                    mCurrentInfo.setShipperType(User.SHIPPER_TYPE_NONE);
                    CommonData.getInstance().getUser().setShipperType(User.SHIPPER_TYPE_NONE);
                }
            }

            @Override
            public void onFailure(int status, String message) {
                Utility.showErrorDialog(message, getString(R.string.error_occus));
            }
        });
    }

    /**
     * Fetches the first page of the user's info by mUserId, parses the UserInfo object with Gson
     * into mCurrentInfo and then calls updateInfo. TotalRecords sits at the top level of the
     * response rather than inside UserInfo, so it is set separately. A parse error is only logged,
     * which leaves the header empty.
     */
    private void loadInfo() {
        if (mUserId == 0) {
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("UserId", mUserId);
            params.put("PageIndex", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest request = new HttpRequest();
        request.postDataWithAuthToken(mContext, true, "https://service.example/api/Account/GetUserInfo", params, new ResponseHandler() {

            @Override
            public void onSuccess(int code, JSONObject response) {
                try {
                    String data = response.getJSONObject("UserInfo").toString();
                    Gson gson = new Gson();
                    mCurrentInfo = gson.fromJson(data, User.class);
                    mCurrentInfo.setTotalRecords(response.getInt("TotalRecords"));
                    updateInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int status, String message) {
                Utility.showErrorDialog(message, getString(R.string.error_occus));
            }
        });
    }

    /**
     * Copies mCurrentInfo onto the header and rows. Row visibility and the verification icons are
     * only switched on here, never reset, so calling it again with fewer flags set leaves earlier
     * states in place.
     */
    private void updateInfo() {
        mName.setText(mCurrentInfo.getDisplayName());
        if (mCurrentInfo.getUserType() == User.USER_TYPE_SELLER || mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_PARENT || mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD) {
            mShippers.setVisibility(View.VISIBLE);
        }
        // The number is made selectable so the user can copy it.
        mNumber.setText(mCurrentInfo.getNumber().toLowerCase());
        mNumber.setPaintFlags(mNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mNumber.setTextIsSelectable(true);
        // The avatar goes straight into the rounded view; the same picture is loaded again below
        // as a bitmap for the blurred header background.
        CommonData.getInstance().getImageLoader(getContext()).displayImage(mCurrentInfo.getPictureUrl(), mRoundedAvatar);
        mRatingBar.setRating(mCurrentInfo.getRate());


        if (mCurrentInfo.getUserType() == User.USER_TYPE_SELLER) {
            mImageUserType.setImageResource(R.drawable.seller_icon);
        }

        if (mCurrentInfo.getUserType() == User.USER_TYPE_SHIPPER) {
            mImageUserType.setImageResource(R.drawable.shipper_icon);
        }

        if (mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_PARENT || mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD) {
            if (mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD) {
                // Only a child shipper changes the label, colour and icon; a parent keeps the
                // layout's own values and just gets the badge container shown.
                mShipperTypeTv.setText(R.string.nhan_vien);
                mShipperTypeTv.setTextColor(ContextCompat.getColor(mContext, R.color.shipper_employee_color));
                mShipperTypeIc.setImageResource(R.drawable.employee_shipper);
            }
            mShipperParent.setVisibility(View.VISIBLE);
        }

        // When the shown user is not the cached current user, the action bar title becomes that
        // user's name, or the email if the name is empty.
        if (mCurrentInfo.getUserId() != CommonData.getInstance().getUser().getUserId()) {
            if (mCurrentInfo.getName().isEmpty())
                baseActivity.setTextCenter(mCurrentInfo.getEmail());
            else
                baseActivity.setTextCenter(mCurrentInfo.getName());
        }

        if (mCurrentInfo.isLinkedFacebook()) {
            mVerifyFace.setImageResource(R.drawable.facebook_enable);
        }

        if (mCurrentInfo.isVerifiedEmail()) {
            mVerifyEmail.setImageResource(R.drawable.email_enable);
        }

        if (mCurrentInfo.isVerifiedPhone()) {
            mVerifyPhone.setImageResource(R.drawable.phone_icon);
        }

        // Three states share the shipper row: manage shippers (a seller or a parent shipper),
        // leave the group (a child shipper), or join it (a shipper with SHIPPER_TYPE_NONE).
        if (mCurrentInfo.getUserType() == User.USER_TYPE_SELLER || mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_PARENT) {
            mShipperIc.setImageResource(mCurrentInfo.getUserType() == User.USER_TYPE_SELLER ?
                    R.drawable.fav_shipper_menu : R.drawable.shipper_management);
            mRegisterTv.setText(R.string.quan_ly_shipper);
        } else if (mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD) {
            mShipperIc.setImageResource(R.drawable.left_icon);
            mRegisterTv.setText(R.string.leave_from_trust_shipper);
        } else if (mCurrentInfo.getUserType() == User.USER_TYPE_SHIPPER && mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_NONE) {
            // This is the only branch that shows the row for SHIPPER_TYPE_NONE, because the
            // visibility check at the top covers only sellers, parents and children.
            mShippers.setVisibility(View.VISIBLE);
            mShipperIc.setImageResource(R.drawable.trust_icon);
            mRegisterTv.setText(R.string.register_trust_ship_group);
        }

        if (mCurrentInfo.getPictureUrl() != null) {
            CommonData.getInstance().getImageLoader(mContext).loadImage(mCurrentInfo.getPictureUrl(), new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmapImg) {
                    if (bitmapImg == null) return;

                    Bitmap bitmap;
                    // The blur runs only on API 16 and above; older devices get the image
                    // unblurred.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        bitmap = Utility.fastblur(bitmapImg, 5, mContext);
                    else bitmap = bitmapImg;
                    // Measuring with spec 0, which is unspecified, gives the header's natural size
                    // even before layout has run.
                    mHeader.measure(0, 0);
                    int viewWidth = mHeader.getMeasuredWidth();
                    int viewHeight = mHeader.getMeasuredHeight();

                    // Crop the middle of the image to the header's aspect ratio
                    int imgWidth = bitmap.getWidth();
                    int imgHeight = bitmap.getHeight();
                    // First tries the full image width with the height the header's ratio implies.
                    // Example: header 1080x360 and image 900x900 give newHeight 360*900/1080 =
                    // 300, which is not above 900, so 300 rows are cut starting at y = (900-300)/2
                    // = 300.
                    int newHeight = viewHeight * imgWidth / viewWidth;
                    int newWidth = imgWidth;
                    // An image wider than the header keeps its full height and loses its sides
                    // instead. Example: header 1080x360, image 900x200 gives newWidth
                    // 1080*200/360 = 600, cropped from x = (900-600)/2 = 150.
                    if (newHeight > imgHeight) {
                        newWidth = viewWidth * imgHeight / viewHeight;
                        newHeight = imgHeight;
                    }

                    // Each offset is half the surplus on its axis, so the crop is centred, and on
                    // the axis kept whole the offset is 0.
                    Bitmap cropped = Bitmap.createBitmap(bitmap, (imgWidth - newWidth) / 2, (imgHeight - newHeight) / 2, newWidth, newHeight);
                    // setBackground exists from API 16; earlier versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mHeader.setBackground(new BitmapDrawable(mContext.getResources(), cropped));
                    } else {
                        mHeader.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), cropped));
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_more;
    }

    @Override
    protected void configActionBar() {
        baseActivity.initActionBar();
        // This default title may later be replaced in updateInfo when another user's profile is
        // shown.
        baseActivity.setTextCenter(getString(R.string.more_tab_header));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 78 from settings or profile, both opened with request code 0, closes the
        // host activity and starts IntroActivity from the application context.
        if (resultCode == 78) {
            getActivity().finish();
            startActivity(new Intent(mContext.getApplicationContext(), IntroActivity.class));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows a user's profile: name, rating, order count, address, verification badges, reviews, up to
 * five photos in an asymmetric grid and, for the signed-in user, their credit in the action bar.
 * Whose profile it is comes from the "UserId" extra of the hosting activity's intent, read once in
 * onCreate. findViews binds the views and, on first load, calls loadInfo and getCredit; when the
 * view is built again it redraws from the cached User and review adapter, with isLoaded choosing
 * between the two. Network callbacks write shared fields and views, so updateInfo checks isAdded
 * before touching them.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ss.app.smartshipapp.Assymetric.AsymmetricRecyclerView;
import com.ss.app.smartshipapp.Assymetric.AsymmetricRecyclerViewAdapter;
import com.ss.app.smartshipapp.Assymetric.SpacesItemDecoration;
import com.ss.app.smartshipapp.Assymetric.Utils;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.GridImageListAdapter;
import com.ss.app.smartshipapp.adapters.ListReviewAdapter;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.model.ItemImage;
import com.ss.app.smartshipapp.model.UserImage;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.RateHistory;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;
import com.ss.app.smartshipapp.viewModels.UserPictureViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout mContainer;
	private RoundedImageView mRoundedAvatar;
	private Context mContext;
	private AsymmetricRecyclerView mRecyclerView;
	private GridImageListAdapter mRecyclerAdapter;
	private TextView mName;
	private RatingBar mRatingBar;
	private TextView mNumRating;
	private TextView mNumOrders;
	private TextView mAddress;
	private ListView mListView;
	private ListReviewAdapter mReviewAdapter;
	private RateHistory[] mRateHistories;
	/**
	 * Id of the profile being shown; it is compared with the signed-in user's id to decide
	 * own-profile behaviour such as the payment entry, credit display, title and edit on header
	 * tap.
	 */
	private long mUserId;
	private int mHeaderWidth;
	private User mCurrentInfo;
	private LinearLayout mHeaderLayout;
	private int mHeaderHeight;
	private ImageView mImageUserType;
	private TextView mShortDesc, mTextDesc;
	private ImageView mVerifyPhone, mVerifyEmail, mVerifyFace;
	/**
	 * Set only after loadInfo's success handler has parsed everything; while false, findViews
	 * requests info and credit again instead of redrawing from cache.
	 */
	boolean isLoaded;
	private TextView mUserNo;
	/**
	 * Sent as PageIndex with the info request and only ever set to 1 here.
	 */
	private int mPageIndex;
	/**
	 * Grid items rebuilt by setData and handed to GridImageListAdapter.
	 */
	private List<ItemImage> mItems;
	private TextView mTotalOrderLbl;
	private LinearLayout mShipperManager;
	private TextView mShipperTypeTv;
	private ImageView mShipperIc;
	/**
	 * Every picture from the last picture response, not capped at five like the grid items.
	 */
	private UserImage[] mPictures;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mUserId = 0;
		isLoaded = false;
		// Falls back to 0 when the hosting intent has no UserId extra.
		mUserId = getActivity().getIntent().getLongExtra("UserId", 0);
		mPageIndex = 1;
		mItems = new ArrayList<>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void findViews(View v) {
		// Without a signed-in user no view is bound, so none of the loading or click wiring below
		// happens.
		if (!CommonData.getInstance().hasUserInfo()) {
			return;
		}
		initViews(v);
		// isLoaded is false on first creation and after a failed parse; once info has arrived, a
		// rebuilt view is filled from mCurrentInfo and the existing review adapter without another
		// request.
		if (!isLoaded) {
			loadInfo();
			getCredit();
		} else {
			updateInfo();
			mListView.setAdapter(mReviewAdapter);
			mContainer.setVisibility(View.VISIBLE);
		}
		getUserPicture();
	}

	@Override
	protected void configActionBar() {
		baseActivity.initActionBar();
		baseActivity.setTextCenter(getString(R.string.header_profile));
		// Own profile gets the my_information title instead; when viewing someone else, updateInfo
		// later replaces the title with that user's name or email.
		if (mUserId == CommonData.getInstance().getUser().getUserId())
			baseActivity
					.setTextCenter(mContext.getString(R.string.my_information));
	}

	private void initViews(View v) {
		mContainer = (LinearLayout) v.findViewById(R.id.container);
		mRoundedAvatar = (RoundedImageView) v.findViewById(R.id.roundedAvatar);
		mRecyclerView = (AsymmetricRecyclerView) v
				.findViewById(R.id.recyclerView);
		mName = (TextView) v.findViewById(R.id.name);
		mRatingBar = (RatingBar) v.findViewById(R.id.ratingBar);
		mNumRating = (TextView) v.findViewById(R.id.numRating);
		mNumOrders = (TextView) v.findViewById(R.id.numOrders);
		mTotalOrderLbl = (TextView) v.findViewById(R.id.totalOrderLabel);
		mAddress = (TextView) v.findViewById(R.id.address);
		mListView = (ListView) v.findViewById(R.id.listReviews);
		mHeaderLayout = (LinearLayout) v.findViewById(R.id.headerLayout);
		mShipperManager = (LinearLayout) v.findViewById(R.id.mShipper);
		mHeaderLayout.setOnClickListener(this);
		mImageUserType = (ImageView) v.findViewById(R.id.imageIconType);

		mListView.setEmptyView(v.findViewById(R.id.empty_list_item));
		mShortDesc = (TextView) v.findViewById(R.id.shortDesc);
		mTextDesc = (TextView) v.findViewById(R.id.textDesc);
		mVerifyPhone = (ImageView) v.findViewById(R.id.verifyPhone);
		mVerifyEmail = (ImageView) v.findViewById(R.id.verifyEmail);
		mVerifyFace = (ImageView) v.findViewById(R.id.verifyFace);
		mUserNo = (TextView) v.findViewById(R.id.userNoTv);
		// OR-ing the flag keeps the existing paint flags and adds an underline.
		mUserNo.setPaintFlags(mUserNo.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		mUserNo.setTextIsSelectable(true);

		// Payment entry and its arrow are active only on the signed-in user's own profile;
		// otherwise both are removed from the layout.
		if (mUserId == CommonData.getInstance().getUser().getUserId()) {
			v.findViewById(R.id.pay_money).setOnClickListener(this);
			v.findViewById(R.id.forward_ic).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.pay_money).setVisibility(View.GONE);
			v.findViewById(R.id.forward_ic).setVisibility(View.GONE);
		}
		mShipperTypeTv = (TextView) v.findViewById(R.id.shipperType);
		mShipperIc = (ImageView) v.findViewById(R.id.shipperTypeIC);

	}

	/**
	 * Requests the profile's pictures with UserId as a parameter and, when at least one comes
	 * back, builds the grid: the column count is the number of items setData kept (at most five),
	 * while the adapter also gets the full picture count and every URL. An empty result leaves the
	 * grid untouched and failures are ignored.
	 */
	private void getUserPicture() {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("UserId", String
				.valueOf(mUserId)));
		HttpRequest request = new HttpRequest();
		request.getDataWithAuthTokenSync(mContext, "https://delivery.example/api/Account/GetUserPicture/",
				nameValuePairs, new ResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						UserPictureViewModel result = new Gson().fromJson(
								response.toString(), UserPictureViewModel.class);
						mPictures = result.getPictures();
						ArrayList<String> items = new ArrayList<>();
						// URLs of all pictures, including those beyond the five shown as grid
						// items.
						for (int i = 0; i < mPictures.length; i++) {
							items.add(mPictures[i].getUrl());
						}
						if (mPictures.length > 0) {
							int columnCount = setData(mPictures);
							mRecyclerView.isAllowReordering();
							mRecyclerAdapter = new GridImageListAdapter(
									mItems, 5, mPictures.length, items);
							mRecyclerView.setRequestedColumnCount(columnCount);
							mRecyclerView
									.setRequestedHorizontalSpacing(Utils
											.dpToPx(mContext, 3));
							mRecyclerView.addItemDecoration(new SpacesItemDecoration(3));
							AsymmetricRecyclerViewAdapter<ItemImage> asymmetricAdapter = new AsymmetricRecyclerViewAdapter<ItemImage>(
									mContext, mRecyclerView, mRecyclerAdapter);
							mRecyclerView.setAdapter(asymmetricAdapter);
							// Refresh the grid again shortly after it is attached
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mRecyclerAdapter.notifyDataSetChanged();
								}
							}, 100);
						}
					}

					@Override
					public void onFailure(int statusCode, String error) {

					}
				});

	}

	/**
	 * Replaces mItems with one ItemImage per picture up to five, numbered from 1 and using the
	 * picture URL for both image fields; for 7 pictures it adds items 1 to 5 and returns 5, for 3
	 * it returns 3.
	 */
	private int setData(UserImage[] pictures) {
		mItems.clear();
		int count = pictures.length <=5? pictures.length :5;
		for (int i = 0; i < count; i++) {
			UserImage image = pictures[i];
			ItemImage item = new ItemImage((i + 1), image.getUrl(),
					image.getUrl());
			mItems.add(item);
		}
		return count;
	}

	/**
	 * Hides the content until the response is parsed, then fills the header through updateInfo and
	 * the review list from UserInfo.RateHistories. TotalRecords is read from the top level of the
	 * response, not from UserInfo, and stored on the User for the rating count. A JSONException
	 * leaves the container hidden and isLoaded false; a request failure shows an error dialog.
	 */
	private void loadInfo() {
		mContainer.setVisibility(View.GONE);
		JSONObject params = new JSONObject();
		try {
			params.put("UserId", mUserId);
			params.put("PageIndex", mPageIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequest request = new HttpRequest();
		request.postDataWithAuthToken(mContext, true,
				"https://delivery.example/api/Account/GetUserInfo", params,
				new ResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						try {
							JSONObject userInfo = response
									.getJSONObject("UserInfo");
							String result = userInfo.toString();
							Gson gson = new Gson();
							mCurrentInfo = gson.fromJson(result, User.class);
							mCurrentInfo.setTotalRecords(response
									.getInt("TotalRecords"));

							updateInfo();

							GsonBuilder gsonBuilder = new GsonBuilder();
							gson = gsonBuilder.create();
							String ratingInfo = userInfo.getJSONArray(
									"RateHistories").toString();
							mRateHistories = gson.fromJson(ratingInfo,
									RateHistory[].class);
							mReviewAdapter = new ListReviewAdapter(mContext,
									mRateHistories);
							mListView.setAdapter(mReviewAdapter);
							mContainer.setVisibility(View.VISIBLE);
							isLoaded = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String error) {
						Utility.showErrorDialog(error,
								getString(R.string.error_occus));
					}

				});
	}

	/**
	 * Only on the signed-in user's own profile: shows the stored credit cast to int, so the
	 * fraction is dropped (1234.9 becomes "1234 " plus the xu string), in the left action bar text
	 * with a background, 10 dp horizontal and 5 dp vertical padding and orange text.
	 */
	private void updateCredit() {
		if (mUserId == CommonData.getInstance().getUser().getUserId()) {
			baseActivity.showTextLeft((int)CommonData.getInstance()
					.getCredit()+ " " + getString(R.string.xu));
			baseActivity.getTextBarLeft().setBackgroundResource(
					R.drawable.buyer_contact);
			int padding = Utility.convertDpToPixel(10, mContext);
			baseActivity.getTextBarLeft().setPadding(padding, padding / 2,
					padding, padding / 2);
			baseActivity.getTextBarLeft().setTextColor(
					ContextCompat.getColor(mContext, R.color.orange_color));
		}
	}

	/**
	 * Posts an empty body and stores the returned Credit in CommonData before updateCredit reads
	 * it back; it runs for any profile, but updateCredit displays it only on one's own. Failures
	 * are ignored.
	 */
	private void getCredit() {
		HttpRequest request = new HttpRequest();
		request.postDataWithAuthToken(mContext, true,
				"https://delivery.example/api/Account/GetCredit", new JSONObject(),
				new ResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						try {
							CommonData.getInstance().setCredit(
									response.getDouble("Credit"));
							updateCredit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String error) {
					}

				});
	}

	/**
	 * Copies mCurrentInfo into the views; it is called from the info callback and on view rebuild,
	 * so the isAdded check keeps a detached fragment from touching views or resources.
	 */
	private void updateInfo() {
		if (!isAdded())
			return;
		mName.setText(mCurrentInfo.getName());
		String shortDesc = mCurrentInfo.getShortDesc();
		if (shortDesc == null || shortDesc.isEmpty()) {
			mShortDesc.setVisibility(View.GONE);
		} else {
			mShortDesc.setVisibility(View.VISIBLE);
		}
		// Text is set even when the view is hidden, so an old value is replaced.
		mShortDesc.setText(shortDesc);
		CommonData.getInstance().getImageLoader(mContext)
				.displayImage(mCurrentInfo.getPictureUrl(), mRoundedAvatar);
		mRatingBar.setRating(mCurrentInfo.getRate());
		mNumRating.setText("(" + mCurrentInfo.getTotalRecords() + ")");
		mAddress.setText(mCurrentInfo.getWorkingAddress());

		mNumOrders.setText(mCurrentInfo.getTotalOrders()
				+ mContext.getString(R.string.don_hang));
		mUserNo.setText(mCurrentInfo.getNumber());
		// Seller and shipper change only the icon and order label; other user types keep the
		// layout defaults.
		if (mCurrentInfo.getUserType() == User.USER_TYPE_SELLER) {
			mImageUserType.setImageResource(R.drawable.seller_icon);
			mTotalOrderLbl.setText(R.string.total_created_order);
		}
		if (mCurrentInfo.getUserType() == User.USER_TYPE_SHIPPER) {
			mImageUserType.setImageResource(R.drawable.shipper_icon);
			mTotalOrderLbl.setText(getString(R.string.so_don_da_giao));
		}
		// Parent and child shippers both show the shipper block; only a child changes its icon,
		// label and colour.
		if (mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_PARENT
				|| mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD) {
			mShipperManager.setVisibility(View.VISIBLE);
			if (mCurrentInfo.getShipperType() == User.SHIPPER_TYPE_CHILD) {
				mShipperIc.setImageResource(R.drawable.employee_shipper);
				mShipperTypeTv.setText(getString(R.string.nhan_vien));
				mShipperTypeTv.setTextColor(ContextCompat.getColor(mContext,
						R.color.shipper_employee_color));
			}
		}

		User user = CommonData.getInstance().getUser();
		// The centre title shows the other user's name, or their email when the name is null or
		// empty; on one's own profile the title set in configActionBar stays.
		if (user != null && mCurrentInfo.getUserId() != user.getUserId()) {
			if (mCurrentInfo.getName() == null
					|| mCurrentInfo.getName().isEmpty()) {
				baseActivity.setTextCenter(mCurrentInfo.getEmail());
			} else {
				baseActivity.setTextCenter(mCurrentInfo.getName());
			}
		}

		// Badges are only ever switched to their enabled image here, never back.
		if (mCurrentInfo.isLinkedFacebook()) {
			mVerifyFace.setImageResource(R.drawable.facebook_enable);
		}
		if (mCurrentInfo.isVerifiedEmail()) {
			mVerifyEmail.setImageResource(R.drawable.email_enable);
		}
		if (mCurrentInfo.isVerifiedPhone()) {
			mVerifyPhone.setImageResource(R.drawable.phone_icon);
		}

		mTextDesc.setText(mCurrentInfo.getDescription());

		// Builds the header background from the avatar: from Jelly Bean on the bitmap is blurred
		// with radius 5, then cropped around its vertical centre to the header's aspect ratio.
		if (mCurrentInfo.getPictureUrl() != null) {
			CommonData
					.getInstance()
					.getImageLoader(mContext)
					.loadImage(mCurrentInfo.getPictureUrl(),
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Bitmap resultBitmap = loadedImage;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
										resultBitmap = Utility.fastblur(
												resultBitmap, 5, mContext);
									// The image loads asynchronously, so the fragment may have
									// detached meanwhile; getResources below needs it attached.
									if (!isAdded())
										return;
									// measure(0, 0) passes an unspecified spec on both axes,
									// giving the header's natural size even before it has been
									// laid out.
									mHeaderLayout.measure(0, 0);
									mHeaderWidth = mHeaderLayout
											.getMeasuredWidth();
									mHeaderHeight = mHeaderLayout
											.getMeasuredHeight();
									int width = resultBitmap.getWidth();
									int height = resultBitmap.getHeight();
									// Height the crop needs for its width:height to match the
									// header; a 600x600 image with a 1080x360 header gives
									// newHeight 200, and the crop starts at y 200.
									int newHeight = mHeaderHeight * width
											/ mHeaderWidth;
									resultBitmap = Bitmap.createBitmap(
											resultBitmap, 0,
											(height - newHeight) / 2, width,
											newHeight);
									// setBackground exists from Jelly Bean on; older releases use
									// setBackgroundDrawable.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
										mHeaderLayout
												.setBackground(new BitmapDrawable(
														getResources(),
														resultBitmap));
									else
										mHeaderLayout
												.setBackgroundDrawable(new BitmapDrawable(
														getResources(),
														resultBitmap));
								}
							});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headerLayout:
			if (mCurrentInfo.getUserId() == CommonData.getInstance().getUser()
					.getUserId()) {
				Intent intent = new Intent(mContext, EditProfileActivity.class);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.pay_money:
			Intent paymentIntent = new Intent(getContext(), PaymentActivity.class);
			startActivity(paymentIntent);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of 77 reloads the profile; any other result, cancellation included,
		// keeps the current data.
		if (resultCode == 77) {
			loadInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

/*
 * Shows favourite shippers in a recycled list, filling each row with rating, review count,
 * address, check-in time, avatar and verification badges, and wiring the row's buttons. The
 * shipper id rides on button tags, and the forward and profile handlers parse it back. The context
 * has to be a FavoriteShipperActivity for the remove button, which passes its clicks to that
 * activity, and an Activity for select, taking and forwarding, which finish it. Forwarding posts
 * the order, shipper and price to the server and finishes the activity only when the request
 * succeeds.
 */
package com.ss.app.smartshipapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.FavoriteShipperActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.FavoriteShipper;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three click modes exist. mIsSelectShipper returns the shipper as "SeletedShipper";
 * IsTakingShipper returns it as "TakingShipper"; otherwise, with an order, the order is forwarded
 * to the shipper at the entered price.
 */
public class FavoriteShipperAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<FavoriteShipper> mShippers;
	/**
	 * Order to forward. When null, the forward box is hidden unless mIsSelectShipper is set, and a
	 * forward click does nothing outside select mode.
	 */
	private Order mOrder;
	/**
	 * When true, the price field is hidden and a click hands the shipper back instead of
	 * forwarding it.
	 */
	private boolean IsTakingShipper;
	private boolean mIsSelectShipper;

	public FavoriteShipperAdapter(Context context, ArrayList<FavoriteShipper> mShippers, Order order, boolean isTakingShipper, boolean isSelectShipper){
		mContext = context;
		this.mShippers = mShippers;
		mOrder = order;
		IsTakingShipper = isTakingShipper;
		mIsSelectShipper = isSelectShipper;
	}

	public void changeSource(ArrayList<FavoriteShipper> mShippers){
		this.mShippers = mShippers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mShippers.size();
	}

	@Override
	public Object getItem(int position) {
		return mShippers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the shipper id, not the position, as the row id.
		return mShippers.get(position).getShipperId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater=(LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// Rows are recycled, so every view whose state depends on the shipper has to be set on
		// each call; that is why the badges and address visibility are set in both branches.
		View myView=convertView;
		if(convertView==null)
			myView = mInflater.inflate(R.layout.favorite_shipper_item, parent, false);
		final FavoriteShipper item=mShippers.get(position);
		RoundedImageView ShipperAvatar=(RoundedImageView) myView.findViewById(R.id.roundedAvatar);
		TextView ShipperName=(TextView) myView.findViewById(R.id.shipper_name);
		TextView ShipperTotalRates=(TextView) myView.findViewById(R.id.total_rates);
		TextView NumberOrder=(TextView) myView.findViewById(R.id.numberTV);
		TextView selectShipperTv=(TextView) myView.findViewById(R.id.selectShipperTvBtn);
		TextView TimeCheckIn=(TextView) myView.findViewById(R.id.shipper_time);
		NumberOrder.setPaintFlags(NumberOrder.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TextView ShipperInfo=(TextView) myView.findViewById(R.id.shipper_location);

		RatingBar rate=(RatingBar) myView.findViewById(R.id.rate);
		ImageView verifyPhone=(ImageView) myView.findViewById(R.id.verifyPhone);
		ImageView verifyEmail=(ImageView) myView.findViewById(R.id.verifyEmail);
		ImageView verifyFB=(ImageView) myView.findViewById(R.id.verifyFace);
		LinearLayout forwardBox=(LinearLayout) myView.findViewById(R.id.forward_order_layout);

		LinearLayout forwardOrderBtn=(LinearLayout)myView.findViewById(R.id.forward_order_btn);
		// The tag is refreshed on every bind, so at click time the handler reads the id of the
		// shipper the row shows now.
		forwardOrderBtn.setTag(item.getShipperId());
		final EditText forwardEdt=(EditText)myView.findViewById(R.id.forwardPriceText);

		if(IsTakingShipper)
			myView.findViewById(R.id.forwardPriceLo).setVisibility(View.GONE);

		forwardOrderBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Select mode takes priority over the other two and needs neither an order nor a
				// price.
				if(mIsSelectShipper){
					Intent intent=new Intent();
					intent.putExtra("SeletedShipper", item);
					Activity activity = (Activity)mContext;
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					return;
				}
				if(mOrder==null)
					return;
				String price=forwardEdt.getText().toString();
				int forwardPrice=0;
				if(!IsTakingShipper){
					// An empty price stops with an error dialog; any other text is parsed as a
					// whole number.
					if(price==null||price.isEmpty()){
						Utility.showErrorDialog(mContext.getString(R.string.noti_insert_forward_price), "");
						return;
					}else
						forwardPrice=Integer.parseInt(price);
				}
				if(!IsTakingShipper)
					forwardOrder(forwardPrice,Integer.parseInt(v.getTag().toString()));
				else{
					Intent intent=new Intent();
					intent.putExtra("TakingShipper", item);
					Activity activity = (Activity)mContext;
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		});
		if(mOrder!=null){
			forwardBox.setVisibility(View.VISIBLE);
			// Resets the price to "0" on each bind so a recycled row does not keep another
			// shipper's entry; left as is, it passes the empty check and forwards at price 0.
			forwardEdt.setText("0");
		}
		else 
			forwardBox.setVisibility(View.GONE);

		if(IsTakingShipper)
			selectShipperTv.setText(R.string.chon);

		// Applied after the order check, so select mode shows the button even without an order,
		// with the price field hidden and its own label.
		if (mIsSelectShipper) {
			forwardBox.setVisibility(View.VISIBLE);
			myView.findViewById(R.id.forwardPriceLo).setVisibility(View.GONE);
			forwardOrderBtn.setVisibility(View.VISIBLE);
			selectShipperTv.setVisibility(View.VISIBLE);
			selectShipperTv.setText("Chọn shipper này");
		}

		View shipperInfoLayout=myView.findViewById(R.id.shipper_info_layout);
		shipperInfoLayout.setTag(item.getShipperId());
		shipperInfoLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(mContext, ProfileActivity.class);
				profileIntent.putExtra("UserId", Long.parseLong(v.getTag().toString()));
				mContext.startActivity(profileIntent);
			}
		});
		rate.setRating(item.getRate());
		ShipperName.setText(item.getName());
		// Prints the review count in brackets, so 12 becomes "(12)".
		ShipperTotalRates.setText(String.format("(%d)", item.getTotalRates()));
		// The address line is hidden when the address is null or empty, and shown again for a
		// recycled row whose new shipper has one.
		if(item.getAddress()==null||item.getAddress().isEmpty())
			ShipperInfo.setVisibility(View.GONE);
		else
			ShipperInfo.setVisibility(View.VISIBLE);
		ShipperInfo.setText(item.getAddress());
		CommonData.getInstance().getImageLoader(mContext).displayImage(item.getPictureUrl(), ShipperAvatar);
		// An unverified item gets the layout's plain dot back, so a recycled row shows no badge
		// of its previous shipper.
		if(item.isLinkToFaceBook())
			verifyFB.setImageResource(R.drawable.facebook_enable);
		else
			verifyFB.setImageResource(R.drawable.bg2_dot);
		if(item.isVerifiedEmail())
			verifyEmail.setImageResource(R.drawable.email_enable);
		else
			verifyEmail.setImageResource(R.drawable.bg2_dot);
		if(item.isVerifiedPhone())
			verifyPhone.setImageResource(R.drawable.phone_icon);
		else
			verifyPhone.setImageResource(R.drawable.bg2_dot);
		NumberOrder.setText(item.getNumber());
		TimeCheckIn.setText(Utility.getFullDateTimeDisplayFromSendData(item.getCheckInAt(), mContext));
		View removeShipperBtn=myView.findViewById(R.id.removewShipperBtn);
		removeShipperBtn.setTag(item.getShipperId());
		// Removal is left to the host activity's onClick, which receives this view with the
		// shipper id in its tag.
		removeShipperBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((FavoriteShipperActivity) mContext).onClick(v);
			}
		});
		return myView;
	}


	private void forwardOrder(int price, int ShipperId){
		HttpRequest forwardExecute=new HttpRequest();

		JSONObject parentObject=new JSONObject();
		try {
			// Body holds order id, shipper id, the entered price times 1000 and a forward flag; a
			// JSONException abandons the call before any request is sent.
			parentObject.put("OrderId", mOrder.getOrderId());
			parentObject.put("ShipperId", ShipperId);
			// Entered price is in thousands
			parentObject.put("Price", price*1000);
			parentObject.put("IsForward", true);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Sent with the auth token; success finishes the host activity, failure shows the returned
		// message in an error dialog.
		forwardExecute.postDataWithAuthToken(mContext, false, "https://shipping-service.example/api/TrustShipper/ForwardOrder", parentObject,new ResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject responseData) {
				((Activity)mContext).finish();
			}

			@Override
			public void onFailure(int statusCode, String message) {
				Utility.showErrorDialog(message, mContext.getString(R.string.error_occus));
			}
		});
	}
}

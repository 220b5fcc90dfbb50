/*
 * Lets a user hand an order to two other shippers: a taking shipper who carries it to a chosen
 * hub, and a delivery shipper who takes it onward. The order arrives as a serialized "Order"
 * extra, and bindingData paints both panels from it, showing either an assigned shipper read-only
 * or an empty editable slot. Picker screens return a shipper or hub place through onActivityResult
 * into mTakingShipper, mDeliverShipper and mHubPlace, which the send methods then read. After a
 * successful send or take-back the order is fetched again and bindingData redraws both panels from
 * the fresh copy.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.FavoriteShipper;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.objects.SubShipper;
import com.ss.app.smartshipapp.objects.TakingShipper;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class HubDeliveryActivity extends BaseActivity implements View.OnClickListener{
	private Button mSendOrderToTake, mSendOrderToDeliver, mTakeOrderBtn, mTakeDeliverOrder;
	private ImageButton mAddHubBtn, mAddTakeShipper, mAddDeliverShipper;
	private RoundedImageView mShipperAvatarD, mShipperAvatarT;
	private TextView mShipperNameT, mHubAddressTD, mShipperNameD;
	private RatingBar mShipperRateT, mShipperRateD;
	private EditText mForwardPriceTVT, mForwardPriceTVD;
	private Context mContext;
	/**
	 * Current order, replaced by a freshly parsed copy each time getOrderDetail succeeds;
	 * bindingData and the click handlers read it from here.
	 */
	private Order mOrder;
	/**
	 * Shippers picked in FavoriteShipperActivity but not yet sent; null until a pick returns, and
	 * each send method refuses to post while its matching field is null.
	 */
	private FavoriteShipper mDeliverShipper, mTakingShipper;
	/**
	 * Hub picked on the map screen; sendOrderToTakingShipper needs it, together with
	 * mTakingShipper, before it posts a forward.
	 */
	private Place mHubPlace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hub_delivery);
		mContext = this;
		// Null when the extra is absent, in which case bindingData returns without touching any
		// view.
		mOrder = (Order)getIntent().getSerializableExtra("Order");
		setTextCenter(getString(R.string.tt_giao_hang_hub));
		
		//init 
		mTakeOrderBtn = (Button)findViewById(R.id.takeOrderFromTakingShipperBtn);
		mTakeDeliverOrder = (Button)findViewById(R.id.takeOrderFromDeliverShipperBtn);
		mSendOrderToTake = (Button)findViewById(R.id.sendToTakeShipper);
		mSendOrderToDeliver = (Button)findViewById(R.id.sendToDeliverShipper);
		mAddHubBtn = (ImageButton)findViewById(R.id.addHubBtn);
		mAddTakeShipper = (ImageButton)findViewById(R.id.addTakeShipperBtn);
		mAddDeliverShipper = (ImageButton)findViewById(R.id.addDeliverShipperBtn);
		mShipperAvatarT = (RoundedImageView)findViewById(R.id.shipperAvatar_o);
		mShipperAvatarD = (RoundedImageView)findViewById(R.id.shipperAvatar);
		
		//set listener
		mTakeDeliverOrder.setOnClickListener(this);
		mTakeOrderBtn.setOnClickListener(this);
		mSendOrderToTake.setOnClickListener(this);
		mSendOrderToDeliver.setOnClickListener(this);
		mAddHubBtn.setOnClickListener(this);
		mAddTakeShipper.setOnClickListener(this);
		mAddDeliverShipper.setOnClickListener(this);
		mShipperAvatarD.setOnClickListener(this);
		mShipperAvatarT.setOnClickListener(this);
		
		mShipperNameT = (TextView)findViewById(R.id.shipperName_o);
		mHubAddressTD = (TextView)findViewById(R.id.hub_addressTV);
		mShipperRateT = (RatingBar)findViewById(R.id.shipperRate_o);
		mForwardPriceTVT = (EditText)findViewById(R.id.forwardPriceTV);
		
		mShipperNameD = (TextView)findViewById(R.id.shipperName);
		mShipperRateD = (RatingBar)findViewById(R.id.shipperRate);
		mForwardPriceTVD = (EditText)findViewById(R.id.forwardPriceTVD);
		
		// Runs only after every view reference above is assigned, because it writes into all of
		// them.
		bindingData();
	}
	
	/**
	 * Redraws both panels from mOrder and runs again after every refresh, so most branches reset
	 * visibility, colours and text explicitly rather than trusting layout defaults. An assigned
	 * shipper gets a white background and a locked price; an empty slot gets gray with the add and
	 * send buttons shown.
	 */
	private void bindingData(){
		if (mOrder == null) {
			return;
		}
		TakingShipper tShipper = mOrder.getTakingShipper();
		SubShipper dShipper = mOrder.getChildShipper();
		
		//binding taking shipper
		if (tShipper != null) {
			// Only status 1 reveals the take-back button here. An empty panel hides it again and
			// opens the price field for the next taking shipper.
			if (mOrder.getStatus() == Order.ORDER_STATUS_READY) {
				mTakeOrderBtn.setVisibility(View.VISIBLE);
			}
			mAddHubBtn.setVisibility(View.GONE);
			mAddTakeShipper.setVisibility(View.GONE);
			findViewById(R.id.tNameLo).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			findViewById(R.id.HubLo).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			mShipperRateT.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			CommonData.getInstance().getImageLoader(mContext).
			displayImage(tShipper.getPictureUrl(), mShipperAvatarT);
			mShipperNameT.setText(tShipper.getName());
			mShipperRateT.setRating(tShipper.getRate());
			// The stored price is in full units but the field shows thousands; the cast happens
			// before the integer division, so 25500.0 becomes 25500 and then "25".
			mForwardPriceTVT.setText(String.format("%d", (int)tShipper.getForwardPrice() / 1000));
			mForwardPriceTVT.setEnabled(false);
			mHubAddressTD.setText(tShipper.getHubAddress());
			mSendOrderToTake.setVisibility(View.GONE);
		}else{
			mAddHubBtn.setVisibility(View.VISIBLE);
			mAddTakeShipper.setVisibility(View.VISIBLE);
			findViewById(R.id.tNameLo).setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg));
			findViewById(R.id.HubLo).setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg));
			mShipperRateT.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg));
			mForwardPriceTVT.setText("0");
			mForwardPriceTVT.setEnabled(true);
			mShipperAvatarT.setImageResource(R.drawable.avatar_bg);
			mShipperNameT.setText("");
			mShipperRateT.setRating(0f);
			mTakeOrderBtn.setVisibility(View.GONE);
			mSendOrderToTake.setVisibility(View.VISIBLE);
		}
		
		//binding delivery shipper
		if (dShipper != null) {
			// The take-back button for the delivery shipper is shown while the order is ready or
			// shipping; for other statuses its visibility is left as it was.
			if (mOrder.getStatus() == Order.ORDER_STATUS_READY || mOrder.getStatus() == Order.ORDER_STATUS_SHIPPING) {
				mTakeDeliverOrder.setVisibility(View.VISIBLE);
			}
			mAddDeliverShipper.setVisibility(View.GONE);
			mSendOrderToDeliver.setVisibility(View.GONE);
			findViewById(R.id.dNameLo).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			mShipperRateD.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			CommonData.getInstance().getImageLoader(mContext).
			displayImage(dShipper.getPictureUrl(), mShipperAvatarD);
			mShipperNameD.setText(dShipper.getName());
			mShipperRateD.setRating(dShipper.getRate());
			mForwardPriceTVD.setText(String.format("%d", (int)dShipper.getForwardPrice() / 1000));
			mForwardPriceTVD.setEnabled(false);
		}else{
			findViewById(R.id.dNameLo).setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg));
			mShipperRateD.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg));
			mAddDeliverShipper.setVisibility(View.VISIBLE);
			mForwardPriceTVD.setText("0");
			mForwardPriceTVD.setEnabled(true);
			mShipperAvatarD.setImageResource(R.drawable.avatar_bg);
			mShipperNameD.setText("");
			mShipperRateD.setRating(0f);
			mTakeDeliverOrder.setVisibility(View.GONE);
			mSendOrderToDeliver.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Lets the base activity handle its own views before the cases below.
		super.onClick(view);
		Intent intent;
		switch (view.getId()) {
		case R.id.shipperAvatar:
			// The profile opens only when a shipper is assigned; tapping the empty placeholder
			// avatar does nothing.
			if (mOrder.getChildShipper() != null) {
				intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("UserId", mOrder.getChildShipper().getShipperId());
				startActivity(intent);
			}
			break;
			
		case R.id.shipperAvatar_o:
			if (mOrder.getTakingShipper() != null) {
				intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("UserId", mOrder.getTakingShipper().getShipperId());
				startActivity(intent);
			}
			break;	
			
		case R.id.addHubBtn:
			intent = new Intent(this, SelectPlaceActivity.class);
			intent.putExtra("IsFrom", true);
			intent.putExtra("IsHub", true);
			// The request code is shared with CreateOrderActivity; onActivityResult reads
			// Latitude, Longitude and Name back under this code.
			startActivityForResult(intent, CreateOrderActivity.MAP_REQUEST);
			
			break;
			
		case R.id.addTakeShipperBtn:
			
			// The same picker screen serves both panels; only the request code tells
			// onActivityResult which panel the returned shipper fills.
			intent = new Intent(this, FavoriteShipperActivity.class);
			intent.putExtra("ShipperType", 2);
			intent.putExtra("Order", mOrder);
			intent.putExtra("IsTakingShipper", true);
			startActivityForResult(intent, OrderDetailShipperActivity.SELECT_TAKING_SHIPPER);	
			break;
			
		case R.id.addDeliverShipperBtn:
			intent = new Intent(this, FavoriteShipperActivity.class);
			intent.putExtra("ShipperType", 2);
			intent.putExtra("Order", mOrder);
			intent.putExtra("IsTakingShipper", true);
			startActivityForResult(intent, OrderDetailShipperActivity.SELECT_DELIVERY_SHIPPER);
			break;
			
		// The take buttons pass false, which posts the currently assigned shipper, and the send
		// buttons pass true, which posts the newly picked shipper with a price.
		case R.id.takeOrderFromTakingShipperBtn:
			sendOrderToTakingShipper(false);
			break;
		case R.id.takeOrderFromDeliverShipperBtn:
			forwardOrder(false);
			break;
			
		case R.id.sendToTakeShipper:
			sendOrderToTakingShipper(true);
			break;
		case R.id.sendToDeliverShipper:
			forwardOrder(true);
			break;	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both shipper pickers return their choice in the "TakingShipper" extra; a null data
		// intent leaves the panel as it was.
		if (requestCode == OrderDetailShipperActivity.SELECT_DELIVERY_SHIPPER) {
			if (data == null) {
				return;
			}
			// Only the panel and this field change here; the order itself is untouched until
			// forwardOrder(true) sends the pick.
			mDeliverShipper = (FavoriteShipper) data.getSerializableExtra("TakingShipper");
			if (mDeliverShipper != null) {
				findViewById(R.id.dNameLo).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				mShipperRateD.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

				CommonData.getInstance().getImageLoader(mContext).
				displayImage(mDeliverShipper.getPictureUrl(), mShipperAvatarD);
				mShipperNameD.setText(mDeliverShipper.getName());
				mShipperRateD.setRating(mDeliverShipper.getRate());
			}
		}
		
		if (requestCode == OrderDetailShipperActivity.SELECT_TAKING_SHIPPER) {
			if (data == null) {
				return;
			}
			mTakingShipper  = (FavoriteShipper) data.getSerializableExtra("TakingShipper");
			if (mTakingShipper != null) {
				CommonData.getInstance().getImageLoader(mContext).
				displayImage(mTakingShipper.getPictureUrl(), mShipperAvatarT);
				mShipperNameT.setText(mTakingShipper.getName());
				mShipperRateT.setRating(mTakingShipper.getRate());
				
				findViewById(R.id.tNameLo).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				mShipperRateT.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			}
		}
		
		if (requestCode == CreateOrderActivity.MAP_REQUEST) {
			if (data == null) {
				return;
			}
			// A new Place on each pick, so choosing again replaces the earlier hub; missing
			// coordinates default to 0.
			mHubPlace = new Place();
			mHubPlace.setLatitude(data.getDoubleExtra("Latitude", 0));
			mHubPlace.setLongitude(data.getDoubleExtra("Longitude", 0));
			mHubPlace.setName(data.getStringExtra("Name"));
			mHubAddressTD.setText(mHubPlace.getName());
			findViewById(R.id.HubLo).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		}
		
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * With isDeliver true it checks the picked delivery shipper and price, then posts them with
	 * IsForward true; with false it posts IsForward false and the order's current child shipper,
	 * with no price.
	 */
	private void forwardOrder(boolean isDeliver){
		int forwardPrice = 0;
		if (isDeliver) {
			//validate
			if (mDeliverShipper == null) {
				Utility.showErrorDialog(getString(R.string.ask_select_employee_shipper), "");
				return;
			}
			
			String fPrice = mForwardPriceTVD.getText().toString();
			if (fPrice == null || fPrice.isEmpty()) {
				Utility.showErrorDialog(mContext.getString(R.string.noti_insert_forward_price), "");
				return;
			}else{
				// The field holds thousands, so input "30" posts 30000; text that isn't an integer
				// makes parseInt throw NumberFormatException.
				forwardPrice = Integer.parseInt(fPrice) * 1000;
			}
		}
		
		HttpRequest request = new HttpRequest();
		JSONObject params = new JSONObject();
		
		try {
			params.put("OrderId", mOrder.getOrderId());
			if (isDeliver) {
				params.put("ShipperId", mDeliverShipper.getShipperId());
				params.put("Price", forwardPrice);
			}else{
				// The take-back button that leads here is made visible by bindingData only when
				// the order has a child shipper.
				params.put("ShipperId", mOrder.getChildShipper().getShipperId());
			}
			params.put("IsForward", isDeliver);
		} catch (JSONException e) {
			e.printStackTrace();
			// If building the parameters fails, nothing is posted and no message is shown.
			return;
		}
		
		request.postDataWithAuthToken(mContext, false, "https://delivery.example/api/TrustShipper/ForwardOrder", params, new ResponseHandler() {
			
			@Override
			public void onSuccess(int code, JSONObject jsonObject) {
				Intent intent = new Intent();
				// Result code 77 is set before reloading, so the launching screen receives it
				// whenever this screen closes afterwards.
				setResult(77, intent);
				getOrderDetail(false);
			}
			
			@Override
			public void onFailure(int statusCode, String err) {
				Utility.showErrorDialog(err, mContext.getString(R.string.error_occus));
			}
		});
	}

	/**
	 * Same pattern as forwardOrder for the taking side: true validates the picked shipper, hub and
	 * price and posts them with the hub's name and coordinates, while false posts only the order's
	 * current taking shipper with IsForward false.
	 */
	private void sendOrderToTakingShipper(boolean isTaking){
		int fPrice = 0;
		if (isTaking) {
			if (mTakingShipper == null) {
				Utility.showErrorDialog(getString(R.string.ask_select_employee_shipper), "");
				return;
			}
			// The hub is required only when forwarding; taking back skips every check.
			if (mHubPlace == null) {
				Utility.showErrorDialog(getString(R.string.ask_select_hub), "");
				return;
			}
			String forwardPrice = mForwardPriceTVT.getText().toString();
			if (forwardPrice == null || forwardPrice.isEmpty()) {
				Utility.showErrorDialog(mContext.getString(R.string.noti_insert_forward_price), "");
				return;
			}else{
				// Same thousands scaling as the delivery price: input "8" posts 8000.
				fPrice = Integer.parseInt(mForwardPriceTVT.getText().toString()) * 1000;
			}
		}

		HttpRequest request = new HttpRequest();
		JSONObject params = new JSONObject();

		try {
			params.put("OrderId", mOrder.getOrderId());
			// IsForward is put before the branch, so both cases send it; hub fields are added only
			// when forwarding.
			params.put("IsForward", isTaking);
			if (isTaking) {
				params.put("ShipperId", mTakingShipper.getShipperId());
				params.put("Price", fPrice);
				params.put("HubAddress", mHubPlace.getName());
				params.put("HubLat", mHubPlace.getLatitude());
				params.put("HubLng", mHubPlace.getLongitude());
			}else{
				// Reached from the take-back button, which bindingData shows only when the order
				// has a taking shipper.
				params.put("ShipperId", mOrder.getTakingShipper().getShipperId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		request.postDataWithAuthToken(mContext, false, "https://delivery.example/api/TrustShipper/ForwardOrderToTakingShipper", params, new ResponseHandler() {

			@Override
			public void onSuccess(int code, JSONObject jsonObject) {
				Intent intent = new Intent();
				setResult(77, intent);
				getOrderDetail(false);
			}

			@Override
			public void onFailure(int statusCode, String err) {
				Utility.showErrorDialog(err, getString(R.string.error_occus));
			}
		});
	}

	/**
	 * Reloads the order by id and on success replaces mOrder by parsing the "OrderDetail" object
	 * with Gson, then redraws. isSync chooses postDataWithAuthTokenSync over the asynchronous
	 * post; both callers here pass false.
	 */
	private void getOrderDetail(boolean isSync){
		long orderId = mOrder.getOrderId();
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("OrderId", orderId);
		} catch (JSONException e1) {
			// If putting the id fails, the request still goes out with an empty object.
			e1.printStackTrace();
		}

		ResponseHandler responseHandler = new ResponseHandler() {

			@Override
			public void onSuccess(int code, JSONObject jsonObject) {
				try {

					// A response without "OrderDetail" throws JSONException, which is caught,
					// leaving the old order and the views as they were.
					mOrder = new Gson().fromJson(jsonObject.getJSONObject("OrderDetail").toString(), Order.class);
					bindingData();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, String err) {
				// On failure the screen sets result 77 and closes before the error dialog is
				// shown.
				setResult(77, new Intent());
				finish();
				Utility.showErrorDialog(err, getString(R.string.thong_bao));
			}
		};
		HttpRequest	request = new HttpRequest();
		if (isSync) {
			request.postDataWithAuthTokenSync(mContext, "https://delivery.example/api/Order/GetOrderDetail", jsonObject, responseHandler);
		}else{
		request.postDataWithAuthToken(mContext, true, "https://delivery.example/api/Order/GetOrderDetail", jsonObject, responseHandler);
		}
	}
}

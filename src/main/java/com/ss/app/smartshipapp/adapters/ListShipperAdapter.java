/*
 * Shows the shippers who bid on one order and lets the seller act on each. Each row shows the
 * shipper's name, avatar, rating, bid price and trust icon. The agree button asks for confirmation
 * and then posts the order and shipper ids to the approve endpoint. On success it calls
 * acceptShipper on the seller activity, then offers to open the SMS app with a message for the
 * receiver. The avatar opens the shipper's profile, and the message and call buttons hand the
 * shipper's phone to Utility.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Shipper;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListShipperAdapter extends BaseAdapter {
	/**
	 * The adapter keeps the list passed to the constructor, not a copy, so changes the caller
	 * makes to that list show up after the next refresh.
	 */
	private ArrayList<Shipper> mListShippers;
	private Context mContext;
	private Order mOrder;
	/**
	 * This is kept apart from mContext because acceptShipper is called on this activity after the
	 * server approves a shipper.
	 */
	private OrderDetailSellerActivity mSellerActivity;
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class HolderView {
		public TextView name;
		public RoundedImageView avatar;
		public RatingBar rating;
		public ImageButton contactMess;
		public ImageButton contactCall;
		public TextView agree;
		public TextView bidprice;
	}

	public ListShipperAdapter(Context mContext, ArrayList<Shipper> list, Order order, OrderDetailSellerActivity sellerActivity) {
		this.mContext = mContext;
		this.mListShippers = list;
		mOrder = order;
		mSellerActivity = sellerActivity;
	}

	@Override
	public int getCount() {
		return mListShippers.size();
	}

	@Override
	public Object getItem(int i) {
		return mListShippers.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids move when shippers are added to or removed from
		// the list.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HolderView holder = null;
        // A recycled row keeps the listeners of whatever shipper it showed before. Every listener
        // below is set again on each call so clicks act on the current shipper.
        if (view == null) {
            view = inflater.inflate(R.layout.shipper_item_list_view, viewGroup, false);
            holder = new HolderView();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.avatar = (RoundedImageView) view.findViewById(R.id.roundedAvatar);
			holder.rating = (RatingBar) view.findViewById(R.id.rate);
			holder.contactCall = (ImageButton) view.findViewById(R.id.buttonLienHeCall);
			holder.contactMess = (ImageButton) view.findViewById(R.id.buttonLienHeMess);
			holder.agree = (TextView) view.findViewById(R.id.buttonDongY);
			holder.bidprice = (TextView) view.findViewById(R.id.wbidPriceTV);
            view.setTag(holder);
        } else {
            holder = (HolderView) view.getTag();
        }
		// It is final so the click listeners below can capture the shipper of this position.
		final Shipper shipper = (Shipper) getItem(i);

		// Shipper type 1 shows the trust icon; any other type hides it on a recycled row.
		if (shipper.getShipperType() == 1) {
			// The trust icon is not in the holder, so it is looked up on every bind.
			view.findViewById(R.id.trustShipperIc).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.trustShipperIc).setVisibility(View.GONE);
		}

		holder.bidprice.setText(Utility.displayCurrency(shipper.getBidPrice()));

		holder.name.setText(shipper.getName());

		CommonData.getInstance().getImageLoader(mContext).displayImage(shipper.getPictureUrl(), holder.avatar);
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("UserId", shipper.getShipperId());
				mContext.startActivity(intent);
			}
		});
		holder.rating.setRating(shipper.getRate());

		holder.agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fills the shipper's name and formatted bid price, in that order, into the
				// confirmation text.
				String alertText = String.format(mContext.getString(R.string.ask_accept_shipper_alert), shipper.getName(), Utility.displayCurrency(shipper.getBidPrice()));
				Utility.showMessageConfirm(mContext, 0, alertText, 0, 0, null, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// If put throws, the request is still sent with whichever keys went in
						// before the exception.
						JSONObject params = new JSONObject();
						try {
							params.put("OrderId", mOrder.getOrderId());
							params.put("ShipperId", shipper.getShipperId());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						new HttpRequest().postDataWithAuthToken(mContext, false, "https://delivery.example/api/Order/ApproveShipper", params, new ResponseHandler() {
							@Override
							public void onSuccess(int statusCode, JSONObject response) {
								// Relaxes the current thread's policy to permit everything before
								// the following calls run.
								StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
								StrictMode.setThreadPolicy(policy);
								// The seller screen is updated before the SMS question, so the
								// acceptance stands whether or not the seller sends the message.
								mSellerActivity.acceptShipper(shipper);
								Utility.showMessageConfirm(mContext, 0, mContext.getString(R.string.ask_to_send_to_receiver), 0, 0, null, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent smsIntent = new Intent(Intent.ACTION_VIEW);
										smsIntent.setType("vnd.android-dir/mms-sms");
										// Addresses the SMS to the order's receiver phone, not to
										// the shipper.
										smsIntent.setData(Uri.parse("sms:" + mOrder.getReceiverPhone()));
										// The order id fills both placeholders of the receiver
										// message.
										smsIntent.putExtra("sms_body", String.format(mContext.getString(R.string.send_message_receiver_info), mOrder.getOrderId(), mOrder.getOrderId()));
										mContext.startActivity(smsIntent);
									}
								});
							}

							@Override
							public void onFailure(int statusCode, String errorMessage) {
								// On failure the server's error message is shown and acceptShipper
								// is not called.
								Utility.showErrorDialog(errorMessage, mContext.getString(R.string.error_occus));
							}
						});

					}
				});

			}
		});

		holder.contactMess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utility.sms(mContext, shipper.getPhoneNumber(), "");
			}
		});
		holder.contactCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the message button, the call also passes the shipper id and order id
				// along with the phone number.
				Utility.call(mContext, shipper.getPhoneNumber(), shipper.getShipperId(), mOrder.getOrderId());
			}
		});
		return view;
	}
}

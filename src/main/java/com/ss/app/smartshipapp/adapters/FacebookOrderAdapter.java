/*
 * Builds one list row per Facebook post order, showing sender, avatar, message and post time, and
 * wires a set of action buttons that each capture that row's order. Most handlers also record the
 * order in the local database through saveFbOrder after acting, which skips orders whose feed id
 * is already stored. The name, avatar and delete handlers never save, and the send handler saves
 * only when it places a call. Stored orders get a delete button that removes them from both the
 * database and the list. The list handed in by the caller is held directly, so removals here show
 * up in that same list object.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.CheckPhotActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.activities.PolicyActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.dbs.DbHandler;
import com.ss.app.smartshipapp.model.FbOrder;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

public class FacebookOrderAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied: setListOrders swaps in the caller's list and the delete
	 * handler removes from it in place.
	 */
	private ArrayList<FbOrder> mOrders;
	private Context mContext;
	/**
	 * Opened once per adapter and shared by saveFbOrder and the delete confirm handler to look up,
	 * add and remove orders by feed id.
	 */
	private DbHandler mDbHandler;

	public FacebookOrderAdapter(Context mContext, ArrayList<FbOrder> mOrders) {
		this.mContext = mContext;
		this.mOrders = mOrders;
		mDbHandler = new DbHandler(mContext);
	}

	public void setListOrders(ArrayList<FbOrder> orders) {
		// Trim the previous list down to its first 200 entries
		if (mOrders.size() > 200) {
			// Removes from the end backwards so each index still points at an existing element; a
			// list of 203 entries loses indices 202, 201 and 200. The list trimmed here is the one
			// being replaced, so anyone else still holding it sees it shortened.
			for (int i = mOrders.size() - 1; i >= 200; i--) {
				mOrders.remove(i);
			}
		}
		mOrders = orders;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mOrders.size();
	}

	@Override
	public Object getItem(int position) {
		return mOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change whenever an order is removed or the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so each visibility set
		// below starts from the layout's own defaults and nothing carries over from another
		// order's row.
		LayoutInflater inflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflate.inflate(R.layout.facebook_order_item, parent,
				false);
		TextView fromUser = (TextView) rowView.findViewById(R.id.from_name);
		TextView content = (TextView) rowView.findViewById(R.id.message);
		TextView updateTimeTxt = (TextView) rowView
				.findViewById(R.id.updateTimeTxt);
		LinearLayout shareBtn = (LinearLayout) rowView
				.findViewById(R.id.layout_share);
		LinearLayout sendBtn = (LinearLayout) rowView
				.findViewById(R.id.layout_send);
		LinearLayout messageBtn = (LinearLayout) rowView
				.findViewById(R.id.layout_like);
		LinearLayout quickCommentBtn = (LinearLayout) rowView
				.findViewById(R.id.quickCommt);
		LinearLayout historyImageBtn = (LinearLayout) rowView
				.findViewById(R.id.historyBtn);
		ImageView newLabel = (ImageView) rowView.findViewById(R.id.imageNew);
		TextView hisTxt = (TextView) rowView.findViewById(R.id.historyTxt);
		hisTxt.setPaintFlags(hisTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		final LinearLayout groupBtn = (LinearLayout) rowView.findViewById(R.id.groupBtn);
		TextView groupTxt = (TextView) rowView.findViewById(R.id.groupTxt); 
		groupTxt.setPaintFlags(hisTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		RoundedImageView avatar = (RoundedImageView) rowView
				.findViewById(R.id.from_avatar);
		final FbOrder order = mOrders.get(position);

		if (order.isNew()) {
			quickCommentBtn.setVisibility(View.VISIBLE);
		} else {
			quickCommentBtn.setVisibility(View.GONE);
		}

		// Orders without a group id lose the group link; its click handler checks the id again
		// before using it.
		if(order.getGrId() == null || order.getGrId().isEmpty()){
			groupBtn.setVisibility(View.GONE);
		}

		// System orders lose both the quick comment and comment buttons, overriding the isNew
		// check above.
		if (order.getIsSysten()) {
			quickCommentBtn.setVisibility(View.GONE);
			messageBtn.setVisibility(View.GONE);
		}

		// The avatar comes from the public Graph picture endpoint, keyed by the sender's Facebook
		// id.
		String avaUrl = String.format(
				"https://graph.facebook.com/%s/picture?type=large", order.getFbId());
		ImageLoader mImageLoader = CommonData.getInstance().getImageLoader(
				mContext);
		mImageLoader.displayImage(avaUrl, avatar);

		OnClickListener onNameClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// System senders open their profile page inside PolicyActivity; others go through
				// Utility's profile intent.
				if (order.getIsSysten()) {
					Intent i = new Intent(mContext, PolicyActivity.class);
					i.putExtra("Url",
							String.format("https://m.facebook.com/%s", order.getFbId()));
					mContext.startActivity(i);
				} else {
					Intent fb = Utility.getOpenFacebookProfileIntent(mContext,
							order.getFbId());
					mContext.startActivity(fb);
				}
			}
		};
		fromUser.setOnClickListener(onNameClick);
		avatar.setOnClickListener(onNameClick);

		messageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, PolicyActivity.class);
				i.putExtra("PhoneNumber", order.getPhoneNumber());
				String url = String.format("https://m.facebook.com/%s",
						order.getFeedId());
				String comUrl = String.format(
						"https://m.facebook.com/groups/%s/permalink/%s", order.getGrId(), order.getFeedId());
				// Group posts open through the group permalink built from both ids; other posts
				// use the feed id alone.
				if(order.getGrId() == null || order.getGrId().isEmpty()){
					i.putExtra("Url", url);
				}else
					i.putExtra("Url", comUrl);
				i.putExtra("IsComment", true);
				mContext.startActivity(i);
				saveFbOrder(order);
			}
		});

		shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// If no installed app handles the messaging deep link, startActivity throws
					// and a toast is shown instead; the order is saved either way.
					Uri data = Uri.parse("fb://messaging/" + order.getFbId());

					intent.setData(data);
					mContext.startActivity(intent);
				} catch (Exception e) {
					Utility.showToastMess("Bạn chưa cài Facebook Messenger");
				}
				saveFbOrder(order);
			}
		});

		sendBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Only system orders with an order id try the detail screen. The id must parse as
				// a long: "12" opens the detail and returns without saving, while "A12" makes
				// Long.valueOf throw and falls through to the phone branch.
				if (order.getIsSysten() && order.getOrderId() != null
						&& !order.getOrderId().isEmpty()) {
					try {
						Intent i = new Intent(mContext,
								OrderDetailShipperActivity.class);
						i.putExtra("OrderId", Long.valueOf(order.getOrderId()));
						mContext.startActivity(i);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Falls back to calling the shop when the order detail cannot be opened
				if (order.getPhoneNumber() != null
						&& !order.getPhoneNumber().isEmpty()) {
					Utility.call(mContext, order.getPhoneNumber(), 0, 0);
					saveFbOrder(order);
				} else {
					Utility.showErrorDialog("Shop không đăng kèm SĐT.", "");
				}
			}
		});

		historyImageBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent checkPhotIntent = new Intent(mContext,
						CheckPhotActivity.class);
				checkPhotIntent.putExtra("FBId", order.getFbId());
				checkPhotIntent.putExtra("FBName", order.getFrom());
				checkPhotIntent.putExtra("PhoneNumber", order.getPhoneNumber());
				mContext.startActivity(checkPhotIntent);
				saveFbOrder(order);
			}
		});

		groupBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				if (order.getGrId() == null || order.getGrId().isEmpty()) {
					return;
				}
				ArrayList<String> grIds = new ArrayList<String>();
				grIds.add(order.getGrId());
				// Asks Utility to join the group, passing a one-element list, before the group
				// page is opened.
				Utility.autoJoinFbGroup(grIds, mContext);

				Intent i = new Intent(mContext, PolicyActivity.class);
				i.putExtra("Url",
						String.format("https://m.facebook.com/groups/%s", order.getGrId()));
				mContext.startActivity(i);
				saveFbOrder(order);
			}
		});

		quickCommentBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Utility.showQuickComment(mContext, order.getFeedId(), order.getGrId(), order.getPhoneNumber(), order.getFrom(), order.getMessage(), null);
				saveFbOrder(order);
			}
		});
		fromUser.setText(order.getFrom());
		content.setText(order.getMessage());
		updateTimeTxt.setText(Utility.getFacebookTime(order.getCreatedTime(), mContext));
		// The new badge needs a new order created less than a minute ago: a difference of 30
		// seconds shows it, while 0, a negative value or 60 seconds and more hide it.
		long timeDiff = Utility.getDiffTimeInSecond(order.getCreatedTime(), mContext);
		if (order.isNew() && timeDiff < 60 && timeDiff > 0) {
			newLabel.setVisibility(View.VISIBLE);
		} else {
			newLabel.setVisibility(View.GONE);
		}

		// Only stored orders can be deleted. The confirm handler removes the order by feed id from
		// the database and this row's order from the list, wherever it sits by then.
		if (order.isSave()) {
			View deleteBtn=rowView.findViewById(R.id.delete_fb_order);
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Utility.showMessageConfirm(mContext, 0, mContext.getString(R.string.delete_order_alert), 0, 0, null, new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mDbHandler.deleteFBOrder(order.getFeedId());
							mOrders.remove(order);
							notifyDataSetChanged();
						}
					});
				}
			});
		}
		
		return rowView;
	}

	private void saveFbOrder(FbOrder order) {
		// Checks by feed id first, so repeated clicks on the same row store the order only once.
		if (!mDbHandler.hasFBOrder(order.getFeedId())) {
			mDbHandler.addFbOrder(order);
		}
	}
}

/*
 * Shows notifications as rows of creation time and message text. A notification with a positive
 * order id makes its message clickable. The click opens the order detail screen that matches the
 * stored user type, passing the id as "OrderId". setList replaces the array and redraws.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.Constants;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.Utility;

public class NotificationAdapter extends BaseAdapter {

    /**
     * The array is kept as given, and getCount reads its length, so a null array throws there.
     */
    Notification[] _notifications;
    Context _context;
    public NotificationAdapter(Notification[] notifications, Context context)
    {
        this._notifications = notifications;
        this._context = context;
    }

    public void setList(Notification[] notifications) {
        this._notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _notifications.length;
    }

    @Override
    public Object getItem(int position) {
        return _notifications[position];
    }

    @Override
    public long getItemId(int position) {
        // Every notification reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Notification noti = _notifications[position];

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view==null) {
            view = inflater.inflate(R.layout.notification_item, parent, false);
        }
        TextView dataTime = (TextView)view.findViewById(R.id.dataTimeTV);
        TextView mess = (TextView)view.findViewById(R.id.messageTV);

        // The creation date is formatted with the full date-time display pattern.
        dataTime.setText(Utility.formatTime(noti.getCreatedDate(), Constants.StringFullDateTimeDisplay, _context));
        mess.setText(noti.getMessage());
        // Only the color of links inside the message is changed; the plain text keeps the layout's
        // color.
        mess.setLinkTextColor(ContextCompat.getColor(_context, R.color.link_map));
        // Only order ids above 0 get a click handler. Rows with 0 or below get none, also in a
        // recycled view that had one.
        if (noti.getOrderId() > 0) {
            mess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // a seller opens the seller view of the order
                    if (PreferenceDb.getUserType(_context) == User.USER_TYPE_SELLER) {
                        intent = new Intent(_context, OrderDetailSellerActivity.class);
                    } else {
                        intent = new Intent(_context, OrderDetailShipperActivity.class);
                    }
                    // Both detail screens receive the id under the same "OrderId" key.
                    intent.putExtra("OrderId", noti.getOrderId());
                    _context.startActivity(intent);
                }
            });
        } else {
            mess.setOnClickListener(null);
        }
        return view;
    }
}

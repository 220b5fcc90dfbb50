/*
 * Shows order history entries, one row each, with the order id prefixed by "#" and the amount and
 * ship fee formatted as currency by Utility. The row's child views are looked up once when the row
 * is inflated and cached in a HolderView tag, so recycled rows reuse them. setOrderHistories
 * replaces the list and redraws the rows.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.OrderHistory;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

public class ListOrderHistoryAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<OrderHistory> mOrderHistories;

    public ListOrderHistoryAdapter(Context context, ArrayList<OrderHistory> orders) {
        mContext = context;
        // Kept by reference; getCount and getItem read this list directly.
        mOrderHistories = orders;
    }

    public void setOrderHistories(ArrayList<OrderHistory> orderHistories) {
        mOrderHistories = orderHistories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mOrderHistories.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrderHistories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        HolderView holderView;
        // Only a new row inflates the layout and looks up its views; a recycled row takes its
        // holder from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.order_history_item_list_view,
                    parent, false);

            holderView = new HolderView();
            holderView.id = (TextView) view.findViewById(R.id.orderId);

            holderView.amount = (TextView) view.findViewById(R.id.amount);
            holderView.fee = (TextView) view.findViewById(R.id.fee);

            view.setTag(holderView);
        } else {
            view = convertView;
            holderView = (HolderView) view.getTag();
        }

        OrderHistory item = (OrderHistory) getItem(position);
        // Concatenating with "" turns each formatted currency value into a String for setText.
        holderView.amount.setText("" + Utility.displayCurrency(item.getAmount()));
        holderView.fee.setText("" + Utility.displayCurrency(item.getShipFee()));
        // An order id of 42 shows as "#42".
        holderView.id.setText("#" + item.getOrderId());

        return view;
    }

    /**
     * Holds the three text views of one row, set when that row is inflated.
     */
    public static class HolderView {

        public TextView amount;

        public TextView fee;

        public TextView id;
    }
}

/*
 * Lists saved order templates for the user to pick one as the base of a new order. Each row shows
 * a 1-based template number, the category with an icon, fee, amount, both addresses and the
 * receiver. Tapping a row's use button sets the hosting activity's result to RESULT_OK. The chosen
 * TemplateOrder goes under the "Template" extra and the activity finishes, so the caller receives
 * it in onActivityResult. changeSources swaps in a new list and redraws.
 */
package com.ss.app.smartshipapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.TemplateOrder;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

public class ListTemplateAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<TemplateOrder> mOrders;

    public ListTemplateAdapter(Context context, ArrayList<TemplateOrder> list) {
        mContext = context;
        mOrders = list;
    }

    public void changeSources(ArrayList<TemplateOrder> list) {
        mOrders = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mOrders.size();
    }

    @Override
    public Object getItem(int i) {
        return mOrders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so items cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No holder is used, so every bind looks up all child views again.
        if (view == null) {
            view = inflater.inflate(R.layout.order_template_item, viewGroup, false);
        }

        final TemplateOrder order = mOrders.get(i);
        TextView name = (TextView) view.findViewById(R.id.template_name);
        TextView kind = (TextView) view.findViewById(R.id.kindTV);
        TextView fee = (TextView) view.findViewById(R.id.feeTV);
        TextView amount = (TextView) view.findViewById(R.id.amountTV);
        TextView fromTV = (TextView) view.findViewById(R.id.fromTV);
        TextView toTV = (TextView) view.findViewById(R.id.toTV);
        TextView receiverTV = (TextView) view.findViewById(R.id.receiverTV);
        LinearLayout btnSuDungTemplate = (LinearLayout) view.findViewById(R.id.su_dung_template_btn);

        // The number comes from the position, not from the template. Index 0 shows as template 1,
        // and numbers shift if the list changes.
        name.setText(String.format(mContext.getString(R.string.template_id), (i + 1)));
        kind.setText(Order.categoryFromId(order.getCategoryId(), mContext));
        // Category 5 gets icon_congkenh and any other category gets icon_khac. The next line then
        // overrides 6 and 7 with the urgent icon, so category 6 first gets icon_khac and ends up
        // with ic_urgent_cat.
        int drawableKindId = order.getCategoryId() == 5 ? R.drawable.icon_congkenh : R.drawable.icon_khac;
        drawableKindId = order.getCategoryId() == 7 || order.getCategoryId() == 6 ? R.drawable.ic_urgent_cat : drawableKindId;
        kind.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, drawableKindId), null, null, null);
        fee.setText(Utility.displayCurrency(order.getDeliveryFee()));
        amount.setText(Utility.displayCurrency(order.getAmount()));
        fromTV.setText(order.getFromAddress());
        toTV.setText(order.getToAddress());
        receiverTV.setText(order.getReceiverName());
        btnSuDungTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context must be a BaseActivity, or this cast throws a ClassCastException on
                // click.
                BaseActivity activity = (BaseActivity)mContext;
                // Putting the order itself in the extra requires TemplateOrder to be Serializable
                // or Parcelable.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("Template", order));
                activity.finish();
            }
        });

        return view;
    }
}

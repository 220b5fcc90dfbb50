/*
 * Lists credit history entries in a ListView, one row per entry. Each row shows when the credit
 * changed, the new balance, the order or note the change belongs to, and the signed size of the
 * change. Rows are recycled through a HolderView stored as the view's tag, so findViewById runs
 * only when a row is first inflated. setCreditHistories swaps the whole list and refreshes the
 * view.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.CreditHistory;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.List;

public class CreditHistoryAdapter extends BaseAdapter {

    private List<CreditHistory> mCreditHistories;
    private Context mContext;


    /**
     * Caches the four TextViews of one row and is kept on the row view through setTag.
     */
    public static class HolderView {
        public TextView note, time, money, id;
    }


    public CreditHistoryAdapter(Context context, List<CreditHistory> creditHistories) {
        mContext = context;
        mCreditHistories = creditHistories;
    }

    public void setCreditHistories(List<CreditHistory> creditHistories) {
        mCreditHistories = creditHistories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCreditHistories.size();
    }

    @Override
    public Object getItem(int i) {
        return mCreditHistories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        HolderView holderView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.credit_history_item, parent, false);
            holderView = new HolderView();
            holderView.time = (TextView) view.findViewById(R.id.time);
            holderView.note = (TextView) view.findViewById(R.id.note);
            holderView.id = (TextView) view.findViewById(R.id.orderId);
            holderView.money = (TextView) view.findViewById(R.id.money);

            view.setTag(holderView);
        } else {
            // Every row inflated above gets a HolderView tag, so a recycled row always carries
            // one.
            holderView = (HolderView) view.getTag();
        }

        CreditHistory item = (CreditHistory) getItem(i);
        holderView.time.setText(Utility.getFullDateTimeDisplayFromSendData(item.getChangedTime(), mContext));
        holderView.money.setText(String.valueOf(item.getNewCredit()));
        // Entries tied to an order (id above 0) show "#" and the id, such as "#1042". Other
        // entries show their notes text instead.
        holderView.id.setText(item.getOrderId() > 0 ? "#" + item.getOrderId() : item.getNotes());
        // The change is new credit minus old credit, computed as a float. Old 500 and new 350 give
        // -150, shown as "-150". Zero counts as a gain and shows "+0". The int cast truncates, so
        // a change of 2.7 shows "+2".
        float change = item.getNewCredit() - item.getOldCredit();
        holderView.note.setText( (change >= 0 ? "+" : "-") + (int) Math.abs(change));

        return view;
    }
}

/*
 * Shows an array of rating histories, one row each, with the reviewer name, star rating, feedback
 * text and creation date formatted by Utility. The array is fixed at construction, since no method
 * replaces it. Child views are cached in a HolderView tag on first inflation, so recycled rows
 * skip the lookups.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.RateHistory;
import com.ss.app.smartshipapp.utils.Utility;

public class ListReviewAdapter extends BaseAdapter {
    private Context mContext;
    private RateHistory[] mRateHistories;

    public ListReviewAdapter(Context context, RateHistory[] histories) {
        mContext = context;
        mRateHistories = histories;
    }

    @Override
    public int getCount() {
        // One row per array entry; an empty array gives no rows.
        return mRateHistories.length;
    }

    @Override
    public Object getItem(int position) {
        return mRateHistories[position];
    }

    @Override
    public long getItemId(int position) {
        // The row id is the array index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        HolderView holderView;
        // Only a new row inflates the layout; a recycled row takes its holder from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.review_item_list_view,
                    parent, false);

            holderView = new HolderView();
            holderView.name = (TextView) view.findViewById(R.id.name);
            holderView.rating = (RatingBar) view.findViewById(R.id.ratingBar);
            holderView.date = (TextView) view.findViewById(R.id.date);
            holderView.feedback = (TextView) view.findViewById(R.id.feedback);

            view.setTag(holderView);
        } else {
            view = convertView;
            holderView = (HolderView) view.getTag();
        }

        RateHistory item = (RateHistory) getItem(position);

        holderView.name.setText(item.getName());
        // The rating bar shows the entry's rate value.
        holderView.rating.setRating(item.getRate());
        holderView.feedback.setText(item.getFeedback());

        // The creation date goes through the same formatter that the order lists use for their
        // times.
        holderView.date.setText(Utility.getFullDateTimeDisplayFromSendData(item.getCreatedDate(), mContext));
        return view;
    }

    /**
     * Holds the four child views of one review row.
     */
    public static class HolderView {
        public TextView name;

        public RatingBar rating;

        public TextView date;
        public TextView feedback;
    }
}

/*
 * Shows autocomplete place suggestions, using the primary text as the name and the secondary text
 * as the vicinity. changeSource replaces the suggestion list, which may be null, and redraws. A
 * null list shows no rows.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.AutoCompletePlace;

import java.util.ArrayList;

public class SearchPlaceAutoCompleteAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<AutoCompletePlace> mPlaces;

    public SearchPlaceAutoCompleteAdapter(Context context, ArrayList<AutoCompletePlace> all) {
        mContext = context;
        mPlaces = all;
    }

    public void changeSource(ArrayList<AutoCompletePlace> newSource) {
        mPlaces = newSource;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null source counts as empty, so the list asks for no rows.
        return mPlaces == null ? 0 : mPlaces.size();
    }

    @Override
    public Object getItem(int i) {
        return mPlaces == null ? null : mPlaces.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A null source returns no view. getCount reports 0 in that case, so the list should not
        // reach here.
        if (mPlaces == null)
            return null;

        if (view == null) {
            view = ((LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.autocomplete_place_item, null);
        }
        // The bounds check leaves the recycled row unchanged if the position is beyond the list,
        // for instance just after changeSource swapped in a shorter list.
        if (i < mPlaces.size()) {
            AutoCompletePlace place = mPlaces.get(i);
            // A null suggestion leaves the row with the text of whatever it showed before.
            if (place != null) {
                ((TextView) view.findViewById(R.id.name)).setText(place.getPrimaryText());
                ((TextView) view.findViewById(R.id.vicinity)).setText(place.getSecondText());
            }
        }
        return view;
    }
}

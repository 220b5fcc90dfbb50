/*
 * Shows places by name and vicinity and narrows them by search text. Two lists are kept:
 * mAllPlaces is the full source and mPlaces holds the rows currently shown. filter rebuilds
 * mPlaces from mAllPlaces by a case-insensitive substring match on either field. setPlaces swaps
 * the source and shows all of it again.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.Place;

import java.util.ArrayList;
import java.util.Locale;

public class SearchPlaceAdapter extends BaseAdapter {
	private final String TAG = "CustomerAdapter";
	private Context mContext;
	/**
	 * mPlaces is always a separate list, so clearing it in filter never empties the source list.
	 */
	private ArrayList<Place> mAllPlaces, mPlaces;

	public SearchPlaceAdapter(Context appContext, ArrayList<Place> places) {
		this.mContext = appContext;
		this.mAllPlaces = places;
		this.mPlaces = new ArrayList<>();
		this.mPlaces.addAll(mAllPlaces);
	}

	/**
	 * A new source clears any active filter, and every place is shown until filter is called
	 * again.
	 */
	public void setPlaces(ArrayList<Place> list) {
		this.mAllPlaces = list;
		this.mPlaces = new ArrayList<>();
		this.mPlaces.addAll(mAllPlaces);
		notifyDataSetChanged();
	}

	public int getCount() {
		return mPlaces.size();
	}

	public Object getItem(int position) {
		return mPlaces.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// This will inflate the layout present in the XML file
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.autocomplete_place_item, null);
		}
		// Show the place name and vicinity
		Place place = (Place) this.getItem(position);
		// A null place leaves the recycled row showing its previous text.
		if (place != null) {
			((TextView) view.findViewById(R.id.name)).setText(place.getName());
			((TextView) view.findViewById(R.id.vicinity)).setText(place.getVicinity());
		}
		return view;
	}

	// Narrows the shown places to those whose name or vicinity contains the search text
	public void filter(String searchTxt) {
		// Both the search text and the compared fields are lowercased with the default locale. So
		// "ben" matches a name such as "Ben Thanh".
		String chartext = searchTxt.toLowerCase(Locale.getDefault());
		if (mPlaces == null || mAllPlaces == null)
			return;
		mPlaces.clear();
		// Empty search text restores the full list instead of matching nothing.
		if (chartext.length() == 0) {
			mPlaces.addAll(mAllPlaces);
		} else {
			for (Place wp : mAllPlaces) {
				// A null name or vicinity is skipped, and the place can still match on the other
				// field.
				if ((wp.getName() != null && wp.getName().toLowerCase(Locale.getDefault())
						.contains(chartext)) || (wp.getVicinity() != null && wp.getVicinity().toLowerCase(Locale.getDefault())
						.contains(chartext))) {
					mPlaces.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}


}

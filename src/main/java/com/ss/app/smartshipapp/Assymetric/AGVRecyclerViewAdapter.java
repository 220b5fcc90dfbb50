package com.ss.app.smartshipapp.Assymetric;

import android.support.v7.widget.RecyclerView;

/** The app's adapter wrapped by AsymmetricRecyclerViewAdapter; getItem gives each item's spans. */
public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract AsymmetricItem getItem(int position);
}

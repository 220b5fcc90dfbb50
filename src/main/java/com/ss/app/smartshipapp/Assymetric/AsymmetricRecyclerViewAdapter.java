/*
 * Lays a wrapped AGVRecyclerViewAdapter's items out on an AsymmetricRecyclerView. The constructor
 * installs a GridLayoutManager whose span lookup reads each item's column span, and binding sets
 * each item's height from its row span and the view's square cell size. View holders, view types
 * and the item count all come from the wrapped adapter, so it creates and binds its own views
 * while this class only sizes them.
 */
package com.ss.app.smartshipapp.Assymetric;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Shows the wrapped adapter's items in the view's grid: each item spans getColumnSpan columns and
 * is getRowSpan cells high. Changes notified on the wrapped adapter are passed on.
 */
public class AsymmetricRecyclerViewAdapter<T extends AsymmetricItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AsymmetricRecyclerView mRecyclerView;
    @SuppressWarnings("rawtypes")
    private final AGVRecyclerViewAdapter mWrapped;

    public AsymmetricRecyclerViewAdapter(Context context, AsymmetricRecyclerView recyclerView, AGVRecyclerViewAdapter<?> wrapped) {
        mRecyclerView = recyclerView;
        mWrapped = wrapped;
        final GridLayoutManager layoutManager = new GridLayoutManager(context, recyclerView.getRequestedColumnCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span is clamped to 1 through the span count, so with 3 columns an item
                // asking for 5 takes 3 and one asking for 0 takes 1.
                return Math.max(1, Math.min(mWrapped.getItem(position).getColumnSpan(), layoutManager.getSpanCount()));
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Only a whole-set change on the wrapped adapter is forwarded here, as
        // notifyDataSetChanged.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mWrapped.onBindViewHolder(holder, position);
        int cell = mRecyclerView.getColumnWidth();
        // Before the view has a width the cell is 0, and the height the wrapped adapter set is
        // left alone.
        if (cell > 0) {
            int rows = Math.max(1, mWrapped.getItem(position).getRowSpan());
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // The height is the rows plus the gaps between them: a 100-pixel cell, 8-pixel spacing
            // and a row span of 2 give 2*100 + 8 = 208.
            params.height = rows * cell + (rows - 1) * mRecyclerView.getRequestedHorizontalSpacing();
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        return mWrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }
}

/*
 * Feeds a list of ItemImage entries to an asymmetric grid RecyclerView. Each cell inflates
 * image_adapter_item, loads the entry's image path through Universal Image Loader and labels the
 * cell with its 1-based position. The base adapter reads items back through getItem as
 * AsymmetricItem, so the grid and this adapter share the same ItemImage objects. The list is
 * stored by reference.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.app.smartshipapp.Assymetric.AGVRecyclerViewAdapter;
import com.ss.app.smartshipapp.Assymetric.AsymmetricItem;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.model.ItemImage;
import com.ss.app.smartshipapp.objects.CommonData;

import java.util.List;

public class AsymmetricListAdapter
        extends AGVRecyclerViewAdapter<AsymmetricListAdapter.ViewHolder> {

    private final List<ItemImage> items;
    private final Context mContext;
    /**
     * Both values are passed unchanged to every bind call.
     */
    private int mDisplay = 0;
    private int mTotal = 0;

    public AsymmetricListAdapter(List<ItemImage> items, int display, int total, Context context) {
        this.items = items;
        mDisplay = display;
        mTotal = total;
        mContext = context;
    }

    @Override
    public AsymmetricListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        Log.d("RecyclerViewActivity", "onCreateView");
        return new ViewHolder(parent, viewType, items);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d("RecyclerViewActivity", "onBindView position=" + position);
        holder.bind(items.get(position), position, mDisplay, mTotal, mContext);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AsymmetricItem getItem(final int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates view types by position: even positions (0, 2, ...) get 1 and odd ones get 0.
        // The value reaches onCreateViewHolder as viewType.
        return position % 2 == 0 ? 1 : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;

        private final TextView textView;

        public ViewHolder(ViewGroup parent, final int viewType, List<ItemImage> items) {
            super(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.image_adapter_item, parent, false));

            mImageView = (ImageView) itemView.findViewById(R.id.mImageView);
            textView = (TextView) itemView.findViewById(R.id.tvCount);
        }

        public void bind(ItemImage image, int position, int display, int total, Context context) {
            try{
                // The loader returned by CommonData is discarded and the static singleton is used
                // instead. The call still comes first, so CommonData receives the context before
                // displayImage runs.
                CommonData.getInstance().getImageLoader(mContext);
                ImageLoader.getInstance().displayImage(image.getImagePath(),mImageView);
                // Labels are 1-based, so position 0 shows "#1".
                textView.setText("#" + (position + 1));
            }
            catch (Exception e)
            {
                // Any failure while loading or labelling is only printed, and it may leave the
                // cell showing what it had before.
                e.printStackTrace();
            }
        }

    }
}

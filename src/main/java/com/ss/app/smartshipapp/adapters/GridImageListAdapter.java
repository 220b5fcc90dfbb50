/*
 * Supplies image tiles to an asymmetric grid RecyclerView, where items holds the tiles shown and
 * mUrls holds every image URL. addUrl always records the URL but adds a tile only while fewer than
 * six tiles exist. The tile at index display - 1 shows how many images lie beyond display. Tapping
 * any tile opens PhotoViewActivivty with the whole URL list and the tapped position.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.app.smartshipapp.Assymetric.AGVRecyclerViewAdapter;
import com.ss.app.smartshipapp.Assymetric.AsymmetricItem;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.PhotoViewActivivty;
import com.ss.app.smartshipapp.model.ItemImage;
import com.ss.app.smartshipapp.objects.CommonData;

import java.util.ArrayList;
import java.util.List;

public class GridImageListAdapter extends AGVRecyclerViewAdapter<GridImageListAdapter.ViewHolder> {
    private final List<ItemImage> items;
    /**
     * Count of tiles shown and total image count, which bind compares to build the "+N" overlay.
     */
    private int mDisplay = 0;
    private int mTotal = 0;
    private ArrayList<String> mUrls;

    public GridImageListAdapter(List<ItemImage> items, int display, int total, ArrayList<String> urls) {
        this.items = items;
        mDisplay = display;
        mTotal = total;
        mUrls = urls;
    }

    public void changeTotal(int total) {
        // Adds to the running total rather than replacing it: a total of 4 becomes 7 after
        // changeTotal(3).
        mTotal += total;
    }

    public void addUrl(String imageUrl) {
        mUrls.add(imageUrl);
        // The URL is kept for the viewer even when no tile is added; with six tiles, a seventh URL
        // only joins mUrls. No notify call is made here.
        if (items.size() > 5) return;
        // The new tile's id is its index, and it spans one row and one column.
        ItemImage item = new ItemImage(items.size(), imageUrl, imageUrl);
        item.setColumnSpan(1);
        item.setRowSpan(1);
        items.add(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("RecyclerViewActivity", "onCreateView");
        return new ViewHolder(parent, viewType, items, mUrls);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d("RecyclerViewActivity", "onBindView position=" + position);
        holder.bind(items.get(position), position, mDisplay, mTotal);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AsymmetricItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions report type 1 and odd ones 0, but the holder inflates the same layout for
        // either.
        return position % 2 == 0 ? 1 : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView textView;
        private ArrayList<String> mUrls;

        public ViewHolder(ViewGroup parent, int viewType, List<ItemImage> items, ArrayList<String> urls) {

            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_image_item, parent, false));
            // Shares the adapter's URL list, so URLs added later are included when a tile is
            // tapped.
            mUrls = urls;

            mImageView = (ImageView) itemView.findViewById(R.id.pictureView);
            textView = (TextView) itemView.findViewById(R.id.tvCount);
        }

        public void bind(ItemImage item, int position, int display, int total) {
            try {
                ImageLoader imageLoader = CommonData.getInstance().getImageLoader(mImageView.getContext());
                imageLoader.getInstance().displayImage(item.getImagePath(), mImageView);

                // The last displayed tile shows how many images are hidden
                textView.setVisibility(View.GONE);
                // With display 4 and total 9, the tile at position 3 shows "+5"; with total 4 no
                // tile shows a count. The hide just above keeps a recycled holder from keeping an
                // old count.
                if (position == display - 1 && total > display) {
                    textView.setText("+" + String.valueOf(total - display));
                    textView.setVisibility(View.VISIBLE);
                }

                // The position travels as a string tag and reaches the viewer as the string extra
                // Pos.
                mImageView.setTag(String.valueOf(position));
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(v.getContext(), PhotoViewActivivty.class);
                        i.putStringArrayListExtra("Images", mUrls);
                        i.putExtra("Pos", mImageView.getTag().toString());
                        v.getContext().startActivity(i);

                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

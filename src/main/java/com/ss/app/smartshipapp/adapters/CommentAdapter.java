package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListView adapter over Facebook comment JSON. Each object needs "created_time" and a "from"
 * object holding "id" and "name"; "message" may be missing.
 */
public class CommentAdapter extends BaseAdapter {

    private ArrayList<JSONObject> mComments;

    private Context mContext;

    public CommentAdapter(ArrayList<JSONObject> comments, Context context) {
        this.mComments = comments;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    /**
     * Replaces the backing list reference (no copy) and redraws.
     */
    public void setListOrders(ArrayList<JSONObject> comments) {
        this.mComments = comments;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return mComments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the layout is reused. The child views are looked up again on every call.
        if (view == null)
            view = inflater.inflate(R.layout.facebook_list_comments_item, viewGroup, false);

        RoundedImageView imgAvatar = (RoundedImageView) view.findViewById(R.id.faceAvatar);
        TextView tvName = (TextView) view.findViewById(R.id.faceName);
        TextView tvComments = (TextView) view.findViewById(R.id.faceComments);
        TextView tvUpdateTime = (TextView) view.findViewById(R.id.faceUpdateTime);

        final JSONObject object = mComments.get(i);

        // A new listener is built for each bind and captures this row's object, so a recycled view
        // never opens the previous row's profile.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The link uses the author's from.id. If it is missing, the exception is logged
                    // and nothing opens.
                    String id = object.getJSONObject("from").getString("id");
                    Intent facebookIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(String.format("https://www.facebook.com/%s", id )));
                    mContext.startActivity(facebookIntent);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        imgAvatar.setOnClickListener(clickListener);
        tvName.setOnClickListener(clickListener);

        // A missing field other than "message" stops the fields after it, which keep the text of
        // the recycled row. A comment without "message" (a photo-only one) shows no text.
        try {
            JSONObject from = object.getJSONObject("from");
            String id = from.getString("id");
            CommonData.getInstance().getImageLoader(mContext).displayImage(String.format("http://graph.facebook.com/%s/picture?type=small", id), imgAvatar);

            tvName.setText(from.getString("name"));
            tvComments.setText(object.optString("message"));
            tvUpdateTime.setText(Utility.getFacebookTime(object.getString("created_time"), mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}

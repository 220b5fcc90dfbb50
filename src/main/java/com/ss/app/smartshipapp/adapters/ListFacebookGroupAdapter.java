/*
 * Shows group key/value pairs with a checkbox per row and keeps the checked keys in selectedGroup,
 * which callers read through getSelectedGroup. The constructor and setCheckAll fill that list with
 * every key when check-all is on, and setCheckAll clears it first. After that, each row's checkbox
 * listener adds or removes its own key. Tapping a group name opens PolicyActivity with a "Url"
 * extra built from the group key. Checkbox visibility follows the mPosting flag of the hosting
 * FbGroupSettingActivity, so the adapter's context must be that activity.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.FbGroupSettingActivity;
import com.ss.app.smartshipapp.activities.PolicyActivity;
import com.ss.app.smartshipapp.objects.KeyValuePair;

import java.util.ArrayList;

public class ListFacebookGroupAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Each pair holds the group id as key and the display name as value; the key is also what
     * selectedGroup stores.
     */
    ArrayList<KeyValuePair<String, String>> mGroups;
    private boolean mIsCheckAll;
    /**
     * Keys of the checked groups. The row listener's indexOf guard keeps it from adding a key
     * twice.
     */
    private ArrayList<String> selectedGroup;

    public ArrayList<String> getSelectedGroup() {
        return selectedGroup;
    }

    private boolean mIsSetting;

    public ListFacebookGroupAdapter(Context mContext,  ArrayList<KeyValuePair<String, String>> source, boolean isCheck) {
        this.mContext = mContext;
        this.mGroups = source;
        this.mIsCheckAll = isCheck;
        selectedGroup = new ArrayList<>();
        if(mIsCheckAll) {
            for (KeyValuePair<String, String> item : mGroups) {
                selectedGroup.add(item.getKey());
            }
        }
    }

    /**
     * Only the rows change; selectedGroup is left as it is, so keys chosen from the old list stay
     * in it.
     */
    public void changeSource(ArrayList<KeyValuePair<String, String>> source){
        this.mGroups = source;
        notifyDataSetChanged();
    }

    /**
     * The selection is cleared first, so false leaves it empty and true leaves every key of the
     * current list in it. The rows then redraw to match.
     */
    public void setCheckAll(boolean check) {
        this.mIsCheckAll = check;
        selectedGroup.clear();
        if(mIsCheckAll) {
            for (KeyValuePair<String, String> item : mGroups) {
                selectedGroup.add(item.getKey());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.facebook_group_item,
                    parent, false);
        }

        final KeyValuePair<String, String> group = mGroups.get(position);
        TextView groupName = (TextView) view.findViewById(R.id.fb_group_name);

        groupName.setText(group.getValue());

        groupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PolicyActivity.class);
                // The group key is placed in the path of a mobile group page address, which is
                // passed as the Url extra.
                intent.putExtra("Url", String.format("https://m.facebook.com/groups/%s", group.getKey()));
                mContext.startActivity(intent);
            }
        });

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.fb_group_check_box);
        // This cast fails unless the context is FbGroupSettingActivity. Its mPosting flag is read
        // again on every bind, so after a change the rows follow it once they redraw.
        if (!((FbGroupSettingActivity) mContext).mPosting) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }

        // The listener is set before setChecked below, so the checked state applied during the
        // bind also passes through it.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (selectedGroup.indexOf(group.getKey()) < 0) {
                        selectedGroup.add(group.getKey());
                    }
                } else {
                    selectedGroup.remove(group.getKey());
                }
            }
        });
        // This fires the listener above. Every bind shows this row's entry in selectedGroup, which
        // the constructor and setCheckAll fill and each row's check updates.
        checkBox.setChecked(selectedGroup.contains(group.getKey()));

        return view;
    }
}

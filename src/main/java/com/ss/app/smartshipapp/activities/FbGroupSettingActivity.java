/*
 * Lists the Facebook groups stored on the current user and can post a message passed in the intent
 * to the groups the user selects. When IsPost is true, the select-all checkbox and the submit
 * button are shown; otherwise only the list appears. On open it requests auto-join for every
 * stored group. On submit it collects the selected group ids, drops duplicates and hands them to
 * Utility.autoPostFbGroup, closing the screen when that dialog closes.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.ListFacebookGroupAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.KeyValuePair;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.CloseDialog;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

public class FbGroupSettingActivity extends BaseActivity {

	private Context mContext;
	private ListView mListView;
	private ListFacebookGroupAdapter mAdapter;
	private Button mSubmitBtn;
	private String mMessage;
	public boolean mPosting;
	private TextView mSharingMessage;
	private CheckBox mCheckBox;
	private LinearLayout mLoMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_setting_fbgroup);

		setTextCenter(getString(R.string.fb_group_setting_header));

		mMessage = getIntent().getStringExtra("Message");
		mPosting = getIntent().getBooleanExtra("IsPost",false);
		if (mPosting){
			setTextCenter(getString(R.string.create_facebook_order));
		}

		mListView = (ListView) findViewById(R.id.listGroup);
		mLoMessage = (LinearLayout) findViewById(R.id.loMessage);
		mLoMessage.setVisibility(View.GONE);
		mSharingMessage = (TextView) findViewById(R.id.sharingMessage);
		if (mMessage!= null && !mMessage.isEmpty()) {
			mLoMessage.setVisibility(View.VISIBLE);
			mSharingMessage.setText(mMessage);
		}
		mListView.setEmptyView(findViewById(R.id.empty_list_item));

		// Groups start all selected only when a message was passed. The checkbox works inversely:
		// checked means none selected. Example: with a message, the box starts unchecked and
		// labelled unselect_all; checking it calls setCheckAll(false) and changes the label to
		// select_unselect_all.
		final boolean checkAll = mMessage != null && !mMessage.isEmpty();
		mCheckBox = (CheckBox) findViewById(R.id.fb_group_check_box_all);
		mCheckBox.setText(checkAll ? R.string.unselect_all
				: R.string.select_unselect_all);
		mCheckBox.setChecked(!checkAll);
		mCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isCheck) {
						if (mAdapter != null)
							mAdapter.setCheckAll(!isCheck);
						if (isCheck)
							mCheckBox.setText(R.string.select_unselect_all);
						else
							mCheckBox.setText(R.string.unselect_all);
					}
				});

		mSubmitBtn = (Button) findViewById(R.id.share_order_to_group);
		mSubmitBtn.setOnClickListener(this);
		if (!mPosting){
			mSubmitBtn.setVisibility(View.GONE);
			mCheckBox.setVisibility(View.GONE);	
		}
		else{
			mSubmitBtn.setVisibility(View.VISIBLE);	
			mCheckBox.setVisibility(View.VISIBLE);	
		}
		
		User user = CommonData.getInstance().getUser();
		// Gathers the pairs into a fresh list, which stays empty when there is no user or no
		// groups, so the adapter always receives a list.
		ArrayList<KeyValuePair<String, String>> list = new ArrayList<KeyValuePair<String,String>>();
		if (user != null && user.getFbGroupPairs() != null){
			for (KeyValuePair<String, String> keyValuePair : user
					.getFbGroupPairs()) {
				list.add(keyValuePair);
			}
		}
		mAdapter = new ListFacebookGroupAdapter(mContext, list,
				checkAll);
		mListView.setAdapter(mAdapter);
		
		if (user != null && user.getFbGroupPairs() != null){
			ArrayList<String> groupIds = new ArrayList<String>();
			for (KeyValuePair<String, String> keyValuePair : user
					.getFbGroupPairs()) {
				groupIds.add(keyValuePair.getKey());
			}
			// Requests joining every stored group, using the pair keys as group ids.
			Utility.autoJoinFbGroup(groupIds,mContext);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.share_order_to_group:
			ArrayList<String> groupIds = mAdapter.getSelectedGroup();
			// With no group selected, an error is shown and nothing is posted.
			if (groupIds.size() == 0)
				Utility.showErrorDialog(
						getString(R.string.select_at_least_one_group), "");
			else{
				ArrayList<String> listGroupIDs = new ArrayList<String>();
				// Removes duplicates while keeping first-seen order, for example a, b, a becomes
				// a, b.
				for (String id : groupIds) {
					if (listGroupIDs.contains(id))
						continue;
					listGroupIDs.add(id);
				}
				// The CloseDialog callback finishes the activity once the posting dialog is
				// closed.
				Utility.autoPostFbGroup(listGroupIDs, mMessage, mContext, new CloseDialog() {
					
					@Override
					public void close(Dialog dialog) {
						finish();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates to the base class; this screen handles no results itself.
		super.onActivityResult(requestCode, resultCode, data);
	}
}

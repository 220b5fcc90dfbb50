/*
 * Shows a help screen with two tappable rows: one dials the support hotline, the other opens a
 * Facebook Messenger conversation with a support account. Both targets come from the user held in
 * CommonData, which is read once in onCreate. When no user is stored, fixed fallback values are
 * used, and onClick repeats the same fallbacks so the shown label and the action agree.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.Utility;

public class SupportActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout mHotLineLo;

    private LinearLayout mMessengerLo;

    private TextView mMessengerTv;

    private TextView mHotlineTv;

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setTextCenter(getString(R.string.tro_giup));

        mHotLineLo = (LinearLayout) findViewById(R.id.hotline_row);
        mHotLineLo.setOnClickListener(this);
        mMessengerLo = (LinearLayout) findViewById(R.id.messenger_row);
        mMessengerLo.setOnClickListener(this);

        mHotlineTv = (TextView) findViewById(R.id.phone_line);
        mMessengerTv = (TextView) findViewById(R.id.fb_messager_tv);

        // Read only here and never reassigned, so later changes to the shared user are not picked
        // up until the activity is created again.
        mUser = CommonData.getInstance().getUser();

        if(mUser != null) {
            mHotlineTv.setText(String.format("Gọi hotline: %s", mUser.getHotLine()));
        } else {
            mHotlineTv.setText(String.format("Gọi hotline: %s", "0900000000"));
        }

        mMessengerTv.setText("Gửi tin nhắn Facebook");
    }

    @Override
    public void onClick(View view) {
        // The base handler sees every click before the row ids are checked here.
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.hotline_row:
                // Builds a tel: URI, so a hotline of 19001234 gives tel:19001234. ACTION_CALL
                // dials without user confirmation, which is why CALL_PHONE must be held.
                String uri = String.format("tel:%s", mUser != null ? mUser.getHotLine() : "0900000000");
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                // Ask for the call permission first; the call is not placed until it is granted
                if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 99 is the request code that comes back with the permission result.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            99);
                    return;
                }
                startActivity(callIntent);
                break;
            case R.id.messenger_row:
                try {
                    String messengerUrl = "fb://messaging/%s";
                    String support_id = mUser != null ? mUser.getSupportId() : "000000000000000";
                    messengerUrl = String.format(messengerUrl, support_id);

                    Intent facebookIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(messengerUrl));
                    startActivity(facebookIntent);
                }catch(Exception e) {
                    Log.e("ERROR", e.toString());

                    Utility.showErrorDialog(getString(R.string.alert_cai_dat_messenger), "");
                }
                break;
        }
    }
}

/*
 * Builds the settings screen, which mirrors stored preferences into switches, a radio group and
 * labels, and writes each change back to PreferenceDb as it happens. Clicks are routed through one
 * onClick switch that opens pages, shares the download link, shows the change-password popup or
 * starts logout. Logout clears the stored session, asks the server to deactivate this device
 * through postLogout, and then closes the screen with result 78 whether that request succeeds or
 * fails. A contact picked elsewhere comes back through onActivityResult and is turned into an SMS
 * carrying the download link.
 */
package com.ss.app.smartshipapp.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.accountkit.AccountKit;
import com.facebook.login.LoginManager;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate and used by the anonymous listeners to reach PreferenceDb.
     */
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_setting);
        setTextCenter(getString(R.string.setting_title));

        findViewById(R.id.home_page).setOnClickListener(this);
        findViewById(R.id.fan_page).setOnClickListener(this);
        findViewById(R.id.lay_out_share_fb).setOnClickListener(this);

        // The change-password row is only made visible when the stored flag allows it; otherwise
        // it keeps the visibility set in the layout.
        if (PreferenceDb.getAllowableChangePass(this))
            findViewById(R.id.layout_changePass).setVisibility(View.VISIBLE);

        // A seller gets the seller wording for the beep and vibration labels. Other types keep
        // the layout text.
        if (PreferenceDb.getUserType(this) == User.USER_TYPE_SELLER){
            TextView beepTxt = (TextView) findViewById(R.id.beepTxt);
            TextView vibrationTxt = (TextView) findViewById(R.id.vibrationTxt);
            beepTxt.setText(R.string.seller_beep_text);
            vibrationTxt.setText(R.string.seller_vibration_text);
        }

        Switch switchNoti = (Switch) findViewById(R.id.notificationSetting);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the same value back.
        switchNoti.setChecked(PreferenceDb.getNotiSetting(mContext));
        switchNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceDb.setNotiSetting(mContext, isChecked);
            }
        });

        Switch switchBeep = (Switch) findViewById(R.id.beepSetting);
        switchBeep.setChecked(PreferenceDb.getBeepSetting(mContext));
        switchBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceDb.setBeepSetting(mContext, isChecked);
            }
        });

        Switch switchVibration = (Switch) findViewById(R.id.virationSetting);
        switchVibration.setChecked(PreferenceDb.getVibrationSetting(mContext));
        switchVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceDb.setVibrationSetting(mContext, isChecked);
            }
        });

        // location: 0 = Hà Nội, any other value = HCM
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.locationGroup);
        // The saved location is read through getFbSetting and written through setFBSettingId, so
        // both calls must keep using the same 0/1 meaning.
        int location = PreferenceDb.getFbSetting(mContext);
        // Any stored value other than 0 selects hcm, so a value outside 0 and 1 still shows as
        // HCM. The selection is made before the listener is attached, so opening the screen writes
        // nothing.
        if (location == 0)
            radioGroup.check(R.id.hnoi);
        else radioGroup.check(R.id.hcm);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the hnoi button maps to 0; every other checked id, including hcm, is saved
                // as 1.
                if (checkedId == R.id.hnoi) {
                    PreferenceDb.setFBSettingId(mContext, 0);
                } else {
                    PreferenceDb.setFBSettingId(mContext, 1);
                }
            }
        });

        findViewById(R.id.changPassBtn).setOnClickListener(this);
        findViewById(R.id.logout_btn).setOnClickListener(this);
        TextView version = (TextView) findViewById(R.id.versionInfo);
        PackageInfo pInfo = null;
        try {
            // The version label is built from versionName and versionCode, for example "1.2" and 5
            // give "Phiên bản: 1.2 Build: 5". If the package lookup fails, the label keeps its
            // layout text.
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            version.setText(String.format("Phiên bản: %s Build: %d", pInfo.versionName, versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * các phương thức click on view
     * @param view view được click
     */
    @Override
    public void onClick(View view) {
        // The base class gets the click first, so any views it handles keep working before this
        // switch runs.
        super.onClick(view);
        switch (view.getId()){
            case R.id.home_page:
                Intent intent = new Intent(this, PolicyActivity.class);
                // PolicyActivity reads the page address from the "Url" extra.
                intent.putExtra("Url", getString(R.string.homepage));
                startActivity(intent);
                break;
            case R.id.logout_btn:
                // show xác nhận logout
                Utility.showMessageConfirm(this, 0, getString(R.string.logout_alert), 0, 0, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // logout
                        PreferenceDb.setAuthToken(SettingActivity.this, null);
                        PreferenceDb.setUserType(SettingActivity.this, 0);
                        PreferenceDb.setUserId(SettingActivity.this, 0);
                        PreferenceDb.setUserInfo(SettingActivity.this, null);
                        // The session fields are cleared before the server call. postLogout still
                        // reads the registration id, which this block does not clear.
                        postLogout();
                        // The Facebook login and Account Kit sessions are also ended, so the next
                        // launch does not silently reuse them.
                        LoginManager.getInstance().logOut();
                        AccountKit.logOut();
                    }
                });
                break;
            case R.id.changPassBtn:
                Utility.showPopupChangePassword(this);
                break;
            case R.id.lay_out_share_fb:
                // open popup chia sẻ
                Intent shareContent = new Intent(Intent.ACTION_SEND);
                shareContent.setType("text/plain");
                shareContent.putExtra(Intent.EXTRA_TEXT, "http://www.delivery.example/app/download");
                // The chooser lets the user pick which app sends the plain-text link.
                startActivity(Intent.createChooser(shareContent, "Chia sẻ đường dẫn tải ứng dụng"));
                break;
            case R.id.fan_page:
                String uri = String.format("fb://page/%s", "100000000000000");
                try {
                    Intent intentURI = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intentURI);
                } catch (Exception e) {
                    Log.e("ERROR", e.toString());
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/100000000000000")));
                }
                break;
        }
    }

    /**
     * phương thức copy code gửi cho danh sách bạn bè
     */
    public void copyLink(){
        User user = CommonData.getInstance().getUser();
        // Without a loaded user there is no event code, so the method returns without touching the
        // clipboard or showing a toast.
        if (user == null) return;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // tạo nội dung để copy
        String content = "";
        String link = String.format("http://delivery.example/app/su-kien/%s", user.getEventCode());
        // The event code and the event link are passed in that order, so the placeholders in
        // invitation_code_message must expect the code first and the link second.
        content = String.format(getString(R.string.invitation_code_message), user.getEventCode(), link);
        ClipData clip = ClipData.newPlainText(getString(R.string.order_share_title), content);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.copy_link_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request code constant from CreateOrderActivity is reused here, and only a successful
        // pick is handled.
        if (requestCode == CreateOrderActivity.PICK_CONTACT_CODE && resultCode == RESULT_OK){
            Uri contactData = intent.getData();
            Cursor cursor = getContentResolver().query(contactData, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            String contactId = null;
            // The contact id stays null if the picked contact returns no row, and the phone query
            // below then runs with that null argument.
            if (cursor.moveToFirst()){
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
            cursor.close();

            // Two queries are needed: the picked URI gives the contact id, and the phone table is
            // then searched by that id.
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ? ", new String[]{contactId}, null);
            // Only the first phone number of the contact is used. If the contact has none, no SMS
            // screen is opened.
            if (phones.moveToFirst()){
                String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                Intent sendMessage = new Intent(Intent.ACTION_VIEW);
                sendMessage.setData(Uri.parse("sms:"+phone));
                sendMessage.putExtra("sms_body", "http://www.delivery.example/app/download");
                startActivity(sendMessage);
            }
            phones.close();
        }
    }

    private void postLogout(){
        HttpRequest httpRequest = new HttpRequest();
        JSONObject param = new JSONObject();
        try {
            // The body identifies this device to the server by a fixed DeviceType of 1 and the
            // stored registration id.
            param.put("DeviceType", 1);
            param.put("DeviceId", PreferenceDb.getRegistrationId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpRequest.postDataWithAuthToken(this, true, "https://delivery.example/api/Account/DeactivateDevice", param, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Both callbacks set the same result and finish, so logout always closes this
                // screen even when the server call fails.
                setResult(78);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String error) {
                setResult(78);
                finish();
            }
        });
    }
}

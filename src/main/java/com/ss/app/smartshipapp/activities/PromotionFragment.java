/*
 * Lets the signed-in user redeem an event code, share a link built from their own event code and
 * text an invitation to a contact. findViews shows the user's code underlined and routes the two
 * buttons to onClick, which calls chargingCode or fbShare. onActivityResult handles a picked
 * contact returned with CreateOrderActivity.PICK_CONTACT_CODE: it resolves the contact's first
 * phone number and opens the SMS composer with the invitation text.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFragment extends BaseFragment implements View.OnClickListener {

    EditText mCodeTxt;

    LinearLayout mFacebook;
    private TextView mMyCodeTv;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sale_off;
    }

    @Override
    protected void findViews(View v) {
        mCodeTxt = (EditText) v.findViewById(R.id.sale_code_text);
        v.findViewById(R.id.send_sale_code_btn).setOnClickListener(this);
        mFacebook = (LinearLayout) v.findViewById(R.id.fb_share_btn);
        mFacebook.setOnClickListener(this);
        mMyCodeTv = (TextView) v.findViewById(R.id.myCodeTV);
        mMyCodeTv.setPaintFlags(mMyCodeTv.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        // Reads the code from the user cached in CommonData, which this line expects to be
        // present.
        mMyCodeTv.setText(CommonData.getInstance().getUser().getEventCode());
    }

    /**
     * Sends the event link as plain text through a chooser, so the user can pick any app that
     * accepts text; the link is the event path with the user's code appended.
     */
    public void fbShare() {
        User user = CommonData.getInstance().getUser();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_TEXT, String.format("http://delivery.example/app/su-kien/%s", user.getEventCode()));

        startActivity(Intent.createChooser(share, "Chia sẻ mã khuyến mại"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored apart from the superclass call.
        if (requestCode == CreateOrderActivity.PICK_CONTACT_CODE && resultCode == Activity.RESULT_OK) {
            User user = CommonData.getInstance().getUser();
            Uri result = data.getData();
            // get the contact id from the Uri
            Cursor cursor = getActivity().getContentResolver().query(result,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);

            // Stays null when the picked Uri yields no row.
            String id = null;
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                id = cursor.getString(columnIndex);
            }
            cursor.close();

            // look up the phone number of that contact
            Cursor phones = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ? ",
                    new String[]{id}, null);
            // Only the contact's first phone number is used; a contact without a number opens no
            // composer.
            if (phones.moveToFirst()) {
                int column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = phones.getString(column);
                Intent mm = new Intent(android.content.Intent.ACTION_VIEW);
                // The mms-sms type with address and sms_body extras pre-fills recipient and
                // message; the body formats the invitation string with the code and the same event
                // link that fbShare sends.
                mm.setType("vnd.android-dir/mms-sms");
                mm.putExtra("address", phoneNumber);
                mm.putExtra("sms_body", String.format(getString(R.string.invitation_code_message),
                        user.getEventCode(), String.format("http://delivery.example/app/su-kien/%s", user.getEventCode())));
                startActivity(mm);
            }
            phones.close();
        }

    }

    /**
     * Accepts the input only if it is exactly 8 characters after trimming, so "  AB12CD34 " is
     * sent as "AB12CD34", while a 7 or 9 character code shows the enter-code dialog and sends
     * nothing. Success and failure both report through Utility.showErrorDialog, success with the
     * charge_event_code_success text.
     */
    private void chargingCode() {
        String code = mCodeTxt.getText().toString();
        if (code == null || code.isEmpty()
                || code.trim().length() != 8) {
            Utility.showErrorDialog(
                    getString(R.string.noti_enter_event_code), "");
            return;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.put("Code", code.trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest();
        request.postDataWithAuthToken(getContext(), false,
                "https://delivery.example/api/Account/ChargingEventCode", msg,
                new ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject responses) {
                        Utility.showErrorDialog(
                                getString(R.string.charge_event_code_success), "");

                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        Utility.showErrorDialog(error,
                                getString(R.string.error_occus));
                    }

                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_sale_code_btn:
                chargingCode();
                break;
            case R.id.fb_share_btn:
                fbShare();
                break;
            default:
                break;
        }
    }
}

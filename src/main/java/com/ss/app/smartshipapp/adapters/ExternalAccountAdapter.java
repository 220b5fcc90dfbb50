/*
 * Shows the current user's partner accounts as a list of logos and handles taps on them. Each row
 * stores its account in the logo view's tag, and the adapter itself is the click listener that
 * reads the account back. A tap on a registered account opens its login URL. For an unregistered
 * account, a user whose email and phone are both verified is offered registration through an
 * authorized POST, whose reply supplies the login URL and marks the account registered in place.
 * Users who are not fully verified get an alert instead.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.EpartnerAccount;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAccountAdapter extends BaseAdapter implements View.OnClickListener {

    private EpartnerAccount[] mAccounts;
    private Context mContext;

    public ExternalAccountAdapter(Context context) {

        mContext = context;
        // A user must be present in CommonData when the adapter is built, and the array length
        // fixes the row count. Registration later updates the objects in this array in place.
        mAccounts = CommonData.getInstance().getUser().getAccounts();
    }

    @Override
    public int getCount() {
        return mAccounts.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup vg) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null)
            view = inflater.inflate(R.layout.external_account_item, vg, false);

        EpartnerAccount account = mAccounts[index];
        ImageView otherAccount = (ImageView) view.findViewById(R.id.logo_company);
        // The tag is set again on every bind, so a recycled logo view always points at the account
        // of its current row.
        otherAccount.setTag(account);
        otherAccount.setOnClickListener(this);
        // Only the KNO partner type has a logo drawable set here.
        if (account.getEpartnerType() == EpartnerAccount.KNO) {
            otherAccount.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_kn_vn));
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.logo_company) {
            final EpartnerAccount account = (EpartnerAccount) view.getTag();
            if (account == null) {
                return;
            }
            // A registered account goes straight to its stored login URL through whichever app
            // handles ACTION_VIEW.
            if (account.getRegister()) {
                Intent loginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(account.getLoginUrl()));
                mContext.startActivity(loginIntent);
            } else {
                final User user = CommonData.getInstance().getUser();
                // Registration requires both email and phone to be verified; otherwise the
                // verifying_user_alert dialog is shown.
                if (user.isVerifiedEmail() && user.isVerifiedPhone()) {
                    // The partner name is filled into ask_register_external_account. The request
                    // is sent only from the confirm button's listener.
                    Utility.showMessageConfirm(mContext, 0, String.format(mContext.getString(R.string.ask_register_external_account), "KNO Việt Nam"), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HttpRequest request = new HttpRequest();
                            JSONObject params = new JSONObject();
                            try {
                                // The body carries only the account's partner type under the key
                                // EpartnerType.
                                params.put("EpartnerType", account.getEpartnerType());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String url = "https://shipping.example/api/Account/RegisterEpartnerAccount";
                            // The request is sent with the stored auth token through
                            // postDataWithAuthToken.
                            request.postDataWithAuthToken(mContext, false, url, params, new ResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    try {
                                        // Saving the URL and the flag on the shared account object
                                        // means the next tap on this logo takes the registered
                                        // branch and opens the login page. A reply without
                                        // LoginUrl throws before the flag is set, so nothing is
                                        // shown.
                                        account.setLoginUrl(response.getString("LoginUrl"));
                                        account.setRegister(true);
                                        // The user's email is filled into active_account_alert.
                                        String message = String.format(mContext.getString(R.string.active_account_alert), user.getEmail());
                                        Utility.showErrorDialog(message, mContext.getString(R.string.thong_bao));

                                    } catch (JSONException e) {
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, String str) {
                                    // The failure string from HttpRequest is shown as it is, under
                                    // the thong_bao title.
                                    Utility.showErrorDialog(str, mContext.getString(R.string.thong_bao));
                                }
                            });
                        }
                    });
                } else {
                    Utility.showErrorDialog(mContext.getString(R.string.verifying_user_alert), mContext.getString(R.string.thong_bao));
                }
            }
        }
    }
}

/*
 * Lets the user top up credit with a prepaid phone card. A spinner picks the provider, two fields
 * take the card code and serial, and the submit button validates them and posts them to the
 * server. onItemSelected stores the chosen provider code in provider, and onClick reads it. On
 * success, the returned amount is added to the cached user's credit, and the host redraws its
 * title bar when it is a PaymentActivity.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PhonePaymentFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    public static final int VNP = 1;
    public static final int VMS = 2;
    public static final int VTC = 3;
    public static final int FPT = 4;
    public static final int VTT = 5;
    public static final int MGC = 6;
    public static final int ONC = 7;
    /**
     * Spinner positions index this array, so its order must match the entries of
     * R.array.phone_provider. That order differs from the numeric order of the constants: position
     * 1 maps to VTT (5) and position 2 maps to VMS (2).
     */
    private final int[] PROVIDERS = {VNP, VTT, VMS, VTC, FPT, MGC, ONC};
    private EditText mEtCardCode;
    private EditText mEtCardSerial;
    /**
     * A value of 0 means no provider has been chosen; it stays 0 until the spinner reports a
     * selection.
     */
    private int provider = 0;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    protected void findViews(View convertView) {
        Spinner mSpinner = (Spinner) convertView.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.phone_provider, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);

        mEtCardCode = (EditText) convertView.findViewById(R.id.card_code);
        mEtCardSerial = (EditText) convertView.findViewById(R.id.card_serial);

        Button submitbt = (Button) convertView.findViewById(R.id.btnSubmit);
        submitbt.setOnClickListener(this);

        TextView mTvRates = (TextView) convertView.findViewById(R.id.menh_gia);
        // Fills the two placeholders of R.string.ti_gia with 1000 and 1, in that order.
        mTvRates.setText(String.format(getString(R.string.ti_gia), 1000, 1));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_payment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A position beyond the end of PROVIDERS would throw ArrayIndexOutOfBoundsException, so
        // the array needs one entry per spinner item.
        provider = PROVIDERS[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void sendCharging(int Provider) {
        JSONObject params = new JSONObject();
        try {
            params.put("Provider", Provider);
            params.put("CardNo", mEtCardCode.getText());
            params.put("CardSerial", mEtCardSerial.getText());
        } catch (JSONException e) {
            // A JSONException here is only logged, and the request still goes out with whatever
            // fields were set.
            e.printStackTrace();
        }

        HttpRequest mHttpRequest = new HttpRequest();
        mHttpRequest.postDataWithAuthToken(getContext(), false, "https://shipping-service.example/api/Account/Charging", params,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            // The response's Credit is treated as the amount to add, not as the
                            // new balance. For example, 50 added to a cached 120 gives 170. The
                            // message shows that amount truncated to int.
                            double credit = response.getDouble("Credit");
                            User user = CommonData.getInstance().getUser();
                            user.setCredit(user.getCredit() + response.getDouble("Credit"));

                            // Only a PaymentActivity host is told to redraw. Under any other host
                            // the cached credit still changes, but nothing on screen is refreshed
                            // here.
                            if (baseActivity instanceof PaymentActivity) {
                                ((PaymentActivity) baseActivity).updateCredit();
                            }

                            Utility.showErrorDialog(
                                    String.format(getString(R.string.charge_finish_message), (int) credit),
                                    ""
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                // The checks run in order, provider first and then both fields. Each failure shows
                // a toast and returns without sending a request.
                if (provider == 0) {
                    Toast.makeText(baseActivity, R.string.select_provider_alert, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(mEtCardCode.getText()) || TextUtils.isEmpty(mEtCardSerial.getText())) {
                    Toast.makeText(baseActivity, R.string.enter_code_seri_alert, Toast.LENGTH_SHORT).show();
                    return;
                }

                sendCharging(provider);
                break;
        }
    }
}

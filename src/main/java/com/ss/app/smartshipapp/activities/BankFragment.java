/*
 * Lets the signed-in user buy credit by picking a budget and a bank from two spinners, typing a
 * name and confirming a dialog. findViews wires the listeners, fills both spinners from the user
 * held in CommonData, then calls load, which asks the server for a pending payment and, when one
 * comes back, preselects its name, bank and amount. The two spinner listeners keep mSelectedBank
 * and mSelectedBudget current and refresh the summary text once both are set. On submit, a payment
 * that matches the current choices is reopened in CheckoutActivity; otherwise a confirmed
 * CreatePayment request stores the new PaymentInfo and opens its URL there.
 */
package com.ss.app.smartshipapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.KeyValuePair;
import com.ss.app.smartshipapp.objects.PaymentInfo;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class BankFragment extends BaseFragment {

    private Spinner mSpinnerBudgets;
    private Spinner mSpinnerBanks;
    private ImageView mlogo;
    private EditText mNameTv;
    private TextView mInfoTv;
    private Button mSubmitBtn;

    /**
     * Current budget choice. The key is the credit amount shown before "SS$" and as the first
     * summary argument, and the value is a decimal string that is parsed with Float.parseFloat for
     * display and comparison and sent as Amount. It stays null until the budget spinner reports a
     * selection.
     */
    private KeyValuePair<String, String> mSelectedBudget;
    /**
     * Current bank choice. The key is the bank id sent as BankId and matched by the logo switch,
     * and the value is the label shown in the spinner and the summary. It stays null until the
     * bank spinner reports a selection.
     */
    private KeyValuePair<String, String> mSelectedBank;

    /**
     * Last payment this screen knows of, either parsed from the PendingPayment response or built
     * after a successful CreatePayment. Submit compares the current choices against it to decide
     * whether a new request is needed.
     */
    private PaymentInfo mPayment;



    @Override
    protected int getLayoutId() {
        return R.layout.bank_fragment;
    }

    @Override
    protected void findViews(View view) {
        mSpinnerBudgets = (Spinner) view.findViewById(R.id.budget_spinner);
        mSpinnerBanks = (Spinner) view.findViewById(R.id.bank_spinner);
        mNameTv = (EditText) view.findViewById(R.id.name_editText);
        mInfoTv = (TextView) view.findViewById(R.id.detail_txt);
        mSubmitBtn = (Button) view.findViewById(R.id.summitpayment);
        mlogo = (ImageView) view.findViewById(R.id.logo_bank);

        // Submit has three exits: reopen the matching payment, put focus back on an empty name, or
        // ask for confirmation before creating a new payment.
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuse the pending payment when nothing has changed
                if(mPayment != null && TextUtils.equals(mPayment.getBankId(), mSelectedBank.getKey())
                        && mPayment.getAmount() == Float.parseFloat(mSelectedBudget.getValue()) &&
                        mPayment.getUserName().equals(mNameTv.getText().toString())) {
                    // All three of bank id, amount and name must match. For example, a pending
                    // payment with BankId 99001 and amount 50000.0 reopens its stored URL while
                    // those two choices and the name stay the same; picking any other budget falls
                    // through to a new request.
                    Intent intent = new Intent(getActivity(), CheckoutActivity.class).putExtra("Url", mPayment.getUrl());
                    getActivity().startActivity(intent);
                    return;
                }

                // An empty name only moves focus to the field and shows the keyboard. No message is
                // shown and no request is sent. A name made only of spaces passes this check.
                if (mNameTv.getText().toString().isEmpty()) {
                    // The focus and keyboard steps run later from the view's message queue, after
                    // this click handler has returned.
                    mNameTv.post(new Runnable() {
                        @Override
                        public void run() {
                            mNameTv.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mNameTv, InputMethodManager.SHOW_IMPLICIT);

                        }
                    });

                    return;
                }

                // Only the positive button sends the request. The negative button has a null
                // listener, so it just dismisses the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog))
                        .setPositiveButton(getResources().getString(R.string.dong_y), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                HttpRequest request = new HttpRequest();
                                // The body nests the fields under Payment, e.g.
                                // {"Payment":{"BankId":"99001","Amount":"50000","UserName":"..."}}.
                                // Amount is sent as the raw string value, not the parsed float.
                                JSONObject paymentData = new JSONObject();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    paymentData.put("BankId", mSelectedBank.getKey());
                                    paymentData.put("Amount", mSelectedBudget.getValue());
                                    paymentData.put("UserName", mNameTv.getText().toString());

                                    jsonObject.put("Payment", paymentData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                request.postDataWithAuthToken(getContext(),false,"https://backend.example/api/Account/CreatePayment", jsonObject, new ResponseHandler() {
                                    @Override
                                    public void onSuccess(int code, JSONObject response) {
                                        try {
                                            // getString throws when Url is absent, and the catch
                                            // below then skips both storing mPayment and opening
                                            // checkout.
                                            String url = response.getString("Url");

                                            // The fields are read again when the response arrives,
                                            // and they are cached so that the next submit with the
                                            // same bank, amount and name can reuse this URL
                                            // instead of creating another payment.
                                            mPayment = new PaymentInfo();
                                            mPayment.setUrl(url);
                                            mPayment.setBankId(mSelectedBank.getKey());
                                            mPayment.setAmount(Float.parseFloat(mSelectedBudget.getValue()));
                                            mPayment.setUserName(mNameTv.getText().toString());

                                             Intent intent = new Intent(getActivity(), CheckoutActivity.class).putExtra("Url", url);
                                            getActivity().startActivity(intent);
                                        } catch (JSONException ignored) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String errorMsg) {
                                        // The server message is shown in an error dialog, and
                                        // mPayment keeps whatever value it had before.
                                        Utility.showErrorDialog(errorMsg, getActivity().getString(R.string.thong_bao));
                                    }
                                });
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.bo_qua), null).setMessage(R.string.buy_credit_confirm).create();

                Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(null);

                alertDialog.show();
            }
        });

        // Stores the chosen pair and updates the summary only when a budget is already chosen, so
        // the first of the two listeners to fire leaves the text untouched. It then swaps the
        // logo.
        mSpinnerBanks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                BankSpinnerAdapter adapter = (BankSpinnerAdapter) mSpinnerBanks.getAdapter();
                mSelectedBank = adapter.getItem(position);
                if(mSelectedBudget != null) {
                    // The format string takes, in order, the budget key, the budget value passed
                    // through displayCurrency, and the bank label. The budget listener passes the
                    // same three arguments.
                    mInfoTv.setText(String.format(getString(R.string.select_badget_payment_info), mSelectedBudget.getKey(),
                            Utility.displayCurrency(Float.parseFloat(mSelectedBudget.getValue())), mSelectedBank.getValue()));
                }

                // Show the logo of the selected bank
                switch (mSelectedBank.getKey()) {
                    // A key with no case leaves the logo that was last shown in place rather than
                    // clearing it. Two different keys map to the same drawable here and at 99030.
                    case "99001":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.agribank_logo));
                         break;
                    case "99002":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.saigonbank));
                        break;
                    case "99003":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.pgbank));
                        break;
                    case "99004":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ggbank));
                        break;
                    case "99005":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sacombank));
                        break;
                    case "99006":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nam_a_bank));
                        break;
                    case "99007":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.donga));
                        break;
                    case "99008":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.viettinbank));
                        break;
                    case "99009":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.techcombank));
                         break;
                    case "99010":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vib));
                        break;
                    case "99011":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hdbank));
                        break;
                    case "99012":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.eximbank));
                        break;
                    case "99013":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tienphongbank));
                        break;
                    case "99014":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.maritime_bank));
                        break;
                    case "99015":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bidv));
                        break;
                    case "99016":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mb));
                         break;
                    case "99017":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seabank));
                        break;
                    case "99018":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shb));
                        break;
                    case "99019":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vietabank));
                        break;
                    case "99020":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.oceanbank));
                        break;
                    case "99021":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vcb));
                        break;
                    case "99022":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vpbank));
                        break;
                    case "99023":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.acb));
                        break;
                    case "99027":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.navibank));
                        break;
                    case "99031":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.visa_master));
                        break;
                    case "99030":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hdbank));
                        break;
                    case "99029":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.abbbank));
                        break;
                    case "99026":
                        mlogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bac_a_bank));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Mirrors the bank listener: it stores the budget and refreshes the summary only once a
        // bank is chosen. It does not touch the logo.
        mSpinnerBudgets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                BudgetSpinnerAdapter adapter = (BudgetSpinnerAdapter) mSpinnerBudgets.getAdapter();
                mSelectedBudget = adapter.getItem(position);
                if(mSelectedBank != null) {
                    mInfoTv.setText(String.format(getString(R.string.select_badget_payment_info), mSelectedBudget.getKey(),
                            Utility.displayCurrency(Float.parseFloat(mSelectedBudget.getValue())), mSelectedBank.getValue()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Items come from the user held by CommonData. The resource id 0 is never used for
        // rendering, because both adapters override getView and getDropDownView.
        mSpinnerBudgets.setAdapter(new BudgetSpinnerAdapter(baseActivity, 0, CommonData.getInstance().getUser().getSupportedBudgets()));
        mSpinnerBanks.setAdapter(new BankSpinnerAdapter(baseActivity, 0, CommonData.getInstance().getUser().getSupportedBanks()));
        // load runs after both adapters are set, because its callback reads them to find the
        // positions to preselect.
        load();
    }

    /**
     * Posts an empty body to PendingPayment. If a payment comes back, it restores that payment's
     * name, bank and budget into the form and keeps it in mPayment for the submit check.
     */
    private void load() {
        HttpRequest request = new HttpRequest();
        JSONObject jsonObject = new JSONObject();

        request.postDataWithAuthToken(getContext(),true,"https://backend.example/api/Account/PendingPayment", jsonObject, new ResponseHandler() {
            @Override
            public void onSuccess(int code, JSONObject response) {
                 try {
                     // response.get throws when Payment is absent, and the catch below swallows
                     // that, so the form keeps its defaults. A JSON null becomes the text "null",
                     // which Gson parses to null, so the block below is skipped.
                     mPayment =new Gson().fromJson(response.get("Payment").toString(), PaymentInfo.class);
                     if(mPayment != null) {
                         mNameTv.setText(mPayment.getUserName());
                         BankSpinnerAdapter bank = (BankSpinnerAdapter) mSpinnerBanks.getAdapter();
                         // Takes the first item whose key equals the stored bank id. Moving the
                         // spinner to a new position fires the bank listener, which updates
                         // mSelectedBank, the logo and the summary.
                         for (int  i = 0; i <= bank.getCount() -1; i++) {
                            if(TextUtils.equals(bank.getItem(i).getKey(), mPayment.getBankId())) {
                                mSpinnerBanks.setSelection(i);
                                break;
                             }
                         }

                         BudgetSpinnerAdapter budget = (BudgetSpinnerAdapter) mSpinnerBudgets.getAdapter();
                         for (int  i = 0; i <= budget.getCount() -1; i++) {
                            // Budgets are matched by their parsed price against the float amount,
                            // e.g. value "50000" parses to 50000.0 and matches an amount of
                            // 50000.0. With no match, the spinner keeps its current item.
                            if(Float.parseFloat(budget.getItem(i).getValue()) == mPayment.getAmount()) {
                                mSpinnerBudgets.setSelection(i);
                                break;
                            }
                         }
                     }
                 } catch (Exception e) {
                 }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Errors from the pending-payment lookup use the same dialog as the create
                // request, and the form stays empty.
                Utility.showErrorDialog(errorMsg, getActivity().getString(R.string.thong_bao));
            }
        });
    }

    /**
     * Renders each budget as "key SS$ - price". For example, key "100" with value "50000" shows
     * "100 SS$ - " followed by displayCurrency(50000.0).
     */
    private class BudgetSpinnerAdapter extends ArrayAdapter<KeyValuePair<String, String>> {
        public BudgetSpinnerAdapter(Context context, int textViewResourceId, KeyValuePair<String, String>[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return getCustomView(pos, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            KeyValuePair<String, String> obj = getItem(position);
            // A fresh TextView is built on every call, so both the closed spinner and each
            // dropdown row get this same plain black text.
            TextView text = new TextView(getContext());
            // setPadding takes raw pixels, so the spacing does not scale with screen density.
            text.setPadding(5, 10, 0, 10);
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            text.setText(String.format("%s SS$ - %s", obj.getKey(), Utility.displayCurrency(Float.parseFloat(obj.getValue()))));
            return text;
        }
    }

    /**
     * Renders each bank by its value alone. The key is used only for matching, for the request and
     * for choosing the logo.
     */
    private class BankSpinnerAdapter extends ArrayAdapter<KeyValuePair<String, String>> {
        public BankSpinnerAdapter(Context context, int textViewResourceId, KeyValuePair<String, String>[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return getCustomView(pos, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            KeyValuePair<String, String> obj = getItem(position);
            TextView text = new TextView(getContext());
            text.setPadding(5, 10, 0, 10);
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            text.setText(obj.getValue());
            return text;
        }
    }
}

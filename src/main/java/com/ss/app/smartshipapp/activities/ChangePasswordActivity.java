/*
 * Changes the account password. On submit, verify checks the three fields locally, and if they
 * pass, submitChangePass posts the old and new passwords to the ChangePassword endpoint. Success
 * shows a toast and closes the activity, while failure shows the server message and keeps the form
 * open.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
    private EditText mEtCurrentPass;
    private EditText mEtNewPass;
    private EditText mEtRetypePass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        setTextCenter("Đổi mật khẩu");

        mEtCurrentPass = (EditText) findViewById(R.id.currentPass);
        mEtNewPass = (EditText) findViewById(R.id.newPass);
        mEtRetypePass = (EditText) findViewById(R.id.retypePass);


        Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
        // The activity itself is the click listener, and onClick below picks the action by view
        // id.
        btnSubmit.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The base handling runs on every click, before the submit case.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btnSubmit: {
                if(verify()) {
                    submitChangePass();
                }

                break;
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing a short toast and returning
     * false: current password filled, new password filled, then new equal to retype. No length or
     * content rule is applied.
     */
    private boolean verify() {
        if(TextUtils.isEmpty(mEtCurrentPass.getText())) {
            Toast.makeText(this,"Bạn chưa điền mật khẩu hiện tại" , Toast.LENGTH_SHORT).show();
            return false;
        }

        if(TextUtils.isEmpty(mEtNewPass.getText())) {
            Toast.makeText(this,"Bạn chưa điền mật khẩu mới" , Toast.LENGTH_SHORT).show();
            return false;
        }

        // Compares the exact text, so a trailing space in either field makes the two differ.
        if(!mEtNewPass.getText().toString().equals(mEtRetypePass.getText().toString())) {
            Toast.makeText(this,"Mật khẩu mới không khớp" , Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void submitChangePass() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The Editable is stored rather than a String. JSONObject writes its text when the
            // object is serialized.
            jsonObject.put("NewPassword", mEtNewPass.getText());
            jsonObject.put("OldPassword", mEtCurrentPass.getText());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        HttpRequest request = new HttpRequest();
        request.postDataWithAuthToken(this, false, "https://backend.example/api/Account/ChangePassword", jsonObject, new ResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, JSONObject jsonResult) {
                // Finishing the activity returns the user to the screen below it on the back
                // stack.
                Toast.makeText(ChangePasswordActivity.this, R.string.change_pass_success , Toast.LENGTH_LONG).show();
                ChangePasswordActivity.this.finish();
            }

            @Override
            public void onFailure(int error, String message) {
                Toast.makeText(ChangePasswordActivity.this, message , Toast.LENGTH_LONG).show();

            }
        });
    }
}

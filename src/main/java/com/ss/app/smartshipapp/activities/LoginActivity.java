package com.ss.app.smartshipapp.activities;

import android.os.Bundle;

import com.ss.app.smartshipapp.R;

/**
 * Sign-in screen: RegisterActivity's ways in on a layout without the repeated password, where the
 * email form signs an existing account in instead of creating one. Like RegisterActivity it ends
 * with result 80 (profile still to complete) or 81 (ready).
 */
public class LoginActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTextCenter(getString(R.string.login_header));
    }

    @Override
    public void setContentView(int layoutResID) {
        // RegisterActivity.onCreate asks for its own layout; activity_login holds the same ids.
        super.setContentView(layoutResID == R.layout.activity_register ? R.layout.activity_login : layoutResID);
    }

    @Override
    protected void submitEmail() {
        postEmailAccount("https://delivery-service.example/api/Account/Login");
    }
}

/*
 * Shows the profile fragment and offers a logout button only when the viewed user is the signed-in
 * user. Confirming logout clears the stored token, user type, id and info. It then asks the server
 * to deactivate this device and signs out of the Facebook and Firebase sessions. Whichever way
 * that request ends, the activity returns result code 78 and finishes.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    ProfileFragment mFragment;
    private long mUserId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mFragment = (ProfileFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Defaults to 0 when the extra is missing, and 0 never shows the logout button.
        mUserId = getIntent().getLongExtra("UserId", 0);
        if(mUserId > 0 && mUserId == CommonData.getInstance().getUser().getUserId()) {
            showMenuRight(R.drawable.button_logout);
        }

    }

    private void postLogout(){
        HttpRequest request = new HttpRequest();
        JSONObject object = new JSONObject();
        try {
            object.put("DeviceType", 1);
            object.put("DeviceId", PreferenceDb.getRegistrationId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks set result 78, so the caller sees the same logout result even when the
        // server call fails.
        request.postDataWithAuthToken(this, true, "https://delivery-portal.example/api/Account/DeactivateDevice", object, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJSON) {
                ProfileActivity.this.setResult(78);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                ProfileActivity.this.setResult(78);
                finish();
            }
        });

        // Runs as soon as the request has been started, not after its response arrives.
        if (AccessToken.getCurrentAccessToken() != null){
            LoginManager.getInstance().logOut();
        }

        if(FirebaseAuth.getInstance().getCurrentUser() != null){
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Override
    public void handleRightLogic() {
        Utility.showMessageConfirm(this, 0, getString(R.string.logout_alert), 0, 0, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved session is cleared before postLogout sends the deactivation request.
                PreferenceDb.setAuthToken(ProfileActivity.this, null);
                PreferenceDb.setUserType(ProfileActivity.this, 0);
                PreferenceDb.setUserId(ProfileActivity.this, 0);
                PreferenceDb.setUserInfo(ProfileActivity.this, null);
                LoginManager.getInstance().logOut();
                postLogout();
            }
        });
    }
}

/*
 * Drives the app's sign-in and sign-out screens end to end under Robolectric, starting each flow
 * at SplashActivity and clicking real views. A finished child activity's result is passed back to
 * its parent with returnResult, and the Account Kit and Facebook screens are answered by building
 * the result intents their SDK activities return. Server state is read back through Harness.api
 * and the stored session through PreferenceDb. Five of the nine tests end by clearing the
 * CommonData singleton and starting from the splash again, to show the stored session opens
 * MainActivity. Server replies are awaited with Harness.waitUntil rather than a single looper
 * idle.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.ss.app.smartshipapp.activities.EditProfileActivity;
import com.ss.app.smartshipapp.activities.IntroActivity;
import com.ss.app.smartshipapp.activities.LoginActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.activities.RegisterActivity;
import com.ss.app.smartshipapp.activities.SettingActivity;
import com.ss.app.smartshipapp.activities.SplashActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

/** Issues 8 and 20: register by email, sign in by phone code, Facebook or email and password, log in from the intro, log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Application context for every PreferenceDb read and for resolving the expected alert
     * strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Two tests register the same mai.tran address, and several expect no stored auth token
        // before signing in, so they rely on this reset to start without an earlier test's
        // accounts or session.
        Harness.reset();
    }

    /** The Facebook SDK's session outlives a test in this JVM; later tests start without one. */
    @Test
    public void registerByEmailOpensProfileEditingAndTheNextStartGoesToMain() throws Exception {
        IntroActivity intro = intro();
        intro.findViewById(R.id.button_register).performClick();
        RegisterActivity register = Harness.next(intro, RegisterActivity.class);
        // Both password fields match, so the form passes its local checks and sends the request;
        // the server's reply comes later, hence the wait for the screen to finish.
        submit(register, "lan@shop.example", "secret1", "secret1");
        Harness.waitUntil("registered", register::isFinishing);

        // Result 80 is the one after which the intro opens EditProfileActivity with IsRegistered
        // set, as the next lines show; a known, completed account instead gives 81 and
        // MainActivity.
        assertEquals(80, shadowOf(register).getResultCode());
        returnResult(intro, register);
        EditProfileActivity edit = Harness.next(intro, EditProfileActivity.class);
        assertTrue(edit.getIntent().getBooleanExtra("IsRegistered", false));
        JSONObject me = myInfo();
        assertEquals("lan@shop.example", me.getString("Email"));
        // An email registration gives UserType 1, whereas picking shipperContainer in the phone
        // and Facebook flows gives 2.
        assertEquals(1, me.getInt("UserType"));
        assertTrue(PreferenceDb.getAllowableChangePass(app));
        assertNextStartGoesToMain();
    }

    @Test
    public void registerFormRefusesBadEmailAndUnmatchedPasswordsLocallyAndShowsTheServersRefusal() throws Exception {
        // Pre-registers this address so the third submission below is refused by the server, not
        // by the form.
        Harness.registerUser("taken@shop.example", 1);
        IntroActivity intro = intro();
        intro.findViewById(R.id.button_register).performClick();
        RegisterActivity register = Harness.next(intro, RegisterActivity.class);

        // Form checks raise their alert within submit's looper idle, so these two assertions need
        // no wait.
        submit(register, "not-an-email", "secret1", "secret1");
        assertEquals(app.getString(R.string.invalid_email_register), latestAlert());
        submit(register, "new@shop.example", "secret1", "secret2");
        assertEquals(app.getString(R.string.password_not_matched_alert), latestAlert());
        submit(register, "taken@shop.example", "secret1", "secret1");
        // The server's refusal arrives asynchronously and is compared by its exact text, so a
        // change in the server's wording fails this test.
        Harness.waitUntil("the server's refusal", () -> "Email taken@shop.example đã được sử dụng".equals(latestAlert()));

        assertFalse(register.isFinishing());
        assertNull(PreferenceDb.getAuthToken(app));
        // The refused forms sent nothing: the address checked locally is still free.
        Harness.registerUser("new@shop.example", 1);
    }

    @Test
    public void phoneCodeSignInAsksSellerOrShipperThenOpensProfileEditing() throws Exception {
        IntroActivity intro = intro();
        intro.findViewById(R.id.button_register).performClick();
        RegisterActivity register = Harness.next(intro, RegisterActivity.class);
        // The click starts AccountKitActivity for a result, which accountKitReturns then answers
        // with the verified number.
        register.findViewById(R.id.phonge_sign_in).performClick();
        accountKitReturns(register, "+84912345678");

        // The chooser is asserted without waiting, so it must already be showing when
        // receiveResult returns.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Picking shipperContainer and then textChoose confirms the choice and sends the sign-in;
        // the stored type comes out as 2.
        popup.findViewById(R.id.shipperContainer).performClick();
        popup.findViewById(R.id.textChoose).performClick();
        Harness.waitUntil("signed in", register::isFinishing);

        assertFalse(popup.isShowing());
        assertEquals(80, shadowOf(register).getResultCode());
        returnResult(intro, register);
        assertTrue(Harness.next(intro, EditProfileActivity.class).getIntent().getBooleanExtra("IsRegistered", false));
        JSONObject me = myInfo();
        // The +84 country code of the Account Kit number comes back as a leading 0: +84912345678
        // is stored as 0912345678.
        assertEquals("0912345678", me.getString("Phone"));
        assertTrue(me.getBoolean("IsVerifiedPhone"));
        assertEquals(2, PreferenceDb.getUserType(app));
        assertNextStartGoesToMain();
    }

    @Test
    public void firstFacebookLoginAsksTheUserTypeAndSendsTheSecondRequest() throws Exception {
        IntroActivity intro = intro();
        intro.findViewById(R.id.button_register).performClick();
        RegisterActivity register = Harness.next(intro, RegisterActivity.class);
        register.findViewById(R.id.connect_fb).performClick();
        facebookReturns(register, "fb-lan");

        // Here the chooser comes only after the first Facebook request, so it is awaited; checking
        // for textChoose makes sure the latest dialog is the chooser and not some other dialog.
        Harness.waitUntil("the user-type popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textChoose) != null);
        assertEquals("fb-lan", AccessToken.getCurrentAccessToken().getToken());
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.shipperContainer).performClick();
        popup.findViewById(R.id.textChoose).performClick();
        Harness.waitUntil("signed in", register::isFinishing);

        assertEquals(80, shadowOf(register).getResultCode());
        returnResult(intro, register);
        assertTrue(Harness.next(intro, EditProfileActivity.class).getIntent().getBooleanExtra("IsRegistered", false));
        JSONObject me = myInfo();
        assertTrue(me.getBoolean("IsLinkedFacebook"));
        assertEquals(2, me.getInt("UserType"));
        assertNextStartGoesToMain();
    }

    @Test
    public void loginButtonSignsInAKnownFacebookUserStraightToMain() throws Exception {
        // Creates the known Facebook user the way the app would: a request without UserType, then
        // one with UserType 1, whose reply carries the AuthToken.
        Harness.api("Account/FacebookLogin", "{\"AccessToken\":\"fb-minh\"}");
        String token = Harness.api("Account/FacebookLogin", "{\"AccessToken\":\"fb-minh\",\"UserType\":1}")
                .getJSONObject("Data").getJSONObject("User").getString("AuthToken");
        // This account gets a display name; the wrong-password test's account has none and gets 80
        // rather than 81, its profile still to complete.
        Harness.api("Account/ChangeProfileWithAvatar",
                "{\"AuthToken\":\"" + token + "\",\"NewProfile\":{\"DisplayName\":\"Minh\"}}");

        IntroActivity intro = intro();
        intro.findViewById(R.id.button_login).performClick();
        LoginActivity login = Harness.next(intro, LoginActivity.class);
        login.findViewById(R.id.connect_fb).performClick();
        // Uses the identity created above, so the server already knows this user and the screen
        // finishes without a chooser being clicked.
        facebookReturns(login, "fb-minh");
        Harness.waitUntil("signed in", login::isFinishing);

        assertEquals(81, shadowOf(login).getResultCode());
        returnResult(intro, login);
        Harness.next(intro, MainActivity.class);
        assertEquals("Minh", CommonData.getInstance().getUser().getDisplayName());
        assertEquals(1, PreferenceDb.getUserType(app));
        assertNextStartGoesToMain();
    }

    @Test
    public void loginScreenSignsAnEmailAccountInWithItsPassword() throws Exception {
        // registerUser's accounts have the password secret1, which this sign-in and the next
        // test's ChangePassword both depend on.
        JSONObject user = Harness.registerUser("mai.tran@banhang.example", 1);
        Harness.api("Account/ChangeProfileWithAvatar",
                "{\"AuthToken\":\"" + user.getString("AuthToken") + "\",\"NewProfile\":{\"DisplayName\":\"Mai\"}}");

        IntroActivity intro = intro();
        intro.findViewById(R.id.button_login).performClick();
        LoginActivity login = Harness.next(intro, LoginActivity.class);
        submit(login, "mai.tran@banhang.example", "secret1", null);
        Harness.waitUntil("signed in", login::isFinishing);

        assertEquals(81, shadowOf(login).getResultCode());
        returnResult(intro, login);
        Harness.next(intro, MainActivity.class);
        assertEquals(user.getLong("UserId"), PreferenceDb.getUserId(app));
        assertTrue(PreferenceDb.getAllowableChangePass(app));
        assertEquals("Mai", CommonData.getInstance().getUser().getDisplayName());
        assertNextStartGoesToMain();
    }

    @Test
    public void loginRefusesABadEmailAndAWrongPasswordAndTakesOnlyTheChangedOne() throws Exception {
        JSONObject user = Harness.registerUser("mai.tran@banhang.example", 1);
        // Changes the password server-side first, so only secret2 signs in and secret1 must be
        // refused.
        Harness.api("Account/ChangePassword", "{\"AuthToken\":\"" + user.getString("AuthToken")
                + "\",\"OldPassword\":\"secret1\",\"NewPassword\":\"secret2\"}");
        IntroActivity intro = intro();
        intro.findViewById(R.id.button_login).performClick();
        LoginActivity login = Harness.next(intro, LoginActivity.class);

        // "mai.tran" has no domain, so the login form refuses it with the same message as the
        // register form.
        submit(login, "mai.tran", "secret2", null);
        assertEquals(app.getString(R.string.invalid_email_register), latestAlert());
        submit(login, "mai.tran@banhang.example", "secret1", null);
        // The old password is refused by the server, awaited by its exact text.
        Harness.waitUntil("the server's refusal", () -> "Mật khẩu không đúng".equals(latestAlert()));
        assertFalse(login.isFinishing());
        assertNull(PreferenceDb.getAuthToken(app));

        submit(login, "mai.tran@banhang.example", "secret2", null);
        Harness.waitUntil("signed in", login::isFinishing);
        // No display name was set, so the login ends with 80, the same code as a fresh
        // registration.
        assertEquals("the profile is still to complete", 80, shadowOf(login).getResultCode());
        assertEquals(user.getLong("UserId"), PreferenceDb.getUserId(app));
    }

    @Test
    public void logoutFromSettingsClearsTheSessionAndReturnsToIntro() throws Exception {
        MainActivity main = signedInMain();
        String token = PreferenceDb.getAuthToken(app);
        // A Facebook session set on the device, which logout must clear too, as assertLoggedOut
        // checks the current token is null.
        AccessToken.setCurrentAccessToken(facebookToken("fb-seller")); // the device's Facebook session
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Tab 2's content is created after the tab switch, so its setting_row is awaited before
        // clicking.
        Harness.waitUntil("More tab", () -> main.findViewById(R.id.setting_row) != null);
        main.findViewById(R.id.setting_row).performClick();
        SettingActivity settings = Harness.next(main, SettingActivity.class);
        settings.findViewById(R.id.logout_btn).performClick();
        confirm();
        Harness.waitUntil("logged out", settings::isFinishing);

        assertLoggedOut(token);
        // Result 78 makes MainActivity open IntroActivity and finish itself.
        assertEquals(78, shadowOf(settings).getResultCode());
        returnResult(main, settings);
        Harness.next(main, IntroActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromOwnProfileSignsOutOfFirebaseToo() throws Exception {
        MainActivity main = signedInMain();
        String token = PreferenceDb.getAuthToken(app);
        AccessToken.setCurrentAccessToken(facebookToken("fb-seller"));
        // Anonymous sign-in completes asynchronously, so the wait below also waits for a current
        // Firebase user.
        FirebaseAuth.getInstance().signInAnonymously();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Harness.waitUntil("More tab with the user", () -> main.findViewById(R.id.headerLayout) != null
                && FirebaseAuth.getInstance().getCurrentUser() != null);
        main.findViewById(R.id.headerLayout).performClick();
        ProfileActivity profile = Harness.next(main, ProfileActivity.class);
        profile.findViewById(R.id.menuBarRight).performClick();
        confirm();
        Harness.waitUntil("logged out", profile::isFinishing);

        assertLoggedOut(token);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(78, shadowOf(profile).getResultCode());
        returnResult(main, profile);
        Harness.next(main, IntroActivity.class);
    }

    // ------------------------------------------------------------------ shared steps

    private static IntroActivity intro() throws Exception {
        // setup() runs the splash through create, start and resume; with no stored session the
        // next activity is IntroActivity, while assertNextStartGoesToMain shows the same start
        // going to MainActivity once a session is stored.
        return Harness.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), IntroActivity.class);
    }

    /**
     * An email account of type 1 signed in through Harness.signIn; both logout tests start from
     * the MainActivity it gives.
     */
    private MainActivity signedInMain() throws Exception {
        JSONObject user = Harness.registerUser("seller@shop.example", 1);
        return Harness.signIn(user.getString("AuthToken"));
    }

    /**
     * Takes a RegisterActivity, yet the login tests pass LoginActivity, which must therefore
     * extend it and share these view ids.
     */
    private static void submit(RegisterActivity register, String email, String pass, String repeat) {
        ((EditText) register.findViewById(R.id.edit_email)).setText(email);
        ((EditText) register.findViewById(R.id.edit_password)).setText(pass);
        // A null repeat leaves the repeat-password field untouched; the login tests pass null.
        if (repeat != null) ((EditText) register.findViewById(R.id.edit_password_repeat)).setText(repeat);
        register.findViewById(R.id.btnSubmit).performClick();
        // Runs the work the click queued on the main looper, so local validation alerts are
        // already showing on return; server replies still need waitUntil.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a showing AlertDialog, so waitUntil predicates
        // comparing against it keep polling while a different dialog or none is up.
        TextView message = d instanceof AlertDialog && d.isShowing() ? (TextView) d.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }

    private static void confirm() {
        // Runs the looper first so any pending work behind the click has run and the confirmation
        // dialog is the latest before its positive button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The finished activity's result handed to the one that started it, as Android does. */
    private static void returnResult(Activity parent, Activity child) {
        // The child's own starting intent lets Robolectric find the request code the parent
        // started it with; the child's result code and data go along unchanged.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Account Kit's code screen ends as the SDK's AccountKitActivity does: a result holding the token. */
    private static void accountKitReturns(Activity activity, String verifiedPhone) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountKitActivity.class.getName(), started.intent.getComponent().getClassName());
        // The SDK's result class is built by reflection, with no error and not cancelled; the
        // phone number goes in as the Account Kit token string, and the phone test finds it on the
        // server as 0912345678.
        Constructor<?> impl = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructor(
                com.facebook.accountkit.AccessToken.class, String.class, String.class, long.class, AccountKitError.class, boolean.class);
        impl.setAccessible(true);
        Object result = impl.newInstance(new com.facebook.accountkit.AccessToken(verifiedPhone, "1", "0", 3600, new Date()),
                null, null, 0L, null, false);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("account_kit_log_in_result", (Parcelable) result));
    }

    /** Facebook's login screen ends as the SDK's FacebookActivity does: a token result for the request it was given. */
    private static void facebookReturns(Activity activity, String identity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The LoginClient request the app sent is taken back out of the launch intent, so the
        // token result built below answers that very request.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, facebookToken(identity))));
    }

    private static AccessToken facebookToken(String identity) {
        // The identity serves as both the token string and the user id, and the app id is the
        // SDK's configured one.
        return new AccessToken(identity, FacebookSdk.getApplicationId(), identity,
                Collections.singleton("publish_actions"), null, AccessTokenSource.WEB_VIEW, null, null, null);
    }

    private JSONObject myInfo() throws Exception {
        // Asks the server about whatever token the app stored, so the checks see what the app's
        // sign-in did server-side.
        JSONObject reply = Harness.api("Account/GetUserInfo", "{\"AuthToken\":\"" + PreferenceDb.getAuthToken(app) + "\"}");
        return reply.getJSONObject("Data").getJSONObject("UserInfo");
    }

    /** A new process (no CommonData) started from the launcher reads what the sign-in stored. */
    private static void assertNextStartGoesToMain() throws Exception {
        // Clearing the static _instance by reflection leaves the splash nothing but PreferenceDb,
        // so reaching MainActivity proves the session was saved.
        Field instance = CommonData.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Harness.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    private void assertLoggedOut(String oldToken) throws Exception {
        assertNull(PreferenceDb.getAuthToken(app));
        assertEquals(0, PreferenceDb.getUserId(app));
        assertNull(PreferenceDb.getUserInfo(app));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(com.facebook.accountkit.AccountKit.getCurrentAccessToken());
        // Checked against the server with GetCredit, so a logout that only cleared local storage
        // would fail here.
        assertFalse("the device's token no longer signs in",
                Harness.api("Account/GetCredit", "{\"AuthToken\":\"" + oldToken + "\"}").getBoolean("IsSuccess"));
    }
}

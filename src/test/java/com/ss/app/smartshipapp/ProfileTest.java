/*
 * Robolectric tests for the profile screens: one's own profile and another user's, the edit
 * screen, email and phone verification, and Facebook linking. Each test sets up users and data
 * through Harness.api calls, then drives the real activities by tapping views. It checks the
 * screen and also asks the backend what was stored. Harness.waitUntil guards every step that waits
 * on background work. Helpers at the bottom stand in for the gallery, the camera and the Facebook
 * and Account Kit screens by handing back results shaped as those screens deliver them. The static
 * picked counter and MediaStoreFixture.files are shared between those helpers and the fixture
 * provider.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.EditProfileActivity;
import com.ss.app.smartshipapp.activities.IntroActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.PaymentActivity;
import com.ss.app.smartshipapp.activities.PhotoViewActivivty;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.activities.RegisterActivity;
import com.ss.app.smartshipapp.activities.SplashActivity;
import com.ss.app.smartshipapp.adapters.CommentAdapter;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Issue 10: one's own and other users' profile, profile editing, verifying email and phone, linking Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    /** Job 1: the own profile from More shows the info, a review, the grid of five tiles with "+2"; a tile opens the pager there. */
    @Test
    public void ownProfileShowsInfoReviewAndPictureGrid() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        String token = seller.getString("AuthToken");
        Harness.api("Account/ChangeProfileWithAvatar", new JSONObject().put("AuthToken", token).put("NewProfile",
                new JSONObject().put("DisplayName", "Minh").put("WorkingAddress", "12 Lê Lợi, Quận 1")).toString());
        deliverAndRate(seller, 4, "Hàng đóng gói cẩn thận");
        // Seven pictures against a grid of five tiles: the fifth tile must read "+2", the 7 - 5
        // pictures not shown.
        for (int i = 0; i < 7; i++) Harness.uploadPicture(token, Harness.png(i));
        ProfileActivity profile = Harness.openOwnProfile(Harness.signIn(token));
        final View screen = profile.getWindow().getDecorView();
        // The name is filled in after a load, so every later assertion on the screen waits for it
        // first.
        Harness.waitUntil("profile shown", () -> ((TextView) profile.findViewById(R.id.name)).getText().toString().equals("Minh"));
        // Printing the visible texts leaves a record in the test output when a later assertion
        // fails.
        System.out.println("  profile shows: " + Harness.texts(screen));
        assertEquals("12 Lê Lợi, Quận 1", ((TextView) profile.findViewById(R.id.address)).getText().toString());
        // One rating came from deliverAndRate, so the count reads "(1)" and the bar shows its 4
        // stars.
        assertEquals("(1)", ((TextView) profile.findViewById(R.id.numRating)).getText().toString());
        assertEquals(4f, ((RatingBar) profile.findViewById(R.id.ratingBar)).getRating(), 0.01);
        ListView reviews = (ListView) profile.findViewById(R.id.listReviews);
        assertEquals(1, reviews.getAdapter().getCount());
        assertTrue(Harness.texts(reviews.getAdapter().getView(0, null, reviews)).contains("Hàng đóng gói cẩn thận"));
        final RecyclerView grid = (RecyclerView) profile.findViewById(R.id.recyclerView);
        // The grid's adapter may still be unset while pictures load, so both the adapter and the
        // child count are polled.
        Harness.waitUntil("five tiles", () -> grid.getAdapter() != null && grid.getChildCount() == 5);
        assertEquals("+2", ((TextView) grid.getChildAt(4).findViewById(R.id.tvCount)).getText().toString());
        // Tapping tile index 2 must send Pos as the string "2" and the full list of 7 images, not
        // only the 5 tiles.
        grid.getChildAt(2).findViewById(R.id.pictureView).performClick();
        // The pager start is read from the application's shadow, not the profile activity's.
        Intent pager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhotoViewActivivty.class.getName(), pager.getComponent().getClassName());
        assertEquals("2", pager.getStringExtra("Pos"));
        assertEquals(7, pager.getStringArrayListExtra("Images").size());
    }

    /** Own profile only: "Nạp xu" opens payment; log out, once confirmed, ends the session and More goes to the intro. */
    @Test
    public void ownProfileOpensPaymentAndLogsOut() throws Exception {
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        MainActivity main = Harness.signIn(token);
        final ProfileActivity profile = Harness.openOwnProfile(main);
        Harness.waitUntil("profile shown", () -> ((TextView) profile.findViewById(R.id.name)).length() > 0);
        profile.findViewById(R.id.pay_money).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // The log-out control is visible on one's own profile; the other-user test expects it
        // hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.menuBarRight).getVisibility());
        profile.findViewById(R.id.menuBarRight).performClick();
        Harness.waitUntil("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("profile closed", profile::isFinishing);
        // The test expects result code 78 from the profile, which MainActivity then handles at the
        // receiveResult call below.
        assertEquals(78, shadowOf(profile).getResultCode());
        assertEquals(null, PreferenceDb.getAuthToken(profile));
        // The old token must now be reported as logged out by the backend, not just forgotten on
        // the device.
        assertTrue(Harness.api("Account/GetCredit", new JSONObject().put("AuthToken", token).toString()).getBoolean("IsLogout"));
        // The backend store's cleartext() must render as an empty list once the session has ended.
        assertEquals("[]", BackendServer.store().cleartext().toString());
        // Robolectric does not route results by itself, so the profile's 78 is handed to
        // MainActivity by hand; main must then start the intro and finish.
        shadowOf(main).receiveResult(profile.getIntent(), 78, null);
        Harness.next(main, IntroActivity.class);
        assertTrue(main.isFinishing());
    }

    /** Log out without a network: the failed call still closes the profile with 78, so the session ends. */
    @Test
    public void logOutWithoutNetworkStillEndsTheSession() throws Exception {
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        final ProfileActivity profile = Harness.openOwnProfile(Harness.signIn(token));
        Harness.waitUntil("profile shown", () -> ((TextView) profile.findViewById(R.id.name)).length() > 0);
        // The default factory is static and used by every HttpsURLConnection, so it is saved here
        // and put back in the finally block; otherwise later tests would also run without a
        // network.
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Each createSocket overload throws ConnectException, so any HTTPS call the app makes
        // during log out fails as it would offline.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() { // no network: no connection opens
            public String[] getDefaultCipherSuites() { return new String[0]; }
            public String[] getSupportedCipherSuites() { return new String[0]; }
            public Socket createSocket() throws IOException { throw new ConnectException("no network"); }
            public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { throw new ConnectException("no network"); }
            public Socket createSocket(String host, int port) throws IOException { throw new ConnectException("no network"); }
            public Socket createSocket(String host, int port, InetAddress a, int p) throws IOException { throw new ConnectException("no network"); }
            public Socket createSocket(InetAddress host, int port) throws IOException { throw new ConnectException("no network"); }
            public Socket createSocket(InetAddress host, int port, InetAddress a, int p) throws IOException { throw new ConnectException("no network"); }
        });
        try {
            profile.findViewById(R.id.menuBarRight).performClick();
            Harness.waitUntil("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Harness.waitUntil("profile closed", profile::isFinishing);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
        // Even though the log-out call failed, the profile must close with 78 and the stored token
        // must be gone.
        assertEquals(78, shadowOf(profile).getResultCode());
        assertEquals(null, PreferenceDb.getAuthToken(profile));
    }

    /** Another user's profile (from the credit ledger entry of his using my event code): his info, no payment, no edit, no log out. */
    @Test
    public void otherUsersProfileShowsHisInfoOnly() throws Exception {
        JSONObject me = Harness.registerUser("seller@shop.example", 1);
        String other = Harness.registerUser("shipper@ship.example", 2).getString("AuthToken");
        Harness.api("Account/ChangeProfileWithAvatar", new JSONObject().put("AuthToken", other).put("NewProfile",
                new JSONObject().put("DisplayName", "Tuấn")).toString());
        Harness.uploadPicture(other, Harness.png(1));
        // The other user charges my event code, which puts an entry about him in my credit ledger;
        // that entry is the way into his profile.
        Harness.api("Account/ChargingEventCode", new JSONObject().put("AuthToken", other).put("Code", me.getString("EventCode")).toString());
        final MainActivity main = Harness.signIn(me.getString("AuthToken"));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        Harness.waitUntil("ledger", () -> main.findViewById(R.id.listViewPayment) != null);
        // The pull-to-refresh wrapper holds the real ListView, whose positions include headers and
        // footers.
        final ListView ledger = ((PullToRefreshListView) main.findViewById(R.id.listViewPayment)).getRefreshableView();
        // Rows beyond the header and footer counts mean at least one ledger entry has loaded.
        Harness.waitUntil("ledger entry", () -> ledger.getCount() > ledger.getHeaderViewsCount() + ledger.getFooterViewsCount());
        // The first data row comes right after the headers, e.g. position 1 when there is one
        // header.
        int pos = ledger.getHeaderViewsCount();
        ledger.performItemClick(null, pos, ledger.getItemIdAtPosition(pos));
        final ProfileActivity profile = Harness.next(main, ProfileActivity.class);
        Harness.waitUntil("his profile", () -> ((TextView) profile.findViewById(R.id.name)).getText().toString().equals("Tuấn"));
        final RecyclerView grid = (RecyclerView) profile.findViewById(R.id.recyclerView);
        // He uploaded one picture, so his grid settles at exactly one tile.
        Harness.waitUntil("his picture", () -> grid.getChildCount() == 1);
        assertEquals(View.GONE, profile.findViewById(R.id.pay_money).getVisibility());
        assertTrue(profile.findViewById(R.id.menuBarRight).getVisibility() != View.VISIBLE);
        while (shadowOf(profile).getNextStartedActivity() != null) ; // what started before the tap (a permission request)
        profile.findViewById(R.id.headerLayout).performClick();
        // On another user's profile the header opens nothing, so no edit screen starts.
        assertEquals(null, shadowOf(profile).getNextStartedActivity());
    }

    /** A Facebook comment's avatar opens its author's profile (from.id), not the comment's own id. */
    @Test
    public void commentAvatarOpensItsAuthorsFacebookProfile() throws Exception {
        // A bare activity is enough as a context for the adapter and as the source of the started
        // intent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject comment = new JSONObject().put("id", "555_777").put("message", "Còn hàng không?").put("created_time",
                "2018-03-01T08:00:00+0000").put("from", new JSONObject().put("id", "100004").put("name", "Hoa"));
        View row = new CommentAdapter(new ArrayList<>(Arrays.asList(comment)), activity).getView(0, null, new ListView(activity));
        row.findViewById(R.id.faceAvatar).performClick();
        // The link is built from from.id "100004"; the comment id "555_777" must not appear in it.
        assertEquals("https://www.facebook.com/100004", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Job 2: edit from the profile: fields and a new avatar saved, a picture uploaded from the gallery; 77 reloads the profile. */
    @Test
    public void editProfileSavesFieldsAvatarAndPicture() throws Exception {
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        final ProfileActivity profile = Harness.openOwnProfile(Harness.signIn(token));
        Harness.waitUntil("profile shown", () -> ((TextView) profile.findViewById(R.id.name)).length() > 0);
        profile.findViewById(R.id.headerLayout).performClick();
        final EditProfileActivity edit = Harness.next(profile, EditProfileActivity.class);
        // Granted before the picks, so reading the picked file is not blocked by a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((EditText) edit.findViewById(R.id.edittext_name)).setText("Lan Anh");
        ((EditText) edit.findViewById(R.id.edittext_wokingaddress)).setText("5 Trần Phú, Hà Đông");
        ((EditText) edit.findViewById(R.id.edittext_shortDesc)).setText("Bán đồ handmade");

        // the gallery closes without a pick, then gives a picture its provider has no cursor for: the avatar stays
        edit.findViewById(R.id.frameEditAvatar).performClick();
        // A cancelled gallery result with an empty intent must leave the avatar as it was.
        shadowOf(edit).receiveResult(choose(edit, 0), Activity.RESULT_CANCELED, new Intent());
        edit.findViewById(R.id.frameEditAvatar).performClick();
        // This URI's authority has no registered provider, so no cursor comes back. The later
        // avatar check against png(3) shows that neither this pick nor the cancel replaced it.
        shadowOf(edit).receiveResult(choose(edit, 0), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1")));
        edit.findViewById(R.id.frameEditAvatar).performClick();
        pickFromGallery(edit, Harness.png(3));
        // The add-image button uploads to the picture list at once, separate from the avatar that
        // is only saved on submit.
        edit.findViewById(R.id.buttonAddImage).performClick();
        pickFromGallery(edit, Harness.png(4));
        final String mine = new JSONObject().put("AuthToken", token).toString();
        // Exactly one picture is expected, because the avatar is not counted among the pictures.
        Harness.waitUntil("picture uploaded", () -> Harness.api("Account/GetUserPicture", mine).getJSONObject("Data")
                .getJSONArray("Pictures").length() == 1);
        final RecyclerView grid = (RecyclerView) edit.findViewById(R.id.recyclerView);
        Harness.waitUntil("uploaded picture in the grid", () -> grid.getChildCount() == 1);

        edit.findViewById(R.id.btnSubmit).performClick();
        Harness.waitUntil("saved", edit::isFinishing);
        // Saving must finish with result 77 and NeedReload true; the profile uses that to reload.
        assertEquals(77, shadowOf(edit).getResultCode());
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("NeedReload", false));
        JSONObject me = userInfo(token);
        assertEquals("Bán đồ handmade", me.getString("ShortDesc"));
        // The avatar is checked byte for byte against png(3), the last gallery pick for it;
        // readAllBytes needs Java 9 or later.
        try (InputStream avatar = new URL(me.getString("PictureUrl")).openStream()) {
            assertArrayEquals(Harness.png(3), avatar.readAllBytes());
        }
        // The edit result is handed back to the profile by hand, as Robolectric does not deliver
        // it; only then can the reload show the new name.
        shadowOf(profile).receiveResult(edit.getIntent(), 77, shadowOf(edit).getResultIntent());
        Harness.waitUntil("profile reloaded", () -> ((TextView) profile.findViewById(R.id.name)).getText().toString().equals("Lan Anh"));
        assertEquals("5 Trần Phú, Hà Đông", ((TextView) profile.findViewById(R.id.address)).getText().toString());
    }

    /** The camera for the avatar and for a picture: each photo is saved where the app asked, and the result has no intent. */
    @Test
    public void editProfileTakesAvatarAndPictureWithTheCamera() throws Exception {
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        final EditProfileActivity edit = openEditProfile(token);
        // Both permissions are granted in advance so the camera intent starts without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.frameEditAvatar).performClick();
        takePhoto(edit, Harness.png(5));
        edit.findViewById(R.id.buttonAddImage).performClick();
        takePhoto(edit, Harness.png(6));
        final String mine = new JSONObject().put("AuthToken", token).toString();
        Harness.waitUntil("photo uploaded", () -> Harness.api("Account/GetUserPicture", mine).getJSONObject("Data")
                .getJSONArray("Pictures").length() == 1);
        edit.findViewById(R.id.btnSubmit).performClick();
        Harness.waitUntil("saved", edit::isFinishing);
        // The avatar must equal png(5), the photo written to the avatar's output entry, not
        // png(6), which went to the picture list.
        try (InputStream avatar = new URL(userInfo(token).getString("PictureUrl")).openStream()) {
            assertArrayEquals(Harness.png(5), avatar.readAllBytes());
        }
    }

    /** Right after registering, the edit screen comes with IsRegistered: saving the name leads on to the main screen. */
    @Test
    public void afterRegistrationEditProfileLeadsToMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        IntroActivity intro = Harness.next(splash, IntroActivity.class);
        intro.findViewById(R.id.button_register).performClick();
        final RegisterActivity register = Harness.next(intro, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.edit_email)).setText("new@shop.example");
        ((EditText) register.findViewById(R.id.edit_password)).setText("secret1");
        ((EditText) register.findViewById(R.id.edit_password_repeat)).setText("secret1");
        register.findViewById(R.id.radio_seller).performClick();
        register.findViewById(R.id.btnSubmit).performClick();
        Harness.waitUntil("registered", register::isFinishing);
        // The register screen's own result code is passed on to the intro, which then opens the
        // edit screen.
        shadowOf(intro).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), null);
        EditProfileActivity edit = Harness.next(intro, EditProfileActivity.class);
        assertTrue(edit.getIntent().getBooleanExtra("IsRegistered", false));
        ((EditText) edit.findViewById(R.id.edittext_name)).setText("Cửa hàng Mai");
        edit.findViewById(R.id.btnSubmit).performClick();
        // With IsRegistered set, saving leads on to MainActivity and closes the edit screen.
        Harness.next(edit, MainActivity.class);
        assertTrue(edit.isFinishing());
        // The token is read from preferences because registering saved it there; no token was
        // known to the test before.
        assertEquals("Cửa hàng Mai", userInfo(PreferenceDb.getAuthToken(edit)).getString("DisplayName"));
    }

    /** Job 3: verify the email with the code the backend made (the popup), then link it; the backend keeps both flags. */
    @Test
    public void verifyEmailWithCodeThenLinkIt() throws Exception {
        final JSONObject me = phoneUserWithEmail("lan@mail.example");
        final EditProfileActivity edit = openEditProfile(me.getString("AuthToken"));
        Dialog popup = requestEmailCode(edit);
        ((EditText) popup.findViewById(R.id.textCode)).setText(BackendServer.store().lastCode(me.getLong("UserId"), 1));
        popup.findViewById(R.id.btnVerify).performClick();
        final Button email = (Button) edit.findViewById(R.id.verifyEmailbtn);
        // After verification the same button switches its text to connect_email; contentEquals
        // compares the CharSequence that getText returns.
        Harness.waitUntil("verified", () -> edit.getString(R.string.connect_email).contentEquals(email.getText()));
        assertEquals(edit.getString(R.string.verified_email_success), ShadowToast.getTextOfLatestToast());
        email.performClick();
        Harness.waitUntil("link confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once linked, the email button is hidden.
        Harness.waitUntil("linked", () -> email.getVisibility() == View.GONE);
        JSONObject info = userInfo(me.getString("AuthToken"));
        // Both flags must be true: verifying and linking are separate backend states.
        assertTrue(info.getBoolean("IsVerifiedEmail") && info.getBoolean("IsLinkedEmail"));
    }

    /** A wrong code is refused with the backend's message; the email stays unverified. */
    @Test
    public void wrongEmailCodeIsRefused() throws Exception {
        JSONObject me = phoneUserWithEmail("lan@mail.example");
        final EditProfileActivity edit = openEditProfile(me.getString("AuthToken"));
        final Dialog popup = requestEmailCode(edit);
        String code = BackendServer.store().lastCode(me.getLong("UserId"), 1);
        ((EditText) popup.findViewById(R.id.textCode)).setText(code.equals("000000") ? "111111" : "000000");
        popup.findViewById(R.id.btnVerify).performClick();
        // The refusal both shows an alert and closes the code popup.
        Harness.waitUntil("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !popup.isShowing());
        assertEquals("Mã xác thực không đúng", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.verifyEmailbtn).getVisibility());
        assertTrue(!userInfo(me.getString("AuthToken")).getBoolean("IsVerifiedEmail"));
    }

    /** Job 4: the phone verified through Account Kit (its result as the SDK delivers it), then Facebook linked (its login result likewise). */
    @Test
    public void verifyPhoneWithAccountKitAndLinkFacebook() throws Exception {
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        final EditProfileActivity edit = openEditProfile(token);
        ((EditText) edit.findViewById(R.id.edittext_phone)).setText("0987654321");
        edit.findViewById(R.id.verifyPhonebtn).performClick();
        ShadowActivity.IntentForResult kit = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(AccountKitActivity.class.getName(), kit.intent.getComponent().getClassName());
        // The result class's constructor is not public, so it is reached by reflection with its
        // exact parameter types and made accessible.
        Constructor<?> result = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getDeclaredConstructor(
                com.facebook.accountkit.AccessToken.class, String.class, String.class, long.class, AccountKitError.class, boolean.class);
        result.setAccessible(true);
        // A successful login result: an access token whose account id is "+84987654321" and a null
        // error.
        Parcelable ok = (Parcelable) result.newInstance(new com.facebook.accountkit.AccessToken("+84987654321", "1", "app", 0, new Date()),
                null, null, 0L, null, false);
        // The result goes under the extra key "account_kit_log_in_result"; the app reads the login
        // result from that key.
        shadowOf(edit).receiveResult(kit.intent, Activity.RESULT_OK, new Intent().putExtra("account_kit_log_in_result", ok));
        Harness.waitUntil("phone verified", () -> edit.findViewById(R.id.verifyPhonebtn).getVisibility() == View.GONE);
        assertEquals(edit.getString(R.string.verified_phone_success), ShadowToast.getTextOfLatestToast());
        JSONObject info = userInfo(token);
        assertTrue(info.getBoolean("IsVerifiedPhone"));
        // The stored phone stays as typed, "0987654321", though the token carries "+84987654321".
        assertEquals("0987654321", info.getString("Phone"));

        final EditText facebook = (EditText) edit.findViewById(R.id.edittext_face);
        // Focusing the Facebook field is how the test starts the Facebook login that facebookLogin
        // then answers.
        facebook.requestFocus();
        facebookLogin(edit, "fb-lan-0001");
        // The field is disabled once the link is stored.
        Harness.waitUntil("facebook linked", () -> !facebook.isEnabled());
        assertTrue(userInfo(token).getBoolean("IsLinkedFacebook"));
    }

    /** Refusals on the edit screen: saving an email another account holds, linking a Facebook identity another account has. */
    @Test
    public void editRefusesTakenEmailAndFacebook() throws Exception {
        Harness.registerUser("taken@shop.example", 1);
        String fbToken = new JSONObject().put("AccessToken", "fb-taken-0002").put("UserType", 2).toString();
        Harness.api("Account/FacebookLogin", fbToken);
        // The identity logs in twice and the second call must succeed, so an account holds
        // fb-taken-0002 before this user tries to link it.
        assertTrue(Harness.api("Account/FacebookLogin", fbToken).getBoolean("IsSuccess"));
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        final EditProfileActivity edit = openEditProfile(token);
        ((EditText) edit.findViewById(R.id.edittext_email)).setText("taken@shop.example");
        edit.findViewById(R.id.btnSubmit).performClick();
        Harness.waitUntil("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Email taken@shop.example đã được sử dụng", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal keeps the edit screen open and leaves the stored email unchanged.
        assertTrue(!edit.isFinishing());
        assertEquals("seller@shop.example", userInfo(token).getString("Email"));
        // Without this reset, the wait below would find the email refusal dialog still recorded as
        // the latest.
        ShadowAlertDialog.reset();

        final EditText facebook = (EditText) edit.findViewById(R.id.edittext_face);
        facebook.requestFocus();
        facebookLogin(edit, "fb-taken-0002");
        Harness.waitUntil("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Tài khoản Facebook này đã liên kết với tài khoản khác",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal the field stays enabled, so the user can try another identity.
        assertTrue(facebook.isEnabled() && !userInfo(token).getBoolean("IsLinkedFacebook"));
    }

    /** The Facebook login the app starts, answered as the SDK's login screen does: a token for the identity. */
    private static void facebookLogin(Activity activity, String identity) throws Exception {
        // The app must start FacebookActivity for a result; its intent carries the login request.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request is taken from the bundle the app put into the intent, so the result matches
        // that exact request.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is a non-public static method, so it is called by reflection with a
        // null receiver.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // A token for the given identity under this app's id with user id "10001"; the identity
        // string is what the backend sees as the Facebook account.
        AccessToken fb = new AccessToken(identity, FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("publish_actions"), null, null, null, null, null);
        // The result goes under "com.facebook.LoginFragment:Result", where the SDK looks for the
        // login screen's answer.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, fb)));
    }

    /**
     * Signs up a user by phone with user type 1, then sets the name Lan and the given email. The
     * returned user JSON supplies AuthToken and UserId to callers.
     */
    private static JSONObject phoneUserWithEmail(String email) throws Exception {
        // The sign-in response nests the user under Data.User.
        JSONObject me = Harness.api("Account/PhoneSignIn", new JSONObject().put("AccessToken", "0912345678").put("UserType", 1).toString())
                .getJSONObject("Data").getJSONObject("User");
        Harness.api("Account/ChangeProfileWithAvatar", new JSONObject().put("AuthToken", me.getString("AuthToken")).put("NewProfile",
                new JSONObject().put("DisplayName", "Lan").put("Email", email)).toString());
        return me;
    }

    /** Own profile from More, then its header: the edit screen. */
    private static EditProfileActivity openEditProfile(String token) throws Exception {
        final ProfileActivity profile = Harness.openOwnProfile(Harness.signIn(token));
        Harness.waitUntil("profile shown", () -> ((TextView) profile.findViewById(R.id.name)).length() > 0);
        profile.findViewById(R.id.headerLayout).performClick();
        return Harness.next(profile, EditProfileActivity.class);
    }

    /** The email button opens the code popup; "get code" asks the backend to send one. */
    private static Dialog requestEmailCode(EditProfileActivity edit) throws Exception {
        edit.findViewById(R.id.verifyEmailbtn).performClick();
        final Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.veriy_email_header), ((TextView) popup.findViewById(R.id.verifyheader)).getText().toString());
        popup.findViewById(R.id.btnGetCode).performClick();
        Harness.waitUntil("code sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(edit.getString(R.string.verify_code_sent_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        return popup;
    }

    /**
     * Asks the backend for the stored profile of the token's user, unwrapped from Data.UserInfo.
     */
    private static JSONObject userInfo(String token) throws Exception {
        return Harness.api("Account/GetUserInfo", new JSONObject().put("AuthToken", token).toString())
                .getJSONObject("Data").getJSONObject("UserInfo");
    }

    /** The app's pick dialog: its item `which` (0 the gallery, 1 the camera) tapped; the intent that starts. */
    private static Intent choose(Activity activity, int which) throws Exception {
        // The dialog appears after the tap is handled, so it is polled for.
        Harness.waitUntil("pick dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // Resetting here makes the next choose call wait for a fresh dialog, not find this one
        // again.
        ShadowAlertDialog.reset();
        // Returns the intent the item tap started for a result, which callers answer with
        // receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The gallery: the app's pick dialog's first item, then the picked image (a file the media store names) as its result. */
    private static void pickFromGallery(Activity activity, byte[] image) throws Exception {
        Intent pick = choose(activity, 0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(activity.getCacheDir(), "IMG_" + (++picked) + ".png");
        Files.write(file.toPath(), image);
        // Registers the fixture under the "media" authority so the app's query for the picked URI
        // reaches it; the files map is static and survives registering again.
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        Uri uri = Uri.parse("content://media/external/images/media/" + picked);
        // Keyed by the URI's last segment, the same key query looks up.
        MediaStoreFixture.files.put(uri.getLastPathSegment(), file.getPath());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The camera: the pick dialog's second item; the photo is saved into the media store entry the app gave it, with no result intent. */
    private static void takePhoto(Activity activity, byte[] image) throws Exception {
        // Registered before the dialog tap, so any insert the app makes while preparing the
        // capture lands in this fixture and gets an id from picked.
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        Intent capture = choose(activity, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is named after the id in the output URI, and that id is also the key the
        // fixture's query uses.
        File file = new File(activity.getCacheDir(), "IMG_" + out.getLastPathSegment() + ".png");
        Files.write(file.toPath(), image);
        MediaStoreFixture.files.put(out.getLastPathSegment(), file.getPath());
        // A null result intent: the app must find the photo through the output URI it chose, not
        // through result data.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Not reset between tests; it only grows, so file names and ids stay distinct within one run.
     * Both the gallery helper and the fixture's insert increment it.
     */
    private static int picked;

    /** The device's media store as a gallery pick reads it: content://media/.../id -> the file's path in _data. */
    public static class MediaStoreFixture extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance, while the helpers fill in id
         * to path entries from outside it.
         */
        static final Map<String, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the DATA column is offered, whatever projection, selection or sort order is
            // asked for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Exactly one row each time; an id with no entry gives a row whose path is null.
            c.addRow(new Object[]{files.get(uri.getLastPathSegment())});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image, matching the bytes the helpers write.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert takes the next picked value as the new entry's id, e.g. picked 2 gives
            // .../media/3.
            return ContentUris.withAppendedId(uri, ++picked);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is removed; zero rows are reported as affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is changed; zero rows are reported as affected.
            return 0;
        }
    }

    /** The seller posts an order, a shipper carries it and rates the seller (as other devices would). */
    private static void deliverAndRate(JSONObject seller, int rate, String feedback) throws Exception {
        // A new shipper is registered on each call, so one test can call this only once with this
        // email.
        String token = seller.getString("AuthToken");
        JSONObject shipper = Harness.registerUser("shipper@ship.example", 2);
        String carrier = shipper.getString("AuthToken");
        // The order is created by the seller's token; its id is read back from Data.NewOrder.
        JSONObject order = Harness.api("Order/CreateOrderWithImage", new JSONObject().put("AuthToken", token).put("NewOrder",
                new JSONObject().put("FromAddress", "1 Hai Bà Trưng").put("ToAddress", "9 Nguyễn Huệ").put("ReceiverName", "Hoa")
                        .put("ReceiverPhone", "0912345678").put("Amount", 100000).put("DeliveryFee", 20000)
                        .put("Deadline", "2030-01-01T10:00:00")).toString());
        long orderId = order.getJSONObject("Data").getJSONObject("NewOrder").getLong("OrderId");
        // The shipper asks for the order and the seller approves him by his user id; the two calls
        // come in this order.
        Harness.api("Order/AskToAcceptOrder", new JSONObject().put("AuthToken", carrier).put("OrderId", orderId).toString());
        Harness.api("Order/ApproveShipper", new JSONObject().put("AuthToken", token).put("OrderId", orderId)
                .put("ShipperId", shipper.getLong("UserId")).toString());
        // The shipper moves the order to status 2 and then to status 3 before rating; the rating
        // comes last.
        Harness.api("Order/ChangeStatus", new JSONObject().put("AuthToken", carrier).put("OrderId", orderId).put("Status", 2).toString());
        Harness.api("Order/ChangeStatus", new JSONObject().put("AuthToken", carrier).put("OrderId", orderId).put("Status", 3).toString());
        JSONObject rated = Harness.api("Order/CreateUserRate", new JSONObject().put("AuthToken", carrier).put("OrderId", orderId)
                .put("Rate", rate).put("Feedback", feedback).toString());
        // The response text is the failure message, so a refused rating shows why.
        assertTrue(rated.toString(), rated.getBoolean("IsSuccess"));
    }
}

/*
 * Exercises MainActivity's shell and the screens reached from its More tab under Robolectric,
 * against the in-process BackendServer, which is reset before each test. Tests build users and
 * server state with Harness.api calls through ok and verifiedUser, then sign in through Harness.
 * Each click is followed by taking the next started intent from the application's shadow and
 * building that activity with open. Dialogs are found by their message with alert and accepted
 * with confirm. Server effects are then checked through GetUserInfo or the store, and the tests
 * expect the start-up prompts one at a time: a newer version first, then notifications, then the
 * overlay permission.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ss.app.smartshipapp.activities.ChangePasswordActivity;
import com.ss.app.smartshipapp.activities.CheckPhotActivity;
import com.ss.app.smartshipapp.activities.CheckoutActivity;
import com.ss.app.smartshipapp.activities.ExternalAccountActivity;
import com.ss.app.smartshipapp.activities.FavoriteShipperActivity;
import com.ss.app.smartshipapp.activities.FeedbackActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.NotificationActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.activities.PaymentActivity;
import com.ss.app.smartshipapp.activities.PolicyActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.activities.PromotionActivity;
import com.ss.app.smartshipapp.activities.QrReaderActivity;
import com.ss.app.smartshipapp.activities.SettingActivity;
import com.ss.app.smartshipapp.activities.SupportActivity;
import com.ss.app.smartshipapp.activities.UserNearbyActivity;
import com.ss.app.smartshipapp.model.FirebaseLocation;
import com.ss.app.smartshipapp.services.IntervalUpdateLocationReceiver;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Issue 9: the main shell, the More tab and its small screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    /**
     * The Robolectric application: its shadow records started activities and granted permissions,
     * and it resolves the strings that dialogs are matched against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Empties the backend store and harness state, so users and prompts from earlier tests do
        // not carry over.
        Harness.reset();
    }

    @Test
    public void mainRoutesNotificationsPromptsTracksLocationAndNeedsTwoBacks() throws Exception {
        JSONObject shipper = Harness.registerUser("shipper@ship.example", 2);
        // Granted before sign-in, so MainActivity can register for location updates when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = signIn(shipper);
        // Signing in lands on the TabHome tab.
        assertEquals("TabHome", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        // a shipper who may not draw over other apps is asked for it (version and notifications are fine)
        Harness.waitUntil("overlay prompt", () -> alert(app.getString(R.string.appear_on_top_mes)) != null);
        confirm(app.getString(R.string.appear_on_top_mes));
        // Accepting the prompt opens the system overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // the position is tracked through IntervalUpdateLocationReceiver into Locations/<userId>
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first update request on the network provider is a PendingIntent aimed at the
        // receiver, not a listener inside the activity.
        PendingIntent updates = shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).get(0);
        assertEquals(IntervalUpdateLocationReceiver.class.getName(), shadowOf(updates).getSavedIntent().getComponent().getClassName());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(21.03);
        here.setLongitude(105.85);
        // Feeding a fix to the provider fires that PendingIntent; the test then expects the
        // receiver to write it to the database.
        shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, here);
        // A one-element array lets the anonymous listener hand the value back to the test.
        final FirebaseLocation[] published = new FirebaseLocation[1];
        FirebaseDatabase.getInstance().getReference().child("Locations").child(shipper.getString("UserId"))
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Maps the node to FirebaseLocation; the slot stays null until a position
                        // has been written.
                        published[0] = snapshot.getValue(FirebaseLocation.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        Harness.waitUntil("position published", () -> published[0] != null);
        assertEquals(21.03, published[0].getLat(), 1e-9);

        // a notification opens the order's detail for a shipper, first at launch, then into the running screen
        Intent push = new Intent(app, MainActivity.class).putExtra("Message", "Đơn #7 đã được duyệt").putExtra("OrderId", 7L);
        // A fresh MainActivity built with the notification's extras opens the order detail during
        // setup.
        ActivityController<MainActivity> notified = Robolectric.buildActivity(MainActivity.class, push).setup();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailShipperActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7L, detail.getLongExtra("OrderId", 0));
        // The notification's text is also shown as a dialog in MainActivity.
        Harness.waitUntil("message shown", () -> alert("Đơn #7 đã được duyệt") != null);
        // A second notification delivered through newIntent to the running activity forwards both
        // the new order id and its message to the detail screen.
        notified.newIntent(new Intent(push).putExtra("OrderId", 8L).putExtra("Message", "Đơn #8 đang được giao"));
        detail = shadowOf(app).getNextStartedActivity();
        assertEquals(8L, detail.getLongExtra("OrderId", 0));
        assertEquals("Đơn #8 đang được giao", detail.getStringExtra("Message"));

        main.onBackPressed();
        // The first back press only shows a toast and keeps the activity open.
        assertEquals(app.getString(R.string.double_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerVersionIsPromptedBeforeTheNotificationsOff() throws Exception {
        // Makes the server report version 2 as the latest, newer than the app's own version.
        BackendServer.store().releaseVersion(2);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        signIn(Harness.registerUser("shipper@ship.example", 2));
        Harness.waitUntil("update prompt", () -> alert(app.getString(R.string.remind_update_new_version)) != null);
        // While the update prompt is up, the notifications prompt must not show, even though
        // notifications are off.
        assertNull(alert(app.getString(R.string.alert_turn_on_noti)));
        confirm(app.getString(R.string.remind_update_new_version));
        // Accepting opens the store link from the link_android string as the intent's data.
        assertEquals(app.getString(R.string.link_android), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNotificationsOffTheirPromptComesAndTheOverlayOneWaits() throws Exception {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        signIn(Harness.registerUser("shipper@ship.example", 2));
        Harness.waitUntil("notifications prompt", () -> alert(app.getString(R.string.alert_turn_on_noti)) != null);
        // The overlay prompt waits until the notifications prompt has been dealt with.
        assertNull(alert(app.getString(R.string.appear_on_top_mes)));
        confirm(app.getString(R.string.alert_turn_on_noti));
        // Accepting opens the system's per-app notification settings screen, identified by its
        // component name.
        assertEquals("com.android.settings.Settings$AppNotificationSettingsActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreTabShowsTheUserOpensEveryRowAndJoinsTheTrustedGroup() throws Exception {
        // A shipper with both e-mail and phone verified, so the verified icons and the join offer
        // show.
        JSONObject shipper = verifiedUser("shipper@ship.example", 2, "0912345678");
        // Sets the display name that the More header shows first.
        ok("Account/ChangeProfileWithAvatar", token(shipper).put("NewProfile", new JSONObject().put("DisplayName", "Minh")));
        MainActivity main = signIn(shipper);
        View more = moreTab(main);
        // The header text starts with the name and the user's number in lower case, joined by the
        // separator that Harness.texts uses.
        assertTrue(Harness.texts(more).startsWith("Minh | " + shipper.getString("Number").toLowerCase()));
        assertEquals(View.GONE, more.findViewById(R.id.nearby_row).getVisibility()); // nearby users are for sellers
        // The verified e-mail and phone show these icons, compared by the drawable resource they
        // were created from.
        assertEquals(R.drawable.email_enable, shadowOf(((ImageView) more.findViewById(R.id.verifyEmail)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.phone_icon, shadowOf(((ImageView) more.findViewById(R.id.verifyPhone)).getDrawable()).getCreatedFromResId());

        // LinkedHashMap keeps the insertion order, so each getNextStartedActivity below pairs with
        // the row just clicked; the guide, privacy and news rows all open PolicyActivity.
        Map<Integer, Class<?>> rows = new LinkedHashMap<>();
        rows.put(R.id.headerLayout, ProfileActivity.class);
        rows.put(R.id.qr_reader_row, QrReaderActivity.class);
        rows.put(R.id.check_phot_row, CheckPhotActivity.class);
        rows.put(R.id.buy_ss_row, PaymentActivity.class);
        rows.put(R.id.sale_off_row, PromotionActivity.class);
        rows.put(R.id.noti_row, NotificationActivity.class);
        rows.put(R.id.setting_row, SettingActivity.class);
        rows.put(R.id.help_row, SupportActivity.class);
        rows.put(R.id.guide_row, PolicyActivity.class);
        rows.put(R.id.privacy_row, PolicyActivity.class);
        rows.put(R.id.news_row, PolicyActivity.class);
        rows.put(R.id.feed_back_row, FeedbackActivity.class);
        rows.put(R.id.external_row, ExternalAccountActivity.class);
        for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
            more.findViewById(row.getKey()).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(row.getValue().getName(), opened.getComponent().getClassName());
        }
        more.findViewById(R.id.donate_row).performClick();
        // Donate opens an ACTION_VIEW intent rather than one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        more.findViewById(R.id.shippers_row).performClick();
        Harness.waitUntil("join asked", () -> alert(app.getString(R.string.noti_ask_register_trust_shipper)) != null);
        confirm(app.getString(R.string.noti_ask_register_trust_shipper));
        Harness.waitUntil("join sent", () -> alert(app.getString(R.string.register_trust_ship_group_success)) != null);
        // After a successful join, the server holds ShipperType 3 for the shipper.
        assertEquals(3, ok("Account/GetUserInfo", token(shipper)).getJSONObject("UserInfo").getInt("ShipperType"));
    }

    @Test
    public void aWideAvatarIsCroppedIntoTheMoreTabsHeader() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        // 400 × 50 pixels, eight times wider than tall.
        BufferedImage wide = new BufferedImage(400, 50, BufferedImage.TYPE_INT_RGB); // a landscape photo
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(wide, "png", png);
        // Posted through Harness.postMultipart with the token JSON and the PNG bytes.
        Harness.postMultipart("Account/ChangeProfileWithAvatar", token(seller).toString(), png.toByteArray());
        View header = moreTab(signIn(seller)).findViewById(R.id.headerLayout);
        // The picture arrives asynchronously; the background becomes a BitmapDrawable once it has
        // been set.
        Harness.waitUntil("header picture", () -> header.getBackground() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) header.getBackground()).getBitmap();
        // Measure specs of 0 are UNSPECIFIED, so the header takes its own preferred size.
        header.measure(0, 0);
        assertEquals(50, shown.getHeight());
        // The crop keeps the image's full 50 px height and takes the header's aspect ratio: a
        // header measured 300 × 100 gives 50 * 300 / 100 = 150 px, with the integer division done
        // after the multiply.
        assertEquals(50 * header.getMeasuredWidth() / header.getMeasuredHeight(), shown.getWidth());
    }

    @Test
    public void joiningTheGroupAndPartnerAccountsNeedAVerifiedPhoneAndEmail() throws Exception {
        JSONObject shipper = Harness.registerUser("shipper@ship.example", 2);
        View more = moreTab(signIn(shipper));
        // An unverified shipper still sees the join row and its question.
        more.findViewById(R.id.shippers_row).performClick();
        Harness.waitUntil("join asked", () -> alert(app.getString(R.string.noti_ask_register_trust_shipper)) != null);
        confirm(app.getString(R.string.noti_ask_register_trust_shipper));
        Harness.waitUntil("join refused", () -> alert(app.getString(R.string.noti_xac_minh_tk)) != null);
        // The refusal leaves ShipperType at 0 on the server.
        assertEquals(0, ok("Account/GetUserInfo", token(shipper)).getJSONObject("UserInfo").getInt("ShipperType"));

        more.findViewById(R.id.external_row).performClick();
        Activity partners = open(ExternalAccountActivity.class);
        ((ListView) partners.findViewById(R.id.listAccountView)).getChildAt(0).findViewById(R.id.logo_company).performClick();
        // Registering a partner account is also refused without verification, and Accounts[0]
        // stays unregistered.
        Harness.waitUntil("partner refused", () -> alert(app.getString(R.string.verifying_user_alert)) != null);
        assertFalse(ok("Account/GetUserInfo", token(shipper)).getJSONObject("UserInfo").getJSONArray("Accounts")
                .getJSONObject(0).getBoolean("IsRegister"));
    }

    @Test
    public void anEmployeeLeavesTheTrustedGroup() throws Exception {
        JSONObject parent = verifiedUser("boss@ship.example", 2, "0987654321");
        JSONObject shipper = Harness.registerUser("shipper@ship.example", 2);
        // The parent asks to become a trusted shipper, and the store approves the request
        // directly.
        ok("TrustShipper/RequestTrustShipper", token(parent));
        assertTrue(BackendServer.store().approveTrustShipper(parent.getLong("UserId")));
        // Adding the shipper by number with FavoriteType 2 makes the shipper a member of the
        // parent's group, which the More tab's leave label then shows.
        ok("TrustShipper/AddFavoriteShipper", token(parent).put("FavoriteType", 2).put("SearchText", shipper.getString("Number")));
        View more = moreTab(signIn(shipper));
        // A group member sees the leave label instead of the join one.
        assertEquals(app.getString(R.string.leave_from_trust_shipper), ((TextView) more.findViewById(R.id.register_trust_text)).getText().toString());
        more.findViewById(R.id.shippers_row).performClick();
        Harness.waitUntil("leave asked", () -> alert(app.getString(R.string.noti_leave_trust_ship)) != null);
        confirm(app.getString(R.string.noti_leave_trust_ship));
        Harness.waitUntil("left", () -> alert(app.getString(R.string.leave_trust_ship_group_success)) != null);
        assertEquals(0, ok("Account/GetUserInfo", token(shipper)).getJSONObject("UserInfo").getInt("ShipperType"));
        assertEquals(View.GONE, more.findViewById(R.id.shippers_row).getVisibility()); // unverified: no join offered
    }

    @Test
    public void settingsAreStoredAndReadBackAndThePasswordChanges() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        PreferenceDb.setAllowableChangePass(app, true); // as sign-up with an e-mail and password stores it
        View more = moreTab(signIn(seller));
        more.findViewById(R.id.nearby_row).performClick(); // the rows only a seller has
        open(UserNearbyActivity.class);
        more.findViewById(R.id.shippers_row).performClick();
        // For a seller, the shippers row opens FavoriteShipperActivity with ShipperType 1 in the
        // intent.
        assertEquals(1, open(FavoriteShipperActivity.class).getIntent().getIntExtra("ShipperType", 0));
        more.findViewById(R.id.setting_row).performClick();
        SettingActivity settings = open(SettingActivity.class);
        // The beep label uses the seller's wording.
        assertEquals(app.getString(R.string.seller_beep_text), ((TextView) settings.findViewById(R.id.beepTxt)).getText().toString());
        // Each click flips one switch; the check below expects all three to end off.
        for (int id : new int[]{R.id.notificationSetting, R.id.beepSetting, R.id.virationSetting}) settings.findViewById(id).performClick();
        // Choosing the hcm radio button stores 1 as the fb setting.
        settings.findViewById(R.id.hcm).performClick();
        assertFalse(PreferenceDb.getNotiSetting(app) || PreferenceDb.getBeepSetting(app) || PreferenceDb.getVibrationSetting(app));
        assertEquals(1, PreferenceDb.getFbSetting(app));
        // A new SettingActivity reads the stored values back, so every switch shows off and hcm is
        // checked.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.notificationSetting, R.id.beepSetting, R.id.virationSetting}) {
            assertFalse(((CompoundButton) again.findViewById(id)).isChecked());
        }
        assertTrue(((RadioButton) again.findViewById(R.id.hcm)).isChecked());
        settings.findViewById(R.id.home_page).performClick();
        // The home page row opens PolicyActivity with the homepage string as its Url extra.
        assertEquals(app.getString(R.string.homepage), open(PolicyActivity.class).getIntent().getStringExtra("Url"));
        settings.findViewById(R.id.fan_page).performClick();
        assertEquals("fb://page/100000000000000", shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.lay_out_share_fb).performClick();
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        settings.findViewById(R.id.changPassBtn).performClick();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        // Uses secret1 as the current password, with matching new and retyped entries.
        typePasswords(change, "secret1", "secret2", "secret2");
        // The screen finishes once the change is accepted.
        Harness.waitUntil("password changed", change::isFinishing);
        assertEquals(app.getString(R.string.change_pass_success), ShadowToast.getTextOfLatestToast());
        // The server accepting secret2 as the old password shows the change reached it.
        ok("Account/ChangePassword", token(seller).put("OldPassword", "secret2").put("NewPassword", "secret3"));
    }

    @Test
    public void changePasswordRefusesMissingFieldsAMismatchAndAWrongCurrentPassword() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        signIn(seller);
        // Built directly without an intent; the sign-in before it has set up the session.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each row holds the current, new and retyped passwords and the expected toast: a blank
        // current password, a blank new one, a retype that differs, and a current password that is
        // wrong.
        String[][] refused = {{"", "secret2", "secret2", "Bạn chưa điền mật khẩu hiện tại"},
                {"secret1", "", "", "Bạn chưa điền mật khẩu mới"},
                {"secret1", "secret2", "secret3", "Mật khẩu mới không khớp"},
                {"wrong", "secret2", "secret2", "Mật khẩu hiện tại không đúng"}};
        for (String[] r : refused) {
            typePasswords(change, r[0], r[1], r[2]);
            // Waiting rather than checking at once also catches a refusal that arrives after a
            // server reply.
            Harness.waitUntil(r[3], () -> r[3].equals(ShadowToast.getTextOfLatestToast()));
            // A refused change keeps the screen open so the fields can be corrected.
            assertFalse(change.isFinishing());
        }
        // After the four refusals, secret1 is still accepted as the old password.
        ok("Account/ChangePassword", token(seller).put("OldPassword", "secret1").put("NewPassword", "secret4")); // unchanged
    }

    @Test
    public void partnerAccountIsRegisteredThenOpensItsLoginPage() throws Exception {
        JSONObject seller = verifiedUser("seller@shop.example", 1, "0912345678");
        View more = moreTab(signIn(seller));
        more.findViewById(R.id.external_row).performClick();
        Activity partners = open(ExternalAccountActivity.class);
        ListView list = (ListView) partners.findViewById(R.id.listAccountView);
        // The partner list holds two accounts for this user.
        assertEquals(2, list.getAdapter().getCount());
        View logo = list.getChildAt(0).findViewById(R.id.logo_company);
        logo.performClick();
        // The question names the partner through the string's placeholder.
        Harness.waitUntil("register asked", () -> alert(app.getString(R.string.ask_register_external_account, "KNO Việt Nam")) != null);
        confirm(app.getString(R.string.ask_register_external_account, "KNO Việt Nam"));
        // Success shows an activation message that names the user's e-mail.
        Harness.waitUntil("registered", () -> alert(app.getString(R.string.active_account_alert, "seller@shop.example")) != null);
        String loginUrl = ok("Account/GetUserInfo", token(seller)).getJSONObject("UserInfo").getJSONArray("Accounts")
                .getJSONObject(0).getString("LoginUrl");
        // Once registered, the same logo opens the account's login URL in a browser instead of
        // asking again.
        logo.performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(loginUrl, browser.getDataString());
    }

    @Test
    public void feedbackIsSentPlainAndWithAPickedPicture() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        View more = moreTab(signIn(seller));
        more.findViewById(R.id.feed_back_row).performClick();
        FeedbackActivity feedback = open(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.nameE)).setText("Lan");
        ((EditText) feedback.findViewById(R.id.feedbackE)).setText("Ứng dụng tốt");
        // Plain feedback: a name and a text, with no picture.
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        Harness.waitUntil("thanks", () -> alert(app.getString(R.string.received_feed_back)) != null);
        // After sending, the form is cleared.
        assertEquals("", ((EditText) feedback.findViewById(R.id.nameE)).getText().toString());

        // a picture picked from the gallery (the gallery's content Uri, its file and its row)
        File picture = File.createTempFile("shop", ".png");
        // A real 4 × 4 PNG on disk, read back both through the gallery item's stream and through
        // the path the cursor gives.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A content Uri that the resolver serves from the stream and cursor registered below.
        Uri picked = Uri.parse("content://gallery.example/images/42");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
        // A cursor whose first row always exists and whose every column holds the file's path,
        // whichever column the app asks for.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return picture.getPath();
            }

            @Override
            public void close() {
            }
        });
        feedback.findViewById(R.id.buttonAddImage).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the chooser picks from the gallery; item 1, used in the loop below, takes a
        // camera photo.
        shadowOf(chooser).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning the picked Uri shows the image frame before sending.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.frameImage).getVisibility());
        ((EditText) feedback.findViewById(R.id.nameE)).setText("Lan");
        ((EditText) feedback.findViewById(R.id.feedbackE)).setText("Ảnh đơn bị lỗi");
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        // The frame hides again once the picture has been sent.
        Harness.waitUntil("picture sent", () -> feedback.findViewById(R.id.frameImage).getVisibility() == View.GONE);

        // a camera photo (saved where the app asked, no result intent), then a picture whose provider gives no cursor
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri cloud = Uri.parse("content://photos.example/7");
        // Runs the camera (item 1) first, then the gallery (item 0) with a Uri that has no cursor
        // registered.
        for (int which = 1; which >= 0; which--) {
            feedback.findViewById(R.id.buttonAddImage).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            Intent started = shadowOf(feedback).getNextStartedActivityForResult().intent;
            // For the camera, the app passes the Uri the photo should be written to; the gallery
            // pass does not use this value.
            Uri photo = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera's output Uri resolves through the resolver to a file path, where the test
            // writes the photo as a camera would.
            if (which == 1) try (Cursor entry = app.getContentResolver().query(photo, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                entry.moveToFirst();
                File shot = new File(entry.getString(0));
                shot.getParentFile().mkdirs();
                Files.copy(picture.toPath(), shot.toPath());
            }
            // The camera returns no result intent, so the app must read the photo from its own
            // output Uri; the gallery result carries the cloud Uri.
            shadowOf(feedback).receiveResult(started, Activity.RESULT_OK, which == 1 ? null : new Intent().setData(cloud));
            assertEquals(View.VISIBLE, feedback.findViewById(R.id.frameImage).getVisibility());
            ((EditText) feedback.findViewById(R.id.nameE)).setText("Lan");
            ((EditText) feedback.findViewById(R.id.feedbackE)).setText(which == 1 ? "Ảnh chụp" : "Ảnh từ mây");
            feedback.findViewById(R.id.send_feedback_btn).performClick();
            Harness.waitUntil("photo sent", () -> feedback.findViewById(R.id.frameImage).getVisibility() == View.GONE);
        }
        // The store records each feedback as name: text, adds + picture when an image came with
        // it, and keeps them in sending order.
        assertEquals("[Lan: Ứng dụng tốt, Lan: Ảnh đơn bị lỗi + picture, Lan: Ảnh chụp + picture, Lan: Ảnh từ mây + picture]",
                BackendServer.store().feedbackOf(seller.getLong("UserId")).toString());
        // The store's cleartext list is expected to stay empty after all four sends.
        assertEquals("[]", BackendServer.store().cleartext().toString());
    }

    @Test
    public void supportCallsAndMessagesAndThePagesShowTheirUrls() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        // With CALL_PHONE granted, the hotline dials directly with ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        View more = moreTab(signIn(seller));
        more.findViewById(R.id.help_row).performClick();
        SupportActivity support = open(SupportActivity.class);
        support.findViewById(R.id.hotline_row).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number comes from the HotLine field of the user's registration reply.
        assertEquals("tel:" + seller.getString("HotLine"), call.getDataString());
        support.findViewById(R.id.messenger_row).performClick();
        assertEquals("fb://messaging/" + seller.getString("SupportId"), shadowOf(app).getNextStartedActivity().getDataString());

        more.findViewById(R.id.privacy_row).performClick();
        PolicyActivity policy = open(PolicyActivity.class);
        // The privacy row loads the terms page into the policy WebView.
        assertEquals("http://service.example/pages/dieu-khoan", shadowOf((WebView) policy.findViewById(R.id.policy)).getLastLoadedUrl());

        // CreatePayment returns the checkout Url in its Data.
        String pay = ok("Account/CreatePayment", token(seller).put("Payment", new JSONObject().put("BankId", "99001")
                .put("Amount", "50000").put("UserName", "Lan"))).getString("Url");
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class).putExtra("Url", pay)).setup().get();
        // CheckoutActivity loads the Url extra it was started with into its WebView.
        assertEquals(pay, shadowOf((WebView) checkout.findViewById(R.id.checkout_webview)).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ steps

    private MainActivity signIn(JSONObject user) throws Exception {
        // Harness.signIn returns the MainActivity started with this token.
        return Harness.signIn(user.getString("AuthToken"));
    }

    /**
     * Tab index 2 is the More tab, whose fragment is tagged TabProfile; the wait covers both the
     * fragment and its view being created.
     */
    private static View moreTab(MainActivity main) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Harness.waitUntil("More tab", () -> main.getSupportFragmentManager().findFragmentByTag("TabProfile") != null
                && main.getSupportFragmentManager().findFragmentByTag("TabProfile").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("TabProfile").getView();
    }

    /** Creates the activity the last click started. */
    private <T extends Activity> T open(Class<T> type) {
        // Consumes the next started intent, so calls must follow their clicks in order; the assert
        // fails if the last click started a different screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume with the started intent, so the screen sees its
        // extras.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The open message dialog showing this text (null if none). */
    private static AlertDialog alert(String message) {
        // Only dialogs still showing count, so a dismissed dialog with the same text is skipped;
        // String.valueOf turns a null message into a string instead of throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void confirm(String message) {
        // A dialog with this message must be showing; otherwise alert returns null and this line
        // throws.
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    private static void typePasswords(Activity change, String current, String fresh, String retyped) {
        ((EditText) change.findViewById(R.id.currentPass)).setText(current);
        ((EditText) change.findViewById(R.id.newPass)).setText(fresh);
        ((EditText) change.findViewById(R.id.retypePass)).setText(retyped);
        change.findViewById(R.id.btnSubmit).performClick();
    }

    /** A user whose e-mail (by the mailed code) and phone (by an Account Kit token) are verified. */
    private static JSONObject verifiedUser(String email, int type, String phone) throws Exception {
        JSONObject user = Harness.registerUser(email, type);
        // Requests an e-mail code (CodeType 1), then verifies with the code the store last issued
        // for that user and type.
        ok("Account/RequestVerificationCode", token(user).put("CodeType", 1));
        ok("Account/Verify", token(user).put("CodeType", 1).put("Code", BackendServer.store().lastCode(user.getLong("UserId"), 1)));
        // CodeType 2 verifies the phone, with the number passed as the access token.
        ok("Account/Verify", token(user).put("CodeType", 2).put("AccessToken", phone));
        return user;
    }

    private static JSONObject token(JSONObject user) throws Exception {
        // Returns a fresh object on each call, so keys a caller puts on it never reach another
        // request.
        return new JSONObject().put("AuthToken", user.getString("AuthToken"));
    }

    private static JSONObject ok(String path, JSONObject body) throws Exception {
        JSONObject reply = Harness.api(path, body.toString());
        // A reply without IsSuccess true fails the test and shows the whole reply; otherwise only
        // the Data object is returned.
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        return reply.getJSONObject("Data");
    }
}

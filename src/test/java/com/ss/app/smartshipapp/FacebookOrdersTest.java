/*
 * Drives the shipper's Facebook-posts page end to end. Each test writes posts into the Firebase
 * nodes Orders or HCMOrders with crawl(), signs a user in through the splash with a stored token
 * and a restored Facebook access token, then clicks the page's views and dialogs and checks the
 * intents they start. Rows are read through the list adapter with row() and froms(). Both skip
 * header views, so assertions compare poster names in display order. pickFilter() and
 * quickSettings() click the title's filter popup and the floating button's settings sheet, and
 * each runs the main looper afterwards so the result is visible.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.firebase.database.FirebaseDatabase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.CheckPhotActivity;
import com.ss.app.smartshipapp.activities.FbGroupSettingActivity;
import com.ss.app.smartshipapp.activities.ListOrdersFragment;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.activities.ShipperPageFragment;
import com.ss.app.smartshipapp.activities.ShopFacebookActivity;
import com.ss.app.smartshipapp.dbs.DbHandler;
import com.ss.app.smartshipapp.model.FbOrder;
import com.ss.app.smartshipapp.utils.Constants;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Issue 16: Facebook-group orders on the shipper page, the keyword filter, the saved list, phone check, group settings. */
@RunWith(RobolectricTestRunner.class)
public class FacebookOrdersTest {
    /**
     * One minute in milliseconds, used by post() to date a post back from now.
     */
    private static final long MINUTE = 60000;

    @Before
    public void setUp() throws Exception {
        // Empties the Firebase tree and the backend, so posts, users and saved rows from one test
        // never reach the next.
        Harness.reset();
    }

    @Test
    public void postsShowNewestFirstBehindTheNewPostsAlertAndAnActedRowIsSaved() throws Exception {
        // Posts 30, 10 and 5 minutes old; the HCMOrders one sits in the other region's node, so
        // the page in its starting region must count only two.
        crawl("Orders", post("p1", "100001", "Shop Một", "Cần ship hàng đi Cầu Giấy", "0911000001", 30));
        crawl("Orders", post("p2", "100002", "Shop Hai", "Giao gấp về Hà Đông", "0911000002", 10));
        crawl("HCMOrders", post("p3", "100003", "Shop Ba", "Giao quận 1", "0911000003", 5));
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        final View page = facebookPage(main).getView();
        final Button alert = (Button) page.findViewById(R.id.to_top_button);
        // waitUntil runs the looper in 100 ms steps for up to 15 seconds, because Firebase
        // delivers the posts asynchronously.
        Harness.waitUntil("the new posts alert", () -> alert.getVisibility() == View.VISIBLE);
        assertEquals("2 đơn mới", alert.getText().toString());

        alert.performClick();
        // Newest first: p2 (10 minutes old) above p1 (30).
        assertEquals("Shop Hai | Shop Một", froms(page));

        // A post written after the list was shown; the alert must count only it (1, not 3), since
        // posts already shown are no longer new.
        crawl("Orders", post("p4", "100004", "Shop Bốn", "Ship đồ ăn", "0911000004", 0));
        Harness.waitUntil("the alert for the new post", () -> alert.getVisibility() == View.VISIBLE);
        assertEquals("1 đơn mới", alert.getText().toString());
        alert.performClick();
        assertEquals("Shop Bốn | Shop Hai | Shop Một", froms(page));

        // The history button opens the phone check for the poster and saves the row.
        row(page, 1).findViewById(R.id.historyBtn).performClick();
        // The phone check is expected to be the next activity started from main after the row's
        // click.
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckPhotActivity.class.getName(), check.getComponent().getClassName());
        // Row 1 is Shop Hai (Shop Bốn, 0 minutes old, is row 0), so the check receives its poster
        // id 100002.
        assertEquals("100002", check.getStringExtra("FBId"));

        // The saved list ("Đã lưu" in the title's filter) shows it with a delete button.
        pickFilter(main, R.id.waiting);
        // Only the row acted on appears under the saved filter.
        assertEquals("Shop Hai", froms(page));
        pickFilter(main, R.id.all);
        // Switching to all and back must still show the saved row, so the saved list is read again
        // rather than kept only in the view.
        pickFilter(main, R.id.waiting);
        assertEquals("Shop Hai", froms(page));
        row(page, 0).findViewById(R.id.delete_fb_order).performClick();
        // Clicks the positive button of the latest alert dialog, as the delete asks for
        // confirmation.
        confirm();
        assertEquals("", froms(page));
    }

    @Test
    public void postsShownWhenTheAppLastStoppedAreNotNewAgain() throws Exception {
        crawl("Orders", post("p1", "100001", "Shop Một", "Cần ship hàng đi Cầu Giấy", "0911000001", 30));
        crawl("Orders", post("p2", "100002", "Shop Hai", "Giao gấp về Hà Đông", "0911000002", 10));
        crawl("Orders", post("p3", "100003", "Shop Ba", "Ship đồ ăn", "0911000003", 5));
        // What the page kept when the app last stopped.
        ArrayList<FbOrder> kept = new ArrayList<>();
        // The kept list is newest first, as the page shows it: p2, then p1.
        kept.add(post("p2", "100002", "Shop Hai", "Giao gấp về Hà Đông", "0911000002", 10));
        kept.add(post("p1", "100001", "Shop Một", "Cần ship hàng đi Cầu Giấy", "0911000001", 30));
        // Stored before sign-in, so the page starts with these two posts already shown.
        PreferenceDb.setFBOrderPreload(RuntimeEnvironment.getApplication(), kept);
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        final View page = facebookPage(main).getView();
        final Button alert = (Button) page.findViewById(R.id.to_top_button);
        Harness.waitUntil("the new posts alert", () -> alert.getVisibility() == View.VISIBLE);
        // Only p3 is missing from the kept list, so only one post counts as new.
        assertEquals("1 đơn mới", alert.getText().toString());
        alert.performClick();
        assertEquals("Shop Ba | Shop Hai | Shop Một", froms(page));
    }

    @Test
    public void rowActionsOpenTheProfilePostMessengerGroupOrASystemOrdersDetail() throws Exception {
        FbOrder shopPost = post("p1", "100001", "Shop Một", "Ship Cầu Giấy", "0911000001", 10);
        // A group id, from which the like and group actions build their addresses.
        shopPost.setGrId("200001");
        FbOrder systemPost = post("p2", "100002", "SmartShip", "Đơn #12 cần ship", "0911000002", 5);
        // Marks the post as a system order with order id "12", which switches its row to the
        // order-detail actions.
        systemPost.setIsSysten(true);
        systemPost.setOrderId("12");
        crawl("Orders", shopPost);
        crawl("Orders", systemPost);
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        View page = facebookPage(main).getView();
        final Button alert = (Button) page.findViewById(R.id.to_top_button);
        Harness.waitUntil("the new posts alert", () -> alert.getVisibility() == View.VISIBLE);
        alert.performClick();
        while (shadowOf(main).getNextStartedActivity() != null) ; // earlier starts are not the rows'

        // Row 0 is the system post (5 minutes old), above the shop post (10).
        View system = row(page, 0);
        assertEquals(View.GONE, system.findViewById(R.id.layout_like).getVisibility());
        system.findViewById(R.id.layout_send).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailShipperActivity.class.getName(), detail.getComponent().getClassName());
        // The order id set as the string "12" must arrive as the long extra 12.
        assertEquals(12L, detail.getLongExtra("OrderId", 0));

        View shop = row(page, 1);
        shop.findViewById(R.id.from_name).performClick();
        // The poster's profile address is built from fbId 100001.
        assertEquals("https://www.facebook.com/100001", shadowOf(main).getNextStartedActivity().getDataString());
        shop.findViewById(R.id.layout_like).performClick();
        // The like action opens a group permalink built from grId 200001 and feedId p1, passed in
        // the Url extra.
        assertEquals("https://m.facebook.com/groups/200001/permalink/p1", shadowOf(main).getNextStartedActivity().getStringExtra("Url"));
        shop.findViewById(R.id.layout_share).performClick();
        // The share action opens a messaging address built from fbId 100001.
        assertEquals("fb://messaging/100001", shadowOf(main).getNextStartedActivity().getDataString());
        shop.findViewById(R.id.groupBtn).performClick();
        assertEquals("https://m.facebook.com/groups/200001", shadowOf(main).getNextStartedActivity().getStringExtra("Url"));
        // The shop's post was acted on and saved once; opening the system order's detail saves nothing.
        pickFilter(main, R.id.waiting);
        // Four actions on the shop post leave it saved once; the system post's detail adds no row.
        assertEquals("Shop Một", froms(page));
    }

    @Test
    public void keywordsFromQuickSettingsListMatchingPostsAtOnceAndHoldTheRest() throws Exception {
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        View page = facebookPage(main).getView();
        // Keywords are a comma-separated list, set with the Hà Nội region before any post arrives.
        quickSettings(main, "q.1, hỏa tốc", R.id.hnoi, "Nhận đơn, gọi em");
        // The keyword appears as "Q.1" in upper case after a line break; p2's "q11" has no dot and
        // must not match.
        crawl("Orders", post("p1", "100001", "Shop Một", "Cần ship GẤP\nvề Q.1 nhé", "0911000001", 3));
        crawl("Orders", post("p2", "100002", "Shop Hai", "Giao q11 chiều nay", "0911000002", 2));
        crawl("Orders", post("p3", "100003", "Shop Ba", "Ship HỎA TỐC đồ ăn", "0911000003", 1));
        final Button alert = (Button) page.findViewById(R.id.to_top_button);
        Harness.waitUntil("the filtered alert", () -> alert.getVisibility() == View.VISIBLE);
        // p3 and p1 match, ignoring letter case, and are listed at once, newest first (1 then 3
        // minutes old); p2 is held back.
        assertEquals("Shop Ba | Shop Một", froms(page));
        // The alert then offers the one held post.
        assertEquals("Xem 1 đơn theo bộ lọc", alert.getText().toString());
    }

    @Test
    public void quickSettingsAreStoredAndReadBackWhereTheyAreUsed() throws Exception {
        crawl("Orders", post("p1", "100001", "Shop Hà Nội", "Ship Cầu Giấy", "0911000001", 5));
        // One post per region node, so the page's current region decides which one it shows.
        crawl("HCMOrders", post("p2", "100002", "Shop Sài Gòn", "Ship quận 3", "0911000002", 4));
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        View page = facebookPage(main).getView();
        final Button alert = (Button) page.findViewById(R.id.to_top_button);
        // The Hà Nội post arriving first shows that the page starts reading Orders.
        Harness.waitUntil("the Hà Nội post", () -> alert.getVisibility() == View.VISIBLE);

        // Empty keywords, the HCM region, a quick comment, and each of the three switches clicked
        // once.
        quickSettings(main, "", R.id.hcm, "Em nhận, 5 phút tới", R.id.beepSetting, R.id.virationSetting, R.id.notificationSetting);

        // The region: the page now reads HCMOrders.
        Harness.waitUntil("the Sài Gòn post", () -> alert.getVisibility() == View.VISIBLE && alert.getText().toString().equals("1 đơn mới"));
        alert.performClick();
        assertEquals("Shop Sài Gòn", froms(page));
        // The quick comment: a row's quick comment offers it.
        row(page, 0).findViewById(R.id.quickCommt).performClick();
        // The quick comment dialog is the newest dialog after the row's click.
        android.app.Dialog comment = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Em nhận, 5 phút tới", ((TextView) comment.findViewById(R.id.quickCommentText)).getText().toString());
        comment.dismiss();
        // Each switch reads back as stored when the sheet opens again.
        home(main).getView().findViewById(R.id.fab).performClick();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Each switch was clicked once before, so reading false means each started checked and the
        // flip was stored.
        assertFalse(((Switch) sheet.findViewById(R.id.beepSetting)).isChecked());
        assertFalse(((Switch) sheet.findViewById(R.id.virationSetting)).isChecked());
        assertFalse(((Switch) sheet.findViewById(R.id.notificationSetting)).isChecked());
        // The region chosen in the sheet reads back as the checked radio button.
        assertEquals(R.id.hcm, ((android.widget.RadioGroup) sheet.findViewById(R.id.locationGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void checkAPhoneListsItsPostsFromBothRegions() throws Exception {
        crawl("Orders", post("p1", "100001", "Shop Một", "Ship Cầu Giấy", "0911000001", 30));
        // The same poster, 100001, has one post in each region node.
        crawl("HCMOrders", post("p2", "100001", "Shop Một", "Ship quận 3", "0911000001", 20));
        crawl("Orders", post("p3", "100002", "Shop Hai", "Ship Hà Đông", "0911000002", 10));
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        ((android.support.v4.app.FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.check_phot_row).performClick();
        CheckPhotActivity check = Harness.next(main, CheckPhotActivity.class);

        ((TextView) check.findViewById(R.id.phoneNumber_search)).setText("0911");
        check.findViewById(R.id.search_phot_bt).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A four-digit number is refused with this alert message before any search.
        assertEquals("Vui lòng nhập số điện thoại", dialogMessage());

        ((TextView) check.findViewById(R.id.phoneNumber_search)).setText("0911000001");
        check.findViewById(R.id.search_phot_bt).performClick();
        final TextView info = (TextView) check.findViewById(R.id.textViewInfo);
        // The wait ends only once the info text counts 2 posts, since each region's answer arrives
        // separately.
        Harness.waitUntil("both regions answered", () -> info.getText().toString().contains("2 đơn"));
        // froms() finds the check activity's own orderListView, so it lists the poster twice, once
        // per region.
        assertEquals("Shop Một | Shop Một", froms(check.getWindow().getDecorView()));
    }

    @Test
    public void groupSettingsListTheUsersGroupsAndPostTheOrderToTheChosenOnes() throws Exception {
        // User type 1 is the seller; the order below is created under this user's token.
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        // Creates the order on the backend as another device would, before the app signs in.
        Harness.api("Order/CreateOrderWithImage", new JSONObject().put("AuthToken", seller.getString("AuthToken"))
                .put("NewOrder", new JSONObject().put("ReceiverName", "Chị Lan").put("ReceiverPhone", "0912345678")
                        .put("FromAddress", "1 Tràng Tiền, Hà Nội").put("ToAddress", "5 Kim Mã, Hà Nội")
                        .put("FromLat", 21.025).put("FromLng", 105.855).put("ToLat", 21.031).put("ToLng", 105.821)
                        .put("Amount", 200000).put("DeliveryFee", 30000).put("Deadline", "2030-01-01T10:00:00")).toString());
        // signedIn() also restores a Facebook token, which the group settings screen reads.
        MainActivity main = signedIn(seller);
        ListView orders = ((PullToRefreshListView) main.findViewById(R.id.orderListView)).getRefreshableView();
        // Waits until the list holds more than its header and footer views, that is, at least one
        // order row.
        Harness.waitUntil("the seller's order", () -> orders.getCount() > orders.getHeaderViewsCount() + orders.getFooterViewsCount());
        // Adapter positions count the header views, so the first order sits at
        // getHeaderViewsCount().
        orders.performItemClick(null, orders.getHeaderViewsCount(), 0);
        Activity detail = Harness.next(main, OrderDetailSellerActivity.class);
        Harness.waitUntil("the order loaded", () -> Harness.texts(detail.getWindow().getDecorView()).contains("Chị Lan"));
        detail.findViewById(R.id.sharing_order).performClick();
        // The share dialog's Facebook-group row opens the group settings screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.fbGroup_row).performClick();
        FbGroupSettingActivity groups = Harness.next(detail, FbGroupSettingActivity.class);

        View screen = groups.getWindow().getDecorView();
        // The message to post contains the order's ToAddress.
        assertTrue(((TextView) groups.findViewById(R.id.sharingMessage)).getText().toString().contains("5 Kim Mã"));
        ListView list = (ListView) groups.findViewById(R.id.listGroup);
        // Two groups are expected for this user.
        assertEquals(2, list.getCount());
        assertEquals("Ship hàng Hà Nội", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fb_group_name)).getText().toString());
        CheckBox all = (CheckBox) groups.findViewById(R.id.fb_group_check_box_all);
        // All groups start chosen, so one click on the check-all box leaves none chosen.
        all.performClick(); // none chosen
        groups.findViewById(R.id.share_order_to_group).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Vui lòng chọn ít nhất một nhóm", dialogMessage());

        all.performClick(); // all chosen again
        // A group left out stays out when its row is drawn again (scrolled away and back).
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.fb_group_check_box)).performClick();
        CheckBox first = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.fb_group_check_box);
        assertFalse(first.isChecked());
        first.performClick(); // and back in
        groups.findViewById(R.id.share_order_to_group).performClick();
        // Posting closes the screen when done, so this waits for isFinishing().
        Harness.waitUntil("the posting closed", groups::isFinishing);
        // The toast reports a one-digit number of groups posted, out of 2.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().matches("Đã đăng lên \\d/2 nhóm"));
    }

    @Test
    public void theSavedListIsPerUserAndDeleteAllLeavesOtherUsersRows() throws Exception {
        // Another shipper on this device saved a post earlier.
        PreferenceDb.setUserId(RuntimeEnvironment.getApplication(), 999);
        new DbHandler(RuntimeEnvironment.getApplication()).addFbOrder(post("p9", "100009", "Shop Chín", "Ship Long Biên", "0911000009", 90));
        crawl("Orders", post("p1", "100001", "Shop Một", "Ship Cầu Giấy", "0911000001", 5));
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        View page = facebookPage(main).getView();
        final Button alert = (Button) page.findViewById(R.id.to_top_button);
        Harness.waitUntil("the new posts alert", () -> alert.getVisibility() == View.VISIBLE);
        alert.performClick();
        // The send action on a shop row dials the poster's phone, and the row is saved for the
        // signed-in user.
        row(page, 0).findViewById(R.id.layout_send).performClick(); // call the shop
        assertEquals("tel:0911000001", shadowOf(main).getNextStartedActivity().getDataString());

        pickFilter(main, R.id.waiting);
        assertEquals("Shop Một", froms(page));
        // The shipped row of the popup deletes all saved rows, after the confirmation.
        pickFilter(main, R.id.shipped); // "delete all"
        confirm();
        assertEquals("", froms(page));
        // Sign-in replaced the stored user id, so 999 is set again to read the other user's rows;
        // the one saved before must remain.
        PreferenceDb.setUserId(RuntimeEnvironment.getApplication(), 999);
        assertEquals(1, new DbHandler(RuntimeEnvironment.getApplication()).getAllFbOrders(1).size());
    }

    @Test
    public void shopFacebookOpensOnTheUsersGroupsAndItsFilter() throws Exception {
        MainActivity main = shipperOnFacebookPage("shipper@ship.example");
        // Built directly from an explicit intent once the shipper is signed in.
        ShopFacebookActivity shop = Robolectric.buildActivity(ShopFacebookActivity.class,
                new Intent(main, ShopFacebookActivity.class)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView title = (TextView) shop.getSupportActionBar().getCustomView().findViewById(R.id.txtBarCenter);
        // The title starts on the all filter, and with no posts the empty view is shown.
        assertEquals("Tất cả", title.getText().toString());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.empty_list_item).getVisibility());

        shop.getSupportActionBar().getCustomView().findViewById(R.id.layout_center).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.waiting).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Đã lưu", title.getText().toString());
        // The empty view's text changes with the saved filter.
        assertEquals("Chưa có đơn nào được ghim", ((TextView) shop.findViewById(R.id.empty_list_item)).getText().toString());

        shop.findViewById(R.id.changeFBSettingBtn).performClick();
        // The settings button starts the group settings screen for a result.
        assertEquals(FbGroupSettingActivity.class.getName(),
                shadowOf(shop).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // ---------------------------------------------------------------- steps

    /** The floating button's quick settings: the given switches flipped, keywords, region and quick comment set, then OK. */
    private static void quickSettings(MainActivity main, String keywords, int region, String comment, int... flips) throws Exception {
        // The floating button lives in the home fragment's view and opens the settings sheet as
        // the newest dialog.
        home(main).getView().findViewById(R.id.fab).performClick();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Each id is clicked once, so a switch listed twice ends unchanged.
        for (int id : flips) sheet.findViewById(id).performClick();
        ((TextView) sheet.findViewById(R.id.editTextFilter)).setText(keywords);
        ((TextView) sheet.findViewById(R.id.editTextComment)).setText(comment);
        ((android.widget.RadioGroup) sheet.findViewById(R.id.locationGroup)).check(region);
        // OK, then the looper runs so the saved settings reach the page.
        sheet.findViewById(R.id.okButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A user who signed in to Facebook earlier (the SDK restores the token) starts the app with the stored token. */
    private static MainActivity signedIn(JSONObject user) throws Exception {
        // The token string is "fb-" plus the user id and its user id "9" plus the user id; setting
        // it as current gives the app a signed-in Facebook session.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + user.getLong("UserId"), FacebookSdk.getApplicationId(),
                "9" + user.getLong("UserId"), null, null, null, null, null, null));
        return Harness.signIn(user.getString("AuthToken"));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void crawl(String node, Object post) {
        // push() adds a child under a new unique key, so each call adds a post and none replaces
        // another.
        FirebaseDatabase.getInstance().getReference().child(node).push().setValue(post);
    }

    private static FbOrder post(String feedId, String fbId, String from, String message, String phone, int minutesAgo) {
        FbOrder o = new FbOrder();
        o.setFeedId(feedId);
        o.setFbId(fbId);
        o.setFrom(from);
        o.setMessage(message);
        o.setPhoneNumber(phone);
        // minutesAgo times MINUTE is computed as a long; 30 minutes gives 1,800,000 ms before now,
        // formatted with Constants.FirebaseTimeFormat.
        o.setCreatedTime(Constants.FirebaseTimeFormat.format(new Date(System.currentTimeMillis() - minutesAgo * MINUTE)));
        return o;
    }

    /** A shipper (not in the group) who signed in to Facebook earlier: the SDK restores the token, the home shows page 2. */
    private static MainActivity shipperOnFacebookPage(String email) throws Exception {
        // User type 2 is the shipper, whose home is expected to include the Facebook page at
        // position 2.
        return signedIn(Harness.registerUser(email, 2));
    }

    private static ListOrdersFragment home(MainActivity main) {
        // The home tab's fragment is the one placed in the tab host's content container.
        return (ListOrdersFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
    }

    private static ShipperPageFragment facebookPage(MainActivity main) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final ShipperPageFragment[] found = new ShipperPageFragment[1];
        Harness.waitUntil("the Facebook page", () -> {
            // The home fragment's child fragments are searched again on every retry, since the
            // page for position 2 and its view may be created only after the looper runs.
            for (Fragment f : home(main).getChildFragmentManager().getFragments())
                if (f instanceof ShipperPageFragment && ((ShipperPageFragment) f).getPosition() == 2 && f.getView() != null)
                    found[0] = (ShipperPageFragment) f;
            return found[0] != null;
        });
        return found[0];
    }

    private static ListView list(View page) {
        return ((PullToRefreshListView) page.findViewById(R.id.orderListView)).getRefreshableView();
    }

    /** Row i of the list as the adapter draws it. */
    private static View row(View page, int i) {
        ListView list = list(page);
        ListAdapter adapter = list.getAdapter();
        // Adds the header count to i, and passes a null convertView so the adapter draws a fresh
        // row from its current data.
        return adapter.getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** The posters' names, top to bottom. */
    private static String froms(View page) {
        ListView list = list(page);
        List<String> names = new ArrayList<>();
        // Counts only data rows, without header and footer views.
        for (int i = 0; i < list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++)
            names.add(((TextView) row(page, i).findViewById(R.id.from_name)).getText().toString());
        // An empty list gives the empty string, which the tests use to assert that nothing is
        // shown.
        return String.join(" | ", names);
    }

    /** The title's filter popup (MainActivity's action bar centre), then one of its rows. */
    private static void pickFilter(MainActivity main, int rowId) throws Exception {
        // Clicking the centre of the action bar opens the filter popup as the newest dialog.
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout_center).performClick();
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        popup.findViewById(rowId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void confirm() throws Exception {
        // Runs the looper first, so the confirmation dialog already exists when it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper again so the confirmed action reaches the list before the next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

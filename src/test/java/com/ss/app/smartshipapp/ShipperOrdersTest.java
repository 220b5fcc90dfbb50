/*
 * End-to-end Robolectric tests of the shipper side of the app. setUp makes a seller account
 * through Harness.api, each test signs a shipper in behind a simulated location fix, then taps
 * through MainActivity's order pages, the order detail screen and the staff and hub screens.
 * Results are checked by reading the order back from the backend as the seller. Backend calls
 * stand in for what another device would do (seller approvals, cancellations, manager forwards),
 * and the helpers at the bottom build on each other, for example openApproved runs approve, then
 * page and open, which polls orderIds. Each dialog helper acts on the latest dialog Robolectric
 * recorded, so it must run right after the click that shows that dialog.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.FavoriteShipperActivity;
import com.ss.app.smartshipapp.activities.HubDeliveryActivity;
import com.ss.app.smartshipapp.activities.ListOrdersFragment;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.activities.PhotoViewerActivity;
import com.ss.app.smartshipapp.activities.RouteMapActivity;
import com.ss.app.smartshipapp.activities.SearchPlaceByFavoriteFragment;
import com.ss.app.smartshipapp.activities.SelectPlaceActivity;
import com.ss.app.smartshipapp.activities.ShipperPageFragment;
import com.ss.app.smartshipapp.objects.FavoriteShipper;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/** Issues 13, 22 and 27: a shipper finds, asks for, carries, confirms and forwards orders a seller created through the backend. */
@RunWith(RobolectricTestRunner.class)
public class ShipperOrdersTest {
    /**
     * Auth token of the seller account made in setUp; createOrder, approve, asks and the
     * seller-side detailAs checks all act as this user.
     */
    private String seller;

    /**
     * Harness.reset runs before each test, so every test starts from an empty backend. The seller
     * is registered with user type 1, unlike every shipper account here, which uses type 2.
     */
    @Before
    public void setUp() throws Exception {
        Harness.reset();
        seller = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
    }

    /**
     * Two orders with the same fee differ only in distance from the shipper's fix at (21.031,
     * 105.851). The one at (21.03, 105.85) is about 0.001 degrees away and the one at (21.10,
     * 105.90) far more, so the expected order is near then far.
     */
    @Test
    public void newOrdersNearestFirstAndHidden() throws Exception {
        long near = createOrder("Near receiver", 21.03, 105.85, 20000);
        long far = createOrder("Far receiver", 21.10, 105.90, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        ShipperPageFragment page = page(main, 0);
        // The tab's first request may go before the page knows where it is; the list it shows is the one
        // sent with the shipper's position.
        Harness.waitUntil("two open orders, nearest first", () -> orderIds(page).equals(Arrays.asList(near, far)));
        // row() builds a fresh row view for position 0, so its id text reflects the adapter's
        // data, not a recycled view.
        View row = row(page, 0);
        assertEquals("#" + near, ((TextView) row.findViewById(R.id.idTV)).getText().toString());
        // The option button opens a dialog whose hide entry is clicked at once.
        // ShadowDialog.getLatestDialog must be read before any other dialog appears.
        row.findViewById(R.id.button_show_tooltip_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textHide).performClick();
        Harness.waitUntil("hidden order gone", () -> orderIds(page).size() == 1);
        assertEquals(far, (long) orderIds(page).get(0));
        // Hiding is stored on the backend, not only in the list. The shipper's open-orders query
        // then counts one record instead of two.
        JSONObject open = Harness.api("Order/GetShipperOpenOrders",
                new JSONObject().put("AuthToken", PreferenceDb.getAuthToken(main)).toString());
        assertEquals(1, open.getJSONObject("Data").getInt("TotalRecords"));
    }

    /**
     * Eleven orders at latitudes 21.030 to 21.040 in 0.001 steps, with a shipper at 21.031. A page
     * holds ten, so the first page has ten rows and the one exactly at 21.031 (ids.get(1)) comes
     * first. A pull-up fetches the eleventh.
     */
    @Test
    public void aNewFixAfterPagingListsEachOrderOnce() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 11; i++) ids.add(createOrder("R" + i, 21.03 + i * 0.001, 105.85, 20000));
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        ShipperPageFragment page = page(main, 0);
        Harness.waitUntil("the first page, nearest first", () -> orderIds(page).size() == 10 && orderIds(page).get(0).equals(ids.get(1)));
        // pullUp scrolls to the last row and then drags upward, which is what makes the list ask
        // for the next page.
        pullUp((PullToRefreshListView) page.getView().findViewById(R.id.orderListView));
        Harness.waitUntil("the second page", () -> orderIds(page).size() == 11);
        // The next minute's fix lists the orders around it again.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(21.035);
        here.setLongitude(105.851);
        // signIn's first fix sets only wall-clock time, so this fix's elapsed-time stamp of two
        // minutes marks it as later than the first one.
        here.setElapsedRealtimeNanos(java.util.concurrent.TimeUnit.MINUTES.toNanos(2));
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // After the new fix the list goes back to a single page of ten. The HashSet check then
        // proves no order from the earlier pages was appended a second time.
        Harness.waitUntil("the orders around the fix", () -> orderIds(page).size() == 10);
        assertEquals(10, new java.util.HashSet<>(orderIds(page)).size());
    }

    /**
     * The order is saved with addresses but no coordinates, distance or category, so the list row
     * and the share text must still show its pick-up address.
     */
    @Test
    public void orderSavedWithoutPlacesShowsAndSharesItsPickUp() throws Exception {
        JSONObject order = new JSONObject().put("ReceiverName", "Anna").put("ReceiverPhone", "0912345678").put("FromAddress", "Pick Anna")
                .put("ToAddress", "Drop Anna").put("Amount", 150000).put("DeliveryFee", 20000).put("Deadline", "2030-01-01T10:00:00");
        // Going through call() puts the seller's token into the body and fails the test if the
        // backend refuses the order.
        call(seller, "Order/CreateOrderWithImage", new JSONObject().put("NewOrder", order));
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        ShipperPageFragment page = page(main, 0);
        Harness.waitUntil("the open order", () -> orderIds(page).size() == 1);
        assertEquals("Pick Anna", ((TextView) row(page, 0).findViewById(R.id.fromTV)).getText().toString());
        OrderDetailShipperActivity detail = open(main, page, orderIds(page).get(0));
        // Harness.sharedText returns the text the detail screen shares; both the pick-up and
        // drop-off addresses must be in it.
        String text = Harness.sharedText(detail);
        assertTrue(text, text.contains("Pick Anna") && text.contains("Drop Anna"));
    }

    /**
     * The token and user type are written to preferences before the activity is built, so
     * MainActivity starts as a signed-in shipper without going through Harness.signIn.
     */
    @Test
    public void restoredMainScreenListsNewOrdersBeforeTheLoginAnswers() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        JSONObject shipper = Harness.registerUser("ship@go.example", 2);
        PreferenceDb.setAuthToken(RuntimeEnvironment.getApplication(), shipper.getString("AuthToken"));
        PreferenceDb.setUserType(RuntimeEnvironment.getApplication(), 2);
        CountDownLatch slowNetwork = Harness.slowNetwork(); // the login answers after the screen is built
        // setup() runs the whole activity lifecycle while the network is held. Only after that
        // does the latch release, so the list must be right even though the login reply comes
        // after the screen exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        slowNetwork.countDown();
        ShipperPageFragment page = page(main, 0);
        Harness.waitUntil("the open order", () -> orderIds(page).equals(Arrays.asList(id)));
    }

    /**
     * Both orders are asked for through the API but only the first is approved. The "ready" filter
     * therefore narrows My orders to that one, and "all" brings both back.
     */
    @Test
    public void myOrdersByStatusAndKeyword() throws Exception {
        long anna = createOrder("Anna", 21.03, 105.85, 20000);
        long binh = createOrder("Binh", 21.04, 105.86, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        String shipper = PreferenceDb.getAuthToken(main);
        asShipper(shipper, "Order/AskToAcceptOrder", anna);
        asShipper(shipper, "Order/AskToAcceptOrder", binh);
        approve(anna, main);
        // home() is the current tab's ListOrdersFragment, and myOrderTab switches it to page
        // position 1, the one page(main, 1) then waits for.
        home(main).getView().findViewById(R.id.myOrderTab).performClick();
        ShipperPageFragment page = page(main, 1);
        Harness.waitUntil("both my orders", () -> orderIds(page).size() == 2);
        // The action bar's centre view opens the status filter dialog. Its "ready" and "all"
        // entries are read from the latest dialog right after each click.
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ready).performClick();
        Harness.waitUntil("only the approved order", () -> orderIds(page).equals(Arrays.asList(anna)));
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.all).performClick();
        Harness.waitUntil("both again", () -> orderIds(page).size() == 2);
        ((SearchView) home(main).getView().findViewById(R.id.searhOrder)).setQuery("Binh", false);
        Harness.waitUntil("only Binh's order", () -> orderIds(page).equals(Arrays.asList(binh)));
    }

    /**
     * On an open order btnHuy opens the bid popup, and the entered value is in thousands: "25"
     * reaches the seller as BidPrice 25000.
     */
    @Test
    public void bidThenWithdraw() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        OrderDetailShipperActivity detail = open(main, page(main, 0), id);
        detail.findViewById(R.id.btnHuy).performClick();
        Dialog bid = ShadowDialog.getLatestDialog();
        ((EditText) bid.findViewById(R.id.textBid)).setText("25");
        bid.findViewById(R.id.btnBid).performClick();
        Harness.waitUntil("the bid reaches the seller", () -> asks(id).length() == 1);
        assertEquals(25000, asks(id).getJSONObject(0).getDouble("BidPrice"), 0.1);
        Button submit = (Button) detail.findViewById(R.id.btnSubmit);
        // The submit button's text changes to the cancel-receiving string only once the ask is
        // known, so the test waits for that before tapping it.
        Harness.waitUntil("withdraw offered", () -> submit.getText().toString().equals(detail.getString(R.string.cancel_receiving_order)));
        submit.performClick();
        // Withdrawing asks for a cancel reason. The screen closes and the seller's list of asks is
        // empty again.
        chooseCancelReason();
        Harness.waitUntil("the ask withdrawn", () -> asks(id).length() == 0 && detail.isFinishing());
    }

    /**
     * Walks one order through the whole flow. First comes an ask with a confirm. After the seller
     * approves, the same submit button moves the status from ready to shipping, then (with a
     * confirm) to shipped, and finally opens the review dialog.
     */
    @Test
    public void takePickUpDeliverAndRate() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        OrderDetailShipperActivity detail = open(main, page(main, 0), id);
        detail.findViewById(R.id.btnSubmit).performClick();
        confirm();
        Harness.waitUntil("the ask reaches the seller", () -> asks(id).length() == 1);
        // openApproved makes the seller approve this shipper and reopens the order from My orders,
        // where the approved state shows.
        OrderDetailShipperActivity mine = openApproved(main, id);
        assertStatus(mine, R.string.status_ready);
        mine.findViewById(R.id.btnSubmit).performClick();
        assertStatus(mine, R.string.status_shipping);
        mine.findViewById(R.id.btnSubmit).performClick();
        confirm();
        assertStatus(mine, R.string.status_shipped);
        mine.findViewById(R.id.btnSubmit).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.textReview)).setText("Đúng hẹn");
        review.findViewById(R.id.btnSubmitReview).performClick();
        Harness.waitUntil("rated and closed", mine::isFinishing);
        // After the review is sent the detail screen closes, and the order's PrivateStatus seen by
        // this shipper reads 2.
        assertEquals(2, detailAs(PreferenceDb.getAuthToken(main), id).getInt("PrivateStatus"));
    }

    @Test
    public void cancelWithReasonAfterApproval() throws Exception {
        // The ask is made through the API, so the detail screen opened after approval starts with
        // the cancel button on an approved order.
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        asShipper(PreferenceDb.getAuthToken(main), "Order/AskToAcceptOrder", id);
        OrderDetailShipperActivity mine = openApproved(main, id);
        mine.findViewById(R.id.btnHuy).performClick();
        // chooseCancelReason returns the text of the first reason. The seller then sees that text
        // as CanceledReason next to Status 5.
        String reason = chooseCancelReason();
        Harness.waitUntil("cancelled and closed", mine::isFinishing);
        JSONObject order = detailAs(seller, id);
        assertEquals(5, order.getInt("Status"));
        assertEquals(reason, order.getString("CanceledReason"));
    }

    /**
     * delivered() leaves the order shipped and open. btnHuy then offers the delivery
     * confirmations, and item 0 with a confirm starts the phone-code check.
     */
    @Test
    public void deliveredOrderConfirmedByReceiverPhoneCode() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        OrderDetailShipperActivity mine = delivered(main, id);
        mine.findViewById(R.id.btnHuy).performClick();
        clickItem(0);
        confirm();
        // accountKitReturns feeds the screen a login result carrying the receiver's phone. The
        // button hides once the backend marks the order IsVerified.
        accountKitReturns(mine, "+84912345678");
        Harness.waitUntil("the confirm button gone", () -> mine.findViewById(R.id.btnHuy).getVisibility() == View.GONE);
        assertTrue(detailAs(seller, id).getBoolean("IsVerified"));
    }

    /**
     * Item 1 of the first dialog leads to a second choice whose item 0 starts an ACTION_PICK
     * request; galleryReturns answers that request with a content Uri.
     */
    @Test
    public void deliveredOrderConfirmedByPicture() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        OrderDetailShipperActivity mine = delivered(main, id);
        mine.findViewById(R.id.btnHuy).performClick();
        clickItem(1);
        clickItem(0);
        galleryReturns(mine);
        Harness.waitUntil("picture sent", () -> mine.findViewById(R.id.verifyImageLo).getVisibility() == View.VISIBLE);
        assertTrue(detailAs(seller, id).getBoolean("HasVerifyImage"));
        // The viewer gets the picture's URL as the PictureUrl extra. The URL must end with the
        // order id, and reading it must give back the same bytes that were uploaded.
        mine.findViewById(R.id.viewVerifyImgBtn).performClick();
        PhotoViewerActivity photo = Harness.next(mine, PhotoViewerActivity.class);
        String url = photo.getIntent().getStringExtra("PictureUrl");
        assertTrue(url, url.endsWith("Order/VerifyImage/" + id));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture().toPath()), readAll(in));
        }
        // After the upload the backend store's cleartext() list must still print as an empty JSON
        // array.
        assertEquals("[]", BackendServer.store().cleartext().toString());
    }

    /**
     * Camera permission is granted first. Item 1 then item 1 leads to an ACTION_IMAGE_CAPTURE
     * request instead of the gallery pick.
     */
    @Test
    public void deliveredOrderConfirmedByANewPhoto() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        OrderDetailShipperActivity mine = delivered(main, id);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mine.findViewById(R.id.btnHuy).performClick();
        clickItem(1);
        clickItem(1);
        // The camera app saves its photo in the file of the row the request names, and returns no data.
        ShadowActivity.IntentForResult camera = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // holdsPicture registers a MediaRow for the output Uri, so the query below and the
        // screen's own query get the same file path.
        holdsPicture(mine, photo);
        try (Cursor row = mine.getContentResolver().query(photo, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File saved = new File(row.getString(0));
            saved.getParentFile().mkdirs();
            Files.copy(picture().toPath(), saved.toPath());
        }
        // The result carries null data, as a camera writing to EXTRA_OUTPUT returns. The screen
        // must read the photo from the Uri it chose itself.
        shadowOf(mine).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Harness.waitUntil("photo sent", () -> mine.findViewById(R.id.verifyImageLo).getVisibility() == View.VISIBLE);
        assertTrue(detailAs(seller, id).getBoolean("HasVerifyImage"));
    }

    /**
     * The seller verifies the phone 0911222333 first, so the call and message buttons dial that
     * number. The receiver's number comes from createOrder.
     */
    @Test
    public void approvedOrderContactsAndRouteMap() throws Exception {
        call(seller, "Account/Verify", new JSONObject().put("CodeType", 2).put("AccessToken", "0911222333"));
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        asShipper(PreferenceDb.getAuthToken(main), "Order/AskToAcceptOrder", id);
        OrderDetailShipperActivity mine = openApproved(main, id);
        mine.findViewById(R.id.buttonLienHeSellerCall).performClick();
        assertEquals("tel:0911222333", shadowOf(mine).getNextStartedActivity().getDataString());
        mine.findViewById(R.id.buttonLienHeSellerMess).performClick();
        assertEquals("smsto:0911222333", shadowOf(mine).getNextStartedActivity().getDataString());
        mine.findViewById(R.id.buyerContact).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals("0912345678", ((TextView) contact.findViewById(R.id.contactPhone)).getText().toString());
        contact.findViewById(R.id.call_row).performClick();
        assertEquals("tel:0912345678", shadowOf(mine).getNextStartedActivity().getDataString());
        // Map extras come from the order built by createOrder(…, 21.03, 105.85, …). Pick-up
        // latitude is 21.03 and drop-off longitude is 105.85 + 0.01 = 105.86.
        mine.findViewById(R.id.buttonMap).performClick();
        Intent map = shadowOf(mine).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(21.03, map.getDoubleExtra("FromLat", 0), 1e-9);
        assertEquals(105.86, map.getDoubleExtra("ToLng", 0), 1e-9);
    }

    /** Bid range: the popup sends nothing outside fee..max (2.5 km: 20 000..30 000); the backend refuses a bid under the fee. */
    @Test
    public void bidOutsideTheRangeIsRefused() throws Exception {
        // The order's fee is 20000 and its distance 2.5 km, which is the case the comment above
        // works through.
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        OrderDetailShipperActivity detail = open(main, page(main, 0), id);
        detail.findViewById(R.id.btnHuy).performClick();
        Dialog bid = ShadowDialog.getLatestDialog();
        // "19" means 19000, under the fee, and "31" means 31000, over the 30000 cap. Neither tap
        // may close the popup or create an ask.
        for (String thousands : new String[]{"19", "31"}) {
            ((EditText) bid.findViewById(R.id.textBid)).setText(thousands);
            bid.findViewById(R.id.btnBid).performClick();
        }
        assertTrue(bid.isShowing());
        assertEquals(0, asks(id).length());
        // The backend check is driven directly with BidPrice 15000, bypassing the popup, and must
        // fail with no ask stored.
        JSONObject low = Harness.api("Order/AskToAcceptOrder", new JSONObject().put("AuthToken", PreferenceDb.getAuthToken(main))
                .put("OrderId", id).put("BidPrice", 15000).toString());
        assertFalse(low.getBoolean("IsSuccess"));
        assertEquals(0, asks(id).length());
    }

    /** A status change the rules refuse: the seller cancelled while the shipper's screen still offers "picked up". */
    @Test
    public void pickUpOfACancelledOrderIsRefused() throws Exception {
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        MainActivity main = signInShipper("ship@go.example", 21.031, 105.851);
        asShipper(PreferenceDb.getAuthToken(main), "Order/AskToAcceptOrder", id);
        OrderDetailShipperActivity mine = openApproved(main, id);
        // The seller's cancel goes straight to the backend while the shipper's detail screen is
        // already showing, so the screen still offers the pick-up step.
        JSONObject cancel = Harness.api("Order/ChangeStatus", new JSONObject().put("AuthToken", seller).put("OrderId", id)
                .put("Status", 5).put("Reason", "Khách đổi ý").toString());
        assertTrue(cancel.getBoolean("IsSuccess"));
        mine.findViewById(R.id.btnSubmit).performClick();
        // The refusal is an alert whose message holds the backend's refusal text. The screen's
        // status stays ready and the backend keeps Status 5.
        Harness.waitUntil("the refusal shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Không thể chuyển"));
        assertStatus(mine, R.string.status_ready);
        assertEquals(5, detailAs(seller, id).getInt("Status"));
    }

    @Test
    public void parentForwardsToStaffAndTakesBack() throws Exception {
        // parentShipper returns a manager account, and the staff member must be added to its staff
        // list before anything can be forwarded to them.
        JSONObject parent = parentShipper("boss@go.example", "0987654321");
        JSONObject staff = Harness.registerUser("staff@go.example", 2);
        call(parent.getString("AuthToken"), "TrustShipper/AddFavoriteShipper",
                new JSONObject().put("FavoriteType", 2).put("SearchText", "staff@go.example"));
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        asShipper(parent.getString("AuthToken"), "Order/AskToAcceptOrder", id);
        MainActivity main = signIn(parent, 21.031, 105.851);
        OrderDetailShipperActivity mine = openApproved(main, id);
        // sendToEmpLo opens a choice dialog; item 0 opens the staff list in pick mode and item 1
        // the hub screen.
        mine.findViewById(R.id.sendToEmpLo).performClick();
        clickItem(0);
        FavoriteShipperActivity pick = Harness.next(mine, FavoriteShipperActivity.class);
        View row = shipperRow(pick, 0);
        ((EditText) row.findViewById(R.id.forwardPriceText)).setText("15");
        row.findViewById(R.id.forward_order_btn).performClick();
        Harness.waitUntil("forwarded", pick::isFinishing);
        // The detail screen is handed a cancelled result with no data. The assertions after it
        // show the staff panel still appears with the forwarded shipper.
        shadowOf(mine).receiveResult(new Intent(mine, FavoriteShipperActivity.class), Activity.RESULT_CANCELED, null);
        Harness.waitUntil("the staff shipper shown", () -> mine.findViewById(R.id.directlyShipper).getVisibility() == View.VISIBLE);
        JSONObject child = detailAs(seller, id).getJSONObject("ChildShipper");
        assertEquals(staff.getLong("UserId"), child.getLong("ShipperId"));
        assertEquals(15000, child.getDouble("ForwardPrice"), 0.1);
        assertEquals(child.getString("Name"), ((TextView) mine.findViewById(R.id.shipperName_o)).getText().toString());
        // Taking the order back needs a confirm. The child panel then hides and ChildShipper
        // becomes null on the backend.
        mine.findViewById(R.id.takeOrderFromTakingShipperBtn).performClick();
        confirm();
        Harness.waitUntil("taken back", () -> mine.findViewById(R.id.childShipper).getVisibility() == View.GONE);
        assertTrue(detailAs(seller, id).isNull("ChildShipper"));
    }

    /**
     * The earlier order is forwarded through a hub by API first, which makes that hub a known
     * place. The favourite-places tab below then lists exactly one hub.
     */
    @Test
    public void parentForwardsThroughAHubAndTakesBack() throws Exception {
        JSONObject parent = parentShipper("boss@go.example", "0987654321");
        String boss = parent.getString("AuthToken");
        long taker = Harness.registerUser("taker@go.example", 2).getLong("UserId");
        long driver = Harness.registerUser("driver@go.example", 2).getLong("UserId");
        for (String staff : new String[]{"taker@go.example", "driver@go.example"}) {
            call(boss, "TrustShipper/AddFavoriteShipper", new JSONObject().put("FavoriteType", 2).put("SearchText", staff));
        }
        long earlier = createOrder("Binh", 21.04, 105.86, 20000);
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        asShipper(boss, "Order/AskToAcceptOrder", earlier);
        asShipper(boss, "Order/AskToAcceptOrder", id);
        MainActivity main = signIn(parent, 21.031, 105.851);
        approve(earlier, main);
        approve(id, main);
        // Price here is already in currency units (5000), unlike the screen's price fields, which
        // take thousands.
        call(boss, "TrustShipper/ForwardOrderToTakingShipper", new JSONObject().put("OrderId", earlier).put("IsForward", true)
                .put("ShipperId", taker).put("Price", 5000).put("HubAddress", "Hub Cầu Giấy").put("HubLat", 21.035).put("HubLng", 105.79));
        home(main).getView().findViewById(R.id.myOrderTab).performClick();
        OrderDetailShipperActivity mine = open(main, page(main, 1), id);
        mine.findViewById(R.id.sendToEmpLo).performClick();
        clickItem(1);
        HubDeliveryActivity hub = Harness.next(mine, HubDeliveryActivity.class);

        hub.findViewById(R.id.addHubBtn).performClick();
        SelectPlaceActivity places = Harness.next(hub, SelectPlaceActivity.class);
        places.findViewById(R.id.favoriteTab).performClick();
        // Single-element array so the lambda can hand back the list it finds. The wait retries
        // until the favourite fragment has a view and its adapter holds one hub.
        ListView[] hubs = new ListView[1];
        Harness.waitUntil("the known hub listed", () -> {
            for (Fragment f : places.getSupportFragmentManager().getFragments()) {
                if (f instanceof SearchPlaceByFavoriteFragment && f.getView() != null) hubs[0] = (ListView) f.getView().findViewById(R.id.listView);
            }
            return hubs[0] != null && hubs[0].getAdapter() != null && hubs[0].getAdapter().getCount() == 1;
        });
        hubs[0].performItemClick(hubs[0].getAdapter().getView(0, null, hubs[0]), 0, 0);
        // returnResult waits for the place picker to finish and passes its result code and intent
        // to the hub screen, as the system would.
        returnResult(places, hub);
        assertEquals("Hub Cầu Giấy", ((TextView) hub.findViewById(R.id.hub_addressTV)).getText().toString());

        hub.findViewById(R.id.addTakeShipperBtn).performClick();
        // pickStaff expects two staff in the list (the taker and the driver) and taps the forward
        // button on the row whose shipper id matches.
        pickStaff(hub, taker);
        ((EditText) hub.findViewById(R.id.forwardPriceTV)).setText("10");
        hub.findViewById(R.id.sendToTakeShipper).performClick();
        // The send button hides once the forward succeeds. Prices "10" and "12" are stored as
        // 10000 and 12000.
        Harness.waitUntil("sent to the taking shipper", () -> hub.findViewById(R.id.sendToTakeShipper).getVisibility() == View.GONE);
        hub.findViewById(R.id.addDeliverShipperBtn).performClick();
        pickStaff(hub, driver);
        ((EditText) hub.findViewById(R.id.forwardPriceTVD)).setText("12");
        hub.findViewById(R.id.sendToDeliverShipper).performClick();
        Harness.waitUntil("sent to the delivering shipper", () -> hub.findViewById(R.id.sendToDeliverShipper).getVisibility() == View.GONE);
        JSONObject order = detailAs(seller, id);
        assertEquals(taker, order.getJSONObject("TakingShipper").getLong("ShipperId"));
        assertEquals("Hub Cầu Giấy", order.getJSONObject("TakingShipper").getString("HubAddress"));
        assertEquals(10000, order.getJSONObject("TakingShipper").getDouble("ForwardPrice"), 0.1);
        assertEquals(driver, order.getJSONObject("ChildShipper").getLong("ShipperId"));
        assertEquals(12000, order.getJSONObject("ChildShipper").getDouble("ForwardPrice"), 0.1);

        // Each emptied panel offers sending again with its price open, no second take-back.
        hub.findViewById(R.id.takeOrderFromTakingShipperBtn).performClick();
        Harness.waitUntil("taken back from the taking shipper", () -> hub.findViewById(R.id.sendToTakeShipper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, hub.findViewById(R.id.takeOrderFromTakingShipperBtn).getVisibility());
        assertTrue(hub.findViewById(R.id.forwardPriceTV).isEnabled());
        assertTrue(detailAs(seller, id).isNull("TakingShipper"));
        // Each take-back empties only its own panel, so TakingShipper is null before the
        // delivering shipper is taken back.
        hub.findViewById(R.id.takeOrderFromDeliverShipperBtn).performClick();
        Harness.waitUntil("taken back from the delivering shipper", () -> hub.findViewById(R.id.sendToDeliverShipper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, hub.findViewById(R.id.takeOrderFromDeliverShipperBtn).getVisibility());
        assertTrue(hub.findViewById(R.id.forwardPriceTVD).isEnabled());
        assertTrue(detailAs(seller, id).isNull("ChildShipper"));
    }

    /**
     * The manager asks, is approved by the seller and forwards at 15000, all by API, so the staff
     * member's My orders already holds the order when they sign in.
     */
    @Test
    public void staffCarriesAnOrderForwardedByTheManager() throws Exception {
        JSONObject parent = parentShipper("boss@go.example", "0987654321");
        String boss = parent.getString("AuthToken");
        JSONObject staff = Harness.registerUser("staff@go.example", 2);
        call(boss, "TrustShipper/AddFavoriteShipper", new JSONObject().put("FavoriteType", 2).put("SearchText", "staff@go.example"));
        long id = createOrder("Anna", 21.03, 105.85, 20000);
        asShipper(boss, "Order/AskToAcceptOrder", id);
        call(seller, "Order/ApproveShipper", new JSONObject().put("OrderId", id).put("ShipperId", parent.getLong("UserId")));
        call(boss, "TrustShipper/ForwardOrder", new JSONObject().put("OrderId", id).put("ShipperId", staff.getLong("UserId"))
                .put("Price", 15000).put("IsForward", true));
        MainActivity main = signIn(staff, 21.031, 105.851);
        home(main).getView().findViewById(R.id.myOrderTab).performClick();
        OrderDetailShipperActivity mine = open(main, page(main, 1), id);
        // A forwarded order is marked by the action bar's subtitle. The bid text shows the
        // manager's price formatted by Utility.displayCurrency, not the seller's fee.
        TextView subtitle = (TextView) mine.getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals(mine.getString(R.string.don_hang_tu_ql), subtitle.getText().toString());
        assertEquals(Utility.displayCurrency(15000), ((TextView) mine.findViewById(R.id.bidTxt)).getText().toString());
        assertEquals(detailAs(boss, id).getString("ShipperName"), ((TextView) mine.findViewById(R.id.shipperName_o)).getText().toString());
        // The staff member's pick-up is the first submit. The backend then holds Status 2, which
        // the screen shows as shipping.
        mine.findViewById(R.id.btnSubmit).performClick();
        assertStatus(mine, R.string.status_shipping);
        assertEquals(2, detailAs(seller, id).getInt("Status"));
    }

    @Test
    public void staffListPagesOnPullUp() throws Exception {
        JSONObject parent = parentShipper("boss@go.example", "0987654321");
        // Eleven staff give one full page of ten plus one more for the pull-up.
        for (int i = 1; i <= 11; i++) {
            String staff = Harness.registerUser("staff" + i + "@go.example", 2).getString("AuthToken");
            call(parent.getString("AuthToken"), "TrustShipper/AddFavoriteShipper",
                    new JSONObject().put("FavoriteType", 2).put("SearchText", "staff" + i + "@go.example"));
            // Only staff number 1 gets a verified phone and a working address. Every other row
            // lacks both, so a recycled row that kept them would show stale data.
            if (i > 1) continue; // the first one has an address and a verified phone
            call(staff, "Account/Verify", new JSONObject().put("CodeType", 2).put("AccessToken", "0911222333"));
            call(staff, "Account/ChangeProfileWithAvatar", new JSONObject().put("NewProfile", new JSONObject().put("WorkingAddress", "Số 5 Kim Mã")));
        }
        MainActivity main = signIn(parent, 21.031, 105.851);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Harness.waitUntil("More shown", () -> main.findViewById(R.id.shippers_row) != null);
        main.findViewById(R.id.shippers_row).performClick();
        FavoriteShipperActivity list = Harness.next(main, FavoriteShipperActivity.class);
        Harness.waitUntil("the first page", () -> shipperCount(list) == 10);
        // A scrolled row is drawn again for another shipper: address and badges follow the new one.
        ListView rows = shipperList(list);
        // Row 1's view is passed as convertView for the first data row. The address must then be
        // visible and set, not left hidden from row 1.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), shipperRow(list, 1), rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.shipper_location).getVisibility());
        assertEquals("Số 5 Kim Mã", ((TextView) row.findViewById(R.id.shipper_location)).getText().toString());
        // The first row's view is reused for the next row. The phone badge must switch to the
        // bg2_dot drawable instead of keeping the previous one.
        row = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, row, rows);
        assertEquals(R.drawable.bg2_dot, shadowOf(((ImageView) row.findViewById(R.id.verifyPhone)).getDrawable()).getCreatedFromResId());
        pullUp((PullToRefreshListView) list.findViewById(R.id.list_favorite_shipper));
        Harness.waitUntil("the second page", () -> shipperCount(list) == 11);
    }

    /**
     * The staff user exists but is not yet on the manager's list. The search therefore finds
     * nobody and shows the add button.
     */
    @Test
    public void staffShippersFromMoreAddedAndRemoved() throws Exception {
        JSONObject parent = parentShipper("boss@go.example", "0987654321");
        Harness.registerUser("staff@go.example", 2);
        MainActivity main = signIn(parent, 21.031, 105.851);
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(2);
        Harness.waitUntil("More shown", () -> main.findViewById(R.id.shippers_row) != null);
        main.findViewById(R.id.shippers_row).performClick();
        FavoriteShipperActivity list = Harness.next(main, FavoriteShipperActivity.class);
        ((SearchView) list.findViewById(R.id.searchViewShipper)).setQuery("staff@go.example", false);
        Harness.waitUntil("no staff found yet", () -> list.findViewById(R.id.add_shipper_btn).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.add_shipper_btn).performClick();
        Harness.waitUntil("the new staff listed", () -> shipperCount(list) == 1);
        // staffOf asks the backend directly, so the count checks what was stored and not only what
        // the list shows.
        assertEquals(1, staffOf(parent));
        // Removing needs the confirm that follows. Both the list and the backend count then drop
        // to zero.
        shipperRow(list, 0).findViewById(R.id.removewShipperBtn).performClick();
        confirm();
        Harness.waitUntil("removed", () -> shipperCount(list) == 0);
        assertEquals(0, staffOf(parent));
    }

    // ------------------------------------------------------------------ steps

    /** A seller's order through the backend API, picked up at (lat, lng). */
    private long createOrder(String receiver, double lat, double lng, int fee) throws Exception {
        // The drop-off point is 0.01 degrees north-east of the pick-up, for example (21.03,
        // 105.85) to (21.04, 105.86). Every order has a 2.5 km distance, category 1 and the same
        // deadline.
        JSONObject order = new JSONObject().put("ReceiverName", receiver).put("ReceiverPhone", "0912345678")
                .put("FromAddress", "Pick " + receiver).put("FromLat", lat).put("FromLng", lng)
                .put("ToAddress", "Drop " + receiver).put("ToLat", lat + 0.01).put("ToLng", lng + 0.01)
                .put("Amount", 150000).put("DeliveryFee", fee).put("Distance", 2.5).put("CategoryId", 1)
                .put("Deadline", "2030-01-01T10:00:00");
        // Sent with Harness.api instead of call() because the reply is needed for its new OrderId.
        JSONObject reply = Harness.api("Order/CreateOrderWithImage",
                new JSONObject().put("AuthToken", seller).put("NewOrder", order).toString());
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        return reply.getJSONObject("Data").getJSONObject("NewOrder").getLong("OrderId");
    }

    /** A new shipper at (lat, lng), signed in through the stored token, on MainActivity. */
    private MainActivity signInShipper(String email, double lat, double lng) throws Exception {
        // A new type-2 account each call, so every email must be unused since the last reset.
        return signIn(Harness.registerUser(email, 2), lat, lng);
    }

    /**
     * Location permissions are granted and the fix is pushed before Harness.signIn, so a position
     * is already known when the main screen is built.
     */
    private static MainActivity signIn(JSONObject user, double lat, double lng) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Only wall-clock time is set; the elapsed-time stamp stays 0, which a later fix with a
        // larger stamp, as in the paging test, follows.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return Harness.signIn(user.getString("AuthToken"));
    }

    /** A shipper with verified email and phone whose trusted-group request the operator approved (ShipperType 1). */
    private static JSONObject parentShipper(String email, String phone) throws Exception {
        // Email verification uses the code the backend store last made for this user, read
        // straight from the store. The phone is verified by passing the number as the access
        // token, and the operator's approval is done on the store too.
        JSONObject user = Harness.registerUser(email, 2);
        String token = user.getString("AuthToken");
        long id = user.getLong("UserId");
        call(token, "Account/RequestVerificationCode", new JSONObject().put("CodeType", 1));
        call(token, "Account/Verify", new JSONObject().put("CodeType", 1).put("Code", BackendServer.store().lastCode(id, 1)));
        call(token, "Account/Verify", new JSONObject().put("CodeType", 2).put("AccessToken", phone));
        call(token, "TrustShipper/RequestTrustShipper", new JSONObject());
        assertTrue(BackendServer.store().approveTrustShipper(id));
        return user;
    }

    private static void call(String token, String action, JSONObject body) throws Exception {
        // body.put modifies the caller's JSONObject, adding the token; any reply without IsSuccess
        // true fails the test and prints the reply.
        JSONObject reply = Harness.api(action, body.put("AuthToken", token).toString());
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
    }

    /**
     * Counts the parent's staff on the backend with FavoriteType 2, the type the staff lists here
     * are added with.
     */
    private static int staffOf(JSONObject parent) throws Exception {
        JSONObject reply = Harness.api("TrustShipper/GetFavoriteShippers", new JSONObject()
                .put("AuthToken", parent.getString("AuthToken")).put("FavoriteType", 2).toString());
        return reply.getJSONObject("Data").getInt("TotalRecords");
    }

    private static ListView shipperList(FavoriteShipperActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.list_favorite_shipper)).getRefreshableView();
    }

    /**
     * Only FavoriteShipper items are counted, so header or footer items in the adapter never
     * inflate the count. A missing adapter counts as 0.
     */
    private static int shipperCount(FavoriteShipperActivity activity) {
        ListAdapter a = shipperList(activity).getAdapter();
        int n = 0;
        for (int i = 0; a != null && i < a.getCount(); i++) if (a.getItem(i) instanceof FavoriteShipper) n++;
        return n;
    }

    /**
     * Waits until row i exists, then draws it fresh with no convertView, skipping the list's
     * header views.
     */
    private static View shipperRow(FavoriteShipperActivity activity, int i) throws Exception {
        Harness.waitUntil("shipper row " + i, () -> shipperCount(activity) > i);
        ListView lv = shipperList(activity);
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    /** The staff list (FavoriteShipperActivity in pick mode) opened from `from`: picks the shipper, whose row returns it. */
    private static void pickStaff(Activity from, long shipperId) throws Exception {
        // The loop walks adapter items from the header offset until it meets the FavoriteShipper
        // with the wanted id. Index i then counts rows after the headers, the same way shipperRow
        // counts them.
        FavoriteShipperActivity pick = Harness.next(from, FavoriteShipperActivity.class);
        Harness.waitUntil("staff listed", () -> shipperCount(pick) == 2);
        ListAdapter a = shipperList(pick).getAdapter();
        int i = 0;
        while (!(a.getItem(i + shipperList(pick).getHeaderViewsCount()) instanceof FavoriteShipper)
                || ((FavoriteShipper) a.getItem(i + shipperList(pick).getHeaderViewsCount())).getShipperId() != shipperId) i++;
        // Tapping forward in pick mode finishes the list, and returnResult hands its result back
        // to the caller.
        shipperRow(pick, i).findViewById(R.id.forward_order_btn).performClick();
        returnResult(pick, from);
    }

    /** Hands a finished screen's result back to the screen that started it, as the system does. */
    private static void returnResult(Activity finished, Activity caller) throws Exception {
        // The finished screen's own intent stands in for the request intent, which Robolectric
        // matches to the caller's pending request.
        Harness.waitUntil(finished.getClass().getSimpleName() + " finished", finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A finger drags the list up from its last row and lets go. */
    private static void pullUp(PullToRefreshListView view) throws Exception {
        // Scrolls 200 pixels per check until the last position is visible, because the pull-up
        // gesture only loads more from the list's end.
        ListView lv = view.getRefreshableView();
        Harness.waitUntil("the last row shown", () -> {
            lv.scrollListBy(200);
            return lv.getLastVisiblePosition() == lv.getCount() - 1;
        });
        // The drag starts 10 pixels above the bottom edge and moves up 400 pixels in 40 steps of
        // 10, each 10 ms apart. It is released at 500 ms, 400 pixels higher.
        float x = view.getWidth() / 2f, y = view.getHeight() - 10f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy = 10; dy <= 400; dy += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    private static ListOrdersFragment home(MainActivity main) {
        // The fragment is looked up by the current tab's tag, so after a tab change this returns
        // the fragment of the new tab.
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        return (ListOrdersFragment) main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    /**
     * Sends only token and order id; used for asks without a bid price.
     */
    private static void asShipper(String token, String action, long orderId) throws Exception {
        JSONObject reply = Harness.api(action, new JSONObject().put("AuthToken", token).put("OrderId", orderId).toString());
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
    }

    /** The seller (another device) approves the signed-in shipper for the order. */
    /** The seller approves this shipper; the shipper opens the order from his own orders page. */
    private OrderDetailShipperActivity openApproved(MainActivity main, long id) throws Exception {
        // The approval must come first, so that My orders lists the order as approved when page 1
        // is read.
        approve(id, main);
        home(main).getView().findViewById(R.id.myOrderTab).performClick();
        return open(main, page(main, 1), id);
    }

    private void approve(long orderId, MainActivity main) throws Exception {
        // The shipper id comes from the signed-in shipper's stored preferences, so the approval is
        // for whoever is on MainActivity.
        JSONObject reply = Harness.api("Order/ApproveShipper", new JSONObject().put("AuthToken", seller).put("OrderId", orderId)
                .put("ShipperId", PreferenceDb.getUserId(main)).toString());
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
    }

    private static JSONObject detailAs(String token, long orderId) throws Exception {
        // Fails the test on any refused request. Callers get the OrderDetail object as seen by the
        // token's owner.
        JSONObject reply = Harness.api("Order/GetOrderDetail", new JSONObject().put("AuthToken", token).put("OrderId", orderId).toString());
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        return reply.getJSONObject("Data").getJSONObject("OrderDetail");
    }

    /** The shippers waiting on the order, as its seller sees them. */
    private JSONArray asks(long orderId) throws Exception {
        JSONObject order = detailAs(seller, orderId);
        // A missing Shippers field is treated as an empty array, so a length of 0 means no shipper
        // is waiting.
        return order.has("Shippers") ? order.getJSONArray("Shippers") : new JSONArray();
    }

    /** Taps the order's row in the page's list and waits for its detail screen. */
    private static OrderDetailShipperActivity open(MainActivity main, ShipperPageFragment page, long orderId) throws Exception {
        // The index in orderIds is shifted by the header count to get the ListView position, since
        // headers come before the order rows.
        Harness.waitUntil("order #" + orderId + " listed", () -> orderIds(page).contains(orderId));
        ListView lv = list(page);
        int position = orderIds(page).indexOf(orderId) + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        OrderDetailShipperActivity detail = Harness.next(main, OrderDetailShipperActivity.class);
        // The detail screen shows contentContainer only once the order has loaded, so callers get
        // a filled screen.
        Harness.waitUntil("order detail shown", () -> detail.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** An order the signed-in shipper asked for, was approved on, picked up and delivered; its detail from My orders. */
    private OrderDetailShipperActivity delivered(MainActivity main, long id) throws Exception {
        String token = PreferenceDb.getAuthToken(main);
        asShipper(token, "Order/AskToAcceptOrder", id);
        approve(id, main);
        // Status 2 and then 3 are set as the shipper, the values the screens show as shipping and
        // shipped, so the order skips the pick-up taps.
        for (int status = 2; status <= 3; status++) {
            JSONObject reply = Harness.api("Order/ChangeStatus", new JSONObject().put("AuthToken", token).put("OrderId", id)
                    .put("Status", status).toString());
            assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        }
        home(main).getView().findViewById(R.id.myOrderTab).performClick();
        OrderDetailShipperActivity mine = open(main, page(main, 1), id);
        assertStatus(mine, R.string.status_shipped);
        return mine;
    }

    private static void assertStatus(OrderDetailShipperActivity detail, int status) throws Exception {
        String want = detail.getString(status);
        // Polls because the status text changes only after the backend answers.
        Harness.waitUntil("status " + want, () -> ((TextView) detail.findViewById(R.id.status_text_view)).getText().toString().equals(want));
    }

    private static void confirm() {
        // Clicks the positive button of the most recent AlertDialog; calling it when no alert has
        // been shown fails with a null dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void clickItem(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks list item index of the most recent AlertDialog through its shadow, as a tap on
        // that choice would.
        shadowOf(dialog).clickOnItem(index);
    }

    /** Picks the first of the user's cancel reasons in the reason popup and confirms; returns it. */
    private static String chooseCancelReason() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView reasons = (ListView) dialog.findViewById(R.id.listReasons);
        // Row 0 is drawn fresh from the adapter. Its radio button is clicked, and its text is read
        // before the reason is confirmed.
        View row = reasons.getAdapter().getView(0, null, reasons);
        row.findViewById(R.id.radio_check_reason).performClick();
        String reason = ((TextView) row.findViewById(R.id.radio_check_reason)).getText().toString();
        dialog.findViewById(R.id.btnConfirmReason).performClick();
        return reason;
    }

    /** Account Kit's code screen ends as the SDK's does: a token whose text is the verified phone. */
    private static void accountKitReturns(Activity activity, String verifiedPhone) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Polls until the screen has started an activity for a result, and keeps that request so
        // the answer can be matched to it.
        Harness.waitUntil("Account Kit started", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(AccountKitActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // The result type is built by reflection, and setAccessible lifts Java's access check so
        // newInstance can run. The token's first argument is the phone the screen then reads.
        Constructor<?> impl = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructor(
                com.facebook.accountkit.AccessToken.class, String.class, String.class, long.class, AccountKitError.class, boolean.class);
        impl.setAccessible(true);
        Object result = impl.newInstance(new com.facebook.accountkit.AccessToken(verifiedPhone, "1", "0", 3600, new Date()),
                null, null, 0L, null, false);
        // The result goes under the extra key this result type is read from, cast to Parcelable so
        // putExtra accepts it.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("account_kit_log_in_result", (Parcelable) result));
    }

    /** A picture file as a gallery holds it. */
    private static File picture() {
        // A relative path, so the tests must run with the module directory as the working
        // directory.
        return new File("src/main/res/drawable/no_image.png");
    }

    /** The gallery ends as a picker app does: the picked picture's content Uri, which its provider resolves. */
    private static void galleryReturns(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // A made-up content Uri; holdsPicture makes the resolver answer for it with the picture's
        // bytes and a row.
        Uri picked = Uri.parse("content://gallery.example/images/7");
        holdsPicture(activity, picked);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The picture file behind a content Uri, as the media provider resolves it: its bytes and its row. */
    private static void holdsPicture(Activity activity, Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        // The supplier cannot throw checked exceptions, so a failed open is wrapped in
        // IllegalStateException. Each read opens a new stream.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picture());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Registers a MediaRow holding the picture's absolute path for this Uri, so a query on it
        // returns that path in its data column.
        shadowOf(resolver).setCursor(uri, new MediaRow(picture().getAbsolutePath()));
    }

    /** The gallery's row for one picture: its _data column holds the file path. */
    private static final class MediaRow extends BaseCursor {
        /**
         * The file path this row always returns as its string value.
         */
        private final String path;

        MediaRow(String path) {
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            // Always true, because the row has exactly one record.
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            // Only the DATA column is known, at index 0; any other name gives -1.
            return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
        }

        @Override
        public String getString(int column) {
            // Returns the path for any column index.
            return path;
        }

        /**
         * No-op, so the row can be used in try-with-resources.
         */
        @Override
        public void close() {
        }
    }

    private static ShipperPageFragment page(MainActivity main, int position) throws Exception {
        // Uses the current tab's fragment. Callers must switch tabs before calling, as
        // openApproved does with myOrderTab.
        final ListOrdersFragment home = home(main);
        final ShipperPageFragment[] found = new ShipperPageFragment[1];
        Harness.waitUntil("shipper page " + position, () -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                // A page counts only once its view exists, so callers can read its list right
                // away.
                if (f instanceof ShipperPageFragment && ((ShipperPageFragment) f).getPosition() == position && f.getView() != null) {
                    found[0] = (ShipperPageFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static ListView list(ShipperPageFragment page) {
        return ((PullToRefreshListView) page.getView().findViewById(R.id.orderListView)).getRefreshableView();
    }

    /** The ids of the orders the page's list shows, top to bottom. */
    private static List<Long> orderIds(ShipperPageFragment page) {
        List<Long> ids = new ArrayList<>();
        ListAdapter a = list(page).getAdapter();
        // Keeps only Order items, so header rows and empty states never add ids. A missing adapter
        // gives an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Order) ids.add(((Order) a.getItem(i)).getOrderId());
        }
        return ids;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The row view of the i-th order as the list draws it. */
    private static View row(ShipperPageFragment page, int i) {
        ListView lv = list(page);
        // Shifts by the header count, the same offset open() uses to click an order.
        int position = i + lv.getHeaderViewsCount();
        return lv.getAdapter().getView(position, null, lv);
    }
}

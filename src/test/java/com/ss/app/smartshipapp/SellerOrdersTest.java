/*
 * Exercises a seller's order flows end to end under Robolectric: the three-step create screen,
 * edit, templates, the paged and filtered list, and the order detail with shipper approval,
 * cancel, delivery confirmation and rating. It also checks the server's status rules. Each test
 * starts from a reset harness and a seller signed in by phone. Orders and the shippers' moves are
 * set up by direct API calls through call, newOrder and deliver, and then the app's activities are
 * driven. Results of screens started for a result are handed back by hand with receiveResult.
 * Assertions read both the views and the backend, through GetOrderDetail and
 * GetSellerActiveOrders.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.CreateOrderActivity;
import com.ss.app.smartshipapp.activities.FavoriteShipperActivity;
import com.ss.app.smartshipapp.activities.ListOrdersFragment;
import com.ss.app.smartshipapp.activities.ListTemplateOrderActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.adapters.ListOrderAdapter;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/** Issues 12, 22 and 27: a seller's orders from MainActivity: create, edit, template, the active list, the detail; status rules. */
@RunWith(RobolectricTestRunner.class)
public class SellerOrdersTest {
    /**
     * The seller's User object from phone sign-in; its AuthToken is added to every API call made
     * as the seller.
     */
    private JSONObject seller;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // UserType 1 signs in a seller; the shippers in these tests are registered with type 2.
        seller = Harness.api("Account/PhoneSignIn", "{\"AccessToken\":\"0912345678\",\"UserType\":1}")
                .getJSONObject("Data").getJSONObject("User");
    }

    @Test
    public void createsAnOrderThroughTheThreeSteps() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.createOrder).performClick();
        // The create button opens a kind dialog; the "normal" choice is what the later check of
        // CategoryId 1 rests on.
        ShadowDialog.getLatestDialog().findViewById(R.id.normal).performClick();
        CreateOrderActivity create = Harness.next(main, CreateOrderActivity.class);

        // Both places are set through fake SelectPlaceActivity results; once both are known, the
        // screen computes the route and shows its distance.
        pickPlace(create, R.id.layoutFrom, true, 21.0285, 105.8542, "Hồ Gươm", "Hoàn Kiếm, Hà Nội");
        pickPlace(create, R.id.layoutTo, false, 21.0368, 105.7826, "Công viên Cầu Giấy", "Cầu Giấy, Hà Nội");
        final TextView distance = create.findViewById(R.id.distanceTV);
        // The route arrives asynchronously, so continuing is safe only once the distance text
        // shows "km".
        Harness.waitUntil("the route", () -> distance.getText().toString().contains("km"));
        create.findViewById(R.id.buttonContinue).performClick();
        String suggestion = ((TextView) create.findViewById(R.id.suggestFee)).getText().toString();
        // The suggested fee's grouping separator depends on the locale, so both forms of 5000 are
        // accepted.
        assertTrue(suggestion, suggestion.contains("5.000") || suggestion.contains("5,000"));
        ((EditText) create.findViewById(R.id.et_buyer_name)).setText("Chị Lan");
        ((EditText) create.findViewById(R.id.et_phone)).setText("0987654321");
        ((EditText) create.findViewById(R.id.et_amount)).setText("250");
        ((EditText) create.findViewById(R.id.et_fee)).setText("20");
        ((EditText) create.findViewById(R.id.et_description)).setText("Hàng dễ vỡ");
        // The deadline field opens a picker dialog; idling shows it before it is looked up.
        create.findViewById(R.id.et_deadline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's date above its time, in a scroll view (the stand-in's layout has no ids).
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((DatePicker) column.getChildAt(0)).updateDate(2026, 11, 24);
        ((TimePicker) column.getChildAt(1)).setHour(9);
        ((TimePicker) column.getChildAt(1)).setMinute(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24/12/2026 09:00", text(create, R.id.et_deadline));
        create.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Chị Lan", text(create, R.id.buyerNameTV));
        assertTrue(text(create, R.id.toTV).contains("Công viên Cầu Giấy"));
        // The third continue submits and triggers the check of the fee against the suggestion.
        create.findViewById(R.id.buttonContinue).performClick();
        // The fee is under the distance-based suggestion: the alert offers it, the seller keeps his own.
        AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(low).getMessage().toString().startsWith("Phí giao hàng thấp hơn giá gợi ý"));
        low.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("the create screen closing", create::isFinishing);

        // Amounts are typed in thousands: fee 20 is stored as 20000 and amount 250 as 250000. The
        // 09:00 deadline is stored as 2026-12-24T09:00:00, and the picked vicinity becomes
        // FromAddDetail.
        JSONObject order = sellerOrders(-1).getJSONArray("Orders").getJSONObject(0);
        assertEquals("Chị Lan", order.getString("ReceiverName"));
        assertEquals(20000, order.getInt("DeliveryFee"));
        assertEquals(250000, order.getInt("Amount"));
        assertEquals(1, order.getInt("CategoryId"));
        assertEquals("2026-12-24T09:00:00", order.getString("Deadline"));
        assertEquals("Hoàn Kiếm, Hà Nội", order.getString("FromAddDetail"));
        // Distance comes from the two picked coordinates; for these two points it must exceed 7.
        assertTrue(order.getDouble("Distance") > 7);

        // Robolectric does not return results by itself, so create's result is handed to main,
        // which reloads its list to one order.
        shadowOf(main).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        Harness.waitUntil("the list reloaded", () -> title(main).endsWith(" 1 đơn"));
    }


    @Test
    public void createRefusesAnOrderWithoutPlacesOrReceiverPhone() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.createOrder).performClick();
        // The urgent kind is chosen here; no places are picked before the first continue.
        ShadowDialog.getLatestDialog().findViewById(R.id.urgent).performClick();
        CreateOrderActivity create = Harness.next(main, CreateOrderActivity.class);
        create.findViewById(R.id.buttonContinue).performClick();
        ((EditText) create.findViewById(R.id.et_buyer_name)).setText("Anh Minh");
        ((EditText) create.findViewById(R.id.et_amount)).setText("100");
        ((EditText) create.findViewById(R.id.et_fee)).setText("30");
        // With no pickup chosen, these continues must stop at step 0 with the pickup alert.
        create.findViewById(R.id.buttonContinue).performClick();
        create.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Vui lòng chọn điểm lấy hàng", latestAlert());
        assertEquals(0, create.mStep);

        pickPlace(create, R.id.layoutFrom, true, 21.0285, 105.8542, "Hồ Gươm", "Hoàn Kiếm, Hà Nội");
        pickPlace(create, R.id.layoutTo, false, 21.0300, 105.8500, "Nhà Hát Lớn", "Hoàn Kiếm, Hà Nội");
        // With places set but no receiver phone, the three continues stop at step 1 on the phone
        // check.
        for (int i = 0; i < 3; i++) create.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Vui lòng nhập số điện thoại người nhận", latestAlert());
        assertEquals(1, create.mStep);
        assertFalse(create.isFinishing());
        // Neither refusal may have saved anything: the seller still has zero records.
        assertEquals(0, sellerOrders(-1).getInt("TotalRecords"));
    }

    @Test
    public void editKeepsWhatTheSellerDidNotChange() throws Exception {
        // Category 5 and FavoriteType 3 are set only by the API, so the checks below show that
        // edit keeps them.
        long id = newOrder("Chị Hoa", 40000, 5, 3);
        // A second order makes openRow pick the right row from more than one.
        newOrder("Anh Tuấn", 30000, 1, 0);
        MainActivity main = signIn();
        OrderDetailSellerActivity detail = openRow(main, id);
        // The right menu bar button opens the create screen in edit mode for this order.
        detail.getMenuBarRight().performClick();
        CreateOrderActivity edit = Harness.next(detail, CreateOrderActivity.class);
        edit.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Chị Hoa", text(edit, R.id.et_buyer_name));
        ((EditText) edit.findViewById(R.id.et_fee)).setText("50");
        // Only the fee is changed, to 50, which is saved as 50000.
        edit.findViewById(R.id.buttonContinue).performClick();
        // The stored deadline 2026-12-20T15:30:00 is shown as 20/12/2026 15:30.
        assertEquals("20/12/2026 15:30", text(edit, R.id.timeTV));
        edit.findViewById(R.id.buttonContinue).performClick();
        Harness.waitUntil("the edit screen closing", edit::isFinishing);

        // Untouched fields keep their stored values: amount 300000, category 5, FavoriteType 3,
        // the deadline and the receiver.
        JSONObject order = detailOf(id);
        assertEquals(50000, order.getInt("DeliveryFee"));
        assertEquals(300000, order.getInt("Amount"));
        assertEquals(5, order.getInt("CategoryId"));
        assertEquals(3, order.getInt("FavoriteType"));
        assertEquals("2026-12-20T15:30:00", order.getString("Deadline"));
        assertEquals("Chị Hoa", order.getString("ReceiverName"));

        // Handing edit's result to the detail makes it reload, and the fee then starts with "50".
        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Harness.waitUntil("the detail reloaded", () -> text(detail, R.id.feeTV).startsWith("50"));
    }

    @Test
    public void editOfAnOrderForOneShipperAsksForTheShipperAndSavesOnceOneIsPicked() throws Exception {
        JSONObject shipper = Harness.registerUser("shipper@ship.example", 2);
        // The shipper becomes the seller's favourite, so the pick screen below lists him.
        call("TrustShipper/AddFavoriteShipper", new JSONObject().put("FavoriteType", 1).put("SearchText", "shipper@ship.example"), seller);
        // FavoriteType 4 with a ShipperId is the one-shipper order of this test's name;
        // Description is emptied so a note added in the edit can be seen.
        long id = call("Order/CreateOrderWithImage", new JSONObject().put("NewOrder", orderJson("Chị Hoa", 40000, 1, 4)
                .put("ShipperId", shipper.getLong("UserId")).put("Description", "")), seller).getJSONObject("NewOrder").getLong("Id");
        MainActivity main = signIn();
        OrderDetailSellerActivity detail = openRow(main, id);
        detail.getMenuBarRight().performClick();
        CreateOrderActivity edit = Harness.next(detail, CreateOrderActivity.class);
        edit.findViewById(R.id.buttonContinue).performClick();
        ((EditText) edit.findViewById(R.id.et_description)).setText("Gọi trước khi giao");
        edit.findViewById(R.id.buttonContinue).performClick();
        edit.findViewById(R.id.buttonContinue).performClick();
        // The third continue is refused until a shipper is chosen for this order.
        assertEquals(edit.getString(R.string.select_shipper_on_order), latestAlert());

        edit.findViewById(R.id.goto_favorite_shippers).performClick();
        FavoriteShipperActivity pick = Harness.next(edit, FavoriteShipperActivity.class);
        ListView shippers = ((PullToRefreshListView) pick.findViewById(R.id.list_favorite_shipper)).getRefreshableView();
        // The adapter may be null until the favourites load, and the count includes header views,
        // so the wait needs both.
        Harness.waitUntil("the favourite shipper", () -> shippers.getAdapter() != null && shippers.getAdapter().getCount() > shippers.getHeaderViewsCount());
        // The row is built straight from the adapter; its forward button picks this shipper and
        // finishes the pick screen with a result.
        shippers.getAdapter().getView(shippers.getHeaderViewsCount(), null, shippers).findViewById(R.id.forward_order_btn).performClick();
        // The pick's result is handed to edit by hand, which then has the shipper it asked for.
        shadowOf(edit).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        edit.findViewById(R.id.buttonContinue).performClick();
        edit.findViewById(R.id.buttonContinue).performClick();
        Harness.waitUntil("the edit screen closing", edit::isFinishing);

        JSONObject order = detailOf(id);
        assertEquals("Gọi trước khi giao", order.getString("Description"));
        // FavoriteType stays 4 after the save that follows the shipper pick.
        assertEquals(4, order.getInt("FavoriteType"));
        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // After reloading, the detail shows the note layout, since the description is no longer
        // empty.
        Harness.waitUntil("the note shown", () -> detail.findViewById(R.id.ghi_chu_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void templateFromAnEarlierOrderPrefillsTheCreateScreen() throws Exception {
        newOrder("Chị Hoa", 50000, 7, 0); // urgent
        newOrder("Anh Tuấn", 30000, 1, 0);
        MainActivity main = signIn();
        main.findViewById(R.id.createOrderQuick).performClick();
        ListTemplateOrderActivity templates = Harness.next(main, ListTemplateOrderActivity.class);
        final ListView list = templates.findViewById(R.id.listTemplate);
        // Two earlier orders give two templates.
        Harness.waitUntil("the templates", () -> list.getAdapter().getCount() == 2);
        // The earlier order, Chị Hoa's, is at position 1 of the template list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Chị Hoa", ((TextView) row.findViewById(R.id.receiverTV)).getText().toString());
        row.findViewById(R.id.su_dung_template_btn).performClick();
        // Using a template finishes the template list at once with its result.
        assertTrue(templates.isFinishing());
        // With the template's result, main opens the create screen prefilled from it.
        shadowOf(main).receiveResult(templates.getIntent(), shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());

        CreateOrderActivity create = Harness.next(main, CreateOrderActivity.class);
        assertEquals("Số 1 Tràng Tiền", text(create, R.id.locationNameFrom));
        assertEquals("Chị Hoa - 12 Láng Hạ", text(create, R.id.locationNameTo));
        create.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Chị Hoa", text(create, R.id.et_buyer_name));
        assertEquals("0987654321", text(create, R.id.et_phone));
        // Amounts appear in thousands: 300000 as "300", 50000 as "50".
        assertEquals("300", text(create, R.id.et_amount));
        assertEquals("50", text(create, R.id.et_fee));
        create.findViewById(R.id.buttonContinue).performClick();
        create.findViewById(R.id.buttonContinue).performClick();
        Harness.waitUntil("the create screen closing", create::isFinishing);
        JSONObject made = sellerOrders(-1).getJSONArray("Orders").getJSONObject(0);
        // After two orders, the new one takes the third id.
        assertEquals(3, made.getLong("OrderId"));
        assertEquals("Chị Hoa - 12 Láng Hạ", made.getString("ToAddress"));
        assertEquals(50000, made.getInt("DeliveryFee"));
        // The template carries the urgent category 7 into the new order.
        assertEquals(7, made.getInt("CategoryId"));
    }

    @Test
    public void activeListPagesSearchesFiltersAndOpensTheDetail() throws Exception {
        // Eleven orders plus Cô Bình make 12, more than the first page's 10 rows.
        for (int i = 1; i <= 11; i++) newOrder("Khách " + i, 30000, 1, 0);
        long binh = newOrder("Cô Bình", 30000, 1, 0);
        // Order 3 is cancelled with status 5, so the cancelled filter below finds exactly one
        // order.
        call("Order/ChangeStatus", new JSONObject().put("OrderId", 3).put("Status", 5).put("Reason", "Khách hủy"), seller);
        MainActivity main = signIn();
        // The fragment in the tab content owns the search view the test types into.
        final ListOrdersFragment home = (ListOrdersFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        final PullToRefreshListView orders = main.findViewById(R.id.orderListView);
        assertEquals("Tất cả 12 đơn", title(main));
        assertEquals(10, rows(orders));

        // A pull up loads page 2, bringing the rows from 10 to 12.
        pullUp(orders);
        Harness.waitUntil("page 2", () -> rows(orders) == 12);

        // The lowercase query "bình" must still match "Cô Bình", leaving one order.
        home.mSearchOrderView.setQuery("bình", false);
        Harness.waitUntil("the search", () -> title(main).equals("Tất cả 1 đơn"));
        assertEquals(1, rows(orders));
        home.mSearchOrderView.setQuery("", false);
        // Clearing the search reloads only the first page, so page 2 has to be pulled again below.
        Harness.waitUntil("the search cleared", () -> title(main).equals("Tất cả 12 đơn") && rows(orders) == 10);
        pullUp(orders);
        Harness.waitUntil("page 2 again", () -> rows(orders) == 12);

        // The title in the centre bar opens the status filter dialog, and its delete entry picks
        // the cancelled orders.
        main.findViewById(R.id.layout_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        Harness.waitUntil("the cancelled filter", () -> title(main).equals("Đã hủy 1 đơn"));
        assertEquals(1, rows(orders));

        main.findViewById(R.id.layout_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.all).performClick();
        Harness.waitUntil("all again", () -> title(main).equals("Tất cả 12 đơn"));
        OrderDetailSellerActivity detail = openRow(main, binh);
        assertEquals("#" + binh, text(detail, R.id.idTV));
        assertEquals("Cô Bình", text(detail, R.id.buyerContact));
    }

    @Test
    public void restoredMainScreenListsOnceTheLoginAnswers() throws Exception {
        long id = newOrder("Chị Hoa", 30000, 1, 0);
        call("Account/ChangeProfileWithAvatar", new JSONObject().put("NewProfile", new JSONObject().put("DisplayName", "Shop Hoa")), seller);
        // The token and user type are written as an earlier run would have left them, with no
        // sign-in through the app.
        PreferenceDb.setAuthToken(RuntimeEnvironment.getApplication(), seller.getString("AuthToken"));
        PreferenceDb.setUserType(RuntimeEnvironment.getApplication(), 1);
        // The process was gone: the main screen comes back before the app knows its user.
        ListOrderAdapter early = new ListOrderAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
                new Gson().fromJson(detailOf(id).toString(), Order.class))));
        View row = early.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertTrue(((TextView) row.findViewById(R.id.status_text_view)).getText().toString().endsWith("(0)"));
        CountDownLatch slowNetwork = Harness.slowNetwork(); // the login answers after the screen is built
        // The screen is built while the login answer is held back; releasing it afterwards checks
        // that the list still loads when the login answers late.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        slowNetwork.countDown();
        Harness.waitUntil("the list", () -> title(main).equals("Tất cả 1 đơn"));
    }

    @Test
    public void aRefusedPullEndsItsIndicator() throws Exception {
        MainActivity main = signIn();
        call("Account/DeactivateDevice", new JSONObject(), seller); // the session ends elsewhere
        PullToRefreshListView orders = main.findViewById(R.id.orderListView);
        orders.setRefreshing(false); // a released pull: the indicator turns, and the list's listener gets the pull
        pullUp(orders);
        Harness.waitUntil("the refusal", () -> latestAlert().startsWith("Phiên làm việc đã hết"));
        // Once the refusal is shown, the pull's indicator must have stopped.
        assertFalse(orders.isRefreshing());
    }

    @Test
    public void detailListsAskingShippersAndApprovesOne() throws Exception {
        long id = newOrder("Chị Hoa", 30000, 1, 0);
        JSONObject first = Harness.registerUser("ship1@ship.example", 2), second = Harness.registerUser("ship2@ship.example", 2);
        // The first shipper bids 35000; the second asks without a bid.
        call("Order/AskToAcceptOrder", new JSONObject().put("OrderId", id).put("BidPrice", 35000), first);
        call("Order/AskToAcceptOrder", new JSONObject().put("OrderId", id), second);
        // Code type 1 is verified with the code read from the store, and type 2 with a phone
        // token. After a trust request the store approves the first shipper as trusted.
        call("Account/RequestVerificationCode", new JSONObject().put("CodeType", 1), first);
        call("Account/Verify", new JSONObject().put("CodeType", 1).put("Code", BackendServer.store().lastCode(first.getLong("UserId"), 1)), first);
        call("Account/Verify", new JSONObject().put("CodeType", 2).put("AccessToken", "0911222333"), first);
        call("TrustShipper/RequestTrustShipper", new JSONObject(), first);
        assertTrue(BackendServer.store().approveTrustShipper(first.getLong("UserId")));
        MainActivity main = signIn();
        OrderDetailSellerActivity detail = openRow(main, id);
        // Opening an order that shippers have asked for shows this alert first.
        assertEquals("Đã có shipper muốn nhận đơn này", latestAlert());
        ListView shippers = detail.findViewById(R.id.listShippers);
        assertEquals(2, shippers.getAdapter().getCount());
        View row = shippers.getAdapter().getView(0, null, shippers);
        // Row 0, the trusted shipper, shows the trust icon; row 1 is built by reusing row 0's
        // view, so it checks that the icon is hidden again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.trustShipperIc).getVisibility());
        assertEquals(View.GONE, shippers.getAdapter().getView(1, row, shippers).findViewById(R.id.trustShipperIc).getVisibility());
        // A fresh view for row 0, since the earlier one was reused for row 1.
        row = shippers.getAdapter().getView(0, null, shippers);
        // The row names the shipper by his Number.
        assertEquals(first.getString("Number"), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.wbidPriceTV)).getText().toString().startsWith("35"));

        // Approving asks two confirmations: the choice of shipper, then whether to send an SMS.
        row.findViewById(R.id.buttonDongY).performClick();
        confirm("Chọn " + first.getString("Number"));
        confirm("Bạn có muốn gửi tin nhắn");
        // The SMS goes to the receiver phone 0987654321 set in orderJson.
        assertEquals("sms:0987654321", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Harness.waitUntil("the approved order", () -> text(detail, R.id.shipperName).equals(first.optString("Number")));
        JSONObject order = detailOf(id);
        // After approval, the order has Status 1, the chosen shipper and that shipper's bid of
        // 35000.
        assertEquals(1, order.getInt("Status"));
        assertEquals(first.getLong("UserId"), order.getLong("ShipperId"));
        assertEquals(35000, order.getInt("BidPrice"));
    }

    @Test
    public void detailSharesAnOrderSavedWithoutPlaces() throws Exception {
        JSONObject plain = orderJson("Chị Hoa", 30000, 1, 0);
        // Removing the address details and coordinates leaves only the plain addresses on the
        // saved order.
        for (String k : new String[]{"FromAddDetail", "FromLat", "FromLng", "ToAddDetail", "ToLat", "ToLng"}) plain.remove(k);
        long id = call("Order/CreateOrderWithImage", new JSONObject().put("NewOrder", plain), seller).getJSONObject("NewOrder").getLong("Id");
        OrderDetailSellerActivity detail = openRow(signIn(), id);
        // The shared text must still carry the plain from and to addresses.
        String text = Harness.sharedText(detail);
        assertTrue(text, text.contains("Số 1 Tràng Tiền") && text.contains("Chị Hoa - 12 Láng Hạ"));
    }

    @Test
    public void detailCancelsWithAReasonAndTheListReloads() throws Exception {
        long id = newOrder("Chị Hoa", 30000, 1, 0);
        JSONObject shipper = Harness.registerUser("ship1@ship.example", 2);
        call("Order/AskToAcceptOrder", new JSONObject().put("OrderId", id), shipper);
        // The order is approved first, so the cancel acts on an order that has a shipper.
        call("Order/ApproveShipper", new JSONObject().put("OrderId", id).put("ShipperId", shipper.getLong("UserId")), seller);
        MainActivity main = signIn();
        OrderDetailSellerActivity detail = openRow(main, id);
        cancelWithFirstReason(detail);
        // A successful cancel closes the detail.
        Harness.waitUntil("the detail closing", detail::isFinishing);
        JSONObject order = detailOf(id);
        // The cancel stores status 5 with the reason taken from the popup.
        assertEquals(5, order.getInt("Status"));
        assertFalse(order.getString("CanceledReason").isEmpty());

        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        final PullToRefreshListView orders = main.findViewById(R.id.orderListView);
        // Handing the detail's result to main reloads the list, where the one order now shows
        // status 5.
        Harness.waitUntil("the list reloaded", () -> rows(orders) == 1 && ((Order) orders.getRefreshableView().getItemAtPosition(1)).getStatus() == 5);
    }

    @Test
    public void deliveredOrderIsConfirmedByPhoneCodeAndTheShipperRated() throws Exception {
        long id = newOrder("Chị Hoa", 30000, 1, 0);
        JSONObject shipper = Harness.registerUser("ship1@ship.example", 2);
        // The order is taken through approval to status 3 before the seller opens it.
        deliver(id, shipper, 3);
        MainActivity main = signIn();
        OrderDetailSellerActivity detail = openRow(main, id);
        // The menu button used for editing is hidden on this order.
        assertEquals(View.GONE, detail.getMenuBarRight().getVisibility());
        // On this order the btnHuy button is the delivery verification button.
        Button verify = detail.findViewById(R.id.btnHuy);
        assertEquals(View.VISIBLE, verify.getVisibility());
        verify.performClick();
        confirm("Xác nhận đơn hàng đã được giao?");
        // Verifying starts Account Kit's screen for a result.
        Intent kit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AccountKitActivity.class.getName(), kit.getComponent().getClassName());
        // The result is the phone login built by accountKitResult; +84912345678 is the seller's
        // sign-in number 0912345678 in international form.
        shadowOf(detail).receiveResult(kit, Activity.RESULT_OK, new Intent().putExtra("account_kit_log_in_result", accountKitResult("+84912345678")));
        // Once the order is verified, the verify button is hidden.
        Harness.waitUntil("the order verified", () -> verify.getVisibility() == View.GONE);
        assertTrue(detailOf(id).getBoolean("IsVerified"));

        // btnSubmit now opens the review dialog.
        detail.findViewById(R.id.btnSubmit).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.textReview)).setText("Giao nhanh");
        review.findViewById(R.id.btnSubmitReview).performClick();
        Harness.waitUntil("the detail closing", detail::isFinishing);
        // After the 4-star review is sent, the detail closes and PrivateStatus reads 2.
        assertEquals(2, detailOf(id).getInt("PrivateStatus"));
    }

    @Test
    public void statusRulesOfTheServerAndTheDetailScreen() throws Exception {
        long shipping = newOrder("Chị Hoa", 30000, 1, 0), cancelled = newOrder("Anh Tuấn", 30000, 1, 0);
        JSONObject shipper = Harness.registerUser("ship1@ship.example", 2);
        // The first order is moved up to status 2; the second is cancelled with status 5.
        deliver(shipping, shipper, 2);
        call("Order/ChangeStatus", new JSONObject().put("OrderId", cancelled).put("Status", 5).put("Reason", "Hết hàng"), seller);
        MainActivity main = signIn();
        OrderDetailSellerActivity detail = openRow(main, shipping);
        assertEquals(View.GONE, detail.getMenuBarRight().getVisibility());
        // The shipper delivers while the seller looks: the cancel the screen still offers is refused.
        call("Order/ChangeStatus", new JSONObject().put("OrderId", shipping).put("Status", 3), shipper);
        cancelWithFirstReason(detail);
        // The server refuses the cancel, and the detail stays open.
        Harness.waitUntil("the refusal", () -> "Không thể chuyển đơn hàng sang trạng thái này".equals(latestAlert()));
        assertFalse(detail.isFinishing());
        assertEquals(3, detailOf(shipping).getInt("Status"));
        // Nor may a delivered order be approved again or edited.
        assertEquals("Đơn hàng đã có shipper hoặc đã kết thúc", refusal("Order/ApproveShipper",
                new JSONObject().put("OrderId", shipping).put("ShipperId", shipper.getLong("UserId"))));
        assertEquals("Chỉ sửa được đơn hàng đang chờ shipper", refusal("Order/EditOrderWithImage",
                new JSONObject().put("NewOrder", orderJson("Chị Hoa", 30000, 1, 0).put("Id", shipping))));
        // A shipper cannot cancel a waiting order he never asked for.
        long waiting = newOrder("Cô Mai", 30000, 1, 0);
        // The shipper asks for a status change on an order he never asked for, and is refused with
        // this message.
        assertEquals("Bạn không tham gia đơn hàng này", refusal("Order/ChangeStatus",
                new JSONObject().put("OrderId", waiting).put("Status", 5).put("Reason", "x"), shipper));

        // The first detail is closed before a second is opened from main.
        detail.finish();
        OrderDetailSellerActivity gone = openRow(main, cancelled);
        assertEquals("Đã hủy", text(gone, R.id.status_text_view));
        // A cancelled order's detail offers neither the submit button nor the menu button.
        assertEquals(View.GONE, gone.findViewById(R.id.btnSubmit).getVisibility());
        assertEquals(View.GONE, gone.getMenuBarRight().getVisibility());
    }

    // ------------------------------------------------------------------ shared steps

    /** A waiting order as another device of the seller would post it (JSON instead of multipart). */
    private long newOrder(String receiver, int fee, int category, int favoriteType) throws Exception {
        // The create reply gives the new order's id under Data.NewOrder.Id.
        return call("Order/CreateOrderWithImage", new JSONObject().put("NewOrder", orderJson(receiver, fee, category, favoriteType)), seller)
                .getJSONObject("NewOrder").getLong("Id");
    }

    private static JSONObject orderJson(String receiver, int fee, int category, int favoriteType) throws Exception {
        // Fixed places and amounts; ToAddress is built from the receiver, so "Chị Hoa" gives "Chị
        // Hoa - 12 Láng Hạ", which later checks expect.
        return new JSONObject().put("ReceiverName", receiver).put("ReceiverPhone", "0987654321")
                .put("FromAddress", "Số 1 Tràng Tiền").put("FromAddDetail", "Hoàn Kiếm, Hà Nội").put("FromLat", 21.0245).put("FromLng", 105.8570)
                .put("ToAddress", receiver + " - 12 Láng Hạ").put("ToAddDetail", "Đống Đa, Hà Nội").put("ToLat", 21.0180).put("ToLng", 105.8160)
                .put("Distance", 4.3).put("Amount", 300000).put("DeliveryFee", fee).put("Deadline", "2026-12-20T15:30:00")
                .put("CategoryId", category).put("FavoriteType", favoriteType).put("Description", "Giao giờ hành chính");
    }

    /** The shipper asks, the seller approves, then the shipper moves the order on to the given status (2 or 3). */
    private void deliver(long id, JSONObject shipper, int status) throws Exception {
        call("Order/AskToAcceptOrder", new JSONObject().put("OrderId", id), shipper);
        call("Order/ApproveShipper", new JSONObject().put("OrderId", id).put("ShipperId", shipper.getLong("UserId")), seller);
        // The shipper walks the statuses in order from 2: status 3 sends 2 then 3, and status 2
        // sends only 2.
        for (int s = 2; s <= status; s++) call("Order/ChangeStatus", new JSONObject().put("OrderId", id).put("Status", s), shipper);
    }

    private static JSONObject call(String path, JSONObject body, JSONObject user) throws Exception {
        // The AuthToken is put into the caller's body object itself. Any failed reply fails the
        // test, with the reply in the message.
        JSONObject reply = Harness.api(path, body.put("AuthToken", user.getString("AuthToken")).toString());
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        return reply.getJSONObject("Data");
    }

    private String refusal(String path, JSONObject body) throws Exception {
        // The refusal is checked as the seller.
        return refusal(path, body, seller);
    }

    private static String refusal(String path, JSONObject body, JSONObject user) throws Exception {
        JSONObject reply = Harness.api(path, body.put("AuthToken", user.getString("AuthToken")).toString());
        // The reply must be a failure; its Message is returned for the caller to compare.
        assertFalse(reply.getBoolean("IsSuccess"));
        return reply.getString("Message");
    }

    private JSONObject detailOf(long id) throws Exception {
        // The order as the seller sees it, from Data.OrderDetail.
        return call("Order/GetOrderDetail", new JSONObject().put("OrderId", id), seller).getJSONObject("OrderDetail");
    }

    /** Taps the list row of the order and waits for its detail screen to show the order. */
    private static OrderDetailSellerActivity openRow(MainActivity main, long id) throws Exception {
        final PullToRefreshListView orders = main.findViewById(R.id.orderListView);
        ListView list = orders.getRefreshableView();
        // The list loads asynchronously, so the wait is for the row to exist; its position is
        // found again for the click.
        Harness.waitUntil("row of order " + id, () -> position(list, id) >= 0);
        list.performItemClick(null, position(list, id), 0);
        final OrderDetailSellerActivity detail = Harness.next(main, OrderDetailSellerActivity.class);
        // contentContainer becomes visible once the detail has loaded the order.
        Harness.waitUntil("the detail of " + id, () -> detail.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static int position(ListView list, long id) {
        // Every position, headers and footers included, is checked; items that are not Orders are
        // skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Order && ((Order) item).getOrderId() == id) return i;
        }
        // Returned when the order is not in the list, which openRow's wait relies on.
        return -1;
    }

    private static int rows(PullToRefreshListView orders) {
        ListView list = orders.getRefreshableView();
        int n = 0;
        // Only Order items count, so header and footer views do not change the number.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof Order) n++;
        return n;
    }

    /**
     * A pull-up gesture: the library hands a released pull from the end to the app's listener (from its onTouchEvent,
     * which needs the list drawn and scrolled to its end); the test hands it over the same way.
     */
    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView orders) throws Exception {
        // The listener is read reflectively from the library's field "mOnRefreshListener2"; if the
        // app set no such listener, the call below gets null and throws.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(orders)).onPullUpToRefresh(orders);
    }

    /** The cancel popup of the detail: the first of the server's reasons, confirmed. */
    private static void cancelWithFirstReason(Activity detail) throws Exception {
        detail.findViewById(R.id.btnSubmit).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView reasons = popup.findViewById(R.id.listReasons);
        // The first reason's row is built from the adapter and its radio button checked before
        // confirming.
        reasons.getAdapter().getView(0, null, reasons).findViewById(R.id.radio_check_reason).performClick();
        popup.findViewById(R.id.btnConfirmReason).performClick();
    }

    /** Waits for the confirm dialog whose message starts with the text and presses its OK. */
    private static void confirm(final String message) throws Exception {
        // The dialog may appear after a network reply, so the wait is for one that is showing and
        // has the expected start of message.
        Harness.waitUntil("confirm " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage().toString().startsWith(message);
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog delivers the click through its handler
    }

    private static String latestAlert() throws Exception {
        // Waits for any alert, then returns the message of the latest one, which may be older than
        // the action just taken.
        Harness.waitUntil("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** What Account Kit's phone screen returns once the code sent to that phone is entered. */
    private static Parcelable accountKitResult(String phone) throws Exception {
        // The class is loaded by name and its constructor opened by reflection, with the argument
        // types listed here.
        Constructor<?> c = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getDeclaredConstructor(
                AccessToken.class, String.class, String.class, long.class, AccountKitError.class, boolean.class);
        c.setAccessible(true);
        // The phone is the AccessToken's first argument; the other result arguments are null, 0 or
        // false.
        return (Parcelable) c.newInstance(new AccessToken(phone, "1", "app", 3600L, new Date()), null, null, 0L, null, false);
    }

    private MainActivity signIn() throws Exception {
        final MainActivity main = Harness.signIn(seller.getString("AuthToken"));
        // The title contains " đơn" only after the list has loaded, so tests start from a filled
        // screen.
        Harness.waitUntil("the seller's list", () -> title(main).contains(" đơn"));
        return main;
    }

    /** SelectPlaceActivity is opened; its result comes back as that screen returns a picked place. */
    private static void pickPlace(Activity create, int row, boolean from, double lat, double lng, String name, String vicinity) {
        create.findViewById(row).performClick();
        Intent started = shadowOf(create).getNextStartedActivityForResult().intent;
        // The default is !from, so a missing IsFrom extra fails the check.
        assertEquals(from, started.getBooleanExtra("IsFrom", !from));
        shadowOf(create).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("Latitude", lat)
                .putExtra("Longitude", lng).putExtra("Name", name).putExtra("Vicinity", vicinity).putExtra("IsFrom", from));
    }

    private JSONObject sellerOrders(int status) throws Exception {
        // Page 1 of the seller's orders for the given status; each test here passes -1.
        return Harness.api("Order/GetSellerActiveOrders", new JSONObject().put("AuthToken", seller.getString("AuthToken"))
                .put("Status", status).put("PageIndex", 1).toString()).getJSONObject("Data");
    }

    private static String title(Activity main) {
        // The centre bar's title holds the filter name and the order count, as in "Tất cả 12 đơn".
        return ((TextView) main.findViewById(R.id.txtBarCenter)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the History tab of MainActivity under Robolectric against the in-process BackendServer.
 * Each test seeds orders or credit changes through Harness.api calls, moves some back in time with
 * the store's backdate, signs in and opens the tab. It then checks the date range, the totals and
 * the list rows. Range changes from arrow clicks, the date picker and pulls reload asynchronously,
 * so checks after them go through Harness.waitUntil. setUp registers a seller (type 1) and a
 * shipper (type 2) whose tokens the helpers share, and tearDown restores the default locale.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.objects.CommonData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import backend.BackendServer;

/** Issues 14, 22 and 28: the History tab, orders by week and the credit ledger, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Registration replies for the two users made in setUp; their AuthToken and UserId feed every
     * request the helpers send.
     */
    private JSONObject seller, shipper;

    @Before
    public void setUp() throws Exception {
        // Starts each test from an empty backend and harness, so order ids and counts do not carry
        // over between tests.
        Harness.reset();
        seller = Harness.registerUser("seller@shop.example", 1);
        shipper = Harness.registerUser("shipper@ship.example", 2);
    }

    @After
    public void tearDown() {
        // Locale.setDefault changes the whole JVM, so without this the Vietnamese default set by
        // one test would leak into the dates and number formats of later tests.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void shipperSeesTheWeeksDeliveredOrdersAndWidensTheRangeToTheWeekBefore() throws Exception {
        Locale.setDefault(new Locale("vi", "VN")); // the app's users' phones, whose weeks start on Monday
        // After the other order is backdated, this is the only order in the current week, so the
        // first totals are 1 order and 25.000 đ.
        long thisWeek = deliveredOrder(200000, 25000);
        long lastWeek = deliveredOrder(100000, 15000);
        // Moves the second order seven days back: outside the current week's range, but inside the
        // range reached after seven back clicks.
        BackendServer.store().backdate(lastWeek, 7);
        MainActivity main = historyTab(shipper);
        View history = main.findViewById(R.id.container);
        // The expected start is the Sunday of the current week in a US calendar, whose weeks start
        // on Sunday, so the expected value does not depend on the Vietnamese default set above.
        Calendar sunday = Calendar.getInstance(Locale.US);
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(sunday.getTime()), text(main, R.id.dateTimeTextFrom));
        assertEquals("1", text(main, R.id.numOrders));
        // Totals use a dot as the thousands separator and an đ suffix.
        assertEquals("25.000 đ", text(main, R.id.sumFee));
        assertEquals(1, count(rows(main)));

        for (int i = 0; i < 7; i++) main.findViewById(R.id.backButton).performClick(); // the from date a week back
        // The list reloads asynchronously; waiting for the container to be visible and for two
        // rows covers both the reload and its display.
        Harness.waitUntil("both weeks listed", () -> history.getVisibility() == View.VISIBLE && count(rows(main)) == 2);
        sunday.add(Calendar.DATE, -7);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(sunday.getTime()), text(main, R.id.dateTimeTextFrom));
        assertEquals("2", text(main, R.id.numOrders));
        // 15000 from last week plus 25000 from this week gives 40.000 đ.
        assertEquals("40.000 đ", text(main, R.id.sumFee));
        System.out.println("  history shows: " + Harness.texts(history));
        // The backdated order's id, prefixed with #, must appear among the row texts.
        assertTrue(Harness.texts(history).contains("#" + lastWeek));

        ListView list = rows(main);
        // Row positions include the PullToRefresh header views, so the first data row sits at
        // getHeaderViewsCount(); the test expects it to be the current week's order.
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailShipperActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the clicked order's id in the OrderId extra.
        assertEquals(thisWeek, detail.getLongExtra("OrderId", 0));
    }

    @Test
    public void sellerSeesAnEmptyWeekThenPicksAStartTwoWeeksBack() throws Exception {
        long old = createdOrder(300000, 30000);
        // Backdated 14 days, the order lies outside the default one-week range, so the first load
        // is empty.
        BackendServer.store().backdate(old, 14);
        MainActivity main = historyTab(seller);
        assertEquals(0, count(rows(main)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_item).getVisibility());
        assertEquals("0 đ", text(main, R.id.sumAmount));
        assertEquals("0 đ", text(main, R.id.sumFee));
        // With no orders the count field is hidden rather than showing 0.
        assertEquals(View.GONE, main.findViewById(R.id.numOrders).getVisibility());

        // The new start is two weeks back in the default calendar, which brings the backdated
        // order into range.
        Calendar start = pickStartTwoWeeksBack(main);
        Harness.waitUntil("the older order listed", () -> count(rows(main)) == 1);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(start.getTime()), text(main, R.id.dateTimeTextFrom));
        assertEquals("300.000 đ", text(main, R.id.sumAmount));
        assertEquals("30.000 đ", text(main, R.id.sumFee));
    }

    @Test
    public void aDatePickedAfterPagingOnListsTheNewRangesFirstPage() throws Exception {
        // Eleven current orders plus one backdated 14 days: the first page holds 10, which leaves
        // one current order for a second page.
        for (int i = 0; i < 11; i++) createdOrder(10000, 1000);
        BackendServer.store().backdate(createdOrder(300000, 30000), 14);
        MainActivity main = historyTab(seller);
        assertEquals(10, count(rows(main)));
        // Pulling up from the list's end requests the next page, which appends the eleventh
        // current order.
        pull((PullToRefreshListView) main.findViewById(R.id.listView), false);
        Harness.waitUntil("page 2", () -> count(rows(main)) == 11);

        Calendar start = pickStartTwoWeeksBack(main);
        String from = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(start.getTime());
        Harness.waitUntil("the new range", () -> text(main, R.id.dateTimeTextFrom).equals(from));
        // After a new start date the list restarts at a first page of 10 rather than keeping the
        // 11 rows already paged in.
        assertEquals(10, count(rows(main)));
        // Totals cover the whole new range, not just the page shown: 11 × 10000 plus the backdated
        // 300000 gives 410.000 đ.
        assertEquals("410.000 đ", text(main, R.id.sumAmount));
    }

    @Test
    public void aRangeTheServerRefusesLeavesTheHistoryShownAndItsPullEnds() throws Exception {
        MainActivity main = historyTab(seller);
        View history = main.findViewById(R.id.container);
        for (int i = 0; i < 7; i++) { // from the week's last day, then past it: refused
            main.findViewById(R.id.fromNextButton).performClick();
            // Each click reloads; waiting for the container to be visible again keeps the next
            // click from overlapping a reload still in flight.
            Harness.waitUntil("history shown again", () -> history.getVisibility() == View.VISIBLE);
        }
        // The refused step leaves the from date at the range's end, equal to the to date.
        assertEquals(text(main, R.id.dateTimeTextFrom), text(main, R.id.dateTimeTextTo));

        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.listView);
        // A pull from the top starts a refresh, and the checks after it require that the refresh
        // finishes after the refused range.
        pull(list, true);
        assertTrue(list.isRefreshing());
        Harness.waitUntil("pull ended", () -> !list.isRefreshing());
    }

    @Test
    public void creditLedgerListsTheUsersCreditChanges() throws Exception {
        JSONObject friend = Harness.registerUser("friend@shop.example", 1);
        // The shipper redeems the friend's event code; this is the older of the two credit
        // changes.
        ok("Account/ChargingEventCode", new JSONObject().put("AuthToken", shipper.getString("AuthToken"))
                .put("Code", friend.getString("EventCode")));
        ok("Account/CreatePayment", new JSONObject().put("AuthToken", shipper.getString("AuthToken")).put("Payment",
                new JSONObject().put("BankId", "99001").put("Amount", "50000").put("UserName", "Shipper")));
        // Confirms the 50000 payment on the store side as 50 credits, which is added on top of the
        // 20 from the event code.
        assertTrue(BackendServer.store().confirmPayment(shipper.getLong("UserId"), 50));
        MainActivity main = historyTab(shipper);

        // Tapping the centre of the tab opens a dialog whose credit entry switches the History tab
        // to the ledger.
        main.findViewById(R.id.layout_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.credit).performClick();
        View ledger = main.findViewById(R.id.container_payment);
        assertEquals(View.VISIBLE, ledger.getVisibility());
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.listViewPayment)).getRefreshableView();
        Harness.waitUntil("two ledger rows", () -> count(list) == 2);
        String shown = Harness.texts(ledger);
        System.out.println("  ledger shows: " + shown);
        // Rows run newest first: the transfer adds 50 to reach 70.0, and the event-code change
        // adds 20 to reach 20.0; the fields between are matched loosely with .*.
        assertTrue(shown, shown.matches("Chuyển khoản #1 \\| .* \\| \\+50 \\| 70.0 \\| Mã sự kiện .* \\| \\+20 \\| 20.0"));

        int last = list.getHeaderViewsCount() + 1; // the event-code bonus, the older change
        list.performItemClick(list.getChildAt(last), last, 0);
        // An event-code row opens the profile of the user whose code was redeemed.
        Intent profile = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend.getLong("UserId"), profile.getLongExtra("UserId", 0));

        // back from another tab, the ledger is shown again
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Switching to another tab and back may rebuild the History fragment's views, so the
        // checks below look the views up again instead of reusing ledger or list.
        tabs.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.setCurrentTab(0);
        Harness.waitUntil("ledger again", () -> main.findViewById(R.id.container_payment) != null
                && main.findViewById(R.id.container_payment).getVisibility() == View.VISIBLE
                && count(((PullToRefreshListView) main.findViewById(R.id.listViewPayment)).getRefreshableView()) == 2);
        PullToRefreshListView again = (PullToRefreshListView) main.findViewById(R.id.listViewPayment);

        // a pull whose request fails (the session ended on the server) ends
        Harness.api("Account/DeactivateDevice", new JSONObject().put("AuthToken", CommonData.getInstance().getUser().getAuthToken()).toString());
        pull(again, false);
        assertTrue(again.isRefreshing());
        Harness.waitUntil("pull ended", () -> !again.isRefreshing());
    }

    // ------------------------------------------------------------------ steps

    /** Signs in with the user's stored token and opens the History tab once its first page is shown. */
    private static MainActivity historyTab(JSONObject user) throws Exception {
        // The container can be null until the tab's fragment is created, hence the null check
        // before the visibility check.
        MainActivity main = Harness.signIn(user.getString("AuthToken"));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        Harness.waitUntil("history shown", () -> main.findViewById(R.id.container) != null
                && main.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Opens the start date's picker and picks the day two weeks back; returns that day. */
    private static Calendar pickStartTwoWeeksBack(MainActivity main) {
        main.findViewById(R.id.dateTimeTextFrom).performClick();
        // Runs the click's posted work so the picker dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Uses the default calendar; Calendar.add rolls the month and year over when the 14 days
        // cross them.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -14);
        // Setting the date on the picker, then pressing OK, goes through the app's own date-set
        // handling.
        find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return start;
    }

    private static ListView rows(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
    }

    /** The user's pull on a list: from its top down, or from its end up; drag and release. */
    private static void pull(PullToRefreshListView list, boolean down) {
        ListView lv = list.getRefreshableView();
        // Scrolls to the first row for a pull down, or to the last data row before the footers for
        // a pull up, so the list sits at the edge the pull starts from.
        lv.setSelection(down ? 0 : lv.getCount() - 1 - lv.getFooterViewsCount());
        // Gives the selection time to lay out before the touches arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // Starts 10 px inside the top or bottom edge; ten moves of 60 px each drag 600 px downward
        // or upward.
        float x = list.getWidth() / 2f, y = down ? 10 : list.getHeight() - 10, step = down ? 60 : -60;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The moves are 10 ms apart, and the release comes at 200 ms at the drag's end point.
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
    }

    /** Rows of the list's own adapter (PullToRefresh adds loading header and footer views). */
    private static int count(ListView list) {
        // With no adapter yet the list counts as empty; otherwise headers and footers are
        // subtracted, e.g. an adapter count of 12 with one header and one footer gives 10 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks a view before its children, returning the first view of
        // the type, or null when the tree has none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(MainActivity main, int id) {
        // Throws if the id is missing or is not a TextView, which fails the test at that check.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private long createdOrder(double amount, double fee) throws Exception {
        // The fixed receiver, addresses and deadline make every order alike except for its amount
        // and fee.
        JSONObject order = new JSONObject().put("ReceiverName", "Lan").put("ReceiverPhone", "0912345678")
                .put("FromAddress", "1 Hàng Bài").put("ToAddress", "2 Tràng Tiền").put("Amount", amount)
                .put("DeliveryFee", fee).put("Deadline", "2030-01-01T12:00:00");
        // Created with the seller's token; the new id is read from Data.NewOrder.OrderId.
        return ok("Order/CreateOrderWithImage", new JSONObject().put("AuthToken", seller.getString("AuthToken"))
                .put("NewOrder", order)).getJSONObject("NewOrder").getLong("OrderId");
    }

    /** A seller's order taken, carried and delivered by the shipper, as the two devices would. */
    private long deliveredOrder(double amount, double fee) throws Exception {
        long id = createdOrder(amount, fee);
        String s = seller.getString("AuthToken"), p = shipper.getString("AuthToken");
        // The shipper bids, the seller approves that shipper, then the shipper sets status 2 and
        // then 3; if any step fails, ok fails the test.
        ok("Order/AskToAcceptOrder", new JSONObject().put("AuthToken", p).put("OrderId", id).put("BidPrice", 0));
        ok("Order/ApproveShipper", new JSONObject().put("AuthToken", s).put("OrderId", id).put("ShipperId", shipper.getLong("UserId")));
        ok("Order/ChangeStatus", new JSONObject().put("AuthToken", p).put("OrderId", id).put("Status", 2));
        ok("Order/ChangeStatus", new JSONObject().put("AuthToken", p).put("OrderId", id).put("Status", 3));
        return id;
    }

    private static JSONObject ok(String path, JSONObject body) throws Exception {
        JSONObject reply = Harness.api(path, body.toString());
        // A reply without IsSuccess true fails the test with the whole reply as the message; on
        // success only the Data object is returned.
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        return reply.getJSONObject("Data");
    }
}

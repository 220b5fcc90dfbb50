/*
 * Robolectric tests that drive the app's screens against the in-process BackendServer, using the
 * Harness helpers to sign in, call the API and poll until a condition holds. Every test first
 * calls signIn, which sets the shared fields me and main, so open, credit and pendingPayment must
 * come after it. The tests click through the More tab, then check the notifications, broadcasts,
 * dialogs, toasts and started intents the app produces. They also read server state through
 * Harness.api and BackendServer.store(), and they confirm payments there to stand in for the bank
 * or carrier answering.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.CheckoutActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.NotificationActivity;
import com.ss.app.smartshipapp.activities.NotisFragment;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.PaymentActivity;
import com.ss.app.smartshipapp.activities.PromotionActivity;
import com.ss.app.smartshipapp.dbs.DbHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import backend.BackendServer;

/** Issues 11, 21, 22 and 28: push messages, the notifications screen, promotions and buying credit. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPaymentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JSON of the signed-in user from Harness.registerUser; the tests read its AuthToken, UserId
     * and EventCode, and it stays null until signIn runs.
     */
    private JSONObject me;
    /**
     * The MainActivity that signIn returns; open uses its tab host and Harness.next waits for
     * activities started from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The exact counts asserted below (one notification, one push device, twelve pushes)
        // depend on each test starting from the state this reset leaves.
        Harness.reset();
    }

    @Test
    public void pushIsBroadcastAndItsNotificationOpensTheOrder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("seller@shop.example", 1);
        // The shipper's request to take the order is what makes the backend push to this user, so
        // exactly one notification is expected next.
        long orderId = askedOrder();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Harness.waitUntil("notification posted", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        // This text is kept so the alert shown after tapping the notification can be compared with
        // it word for word.
        String text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("muốn nhận đơn #" + orderId));
        // The push is also sent as a broadcast with action ActionGCMMessage; if none was sent,
        // get() on the empty Optional throws and fails the test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "ActionGCMMessage".equals(i.getAction())).findFirst().get();
        assertEquals(1, broadcast.getIntExtra("Type", 0));
        assertEquals(orderId, broadcast.getLongExtra("OrderId", 0));

        // Sending the notification's contentIntent stands in for the user tapping it; it should
        // bring MainActivity back, showing the text in an alert and starting the seller's order
        // detail.
        posted.contentIntent.send();
        Harness.next(main, MainActivity.class);
        assertEquals(text, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        Intent detail = started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(OrderDetailSellerActivity.class.getName()));
        assertEquals(orderId, detail.getLongExtra("OrderId", 0));
    }

    @Test
    public void notificationScreenPagesStoredMessagesAndListsNews() throws Exception {
        signIn("seller@shop.example", 1);
        long orderId = askedOrder();
        // Eleven card charges confirmed with amounts 1 to 11 give eleven credit pushes; with the
        // order push that makes the 12 awaited below.
        for (int i = 1; i <= 11; i++) {
            Harness.api("Account/Charging", new JSONObject().put("AuthToken", me.getString("AuthToken"))
                    .put("Provider", 1).put("CardNo", "card" + i).put("CardSerial", "s" + i).toString());
            assertTrue(BackendServer.store().confirmPayment(me.getLong("UserId"), i));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Harness.waitUntil("12 pushes", () -> shadowOf(nm).getAllNotifications().size() == 12);

        NotificationActivity screen = open(R.id.noti_row, NotificationActivity.class);
        PullToRefreshListView[] lists = new PullToRefreshListView[2];
        // Fragment views may not exist yet, so the array is refilled on every poll: the
        // NotisFragment list goes to slot 0 (stored messages) and the other fragment's list to
        // slot 1 (news).
        Harness.waitUntil("both pages", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                lists[f instanceof NotisFragment ? 0 : 1] = (PullToRefreshListView) f.getView().findViewById(R.id.list_notification_id);
            }
            // The stored list pages by 10 and shows 10 of the 12 messages, while the news list
            // shows all 12.
            return lists[1] != null && messages(lists[0]).size() == 10 && messages(lists[1]).size() == 12;
        });
        List<String> local = messages(lists[0]);
        // Newest first: page 1 runs from the 11-credit message down to the 2-credit one, which is
        // 10 rows; the 1-credit message and the older order message are left for page 2.
        assertEquals("Bạn đã được cộng 11 xu", local.get(0));
        assertEquals("Bạn đã được cộng 2 xu", local.get(9));
        assertEquals("Bạn đã được cộng 11 xu", messages(lists[1]).get(0));
        // a stored message read back by its id; an id with no row gives none
        DbHandler db = new DbHandler(app);
        // The first stored message returned by getAllNotis(1), looked up again by its id, must
        // match the top row of the list.
        assertEquals(local.get(0), db.getNoti(db.getAllNotis(1).get(0).getId()).getMessage());
        // An id one past the stored count has no row, so getNoti returns null.
        assertNull(db.getNoti(db.getNotisCount() + 1));
        db.close();

        // A pull from the bottom loads the next page, growing the stored list from 10 to 12.
        pullUp(lists[0]);
        Harness.waitUntil("page 2", () -> messages(lists[0]).size() == 12);
        // Index 10 is the first row of page 2, the 1-credit message; the order message follows it
        // at index 11.
        assertEquals("Bạn đã được cộng 1 xu", messages(lists[0]).get(10));

        // The order's row opens the order; a row without one, shown in that row's recycled view, opens nothing.
        ListView news = lists[1].getRefreshableView();
        // Adapter positions count header views, so the newest row sits at getHeaderViewsCount()
        // and newest + 11 is the twelfth and oldest, the order push.
        int newest = news.getHeaderViewsCount();
        View row = news.getAdapter().getView(newest + 11, null, news);
        row.findViewById(R.id.messageTV).performClick();
        assertEquals(orderId, started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(OrderDetailSellerActivity.class.getName())).getLongExtra("OrderId", 0));
        while (shadowOf(app).getNextStartedActivity() != null) ; // what the screens asked before
        // The row view that was bound to the order is passed back in as convertView for the newest
        // row, a credit message with no order, so the click must start no activity.
        news.getAdapter().getView(newest, row, news).findViewById(R.id.messageTV).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eventCodeOfAnotherUserAddsCreditAndOwnCodeIsShared() throws Exception {
        // The friend is registered before the seller, so its EventCode belongs to another user,
        // which is the case this test covers.
        JSONObject friend = Harness.registerUser("friend@shop.example", 1);
        signIn("seller@shop.example", 1);
        PromotionActivity promo = open(R.id.sale_off_row, PromotionActivity.class);
        assertEquals(me.getString("EventCode"), ((TextView) promo.findViewById(R.id.myCodeTV)).getText().toString());

        ((EditText) promo.findViewById(R.id.sale_code_text)).setText(friend.getString("EventCode"));
        promo.findViewById(R.id.send_sale_code_btn).performClick();
        Harness.waitUntil("success dialog", () -> dialogText().equals(promo.getString(R.string.charge_event_code_success)));
        // Credit is read from the API, not from the screen, to show the backend itself added it.
        assertTrue(credit(me) > 0);

        // The share button starts a chooser; the wrapped intent's text must end with the user's
        // own code as its last path segment.
        promo.findViewById(R.id.fb_share_btn).performClick();
        Intent chooser = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/" + me.getString("EventCode")));
    }

    @Test
    public void aSecondEventCodeAndAShortCodeAreRefused() throws Exception {
        JSONObject first = Harness.registerUser("first@shop.example", 1);
        JSONObject second = Harness.registerUser("second@shop.example", 1);
        signIn("seller@shop.example", 1);
        PromotionActivity promo = open(R.id.sale_off_row, PromotionActivity.class);
        EditText code = (EditText) promo.findViewById(R.id.sale_code_text);

        // A three-character code fails the length rule and gets the noti_enter_event_code dialog.
        code.setText("ABC");
        promo.findViewById(R.id.send_sale_code_btn).performClick();
        Harness.waitUntil("length rule", () -> dialogText().equals(promo.getString(R.string.noti_enter_event_code)));

        code.setText(first.getString("EventCode"));
        promo.findViewById(R.id.send_sale_code_btn).performClick();
        Harness.waitUntil("first code taken", () -> dialogText().equals(promo.getString(R.string.charge_event_code_success)));
        double once = credit(me);
        code.setText(second.getString("EventCode"));
        promo.findViewById(R.id.send_sale_code_btn).performClick();
        // A user may redeem only one event code: the second attempt gets a dialog from the server,
        // and the credit must stay at the value it had after the first, with zero tolerance.
        Harness.waitUntil("second code refused", () -> dialogText().startsWith("Bạn đã dùng mã sự kiện"));
        assertEquals(once, credit(me), 0);
    }

    @Test
    public void bankTransferOpensItsPageInTheCheckoutScreenAndTheBalanceRisesOnlyWhenPaid() throws Exception {
        signIn("seller@shop.example", 1);
        PaymentActivity pay = open(R.id.buy_ss_row, PaymentActivity.class);
        // The right side of the bar shows the balance followed by the xu string; a new user starts
        // at 0.
        assertEquals("0 " + pay.getString(R.string.xu), pay.getTextBarRight().getText().toString());

        ((EditText) pay.findViewById(R.id.name_editText)).setText("Nguyen Van A");
        String first = confirmAndCheckout(pay);
        // The URL the checkout web view loads must be the Url of the payment the backend now holds
        // as pending.
        assertEquals(pendingPayment().getString("Url"), first);
        // Another amount is a new payment with a page of its own.
        ((Spinner) pay.findViewById(R.id.budget_spinner)).setSelection(1);
        String second = confirmAndCheckout(pay);
        assertNotEquals(first, second);
        JSONObject pending = pendingPayment();
        assertEquals(second, pending.getString("Url"));
        assertEquals("Nguyen Van A", pending.getString("UserName"));

        // Opened again later, the screen restores the pending payment and reopens its page.
        pay.finish();
        PaymentActivity again = open(R.id.buy_ss_row, PaymentActivity.class);
        Harness.waitUntil("pending payment restored", () ->
                ((Spinner) again.findViewById(R.id.budget_spinner)).getSelectedItemPosition() == 1);
        // On the restored screen the submit goes straight to checkout with no confirm dialog and
        // reloads the second page.
        again.findViewById(R.id.summitpayment).performClick();
        assertEquals(second, checkoutPage(again));
        assertEquals(0, credit(me), 0);

        // Stands in for the bank confirming the transfer; the balance bar must then update by
        // itself through the push the backend sends.
        assertTrue(BackendServer.store().confirmPayment(me.getLong("UserId"), 100));
        TextView balance = again.getTextBarRight();
        Harness.waitUntil("balance refreshed by the push", () -> balance.getText().toString().equals("100 " + pay.getString(R.string.xu)));
    }

    @Test
    public void phoneCardWaitsForTheCarrierAndAUsedCardIsRefused() throws Exception {
        signIn("seller@shop.example", 1);
        PaymentActivity pay = open(R.id.buy_ss_row, PaymentActivity.class);
        // Switches the form to phone-card charging, with card_code and card_serial as its inputs.
        pay.findViewById(R.id.cardCharging).performClick();
        ((EditText) pay.findViewById(R.id.card_code)).setText("123456789012");
        ((EditText) pay.findViewById(R.id.card_serial)).setText("SE0001");
        pay.findViewById(R.id.btnSubmit).performClick();
        // A submitted card stays pending until the carrier answers, so the balance must still read
        // 0.
        Harness.waitUntil("pending", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("chờ nhà mạng"));
        assertEquals("0 " + pay.getString(R.string.xu), pay.getTextBarRight().getText().toString());

        pay.findViewById(R.id.btnSubmit).performClick();
        // Submitting the same card and serial again is refused with a toast.
        Harness.waitUntil("refused", () -> "Thẻ này đã được nạp".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(BackendServer.store().confirmPayment(me.getLong("UserId"), 50));
        // confirmPayment returns true only the first time, so a second confirmation of the same
        // amount is refused and the balance ends at 50, not 100.
        assertFalse(BackendServer.store().confirmPayment(me.getLong("UserId"), 50));
        Harness.waitUntil("balance", () -> pay.getTextBarRight().getText().toString().equals("50 " + pay.getString(R.string.xu)));
        // After the card flow the store's cleartext() must be empty, rendered as [].
        assertEquals("[]", BackendServer.store().cleartext().toString());
    }

    // ------------------------------------------------------------------ steps

    /** Signs a new user in through the stored token and waits until the app registered for push. */
    private void signIn(String email, int userType) throws Exception {
        me = Harness.registerUser(email, userType);
        main = Harness.signIn(me.getString("AuthToken"));
        long id = me.getLong("UserId");
        // Sign-in counts as done only once the backend holds exactly one push device for this
        // user; without that wait, pushes sent straight after could be missed.
        Harness.waitUntil("push registration", () -> BackendServer.store().pushDevices(id) == 1);
    }

    /** The user's new order, which a shipper then asks to take: the backend pushes that to the user. */
    private long askedOrder() throws Exception {
        // The order id is read from Data.NewOrder.OrderId in the API reply.
        long orderId = Harness.api("Order/CreateOrderWithImage", new JSONObject().put("AuthToken", me.getString("AuthToken"))
                .put("NewOrder", new JSONObject().put("FromAddress", "1 Lê Lợi").put("ToAddress", "2 Hàm Nghi")
                        .put("ReceiverName", "Lan").put("ReceiverPhone", "0912345678").put("Amount", 100000)
                        .put("DeliveryFee", 20000).put("Deadline", "2030-01-01T10:00:00")).toString())
                .getJSONObject("Data").getJSONObject("NewOrder").getLong("OrderId");
        // User type 2 is the shipper who asks to take the order, which makes the backend push to
        // the seller.
        JSONObject shipper = Harness.registerUser("shipper@ship.example", 2);
        Harness.api("Order/AskToAcceptOrder", new JSONObject().put("AuthToken", shipper.getString("AuthToken"))
                .put("OrderId", orderId).toString());
        return orderId;
    }

    /** Opens a screen from a row of the More tab. */
    private <T extends Activity> T open(int row, Class<T> type) throws Exception {
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Tab index 2 is the More tab; idling the main looper lets its fragment attach before the
        // row is looked up and clicked.
        tabs.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(row).performClick();
        // Harness.next waits for the started activity of the given type and returns it.
        return Harness.next(main, type);
    }

    /** The next activity the app starts that matches (others started meanwhile are passed over). */
    private static Intent started(Predicate<Intent> match) throws Exception {
        // A one-slot array lets the lambda hand the match out. Every intent taken off the queue is
        // consumed, so non-matching ones are lost to later checks.
        Intent[] found = new Intent[1];
        Harness.waitUntil("activity started", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // The assignment is never null here, so this returns true and ends the wait as
                // soon as a match is found.
                if (match.test(i)) return (found[0] = i) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Confirms the bank transfer on the form; returns the page the checkout screen then loads. */
    private static String confirmAndCheckout(PaymentActivity pay) throws Exception {
        pay.findViewById(R.id.summitpayment).performClick();
        Harness.waitUntil("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button of the confirm dialog starts CheckoutActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return checkoutPage(pay);
    }

    private static String checkoutPage(Activity from) throws Exception {
        CheckoutActivity checkout = Harness.next(from, CheckoutActivity.class);
        // Returns the last URL loaded into the checkout web view, which the tests compare with the
        // Url of the pending payment.
        return shadowOf((WebView) checkout.findViewById(R.id.checkout_webview)).getLastLoadedUrl();
    }

    private JSONObject pendingPayment() throws Exception {
        // Data.Payment in the reply holds the pending payment, including its Url and UserName.
        return Harness.api("Account/PendingPayment", new JSONObject().put("AuthToken", me.getString("AuthToken")).toString())
                .getJSONObject("Data").getJSONObject("Payment");
    }

    private static double credit(JSONObject user) throws Exception {
        return Harness.api("Account/GetCredit", new JSONObject().put("AuthToken", user.getString("AuthToken")).toString())
                .getJSONObject("Data").getDouble("Credit");
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog exists or the latest one is dismissed, so waitUntil
        // keeps polling on an equality check instead of failing on null.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** The messages a notification list shows, top to bottom. */
    private static List<String> messages(PullToRefreshListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getRefreshableView().getAdapter();
        // A null adapter gives an empty list, and rows that are not Notification objects are
        // skipped, so only message rows are counted.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof com.ss.app.smartshipapp.objects.Notification) {
                out.add(((com.ss.app.smartshipapp.objects.Notification) item).getMessage());
            }
        }
        return out;
    }

    /** The user's pull from the end of the list: scroll to the bottom, drag up, release. */
    private static void pullUp(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // The last row before any footers is selected so the list is scrolled to its end before
        // the drag starts.
        lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount()); // the last message
        // Lets the main looper run for 100 ms so the scroll settles before any touch events
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // The drag starts at the horizontal centre, 10 pixels above the bottom edge.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each 60 pixels higher and 10 ms later, carry the finger 600 pixels up; the
        // release at t + 200 ends the pull there.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
    }
}

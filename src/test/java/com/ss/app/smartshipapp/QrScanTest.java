/*
 * Drives the QR reader screen under Robolectric against the in-process backend. One test attaches
 * a label to a seller's order from its detail screen, then finds that order again by a free scan
 * from the More tab. One checks how an unknown code and a URL are handled. One checks that the
 * screen's controls still work when no barcode detector can run. No camera or vision module exists
 * here, so scan() builds each Barcode and feeds it through the app's own tracker factory to the
 * reader. setUp resets the harness and grants the camera permission before every test.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.OrderDetailShipperActivity;
import com.ss.app.smartshipapp.activities.QrReaderActivity;
import com.ss.app.smartshipapp.custom.GraphicOverlay;
import com.ss.app.smartshipapp.custom.barcode.BarcodeGraphic;
import com.ss.app.smartshipapp.custom.barcode.BarcodeTrackerFactory;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Issue 17 job 1: scanning a QR label, to attach it to an order or to find the order it is on. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * Application context, used to read the clipboard and the focus mode stored in PreferenceDb.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs first in each test, before any user, order or activity is made, so earlier tests
        // leave nothing behind.
        Harness.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted before any reader opens, so the reader can get past its camera check in every
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void aLabelAttachedFromTheOrderDetailLeadsAFreeScanToThatOrder() throws Exception {
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        long orderId = createOrder(seller);
        MainActivity main = signIn(seller);

        // The order detail (from the seller's list) opens the reader to attach a label.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.orderListView)).getRefreshableView();
        // The pull-to-refresh list counts header and footer views, so a real row exists only once
        // the count exceeds both; the click then takes the first real row, at the header count.
        Harness.waitUntil("the seller's order listed", () -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        OrderDetailSellerActivity detail = Harness.next(main, OrderDetailSellerActivity.class);
        TextView number = (TextView) detail.findViewById(R.id.idTV);
        // The id is shown as "#" plus the order id; waiting for it means the attach button acts on
        // the loaded order.
        Harness.waitUntil("the order loaded", () -> number.getText().toString().equals("#" + orderId));
        detail.findViewById(R.id.check_qr_btn).performClick();
        // The detail starts the reader for a result and passes the order id as "OrderId"; the
        // default 0 would fail the check if the extra were missing.
        Intent attach = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(orderId, attach.getLongExtra("OrderId", 0));
        // The reader is built from that same intent, so it runs in attach mode for this order.
        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class, attach).setup().get();
        scan(reader, "SS-LABEL-0001");
        // Attaching finishes the reader; waiting for that makes the attach complete before the
        // free scan looks the label up.
        Harness.waitUntil("the reader closed", reader::isFinishing);

        // A free scan from More opens the order that carries the label.
        QrReaderActivity free = fromMore(main);
        scan(free, "SS-LABEL-0001");
        // next() takes the activity the reader starts for the known label: the shipper-side detail
        // of the order.
        Intent opened = next(free);
        assertEquals(OrderDetailShipperActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(orderId, opened.getLongExtra("OrderId", 0));
        // After the whole round trip, the backend store's cleartext() must still render as an
        // empty JSON array.
        assertEquals("[]", BackendServer.store().cleartext().toString());
    }

    @Test
    public void anUnknownCodeShowsTheRefusalAUrlOpensTheBrowserAndBothAreCopied() throws Exception {
        MainActivity main = signIn(Harness.registerUser("shipper@ship.example", 2));
        QrReaderActivity reader = fromMore(main);

        scan(reader, "UNKNOWN-42");
        // The alert is made asynchronously, so the wait is for an alert whose message already
        // contains the scanned code.
        Harness.waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().contains("UNKNOWN-42"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) error.findViewById(android.R.id.message);
        assertEquals("Mã QR UNKNOWN-42 không hợp lệ. Mã chưa được gán cho đơn hàng nào", message.getText().toString());
        // A refused code is still copied to the clipboard.
        assertEquals("UNKNOWN-42", clipboard());
        // The reader stays open after a refusal, so the same reader takes the URL scan below.
        assertFalse(reader.isFinishing());

        // A value that is a URL starts an ACTION_VIEW intent with it as data, and it is copied
        // too.
        scan(reader, "https://shop.example/p/42");
        Intent browser = next(reader);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/p/42", browser.getDataString());
        assertEquals("https://shop.example/p/42", clipboard());
    }

    @Test
    public void withoutTheVisionModuleTheScreenStillTakesTouchesTorchAndFocusModeAndCentresTheFocusFrame() throws Exception {
        MainActivity main = signIn(Harness.registerUser("shipper@ship.example", 2));
        QrReaderActivity reader = fromMore(main);
        // With no vision module the detector cannot be set up, and the reader reports that in a
        // toast; the rest of the test shows the screen still responds.
        assertEquals("Could not set up the detector!", ShadowToast.getTextOfLatestToast());

        // A down and an up at (100, 100), 50 ms apart, make a tap; the test requires only that the
        // reader handles it without failing.
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        ImageButton torch = (ImageButton) reader.findViewById(R.id.flashBtn);
        torch.performClick();
        // One click on the torch switches the button's image to the flash-on drawable.
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        reader.findViewById(R.id.mascroFocus).performClick();
        // The macro focus button stores FOCUS_MODE_MACRO in PreferenceDb, where the test reads it
        // back.
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, PreferenceDb.getFocusMode(app));

        // A second after the window gains focus, the focus frame is drawn at the preview's centre.
        reader.onWindowFocusChanged(true);
        // Idling 1100 ms runs the task the reader posts one second after focus, with 100 ms to
        // spare.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // A one-element array lets the anonymous Canvas hand the drawn rectangle back out.
        final Rect[] frame = new Rect[1];
        reader.findViewById(R.id.frameView).draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                // The rectangle is copied, so later changes to the view's own Rect do not alter
                // what the test checks.
                frame[0] = new Rect(r);
            }
        });
        View preview = reader.findViewById(R.id.previewLo);
        // Both centres use integer division; for example, a preview 1080 wide must give a frame
        // centred at x 540.
        assertEquals(preview.getWidth() / 2, frame[0].centerX());
        assertEquals(preview.getHeight() / 2, frame[0].centerY());
    }

    // ---------------------------------------------------------------- steps

    private long createOrder(JSONObject seller) throws Exception {
        // Fixed order fields with a deadline in the future; the seller's AuthToken is added at the
        // call below.
        JSONObject order = new JSONObject().put("ReceiverName", "Chị Lan").put("ReceiverPhone", "0912345678")
                .put("FromAddress", "1 Tràng Tiền, Hà Nội").put("ToAddress", "5 Kim Mã, Hà Nội")
                .put("Amount", 200000).put("DeliveryFee", 30000).put("Deadline", "2030-01-01T10:00:00");
        JSONObject reply = Harness.api("Order/CreateOrderWithImage",
                new JSONObject().put("AuthToken", seller.getString("AuthToken")).put("NewOrder", order).toString());
        // The new id is read from Data.NewOrder.OrderId of the create reply.
        return reply.getJSONObject("Data").getJSONObject("NewOrder").getLong("OrderId");
    }

    private MainActivity signIn(JSONObject user) throws Exception {
        return Harness.signIn(user.getString("AuthToken"));
    }

    private QrReaderActivity fromMore(MainActivity main) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Idling lets the tab switch attach its fragment before its row is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.qr_reader_row).performClick();
        return Harness.next(main, QrReaderActivity.class);
    }

    /**
     * The camera and the vision module are absent here, so the served detector is not operational; the
     * detection goes the way the detector would send it: the app's tracker factory makes the tracker for the
     * new barcode, which hands it to the reader.
     */
    private static void scan(QrReaderActivity reader, String value) {
        while (shadowOf(reader).getNextStartedActivity() != null) ; // earlier starts (permission requests) are not the scan's
        // Checks the premise of the injection: a detector built here is not operational, so no
        // real detection can interfere.
        assertFalse(new BarcodeDetector.Builder(reader).build().isOperational());
        // Only rawValue matters to the reader; cornerPoints is an empty array so nothing that
        // reads it meets null.
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.cornerPoints = new android.graphics.Point[0];
        @SuppressWarnings("unchecked")
        GraphicOverlay<BarcodeGraphic> overlay = (GraphicOverlay<BarcodeGraphic>) reader.findViewById(R.id.overlay);
        // The factory is given the reader's own overlay and the reader itself; onNewItem with item
        // id 1 is where the tracker hands the barcode to the reader, as a live detection would.
        new BarcodeTrackerFactory(overlay, reader).create(barcode).onNewItem(1, barcode);
    }

    private Intent next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the one that ends the wait is
        // stored in the array from inside the lambda.
        Harness.waitUntil("an activity started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; if nothing was ever copied, the primary clip
        // is null and this throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}

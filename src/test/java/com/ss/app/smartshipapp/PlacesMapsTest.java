/*
 * Robolectric tests for choosing a place (by name, from favourites, from the map centre), the
 * nearby-shipper map, the route map, and the upload of a shipper's fixes to the Firebase Locations
 * node. Each test first builds backend state through Harness calls: shipperAt registers shippers
 * with a position, createOrder places orders, and Order calls assign a shipper. It then drives the
 * activities by clicks. Positions reach the app through the shadow LocationManager: setLastFix
 * sets a stored fix and fix delivers a live one. location() timestamps the fixes two minutes
 * apart, counted in the field fixes. The field me holds the last registered user, so signIn(null,
 * …) signs in a user who was prepared earlier. Results are read from result intents, from markers
 * and polylines got through map(), and from Firebase nodes.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ss.app.smartshipapp.activities.CreateOrderActivity;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.RouteMapActivity;
import com.ss.app.smartshipapp.activities.SearchPlaceByMapFragment;
import com.ss.app.smartshipapp.activities.SearchPlaceByNameFragment;
import com.ss.app.smartshipapp.activities.SelectPlaceActivity;
import com.ss.app.smartshipapp.activities.UserNearbyActivity;
import com.ss.app.smartshipapp.adapters.ShipperMapMarkerInfoWindowAdapter;
import com.ss.app.smartshipapp.model.FirebaseLocation;
import com.ss.app.smartshipapp.objects.ShipperNearBy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Issue 15: picking a place, nearby shippers, the route map, live positions through Firebase Locations. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMapsTest {
    /**
     * The test application: used to grant or deny permissions through its shadow, to resolve
     * strings, and to get the location service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The user the test acts as. It is set by signIn with an email, by registerAndVerify, or
     * directly by a test before signIn(null, …).
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // Every test starts with both location permissions; tests of the no-permission paths deny
        // them again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ------------------------------------------------------------------ 1. pick a place

    @Test
    public void picksAPlaceByNameAndTheCreateScreenShowsIt() throws Exception {
        // Two places are near the coming fix and one is far away. All three are still expected in
        // the list, so the far one must appear too.
        Places.register("p-ben-thanh", "Chợ Bến Thành", "Lê Lợi, Quận 1, Hồ Chí Minh", 10.7725, 106.6980);
        Places.register("p-tao-dan", "Công viên Tao Đàn", "Trương Định, Quận 1, Hồ Chí Minh", 10.7745, 106.6925);
        Places.register("p-hoan-kiem", "Hồ Hoàn Kiếm", "Hoàn Kiếm, Hà Nội", 21.0287, 105.8524);
        MainActivity main = signIn("seller@shop.example", 1);
        CreateOrderActivity create = openCreate(main);
        SelectPlaceActivity select = openSelect(create, R.id.layoutTo);
        assertEquals(app.getString(R.string.header_select_to), ((TextView) select.findViewById(R.id.txtBarCenter)).getText().toString());
        SearchPlaceByNameFragment byName = page(select, SearchPlaceByNameFragment.class);
        final ListView list = byName.getView().findViewById(R.id.listView);

        // A fix lists the current places, nearest first.
        fix(10.7740, 106.6930);
        // The fix is 0.0005° from the park in each coordinate, but 0.0015° and 0.005° from the
        // market, which is why the park is row 0.
        Harness.waitUntil("the current places", () -> list.getAdapter().getCount() == 3);
        // Harness.texts joins a row's texts, here the place name followed by its address.
        assertEquals("Công viên Tao Đàn | Trương Định, Quận 1, Hồ Chí Minh", Harness.texts(list.getAdapter().getView(0, null, list)));

        // Typing narrows the list to the autocomplete predictions; a tap looks the place up by id.
        EditText query = byName.getView().findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null));
        query.setText("b"); // typed fast: its predictions are still on their way
        query.setText("bến");
        // Exactly one row must remain, which checks that the late answer for the first keystroke
        // did not replace the predictions for the full query.
        Harness.waitUntil("the predictions", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The lookup by id is asynchronous, so the test waits for the activity to finish before
        // reading its result.
        Harness.waitUntil("the place returned", select::isFinishing);
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(10.7725, result.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(106.6980, result.getDoubleExtra("Longitude", 0), 1e-9);
        // The name is the place name, a comma, and the address, with the trailing space kept; the
        // same string is expected on the create screen below.
        assertEquals("Chợ Bến Thành, Lê Lợi, Quận 1, Hồ Chí Minh ", result.getStringExtra("Name"));
        // The default passed here is true, so a missing extra would fail just like a true value.
        assertFalse(result.getBooleanExtra("IsFrom", true));

        // Robolectric does not return results between activities, so the select screen's result is
        // handed to the create screen's result handling by hand.
        shadowOf(create).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), result);
        assertEquals("Chợ Bến Thành, Lê Lợi, Quận 1, Hồ Chí Minh ", ((TextView) create.findViewById(R.id.locationNameTo)).getText().toString());
    }

    @Test
    public void favouritesListTheAddressesOfPastOrders() throws Exception {
        MainActivity main = signIn("seller@shop.example", 1);
        // One past order with two addresses, which is why exactly two favourites are expected.
        createOrder(me, "12 Nguyễn Huệ", 10.7740, 106.7030, "5 Võ Văn Tần", 10.7790, 106.6900);
        CreateOrderActivity create = openCreate(main);
        SelectPlaceActivity select = openSelect(create, R.id.layoutFrom);
        select.findViewById(R.id.favoriteTab).performClick();
        final ListView list = page(select, com.ss.app.smartshipapp.activities.SearchPlaceByFavoriteFragment.class)
                .getView().findViewById(R.id.listView);
        Harness.waitUntil("the favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The order of the two rows is not fixed, so the test picks whichever row shows the pickup
        // address.
        int from = Harness.texts(list.getAdapter().getView(0, null, list)).contains("12 Nguyễn Huệ") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(from, null, list), from, 0);
        // Read straight after the click with no wait, so a favourite returns its result without an
        // asynchronous lookup.
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("12 Nguyễn Huệ", result.getStringExtra("Name"));
        assertEquals(10.7740, result.getDoubleExtra("Latitude", 0), 1e-6);
        assertEquals(106.7030, result.getDoubleExtra("Longitude", 0), 1e-6);
        assertTrue(result.getBooleanExtra("IsFrom", false));
        assertTrue(select.isFinishing());
    }

    /** Robolectric's ShadowGeocoder keeps its addresses per Geocoder instance, and PlacesProvider makes a new one per
     *  lookup, so this run answers reverse geocoding from ADDRESSES instead. */
    @Implements(Geocoder.class)
    public static class AddressBookGeocoder {
        /**
         * Static, so the answer outlives each new Geocoder instance. answer() replaces the
         * contents, and tests using this shadow call it first.
         */
        static final List<Address> ADDRESSES = new ArrayList<>();

        static void answer(String line) {
            Address address = new Address(new Locale("vi", "VN"));
            address.setAddressLine(0, line);
            ADDRESSES.clear();
            ADDRESSES.add(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns a copy, so a caller that changes
            // the list leaves ADDRESSES as it was.
            return new ArrayList<>(ADDRESSES);
        }
    }

    @Test
    @Config(shadows = AddressBookGeocoder.class)
    public void theMapPageReturnsTheReverseGeocodedCentre() throws Exception {
        // A single address line. The map page is expected to split it at its first comma into a
        // name and a vicinity, as asserted below.
        AddressBookGeocoder.answer("135 Nam Kỳ Khởi Nghĩa, Quận 1, Hồ Chí Minh");
        MainActivity main = signIn("seller@shop.example", 1);
        CreateOrderActivity create = openCreate(main);
        SelectPlaceActivity select = openSelect(create, R.id.layoutFrom);
        select.findViewById(R.id.mapTab).performClick();
        final View byMap = page(select, SearchPlaceByMapFragment.class).getView();
        final TextView name = byMap.findViewById(R.id.name);

        // The fix becomes the map centre. Picking returns the fix's own coordinates (to 1e-9), not
        // geocoded ones.
        fix(10.7769, 106.6953);
        Harness.waitUntil("the centre's address", () -> name.getText().toString().equals("135 Nam Kỳ Khởi Nghĩa"));
        assertEquals("Quận 1, Hồ Chí Minh", ((TextView) byMap.findViewById(R.id.vicinity)).getText().toString());
        byMap.findViewById(R.id.buttonPick).performClick();
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(10.7769, result.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(106.6953, result.getDoubleExtra("Longitude", 0), 1e-9);
        assertEquals("135 Nam Kỳ Khởi Nghĩa", result.getStringExtra("Name"));
        assertEquals("Quận 1, Hồ Chí Minh", result.getStringExtra("Vicinity"));
        assertTrue(result.getBooleanExtra("IsFrom", false));
    }

    // ------------------------------------------------------------------ 2. nearby shippers

    @Test
    public void aSellerSeesTheShippersNearHimAndTheirMarkersFollowFirebase() throws Exception {
        // From the seller's fix below, "nearer" is off by 0.0001° and 0.0007°, and "near" by
        // 0.0003° and 0.0047°. The third shipper is far away, so only two markers are expected,
        // nearest first.
        JSONObject near = shipperAt("near@ship.example", 10.7772, 106.7000);
        JSONObject nearer = shipperAt("nearer@ship.example", 10.7770, 106.6960);
        shipperAt("far@ship.example", 21.0285, 105.8542);
        // A seller with a verified phone, so the sheet's create row below starts
        // CreateOrderActivity directly. The unverified test gets a confirm instead.
        registerAndVerify("seller@shop.example", 1, "0911111111");
        // A stored last fix is set before the screen opens, so shippers are looked up without
        // waiting for a live fix.
        setLastFix(10.7769, 106.6953);
        UserNearbyActivity nearby = openNearby(signIn(null, 1));
        final GoogleMap map = map(nearby);

        Harness.waitUntil("two shippers on the map", () -> map.getMarkers().size() == 2);
        Marker first = map.getMarkers().get(0);
        // Each marker's tag carries its ShipperNearBy; index 0 holds the nearer shipper.
        assertEquals(nearer.getInt("UserId"), ((ShipperNearBy) first.getTag()).getUserId());
        assertEquals(near.getInt("UserId"), ((ShipperNearBy) map.getMarkers().get(1).getTag()).getUserId());
        assertEquals(10.7770, first.getPosition().latitude, 1e-5);
        // The info-window adapter is built directly to inspect the view it would give for the
        // first marker.
        View window = new ShipperMapMarkerInfoWindowAdapter(nearby).getInfoContents(first);
        assertEquals(first.getTitle(), ((TextView) window.findViewById(R.id.name)).getText().toString());
        // Both shippers are newly registered, so their delivered-order count is zero.
        assertEquals("(0) đơn", ((TextView) window.findViewById(R.id.numOrders)).getText().toString());
        assertEquals(app.getString(R.string.da_giao), ((TextView) window.findViewById(R.id.totalOrderLbl)).getText().toString());

        // The info window's sheet: create an order for this shipper.
        first.showInfoWindow();
        // Simulates a tap on the shown info window, which opens the sheet of actions as the latest
        // dialog.
        map.performInfoWindowClick(first);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.create_order_row).performClick();
        Intent create = shadowOf(nearby).getNextStartedActivity();
        assertEquals(CreateOrderActivity.class.getName(), create.getComponent().getClassName());
        // The new order is addressed to the tapped shipper, whose id travels as ShipperId along
        // with the FavoriteType value 3.
        assertEquals(nearer.getInt("UserId"), create.getIntExtra("ShipperId", 0));
        assertEquals(3, create.getIntExtra("FavoriteType", 0));

        // The shipper's device writes its position; the marker glides there.
        final Marker moving = map.getMarkers().get(1);
        writeLocation(near.getInt("UserId"), 10.7800, 106.7050);
        // The marker is animated towards the new point, so the test polls with a 1e-4 tolerance
        // rather than checking once.
        Harness.waitUntil("the marker moved", () -> Math.abs(moving.getPosition().latitude - 10.7800) < 1e-4
                && Math.abs(moving.getPosition().longitude - 106.7050) < 1e-4);
    }

    @Test
    public void eachMarkersWindowKeepsItsShipper() throws Exception {
        final int near = shipperAt("near@ship.example", 10.7772, 106.7000).getInt("UserId");
        final int nearer = shipperAt("nearer@ship.example", 10.7770, 106.6960).getInt("UserId");
        setLastFix(10.7769, 106.6953);
        final GoogleMap map = map(openNearby(signIn("seller@shop.example", 1)));
        Harness.waitUntil("two shippers on the map", () -> map.getMarkers().size() == 2);
        final Marker first = map.getMarkers().get(0), second = map.getMarkers().get(1);
        // The second window opens within the first one's two seconds.
        first.showInfoWindow();
        second.showInfoWindow();
        // Idling the main looper for three seconds runs any delayed work from both windows.
        // Afterwards each marker must still carry its own shipper.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(nearer, ((ShipperNearBy) first.getTag()).getUserId());
        assertEquals(near, ((ShipperNearBy) second.getTag()).getUserId());
    }

    @Test
    public void aNewFixRedrawsTheShippersAroundIt() throws Exception {
        final int near = shipperAt("near@ship.example", 10.7772, 106.7000).getInt("UserId");
        final int hanoi = shipperAt("hanoi@ship.example", 21.0290, 105.8530).getInt("UserId");
        registerAndVerify("seller@shop.example", 1, "0911111111");
        setLastFix(10.7769, 106.6953);
        UserNearbyActivity nearby = openNearby(signIn(null, 1));
        final GoogleMap map = map(nearby);
        // Only the Saigon shipper is within reach of the stored fix; the Hanoi shipper is not.
        Harness.waitUntil("the Saigon shipper", () -> map.getMarkers().size() == 1);

        // A live fix a few metres away must keep the same single shipper after the redraw.
        fix(10.7775, 106.6958);
        Harness.waitUntil("the same shipper again after the fix", () -> map.getMarkers().size() == 1);
        assertEquals(near, ((ShipperNearBy) map.getMarkers().get(0).getTag()).getUserId());
        // A fix in Hanoi must replace the Saigon shipper with the one there.
        fix(21.0280, 105.8540);
        Harness.waitUntil("the Hanoi shipper", () -> map.getMarkers().size() == 1
                && ((ShipperNearBy) map.getMarkers().get(0).getTag()).getUserId() == hanoi);
    }

    @Test
    public void grantingTheLocationPermissionOnTheNearbyMapFollowsTheFixes() throws Exception {
        final int near = shipperAt("near@ship.example", 10.7772, 106.7000).getInt("UserId");
        // Starts without permission and with no stored fix, so shippers can appear only after the
        // grant lets live fixes through.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("seller@shop.example", 1);
        // The screen is built directly rather than opened from the More tab.
        ActivityController<UserNearbyActivity> nearby = Robolectric.buildActivity(UserNearbyActivity.class).setup();
        grantInPrompt(nearby.get());
        final GoogleMap map = map(nearby.get());
        fix(10.7769, 106.6953);
        Harness.waitUntil("the shipper near the fix", () -> map.getMarkers().size() == 1
                && ((ShipperNearBy) map.getMarkers().get(0).getTag()).getUserId() == near);
    }

    @Test
    public void anUnverifiedSellerIsAskedToVerifyHisPhoneFirst() throws Exception {
        // The seller below signs in without verifying his phone.
        shipperAt("near@ship.example", 10.7772, 106.7000);
        setLastFix(10.7769, 106.6953);
        UserNearbyActivity nearby = openNearby(signIn("seller@shop.example", 1));
        final GoogleMap map = map(nearby);
        Harness.waitUntil("the shipper", () -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        marker.showInfoWindow();
        map.performInfoWindowClick(marker);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Both the create row and the call row must first ask for phone verification.
        for (int row : new int[]{R.id.create_order_row, R.id.call_row}) {
            sheet.findViewById(row).performClick();
            Harness.waitUntil("the confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.verify_phone_number), shadowOf(confirm).getMessage().toString());
            // Nothing may start before the user confirms.
            assertNull(shadowOf(nearby).getNextStartedActivity());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The start after the confirm is posted, so the main looper is idled before reading
            // the next started activity.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Confirming starts the phone-verification activity named here, not
            // CreateOrderActivity or a call.
            assertEquals("com.facebook.accountkit.ui.AccountKitActivity",
                    shadowOf(nearby).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------------ 3. route map

    @Test
    public void theSellersRouteMapShowsTheRouteTheShipperAndFollowsHim() throws Exception {
        me = Harness.registerUser("seller@shop.example", 1);
        long orderId = createOrder(me, "12 Nguyễn Huệ", 10.7740, 106.7030, "5 Võ Văn Tần", 10.7790, 106.6900);
        JSONObject shipper = shipperAt("shipper@ship.example", 10.7500, 106.7100);
        // The shipper asks for the order and the seller approves him, so the order has an assigned
        // shipper whose last position the route map can show.
        ok("Order/AskToAcceptOrder", new JSONObject().put("AuthToken", shipper.getString("AuthToken")).put("OrderId", orderId));
        ok("Order/ApproveShipper", new JSONObject().put("AuthToken", me.getString("AuthToken")).put("OrderId", orderId)
                .put("ShipperId", shipper.getLong("UserId")));
        RouteMapActivity route = openRoute(signIn(null, 1));
        final GoogleMap map = map(route);
        final TextView total = route.findViewById(R.id.distanceTo), leg = route.findViewById(R.id.distanceTV);

        // Waits for both routes and for the marker at the shipper's last known position.
        Harness.waitUntil("both routes", () -> map.getPolylines().size() == 2 && titles(map).contains(app.getString(R.string.latest_shipper_pos)));
        String driving = total.getText().toString();
        // The driving summary shows a distance in km and a time in min.
        assertTrue(driving, driving.contains("km") && driving.contains("min"));
        assertTrue(leg.getText().toString(), leg.getText().toString().contains("km"));
        // Three markers are expected: pickup, delivery and the shipper's last known position.
        assertEquals(3, map.getMarkers().size());
        assertTrue(titles(map).contains(app.getString(R.string.take_order_pos)));
        assertTrue(titles(map).contains(app.getString(R.string.delivery_order_pos)));

        ((RadioButton) ((android.widget.RadioGroup) route.findViewById(R.id.toggle_button)).getChildAt(1)).performClick();
        Harness.waitUntil("the walking times", () -> !total.getText().toString().equals(driving));

        // A write to the shipper's Locations node must add or move a marker titled
        // newest_shipper_location to the written latitude.
        writeLocation(shipper.getInt("UserId"), 10.7760, 106.7010);
        Harness.waitUntil("the shipper's live marker", () -> {
            for (Marker m : map.getMarkers()) {
                if (app.getString(R.string.newest_shipper_location).equals(m.getTitle())) return Math.abs(m.getPosition().latitude - 10.7760) < 1e-4;
            }
            return false;
        });
    }

    @Test
    @Config(shadows = AddressBookGeocoder.class)
    public void aShippersRouteMapShowsWhereHeIsAndHisWayToThePickup() throws Exception {
        // The single address line is expected to show up as just its part before the first comma
        // in the shipper's own-position label.
        AddressBookGeocoder.answer("20 Lý Tự Trọng, Quận 1, Hồ Chí Minh");
        JSONObject seller = Harness.registerUser("seller@shop.example", 1);
        long orderId = createOrder(seller, "12 Nguyễn Huệ", 10.7740, 106.7030, "5 Võ Văn Tần", 10.7790, 106.6900);
        me = shipperAt("shipper@ship.example", 10.7500, 106.7100);
        ok("Order/AskToAcceptOrder", new JSONObject().put("AuthToken", me.getString("AuthToken")).put("OrderId", orderId));
        ok("Order/ApproveShipper", new JSONObject().put("AuthToken", seller.getString("AuthToken")).put("OrderId", orderId)
                .put("ShipperId", me.getLong("UserId")));
        // Signs in the shipper held in me.
        signIn(null, 2);
        // A notification about the order opens MainActivity with its id, which opens the shipper's detail.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("OrderId", orderId)).setup().get();
        RouteMapActivity route = mapOf(Harness.next(opened, com.ss.app.smartshipapp.activities.OrderDetailShipperActivity.class));
        assertEquals(app.getString(R.string.route_draw), ((TextView) route.findViewById(R.id.txtBarCenter)).getText().toString());
        final GoogleMap map = map(route);
        // Before any fix there is one route and two markers (pickup and delivery).
        Harness.waitUntil("the order's route", () -> map.getPolylines().size() == 1 && map.getMarkers().size() == 2);

        // A live fix adds the shipper's position: the geocoded label and a marker titled
        // your_position_map.
        fix(10.7600, 106.7080);
        final TextView mine = route.findViewById(R.id.mylocation);
        Harness.waitUntil("my position", () -> mine.getText().toString().equals("20 Lý Tự Trọng")
                && titles(map).contains(app.getString(R.string.your_position_map)));
        ((RadioButton) ((android.widget.RadioGroup) route.findViewById(R.id.toggle_button)).getChildAt(1)).performClick();
        final TextView leg = route.findViewById(R.id.distanceTV);
        // After the mode toggle, a second polyline for the shipper's way to the pickup appears,
        // and the leg distance becomes visible.
        Harness.waitUntil("my way to the pickup", () -> map.getPolylines().size() == 2 && leg.getVisibility() == View.VISIBLE);
        assertTrue(leg.getText().toString(), leg.getText().toString().contains("km"));
    }

    @Test
    public void theRouteShowsWithoutTheLocationPermission() throws Exception {
        // Without permission, the route still draws from the order's coordinates: one polyline and
        // two markers, with no own position.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        me = Harness.registerUser("seller@shop.example", 1);
        createOrder(me, "12 Nguyễn Huệ", 10.7740, 106.7030, "5 Võ Văn Tần", 10.7790, 106.6900);
        RouteMapActivity route = openRoute(signIn(null, 1));
        final GoogleMap map = map(route);
        Harness.waitUntil("the route", () -> map.getPolylines().size() == 1 && map.getMarkers().size() == 2);
        assertTrue(((TextView) route.findViewById(R.id.distanceTo)).getText().toString().contains("km"));
    }

    @Test
    public void theRouteMapOpensWithoutAStoredUserAndKeepsAFixFromBeforeTheMap() throws Exception {
        // The process was restarted on this screen: no user is stored yet.
        ActivityController<RouteMapActivity> route = Robolectric.buildActivity(RouteMapActivity.class, routeIntent()).create();
        // The first fix comes before the map is ready.
        for (android.location.LocationListener l : shadowOf(locationManager()).getLocationUpdateListeners()) {
            l.onLocationChanged(location(10.7600, 106.7080));
        }
        // The activity's lifecycle continues only now. A second polyline means the fix that
        // arrived early was kept and drawn once the map was ready.
        final GoogleMap map = map(route.start().resume().visible().get());
        Harness.waitUntil("the route and my way to the pickup", () -> map.getPolylines().size() == 2);
    }

    @Test
    public void grantingTheLocationPermissionOnTheRouteMapShowsWhereIAm() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() runs the full lifecycle while permission is denied. grantInPrompt then simulates
        // the user allowing it.
        ActivityController<RouteMapActivity> route = Robolectric.buildActivity(RouteMapActivity.class, routeIntent()).setup();
        grantInPrompt(route.get());
        final GoogleMap map = map(route.get());
        fix(10.7600, 106.7080);
        Harness.waitUntil("my position", () -> titles(map).contains(app.getString(R.string.your_position_map)));
    }

    // ------------------------------------------------------------------ 4. periodic position upload

    @Test
    public void aShippersFixesAreWrittenToFirebaseLocations() throws Exception {
        // Type 2 is the type shipperAt uses for shippers. Its fixes are expected to be uploaded
        // with no screen opened.
        signIn("shipper@ship.example", 2);
        fix(10.7769, 106.6953);
        final long id = me.getLong("UserId");
        final FirebaseLocation[] seen = new FirebaseLocation[1];
        // The listener fires with the node's current value and again on every change, keeping the
        // latest in seen[0].
        FirebaseDatabase.getInstance().getReference().child("Locations").child(String.valueOf(id))
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        seen[0] = snapshot.getValue(FirebaseLocation.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        Harness.waitUntil("Locations/" + id, () -> seen[0] != null);
        assertEquals(id, seen[0].getUserId());
        assertEquals(10.7769, seen[0].getLat(), 1e-9);
        assertEquals(106.6953, seen[0].getLng(), 1e-9);
        // A creation time must be written along with the position.
        assertNotNull(seen[0].getCreatedTime());
        fix(10.7800, 106.7000);
        // The second fix must overwrite the same node rather than add a new one.
        Harness.waitUntil("the next fix", () -> seen[0].getLat() == 10.7800);
    }

    // ------------------------------------------------------------------ shared steps

    /** Registers (unless email is null: the last registered `me`), stores the token and starts the app. */
    private MainActivity signIn(String email, int type) throws Exception {
        // type is ignored when email is null.
        if (email != null) me = Harness.registerUser(email, type);
        return Harness.signIn(me.getString("AuthToken"));
    }

    private void registerAndVerify(String email, int type, String phone) throws Exception {
        me = Harness.registerUser(email, type);
        // Verifies the phone with CodeType 2, passing the phone as AccessToken. This is what lets
        // the seller skip the verification confirm.
        ok("Account/Verify", new JSONObject().put("AuthToken", me.getString("AuthToken")).put("CodeType", 2).put("AccessToken", phone));
    }

    /** A shipper's device: registered, then a call carrying its position (the backend learns it from Lat/Lng). */
    private static JSONObject shipperAt(String email, double lat, double lng) throws Exception {
        JSONObject shipper = Harness.registerUser(email, 2);
        ok("Account/GetUserInfo", new JSONObject().put("AuthToken", shipper.getString("AuthToken")).put("Lat", lat).put("Lng", lng));
        return shipper;
    }

    private static long createOrder(JSONObject seller, String from, double fromLat, double fromLng, String to, double toLat,
            double toLng) throws Exception {
        // Returns the id of the created order, read from Data.NewOrder.OrderId in the reply.
        return ok("Order/CreateOrderWithImage", new JSONObject().put("AuthToken", seller.getString("AuthToken"))
                .put("NewOrder", new JSONObject().put("FromAddress", from).put("FromLat", fromLat).put("FromLng", fromLng)
                        .put("ToAddress", to).put("ToLat", toLat).put("ToLng", toLng).put("ReceiverName", "Lan")
                        .put("ReceiverPhone", "0912345678").put("Amount", 100000).put("DeliveryFee", 20000)
                        .put("Deadline", "2030-01-01T10:00:00"))).getJSONObject("NewOrder").getLong("OrderId");
    }

    private static JSONObject ok(String path, JSONObject body) throws Exception {
        JSONObject reply = Harness.api(path, body.toString());
        // The whole reply is the failure message, so a rejected call shows the backend's answer.
        assertTrue(reply.toString(), reply.getBoolean("IsSuccess"));
        // Data may be absent from the reply, in which case null is returned.
        return reply.optJSONObject("Data");
    }

    private static CreateOrderActivity openCreate(MainActivity main) throws Exception {
        main.findViewById(R.id.createOrder).performClick();
        // The create button opens a dialog of order kinds, and the "normal" row chooses which
        // screen follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.normal).performClick();
        return Harness.next(main, CreateOrderActivity.class);
    }

    private static SelectPlaceActivity openSelect(Activity create, int row) {
        create.findViewById(row).performClick();
        // Robolectric records the start but does not launch the activity. The test builds it from
        // the captured intent, so select.getIntent() is that intent when the result is handed
        // back.
        Intent started = startedForResult(create, SelectPlaceActivity.class.getName());
        return Robolectric.buildActivity(SelectPlaceActivity.class, started).setup().get();
    }

    /** The next intent started for a result with the given class (intents of earlier starts are skipped). */
    private static Intent startedForResult(Activity activity, String className) {
        org.robolectric.shadows.ShadowActivity.IntentForResult i;
        // Each call removes an entry from the shadow's queue, so non-matching starts are consumed.
        // null means none matched.
        while ((i = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(className)) return i.intent;
        }
        return null;
    }

    private static <T extends Fragment> T page(SelectPlaceActivity select, Class<T> type) throws Exception {
        final Object[] found = new Object[1];
        Harness.waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : select.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists, and among several matches the last
                // one wins.
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static UserNearbyActivity openNearby(MainActivity main) throws Exception {
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab index 2 is the More tab. Its rows exist only after the tab's content is created,
        // hence the wait.
        tabs.setCurrentTab(2);
        Harness.waitUntil("the More tab", () -> main.findViewById(R.id.nearby_row) != null);
        main.findViewById(R.id.nearby_row).performClick();
        return Harness.next(main, UserNearbyActivity.class);
    }

    /** The seller's list -> the order's detail -> its map button. */
    private static RouteMapActivity openRoute(MainActivity main) throws Exception {
        final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.orderListView))
                .getRefreshableView();
        final int[] at = {-1};
        Harness.waitUntil("the order in the list", () -> {
            // Header rows and anything that is not an Order are skipped. The last Order position
            // is kept.
            for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof com.ss.app.smartshipapp.objects.Order) at[0] = i;
            return at[0] >= 0;
        });
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], 0);
        return mapOf(Harness.next(main, OrderDetailSellerActivity.class));
    }

    /** An order detail (seller's or shipper's), once loaded -> its map button. */
    private static RouteMapActivity mapOf(final Activity detail) throws Exception {
        // Every order in these tests has the same drop address, so its text appearing anywhere in
        // the window marks the detail as loaded.
        Harness.waitUntil("the order's detail", () -> Harness.texts(detail.getWindow().getDecorView()).contains("5 Võ Văn Tần"));
        detail.findViewById(R.id.buttonMap).performClick();
        return Harness.next(detail, RouteMapActivity.class);
    }

    private static GoogleMap map(Activity activity) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        // The map is a framework MapFragment, so it is found through the framework fragment
        // manager, not the support one.
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        // The map is handed over in a callback that may come later, so the holder is polled until
        // it is set.
        fragment.getMapAsync(m -> map[0] = m);
        Harness.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The user allows the location in the system's prompt. */
    private void grantInPrompt(Activity activity) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Calls the activity's permission callback the way the system would after the user allows,
        // with request code 99 and a FINE grant only.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Runs work that the callback posted, such as requesting location updates.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent routeIntent() {
        // The same addresses and coordinates that createOrder uses for the orders in these tests.
        return new Intent(app, RouteMapActivity.class).putExtra("FromAddress", "12 Nguyễn Huệ").putExtra("FromLat", 10.7740)
                .putExtra("FromLng", 106.7030).putExtra("ToAddress", "5 Võ Văn Tần").putExtra("ToLat", 10.7790).putExtra("ToLng", 106.6900);
    }

    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void setLastFix(double lat, double lng) {
        // Becomes the stored fix of the network provider, read by screens that look up the last
        // known location.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(lat, lng));
    }

    /** A network fix delivered to every listener and PendingIntent registered for it. */
    private void fix(double lat, double lng) {
        // Goes to the listeners registered with the shadow location manager at the moment of the
        // call.
        shadowOf(locationManager()).simulateLocation(location(lat, lng));
    }

    /**
     * The number of fixes built in this test. JUnit makes a new instance for each test, so the
     * counter starts at 0 in each one.
     */
    private int fixes;

    /** Each fix two minutes after the last, so no request's minimum interval holds it back. */
    private Location location(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        // ++fixes runs first, so the first fix is stamped at 2 minutes, the second at 4, and so
        // on.
        l.setElapsedRealtimeNanos(java.util.concurrent.TimeUnit.MINUTES.toNanos(2 * ++fixes));
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The wall-clock time is set as well, for code that reads getTime instead of elapsed
        // realtime.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** What the shipper's own device does (IntervalUpdateLocationReceiver): its position under Locations/<id>. */
    private static void writeLocation(int userId, double lat, double lng) {
        FirebaseLocation l = new FirebaseLocation();
        l.setUserId(userId);
        l.setLat(lat);
        l.setLng(lng);
        // CreatedTime uses the app's own Firebase time format, so readers parse it as they would a
        // device's write.
        l.setCreatedTime(com.ss.app.smartshipapp.utils.Constants.FirebaseTimeFormat.format(new java.util.Date()));
        // setValue replaces the whole node, so the previous position is overwritten and listeners
        // on the node fire.
        FirebaseDatabase.getInstance().getReference().child("Locations").child(String.valueOf(userId)).setValue(l);
    }
}

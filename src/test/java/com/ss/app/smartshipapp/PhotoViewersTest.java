/*
 * Runs two Robolectric flows end to end against the Harness backend. In the first, a seller's
 * order is created with a picture and opened from the order list, then the order detail and the
 * viewer. The test checks the shown bitmap, saves it, and checks that a PNG file lands in the
 * public Pictures folder. In the second, three pictures are uploaded and the middle tile of the
 * profile grid is tapped. The test checks that the pager opens at that index and follows paging.
 * Both flows tell pictures apart by their top-left pixel: colour(i) predicts it for
 * Harness.png(i), and colourOfPage reads it off the current page.
 */
package com.ss.app.smartshipapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.activities.OrderDetailSellerActivity;
import com.ss.app.smartshipapp.activities.PhotoViewActivivty;
import com.ss.app.smartshipapp.activities.PhotoViewerActivity;
import com.ss.app.smartshipapp.activities.ProfileActivity;
import com.ss.app.smartshipapp.custom.TouchImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Issue 17, jobs 2 and 3: the single-photo viewer (with saving) and the photo pager of the profile grid. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewersTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test. The counts asserted below (exactly one saved file, exactly three
        // tiles) assume nothing is left over from an earlier test.
        Harness.reset();
    }

    /** Job 2: the order's picture, tapped in the seller's order detail, loads from the backend into the viewer and saves as PNG. */
    @Test
    public void orderPictureOpensInViewerAndSavesAsPng() throws Exception {
        String seller = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        // The attached picture is Harness.png(5), so the viewer's first pixel is later compared
        // with colour(5).
        JSONObject created = Harness.postMultipart("Order/CreateOrderWithImage", new JSONObject().put("AuthToken", seller).put("NewOrder",
                new JSONObject().put("FromAddress", "1 Hai Bà Trưng").put("ToAddress", "9 Nguyễn Huệ").put("ReceiverName", "Hoa")
                        .put("ReceiverPhone", "0912345678").put("Amount", 100000).put("DeliveryFee", 20000)
                        .put("Deadline", "2030-01-01T10:00:00")).toString(), Harness.png(5));
        assertTrue(created.toString(), created.getBoolean("IsSuccess"));
        final MainActivity main = Harness.signIn(seller);
        Harness.waitUntil("order list", () -> main.findViewById(R.id.orderListView) != null);
        final ListView orders = ((PullToRefreshListView) main.findViewById(R.id.orderListView)).getRefreshableView();
        // Waits until the list holds at least one data row besides its headers and footers; the
        // header count is then the position of the first data row.
        Harness.waitUntil("the order", () -> orders.getCount() > orders.getHeaderViewsCount() + orders.getFooterViewsCount());
        int pos = orders.getHeaderViewsCount();
        orders.performItemClick(null, pos, orders.getItemIdAtPosition(pos));
        final OrderDetailSellerActivity detail = Harness.next(main, OrderDetailSellerActivity.class);
        // If the click ran before the listener was bound, nothing would start and Harness.next
        // would not find the viewer.
        Harness.waitUntil("order picture", () -> detail.findViewById(R.id.orderImage).hasOnClickListeners()); // bound once the detail arrives
        detail.findViewById(R.id.orderImage).performClick();
        final PhotoViewerActivity viewer = Harness.next(detail, PhotoViewerActivity.class);
        final ImageView photo = (ImageView) viewer.findViewById(R.id.iv_photo);
        // The picture arrives asynchronously, so this polls until the ImageView holds a bitmap
        // rather than a placeholder or nothing.
        Harness.waitUntil("picture loaded", () -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        // colour(5) is 0xFF000000 | (0x203040 * 6) = 0xFFC12180.
        assertEquals(colour(5), shown.getPixel(0, 0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its shared storage
        viewer.findViewById(R.id.save_image_btn).performClick();
        // The success toast is read through Robolectric's toast shadow, which keeps the text of
        // the most recent toast.
        assertEquals(viewer.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file is expected, so the click must write a single image.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        // These are the first four bytes of the standard PNG signature, so the file was encoded as
        // PNG and not just given a .png name.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    /** Job 3: a grid tile opens the pager at that picture; each page shows its picture from the backend, and paging moves on. */
    @Test
    public void profileTileOpensPagerAtThatPicture() throws Exception {
        String token = Harness.registerUser("seller@shop.example", 1).getString("AuthToken");
        // Uploads pictures 0, 1 and 2, whose first pixels are colour(0), colour(1) and colour(2).
        for (int i = 0; i < 3; i++) Harness.uploadPicture(token, Harness.png(i));
        final ProfileActivity profile = Harness.openOwnProfile(Harness.signIn(token));
        final RecyclerView grid = (RecyclerView) profile.findViewById(R.id.recyclerView);
        Harness.waitUntil("three tiles", () -> grid.getChildCount() == 3);
        grid.getChildAt(1).findViewById(R.id.pictureView).performClick();
        final PhotoViewActivivty pager = Harness.next(profile, PhotoViewActivivty.class);
        final ViewPager photos = (ViewPager) pager.findViewById(R.id.photoPager);
        assertEquals(3, photos.getAdapter().getCount());
        // Index 1 is the tapped middle tile, so the pager starts at the tapped picture and not at
        // the first one.
        assertEquals(1, photos.getCurrentItem());
        // colour(1) = 0xFF406080. The page's bitmap loads later, so the test polls until the pixel
        // matches.
        Harness.waitUntil("second picture shown", () -> colourOfPage(photos) == colour(1));
        photos.setCurrentItem(2);
        Harness.waitUntil("third picture shown", () -> colourOfPage(photos) == colour(2));
    }

    /** The colour of Harness.png(i). */
    private static int colour(int i) {
        // For example, i = 0 gives 0xFF203040 and i = 2 gives 0xFF6090C0. The opaque alpha byte
        // keeps every result different from the 0 that colourOfPage returns before a picture
        // arrives.
        return 0xFF000000 | (0x203040 * (i + 1));
    }

    /** The colour shown by the current page's TouchImageView (0 before its picture arrives). */
    private static int colourOfPage(ViewPager pager) {
        // The adapter's item at the current index is taken as a Fragment whose root view holds the
        // picture as its first child.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        View image = page.getView() == null ? null : ((ViewGroup) page.getView()).getChildAt(0);
        // A first child of any other kind fails the test at once, instead of reading as 0 and
        // timing out in waitUntil.
        assertTrue(image == null || image instanceof TouchImageView);
        Drawable d = image == null ? null : ((TouchImageView) image).getDrawable();
        // Returns 0 while there is no drawable yet or it is not a bitmap, so a polling caller
        // keeps waiting.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
    }
}

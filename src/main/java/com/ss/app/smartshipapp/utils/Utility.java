/*
 * Static helpers for the app's screens, with no state of their own apart from the CAMERA_RIGHTS
 * constant: dialogs and toasts, device checks, list measuring and blurring, Vietnamese-style
 * number and server-date formatting, call, SMS and Facebook intents, bottom-sheet popups, and
 * account and Graph API calls. Helpers without a Context argument read the current activity from
 * CommonData and hop to the main thread through runOnMain, so any thread may call them. login and
 * checkRegisterGCM post JSON through HttpRequest and react in ResponseHandler callbacks; login
 * stores the returned User in CommonData and PreferenceDb. showCancelOrderOption and
 * showQuickComment later read that User. The Facebook helpers use the SDK's current access token
 * and send their posts as one asynchronous GraphRequestBatch.
 */
package com.ss.app.smartshipapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.ChangePasswordActivity;
import com.ss.app.smartshipapp.activities.PolicyActivity;
import com.ss.app.smartshipapp.adapters.ListCancelOrderReasonAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.ProgressHUD;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import push.PushService;

/**
 * Static helpers shared by the screens. Dialogs and toasts without a Context argument go to the
 * activity CommonData holds (BaseActivity keeps it current) and may be called from any thread.
 */
public class Utility {
    // ---------------------------------------------------------------- dialogs and toasts

    private static void runOnMain(Runnable runnable) {
        // On the main looper the runnable runs inline, so a UI-thread caller sees the toast or
        // dialog at once. Other threads post it to a main-thread Handler, because toasts and
        // dialogs must be created on a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean canShowDialog(Context context) {
        // A finishing activity can no longer host a new window, and showing a dialog on it fails
        // with a bad-token error. Non-activity contexts always pass this check.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    public static void showToastMess(final String message) {
        final Context context = CommonData.getInstance().getContext();
        if (context == null || message == null) return;
        // The application context keeps the toast from depending on the activity's lifetime. A
        // null context or message returns before any thread hop.
        runOnMain(() -> Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }

    /** One-button message; title may be null or empty. On a closing activity it falls back to a toast. */
    public static void showErrorDialog(final String message, final String title) {
        // The context is read before the hop to the main thread, so the dialog targets the
        // activity that was current when the call was made.
        final Context context = CommonData.getInstance().getContext();
        if (context == null) return;
        runOnMain(() -> {
            // The fallback toast goes through showToastMess, which uses the application context
            // and can still show while the activity closes.
            if (!canShowDialog(context)) {
                showToastMess(message);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                    .setPositiveButton(R.string.dong_y, null);
            // An empty title is skipped, so the dialog shows no blank title bar.
            if (title != null && !title.isEmpty()) builder.setTitle(title);
            builder.show();
        });
    }

    /**
     * OK/cancel dialog. titleRes 0 = no title; okTextRes / cancelTextRes 0 = default texts. Each
     * listener (may be null) gets the pressed button.
     */
    public static void showMessageConfirm(final Context context, final int titleRes, final String message,
                                          final int okTextRes, final int cancelTextRes,
                                          final View.OnClickListener onCancel, final View.OnClickListener onOk) {
        // Unlike showErrorDialog, a missing or finishing context drops the request silently, with
        // no toast fallback.
        runOnMain(() -> {
            if (!canShowDialog(context)) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                    .setPositiveButton(okTextRes != 0 ? okTextRes : R.string.dong_y, (dialog, which) -> {
                        // The listener receives the AlertDialog's own button for `which`, so
                        // callers get a View as if a layout button had been clicked. The dialog
                        // still dismisses itself after the listener returns.
                        if (onOk != null) onOk.onClick(((AlertDialog) dialog).getButton(which));
                    })
                    .setNegativeButton(cancelTextRes != 0 ? cancelTextRes : R.string.bo_qua, (dialog, which) -> {
                        if (onCancel != null) onCancel.onClick(((AlertDialog) dialog).getButton(which));
                    });
            if (titleRes != 0) builder.setTitle(titleRes);
            builder.show();
        });
    }

    /** Shown progress dialog; the caller dismisses it. Null without a context (a pager page not yet attached). */
    public static Dialog showSyncDialog(Context context) {
        if (context == null) return null;
        // The HUD is shown right away with the sync text. Keep the returned Dialog so it can be
        // dismissed later.
        return ProgressHUD.show(context, context.getString(R.string.utility_sync), true, false, null);
    }

    // ---------------------------------------------------------------- device

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns false when the service or the active network is missing. True means only that a
        // network is up, not that any server can be reached.
        return info != null && info.isConnected();
    }

    private static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as enabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Offers the location settings when location is off. */
    public static void showAlertLocationService(final Context context) {
        // When location is on, no dialog appears. Only the OK button acts; it opens the settings
        // through start, which shows a toast if no app handles that screen.
        if (isLocationEnabled(context)) return;
        showMessageConfirm(context, R.string.utility_location_title, context.getString(R.string.utility_location_alert),
                0, 0, null, v -> start(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    /** Returns true when location is off (and the user was offered the settings, opened for requestCode). */
    public static boolean checkLocationService(final BaseActivity activity, final int requestCode) {
        // The sense is inverted: false means location is already on. The dialog returns at once,
        // so the caller's onActivityResult for requestCode is where the state can be checked
        // again.
        if (isLocationEnabled(activity)) return false;
        showMessageConfirm(activity, R.string.utility_location_title, activity.getString(R.string.utility_location_alert),
                0, 0, null, v -> activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode));
        return true;
    }

    /** The rights a camera photo saved into a media store entry asks for. */
    public static final String[] CAMERA_RIGHTS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Whether such a photo still lacks a right: the camera, and before Android 10 the storage its entry needs. */
    public static boolean lacksCameraRights(Context context) {
        // && binds tighter than ||, so the storage check only counts below SDK 29. For example, on
        // SDK 30 with the camera granted this returns false whatever the storage grant.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /** Gives the camera intent a new media store entry to save its photo into; the result handler reads that entry. */
    public static Uri cameraOutput(Context context, Intent camera) {
        // The empty ContentValues creates a bare image entry. Camera intents given EXTRA_OUTPUT
        // usually return no data, so the caller must keep this Uri to find the photo afterwards.
        Uri entry = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        camera.putExtra(MediaStore.EXTRA_OUTPUT, entry);
        return entry;
    }

    /** versionName of the app, sent as the x-Version header. */
    public static String getAppVersion() {
        // Returns "" when no context is held or the package lookup fails, so the header always
        // gets some string.
        Context context = CommonData.getInstance().getContext();
        if (context == null) return "";
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Multiplies by the screen density and rounds; for example, 16 dp at density 2.75 gives 44
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token for
        // hideSoftInputFromWindow.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Sets the ListView's height to that of all its rows (for a list inside a ScrollView). */
    public static void getListViewSize(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // Once laid out, rows are measured at most as wide as the list. Before the first layout
        // the width is 0, so they are measured UNSPECIFIED at their natural width.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built for each position (convertView is null), so the cost grows
            // with the adapter's count.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n − 1 dividers; for example, 3 rows of 40 px with 2 px dividers give 124. An
        // empty adapter gives height 0. List padding is not added.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Blurred copy of src (three box-blur passes, about a Gaussian of the given radius). */
    public static Bitmap fastblur(Bitmap src, int radius, Context context) {
        // The copy is mutable ARGB_8888, so setPixels works and src is left untouched. A radius
        // below 1 returns that copy unblurred.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Each pass blurs rows from pixels into tmp, then columns from tmp back into pixels. After
        // every pass, pixels holds the full two-dimensional result. Each array needs 4·w·h bytes.
        int[] pixels = new int[w * h], tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // Rows: h lines of w pixels that start w apart, with neighbours 1 apart. Columns swap
            // this: w lines of h pixels that start 1 apart, with neighbours w apart.
            blurLines(pixels, tmp, h, w, radius, w, 1); // rows
            blurLines(tmp, pixels, w, h, radius, 1, w); // columns
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Running-sum box blur of `lines` lines of `len` pixels each (edges repeated). */
    private static void blurLines(int[] in, int[] out, int lines, int len, int r, int lineStep, int step) {
        // Each output is the average over a window of n samples; for example, r = 2 gives a
        // 5-pixel window.
        int n = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep, a = 0, red = 0, g = 0, b = 0;
            // Seeds the sum with the window centred on pixel 0. Indices below 0 clamp to the first
            // pixel, which is counted r + 1 times; indices past the end clamp to the last pixel.
            for (int j = -r; j <= r; j++) {
                int p = in[base + Math.min(Math.max(j, 0), len - 1) * step];
                // Alpha uses >>> because an ARGB int with alpha of 128 or more is negative, and >>
                // would carry the sign in.
                a += p >>> 24; red += (p >> 16) & 255; g += (p >> 8) & 255; b += p & 255;
            }
            for (int i = 0; i < len; i++) {
                // Integer division truncates each channel, so every value stays within 0–255 and
                // fits its byte when shifted back.
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
                // Slides the window by one: it adds pixel i + r + 1 and removes pixel i − r, both
                // clamped. With r = 1 at i = 0, the window [0,0,1] gains index 2 and loses index
                // 0, giving [0,1,2] for i = 1.
                int add = in[base + Math.min(i + r + 1, len - 1) * step];
                int rem = in[base + Math.max(i - r, 0) * step];
                a += (add >>> 24) - (rem >>> 24);
                red += ((add >> 16) & 255) - ((rem >> 16) & 255);
                g += ((add >> 8) & 255) - ((rem >> 8) & 255);
                b += (add & 255) - (rem & 255);
            }
        }
    }

    // ---------------------------------------------------------------- formatting

    /** Vietnamese number style: "." groups thousands, "," marks decimals. */
    private static DecimalFormat vnFormat(String pattern) {
        // US symbols serve as the base, so symbols such as the minus sign do not follow the device
        // locale; only the grouping and decimal marks are replaced.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return new DecimalFormat(pattern, symbols);
    }

    /** e.g. 1000000 -> "1.000.000 đ". */
    public static String displayCurrency(double value) {
        // "#,##0" drops decimals using DecimalFormat's default half-even rounding, so 2.5 → "2 đ"
        // and 3.5 → "4 đ".
        return vnFormat("#,##0").format(value) + " đ";
    }

    /** e.g. 25.0 -> "25", 1500 -> "1.500". */
    public static String displayInt(float value) {
        return vnFormat("#,##0").format(value);
    }

    /** e.g. 3.46 -> "3,5". */
    public static String displayFloat(float value) {
        // The decimal is optional, so 3.0 → "3" and 1234.56 → "1.234,6".
        return vnFormat("#,##0.#").format(value);
    }

    public static boolean isEmailValid(String email) {
        // The match runs on the trimmed text, so surrounding spaces still validate, but the
        // caller's string itself is not trimmed.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Drops the country from a geocoded address. */
    public static String shortAddress(String address) {
        if (address == null) return "";
        // Case-insensitive, and only a trailing country after a comma is removed. For example,
        // "Quận 1, Hồ Chí Minh, Vietnam" → "Quận 1, Hồ Chí Minh", while a country name in the
        // middle stays.
        return address.replaceAll("(?i),\\s*(Việt Nam|Viet Nam|Vietnam)\\s*$", "").trim();
    }

    private static Date parse(DateFormat format, String text) {
        // Null text and unparsable text both give null, so callers handle a single case.
        // DateFormat.parse(String) may ignore text after a leading date it can read.
        if (text == null) return null;
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Server date (Constants.FullDateTimeSendFormat) in the display format; unparsable text is returned as is. */
    public static String getFullDateTimeDisplayFromSendData(String sendDate, Context context) {
        Date date = parse(Constants.FullDateTimeSendFormat, sendDate);
        // Null input gives "", and unparsable input is shown as it arrived.
        return date == null ? (sendDate == null ? "" : sendDate) : Constants.FullDateTimeDisplayFormat.format(date);
    }

    /** Server date (Constants.FullDateTimeSendFormat) in the given pattern. */
    public static String formatTime(String sendDate, String pattern, Context context) {
        Date date = parse(Constants.FullDateTimeSendFormat, sendDate);
        // A new SimpleDateFormat in the device locale is built per call, so month and day names
        // follow the device language. An invalid pattern throws IllegalArgumentException.
        return date == null ? (sendDate == null ? "" : sendDate) : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * A Facebook created_time / Firebase time (Constants.FirebaseTimeFormat) as "Vừa xong",
     * "5 phút trước", "3 giờ trước", else the full date.
     */
    public static String getFacebookTime(String time, Context context) {
        Date date = parse(Constants.FirebaseTimeFormat, time);
        if (date == null) return time == null ? "" : time;
        // If the device clock is behind the sender's, seconds is negative and falls into the "just
        // now" branch.
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (seconds < 60) return context.getString(R.string.utility_time_just_now);
        // Integer division rounds down: 150 s → 2 minutes, 7300 s → 2 hours. From 86400 s (a day)
        // on, the full date is shown instead.
        if (seconds < 3600) return context.getString(R.string.utility_time_minutes_ago, seconds / 60);
        if (seconds < 86400) return context.getString(R.string.utility_time_hours_ago, seconds / 3600);
        return Constants.FullDateTimeDisplayFormat.format(date);
    }

    /** Seconds since time, -1 if it can't be read. */
    public static long getDiffTimeInSecond(String time, Context context) {
        Date date = parse(Constants.FirebaseTimeFormat, time);
        // Measured against the device clock, so it is negative for times later than the device's
        // current time.
        return date == null ? -1 : (System.currentTimeMillis() - date.getTime()) / 1000;
    }

    // ---------------------------------------------------------------- intents

    private static void start(Context context, Intent intent) {
        try {
            // Only a missing handler is caught and turned into a short toast; other exceptions
            // from startActivity still propagate.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.utility_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** Calls phone (dials when CALL_PHONE is not granted); the ids go to the analytics event. */
    public static void call(Context context, String phone, long userId, long orderId) {
        // An empty phone number starts no intent and logs no event.
        if (phone == null || phone.isEmpty()) return;
        boolean canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        // ACTION_CALL places the call directly and needs CALL_PHONE. ACTION_DIAL only fills in the
        // dialer and needs no permission.
        start(context, new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        // The event is logged whether or not an app handled the intent, because start swallows
        // ActivityNotFoundException. It is logged only when the context is a BaseActivity.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).logEvent(String.valueOf(orderId), String.valueOf(userId), "call", "Call");
        }
    }

    public static void sms(Context context, String phone, String body) {
        if (phone == null || phone.isEmpty()) return;
        // The smsto scheme narrows the handlers to messaging apps. The "sms_body" extra pre-fills
        // the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    public static Intent getOpenFacebookProfileIntent(Context context, String fbId) {
        // Returns the intent without starting it; as a plain web link, any app that handles the
        // link can open it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + fbId));
    }

    /** Password change has its own screen. */
    public static void showPopupChangePassword(Context context) {
        context.startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    // ---------------------------------------------------------------- popups

    private static Dialog bottomSheet(Context context, int layout) {
        Dialog dialog = new Dialog(context, R.style.MaterialDialogSheet);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        // The full-width, content-height window pinned to the bottom gives the sheet shape. This
        // runs after setContentView on the dialog's own window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    /** Call / SMS (with smsBody) / Facebook profile (when withFacebook and faceId is given). */
    public static void showPopupContact(final Context context, final String phone, boolean withFacebook,
                                        final String smsBody, final String faceId) {
        // When there is no usable host, nothing is shown and nothing happens.
        if (!canShowDialog(context)) return;
        final Dialog dialog = bottomSheet(context, R.layout.popup_contact);
        ((TextView) dialog.findViewById(R.id.contactPhone)).setText(phone);
        // The Facebook row is hidden unless the flag is set and an id is given, so the listener's
        // fb branch only runs with a usable id.
        boolean hasFacebook = withFacebook && faceId != null && !faceId.isEmpty();
        dialog.findViewById(R.id.fb_row).setVisibility(hasFacebook ? View.VISIBLE : View.GONE);
        // The sheet closes before the action starts. close_row matches no branch, so it only
        // dismisses. Calls made from here log ids 0 and 0.
        View.OnClickListener listener = v -> {
            dialog.dismiss();
            int id = v.getId();
            if (id == R.id.call_row) call(context, phone, 0, 0);
            else if (id == R.id.sms_row) sms(context, phone, smsBody);
            else if (id == R.id.fb_row) start(context, getOpenFacebookProfileIntent(context, faceId));
        };
        // All four rows share one listener. The popup_contact layout must contain every one of
        // these ids, since each lookup is dereferenced.
        for (int id : new int[]{R.id.call_row, R.id.sms_row, R.id.fb_row, R.id.close_row}) {
            dialog.findViewById(id).setOnClickListener(listener);
        }
        dialog.show();
    }

    /**
     * Cancel reasons of the user (ListCancelOrderReasonAdapter, last row = free text). On confirm
     * the listener gets the button with the chosen reason as its tag.
     */
    public static void showCancelOrderOption(final Activity activity, final View.OnClickListener listener) {
        User user = CommonData.getInstance().getUser();
        // Needs a signed-in user in CommonData; without one, the popup is not shown.
        if (user == null || !canShowDialog(activity)) return;
        // A null reason list is stored back as an empty array before the adapter is built.
        if (user.getCancelReasons() == null) user.setCancelReasons(new String[0]);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_cancel_order);
        final ListCancelOrderReasonAdapter adapter = new ListCancelOrderReasonAdapter(activity) {
            @Override
            public View getView(final int i, View view, ViewGroup parent) {
                // The click wiring runs on every bind, recycled views included, so the listener
                // always carries the row's current position.
                View row = super.getView(i, view, parent);
                // The radio button takes the touch, so the choice is made here; the free-text row's
                // field is the one getReason reads.
                row.findViewById(R.id.radio_check_reason).setOnClickListener(v -> setmSelectReason(i));
                // The last position is the free-text row; its field becomes the one the adapter
                // reads the reason from.
                if (i == getCount() - 1) setmEditText((EditText) row.findViewById(R.id.textReason));
                return row;
            }
        };
        // Until that row is bound, this detached field stands in; its text stays empty.
        adapter.setmEditText(new EditText(activity)); // until the free-text row is bound
        ListView listView = (ListView) dialog.findViewById(R.id.listReasons);
        // Lets the EditText inside a row take focus and the keyboard within the ListView.
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        dialog.findViewById(R.id.btnCancelReason).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnConfirmReason).setOnClickListener(v -> {
            // A blank reason keeps the dialog open. getReason must not return null, since its
            // result is trimmed straight away.
            String reason = adapter.getReason().trim();
            if (reason.isEmpty()) return;
            // OnClickListener only receives a View, so the reason travels as the confirm button's
            // tag, and the listener reads it with getTag().
            v.setTag(reason);
            dialog.dismiss();
            listener.onClick(v);
        });
        dialog.show();
    }

    /** Not yet shown popup with R.id.textHide, its right edge at screen point (x, y). */
    public static Dialog showPopupHideOrder(Context context, int x, int y) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_hide_order);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // With END gravity, params.x is measured from the right edge. On a 1080 px wide screen, x
        // = 900 gives an offset of 180, which puts the popup's right edge at screen x 900.
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = context.getResources().getDisplayMetrics().widthPixels - x;
        params.y = y;
        window.setAttributes(params);
        // Returned unshown, so the caller can wire R.id.textHide before calling show().
        return dialog;
    }

    private static String withDetail(String address, String detail) {
        if (address == null) address = "";
        // A null address becomes "". A non-empty detail is added in parentheses, as in "12 Nguyễn
        // Huệ (tầng 3)".
        return detail == null || detail.isEmpty() ? address : address + " (" + detail + ")";
    }

    /** Sheet with all the order's details. */
    public static void showPopupOrderDetailMore(Context context, Order order) {
        if (order == null || !canShowDialog(context)) return;
        final Dialog dialog = bottomSheet(context, R.layout.popup_order_detail_more);
        // The arguments must stay in the placeholder order of utility_order_more_text. Dates pass
        // through the display conversion, so unparsable ones appear raw.
        String text = context.getString(R.string.utility_order_more_text, order.getOrderId(),
                Order.categoryFromId(order.getCategoryId(), context),
                withDetail(order.getFromAddress(), order.getFromAddDetail()),
                withDetail(order.getToAddress(), order.getToAddDetail()),
                order.getReceiverName(), order.getReceiverPhone(),
                displayCurrency(order.getAmount()), displayCurrency(order.getDeliveryFee()),
                displayFloat(order.getDistance()),
                getFullDateTimeDisplayFromSendData(order.getDeadline(), context),
                getFullDateTimeDisplayFromSendData(order.getCreatedTime(), context),
                order.getDescription() == null ? "" : order.getDescription());
        // The cancel-reason line is added only when the order has a non-empty reason.
        if (order.getCanceledReason() != null && !order.getCanceledReason().isEmpty()) {
            text += "\n" + context.getString(R.string.utility_order_more_cancel_reason, order.getCanceledReason());
        }
        ((TextView) dialog.findViewById(R.id.orderMoreText)).setText(text);
        dialog.findViewById(R.id.close_row).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Quick comment on a Facebook post: the text (saved quick comment, else "Nhận, đang ở gần
     * LH: <my phone>") is posted by PolicyActivity's auto-comment on the post's page. onClose (may
     * be null) gets the dialog once it is closed.
     */
    public static void showQuickComment(final Context context, String feedId, String grId, final String phone,
                                        String from, String message, final CloseDialog onClose) {
        if (!canShowDialog(context)) return;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_quick_comment);
        ((TextView) dialog.findViewById(R.id.quickCommentFrom)).setText(from);
        ((TextView) dialog.findViewById(R.id.quickCommentMessage)).setText(message);
        // A saved quick comment takes priority. Otherwise the default text carries the signed-in
        // user's phone when there is one, and the plain text when not.
        String comment = PreferenceDb.getFBQickComment(context);
        if (comment == null || comment.isEmpty()) {
            User user = CommonData.getInstance().getUser();
            comment = user != null && user.getPhone() != null && !user.getPhone().isEmpty()
                    ? "Nhận, đang ở gần LH: " + user.getPhone() : "Nhận, đang ở gần";
        }
        final EditText commentText = (EditText) dialog.findViewById(R.id.quickCommentText);
        commentText.setText(comment);
        // Group posts use the group permalink path on the mobile site; posts without a group id
        // use the feed id alone.
        final String url = grId == null || grId.isEmpty()
                ? String.format("https://m.facebook.com/%s", feedId)
                : String.format("https://m.facebook.com/groups/%s/permalink/%s", grId, feedId);
        dialog.findViewById(R.id.btnCloseComment).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnSendComment).setOnClickListener(v -> {
            String text = commentText.getText().toString().trim();
            // Blank text keeps the dialog open. Nothing is posted here; PolicyActivity receives
            // the URL, the phone argument and the text as extras.
            if (text.isEmpty()) return;
            Intent intent = new Intent(context, PolicyActivity.class);
            intent.putExtra("Url", url);
            intent.putExtra("PhoneNumber", phone);
            intent.putExtra("IsComment", true);
            intent.putExtra("IsAuto", true);
            intent.putExtra("Message", text);
            context.startActivity(intent);
            dialog.dismiss();
        });
        // The listener is attached before show(). It fires on every dismissal (send, close or
        // back), handing over the already dismissed dialog.
        if (onClose != null) dialog.setOnDismissListener(d -> onClose.close(dialog));
        dialog.show();
    }

    // ---------------------------------------------------------------- account

    /**
     * Silent re-login with the stored auth token (Account/FacebookLogin, as SplashActivity does):
     * keeps the user in CommonData and the preferences, then calls callback.
     */
    public static void login(final Context context, final ICallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("AuthToken", PreferenceDb.getAuthToken(context));
            json.put("AccessToken", "");
            // The stored auth token goes in the body, which is why the plain postData is used
            // rather than postDataWithAuthToken.
            json.put("DeviceType", 1);
            json.put("DeviceId", "device_id");
            json.put("UserType", PreferenceDb.getUserType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequest().postData(context, false, "https://shipping-app.example/api/Account/FacebookLogin", json,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject data) {
                        try {
                            // A missing "User" key throws JSONException, which shows the generic
                            // error; the callback is not called and nothing is stored.
                            User user = new Gson().fromJson(data.getJSONObject("User").toString(), User.class);
                            // CommonData is updated first, so code reading the user sees it before
                            // the preferences are written. The user id is narrowed from long to
                            // int for storage.
                            CommonData.getInstance().setUser(user);
                            PreferenceDb.setAuthToken(context, user.getAuthToken());
                            PreferenceDb.setUserType(context, user.getUserType());
                            PreferenceDb.setUserId(context, (int) user.getUserId());
                            // Notifications are optional; without the key, the user's
                            // notifications stay as Gson left them.
                            if (data.has("Notifications")) {
                                user.setNotifications(new Gson().fromJson(data.getJSONArray("Notifications").toString(),
                                        Notification[].class));
                            }
                            // The callback runs only on success. On failure the user sees an error
                            // dialog and the caller is never called back.
                            if (callback != null) callback.callback();
                        } catch (JSONException e) {
                            showErrorDialog(context.getString(R.string.error_occus), "");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        // The server's message is the dialog body, and the generic error text is
                        // its title.
                        showErrorDialog(message, context.getString(R.string.error_occus));
                    }
                });
    }

    /**
     * Makes sure the device has a push registration id (sent as DeviceId on logout) from the push
     * service (stubs/java/push/PushService) and tells the backend it belongs to the signed-in user.
     */
    public static void checkRegisterGCM(Context context) {
        String id = PreferenceDb.getRegistrationId(context);
        // A registration id is requested only when none is stored. The new id is saved before the
        // backend call, so later calls reuse it even if that call fails.
        if (id == null || id.isEmpty()) {
            id = PushService.register(context);
            PreferenceDb.setRegistrationId(context, id);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("DeviceType", 1);
            json.put("DeviceId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts on every call. Both callbacks are empty, so the outcome is ignored and nothing is
        // retried here.
        new HttpRequest().postDataWithAuthToken(context, false, "https://shipping-app.example/api/Account/RegisterDevice", json,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject data) {
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                    }
                });
    }

    // ---------------------------------------------------------------- Facebook (Graph API, with the signed-in token)

    private static AccessToken facebookToken() {
        // If the Facebook SDK is not initialized, this counts as no token, so no Graph call is
        // attempted.
        return FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
    }

    /** Fire-and-forget POSTs to each "/{id}{edge}"; nothing happens without a Facebook token. */
    private static void postEach(List<String> ids, String edge) {
        AccessToken token = facebookToken();
        if (token == null || ids == null || ids.isEmpty()) return;
        GraphRequestBatch batch = new GraphRequestBatch();
        // All paths are sent in one asynchronous batch with no graph object or callback, so per-id
        // results are never examined.
        for (String id : ids) batch.add(GraphRequest.newPostRequest(token, "/" + id + edge, null, null));
        batch.executeAsync();
    }

    public static void autoJoinFbGroup(ArrayList<String> groupIds, Context context) {
        AccessToken token = facebookToken();
        // Builds "/{groupId}/members/{Facebook user id}" for each group.
        if (token != null) postEach(groupIds, "/members/" + token.getUserId());
    }

    public static void autoJoinSmartShipGroup(Context context) {
        // autoJoinFbGroup takes an ArrayList, so the single configured group id is wrapped in one.
        autoJoinFbGroup(new ArrayList<>(Collections.singletonList(context.getString(R.string.utility_fb_group_id))), context);
    }

    public static void autoLikePage(ArrayList<String> pageNames, Context context) {
        // Builds "/{page}/likes" for each page name.
        postEach(pageNames, "/likes");
    }

    /** Posts message to each group's feed behind a progress dialog, then hands that dialog to closeDialog. */
    public static void autoPostFbGroup(ArrayList<String> groupIds, String message, final Context context,
                                       final CloseDialog closeDialog) {
        AccessToken token = facebookToken();
        // Without a token, an error dialog is shown and no progress dialog appears.
        if (token == null) {
            showErrorDialog(context.getString(R.string.can_not_connect_to_fb), "");
            return;
        }
        final Dialog progress = ProgressHUD.show(context, context.getString(R.string.utility_fb_posting), true, false, null);
        JSONObject post = new JSONObject();
        try {
            post.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A one-element array lets the per-request lambdas increment the count. Only responses
        // without an error are counted.
        final int[] posted = {0};
        final int total = groupIds.size();
        GraphRequestBatch batch = new GraphRequestBatch();
        for (String id : groupIds) {
            batch.add(GraphRequest.newPostRequest(token, "/" + id + "/feed", post, response -> {
                if (response.getError() == null) posted[0]++;
            }));
        }
        // Runs once the batch has finished. The progress dialog is dismissed, and the toast
        // reports successes against total, for example 2 of 3. closeDialog then receives the
        // already dismissed dialog.
        batch.addCallback(b -> {
            progress.dismiss();
            showToastMess(context.getString(R.string.utility_fb_post_result, posted[0], total));
            if (closeDialog != null) closeDialog.close(progress);
        });
        batch.executeAsync();
    }
}

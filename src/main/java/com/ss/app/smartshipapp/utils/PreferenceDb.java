/*
 * Wraps one private SharedPreferences file in static getters and setters, one pair per stored
 * value, each taking a Context and using its own key. Plain values are stored directly. Order
 * lists are stored as Gson JSON text and read back through fromJson, and the group list is a comma
 * separated string. Each getter supplies the default used when its key was never written. Each
 * setter uses apply, so later reads see the change at once while the disk write happens in the
 * background.
 */
package com.ss.app.smartshipapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ss.app.smartshipapp.model.FbOrder;
import com.ss.app.smartshipapp.objects.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings and session, in one SharedPreferences file.
 */
public class PreferenceDb {
    /**
     * The file name and key strings are what is stored on the device; changing one leaves the
     * values saved under the old name unread.
     */
    private static final String PREFS_NAME = "SmartShipPrefs";
    private static final String KEY_AUTH_TOKEN = "AuthToken";
    private static final String KEY_USER_TYPE = "UserType";
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_USER_INFO = "UserInfo";
    private static final String KEY_ALLOW_CHANGE_PASS = "AllowableChangePass";
    private static final String KEY_NOTI = "NotiSetting";
    private static final String KEY_BEEP = "BeepSetting";
    private static final String KEY_VIBRATION = "VibrationSetting";
    private static final String KEY_FB_SETTING = "FbSettingId"; // 0 Hà Nội, 1 Hồ Chí Minh
    private static final String KEY_REGISTRATION_ID = "RegistrationId";
    private static final String KEY_FB_QUICK_COMMENT = "FbQuickComment";
    private static final String KEY_FB_FILTER_KEYWORD = "FbFilterKeyword";
    private static final String KEY_FB_ORDER_PRELOAD = "FbOrderPreload";
    private static final String KEY_SAVE_NEW_ORDER = "SaveNewOrder";
    private static final String KEY_FOCUS_MODE = "FocusMode";
    private static final String KEY_FB_GROUP_SETTINGS = "FbGroupSettings";

    /**
     * Each call looks the file up again; Android returns the same instance for the same name
     * within a process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** null when no one is signed in. */
    public static String getAuthToken(Context context) {
        return prefs(context).getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthToken(Context context, String authToken) {
        putString(context, KEY_AUTH_TOKEN, authToken);
    }

    /** 1 seller, 2 shipper, 0 none. */
    public static int getUserType(Context context) {
        return prefs(context).getInt(KEY_USER_TYPE, 0);
    }

    public static void setUserType(Context context, int userType) {
        prefs(context).edit().putInt(KEY_USER_TYPE, userType).apply();
    }

    /** 0 when no one is signed in. */
    public static int getUserId(Context context) {
        return prefs(context).getInt(KEY_USER_ID, 0);
    }

    public static void setUserId(Context context, int userId) {
        prefs(context).edit().putInt(KEY_USER_ID, userId).apply();
    }

    /** The signed-in user as JSON, or null. */
    public static String getUserInfo(Context context) {
        return prefs(context).getString(KEY_USER_INFO, null);
    }

    public static void setUserInfo(Context context, String json) {
        putString(context, KEY_USER_INFO, json);
    }

    public static boolean getAllowableChangePass(Context context) {
        // Defaults to false, so changing the password stays off until true is stored.
        return prefs(context).getBoolean(KEY_ALLOW_CHANGE_PASS, false);
    }

    public static void setAllowableChangePass(Context context, boolean allow) {
        prefs(context).edit().putBoolean(KEY_ALLOW_CHANGE_PASS, allow).apply();
    }

    public static boolean getNotiSetting(Context context) {
        // Notifications, beep and vibration default to on until the user turns them off.
        return prefs(context).getBoolean(KEY_NOTI, true);
    }

    public static void setNotiSetting(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_NOTI, on).apply();
    }

    public static boolean getBeepSetting(Context context) {
        return prefs(context).getBoolean(KEY_BEEP, true);
    }

    public static void setBeepSetting(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_BEEP, on).apply();
    }

    public static boolean getVibrationSetting(Context context) {
        return prefs(context).getBoolean(KEY_VIBRATION, true);
    }

    public static void setVibrationSetting(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_VIBRATION, on).apply();
    }

    /** Working area, written by setFBSettingId. */
    public static int getFbSetting(Context context) {
        return prefs(context).getInt(KEY_FB_SETTING, 0);
    }

    /**
     * Writes the value that getFbSetting reads; the two names differ but share KEY_FB_SETTING.
     */
    public static void setFBSettingId(Context context, int id) {
        prefs(context).edit().putInt(KEY_FB_SETTING, id).apply();
    }

    public static String getRegistrationId(Context context) {
        // An empty string, not null, when no registration id is stored.
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        putString(context, KEY_REGISTRATION_ID, registrationId);
    }

    public static String getFBQickComment(Context context) {
        return prefs(context).getString(KEY_FB_QUICK_COMMENT, "");
    }

    public static void setFBQickComment(Context context, String comment) {
        putString(context, KEY_FB_QUICK_COMMENT, comment);
    }

    /** Comma separated keywords, "" for none. */
    public static String getFBFilterKeyword(Context context) {
        return prefs(context).getString(KEY_FB_FILTER_KEYWORD, "");
    }

    public static void setFbFilterKeyword(Context context, String keywords) {
        putString(context, KEY_FB_FILTER_KEYWORD, keywords);
    }

    /** FB orders kept for the next start; never null. */
    public static ArrayList<FbOrder> getFBOrderPreload(Context context) {
        // A missing key gives null JSON, fromJson then returns null and an empty list is made
        // instead. Each call builds a new list, so edits to it are kept only after
        // setFBOrderPreload.
        ArrayList<FbOrder> list = fromJson(prefs(context).getString(KEY_FB_ORDER_PRELOAD, null),
                new TypeToken<ArrayList<FbOrder>>() {});
        return list != null ? list : new ArrayList<FbOrder>();
    }

    public static void setFBOrderPreload(Context context, List<FbOrder> orders) {
        // Gson writes a null list as the text null, which reads back as null and so as an empty
        // list.
        putString(context, KEY_FB_ORDER_PRELOAD, new Gson().toJson(orders));
    }

    /** New orders kept for the next start; never null. */
    public static ArrayList<Order> getSaveNewOrder(Context context) {
        ArrayList<Order> list = fromJson(prefs(context).getString(KEY_SAVE_NEW_ORDER, null),
                new TypeToken<ArrayList<Order>>() {});
        return list != null ? list : new ArrayList<Order>();
    }

    public static void setSaveNewOrder(Context context, List<Order> orders) {
        // Saving replaces the whole stored list; nothing is merged with earlier content.
        putString(context, KEY_SAVE_NEW_ORDER, new Gson().toJson(orders));
    }

    /** Camera focus mode chosen in the QR reader, "" for the default. */
    public static String getFocusMode(Context context) {
        return prefs(context).getString(KEY_FOCUS_MODE, "");
    }

    public static void setFocusMode(Context context, String mode) {
        putString(context, KEY_FOCUS_MODE, mode);
    }

    /** Facebook group ids chosen for posting, or null when none are stored. */
    public static String[] getFBGroupSettings(Context context) {
        String groups = prefs(context).getString(KEY_FB_GROUP_SETTINGS, "");
        // Splits on commas without trimming: "1,2" gives ["1", "2"], and trailing empty parts are
        // dropped, so "1," gives ["1"].
        return groups.isEmpty() ? null : groups.split(",");
    }

    /**
     * The TypeToken carries the full generic type, such as ArrayList<FbOrder>, which Gson needs to
     * build elements of the right class rather than untyped maps.
     */
    private static <T> T fromJson(String json, TypeToken<T> type) {
        return json == null ? null : new Gson().<T>fromJson(json, type.getType());
    }
}

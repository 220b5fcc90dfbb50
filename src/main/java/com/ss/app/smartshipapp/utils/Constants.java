package com.ss.app.smartshipapp.utils;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {
    /** Pattern of the dates shown to the user. */
    public static final String StringFullDateTimeDisplay = "dd/MM/yyyy HH:mm";
    public static final SimpleDateFormat FullDateTimeDisplayFormat = new SimpleDateFormat(StringFullDateTimeDisplay, Locale.US);
    /** Dates exchanged with the server (sent, and parsed back from its replies). */
    public static final SimpleDateFormat FullDateTimeSendFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Times stored in Firebase and in the local FB-order table (sorted as text there). Same shape as
     * Facebook's created_time, and always UTC so that text order is time order.
     */
    public static final SimpleDateFormat FirebaseTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    static {
        FirebaseTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Map centre when no position is known (Hà Nội). */
    public static final LatLng DefaultLatLng = new LatLng(21.028511, 105.804817);

    /** Separates the parts of a saved place; used as a regular expression by String.split. */
    public static final String SPECIAL_CHARACTER_TO_DIVIDE_LOCATION = "#@#";
}

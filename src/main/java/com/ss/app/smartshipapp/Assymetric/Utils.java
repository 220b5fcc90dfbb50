/*
 * Converts dp to rounded pixels: at density 2.0, 16dp gives 32.
 */
package com.ss.app.smartshipapp.Assymetric;

import android.content.Context;

public class Utils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

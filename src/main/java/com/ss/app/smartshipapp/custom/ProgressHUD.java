/*
 * Builds a modal progress dialog entirely in code through the static show method. That method
 * creates the dialog, lays out a rounded translucent box holding a spinner and an optional
 * message, applies the cancel rules and shows it at once. Callers keep the returned dialog and
 * dismiss it themselves.
 */
package com.ss.app.smartshipapp.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small modal spinner (with an optional message) shown while a request runs; built in code.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // The title feature must be requested before setContentView below, or Android throws;
        // without it a title bar would sit above the box.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Padding is 20 dp in pixels: at density 2.0 it is 40 px, which gives a 20 px corner
        // radius and a 20 px gap above the message.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(padding / 2f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        layout.addView(progressBar);

        if (message != null && message.length() > 0) {
            TextView textView = new TextView(context);
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(0, padding / 2, 0, 0);
            layout.addView(textView);
        }

        dialog.setContentView(layout);
        // The window's own background is made transparent so that only the rounded box drawn by
        // the layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        // Touches outside never cancel; with cancelable true only the back key does, and the
        // listener then runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}

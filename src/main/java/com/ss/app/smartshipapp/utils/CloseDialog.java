/*
 * Callback that is handed the dialog to close.
 */
package com.ss.app.smartshipapp.utils;

import android.app.Dialog;

public interface CloseDialog {
    void close(Dialog dialog);
}

package com.ss.app.smartshipapp.custom.barcode;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Told about barcodes the tracker sees; called on the detector's processing thread.
 */
public interface ReceiveBarcodeHandler {
    void onReceivedBarcode(Barcode barcode);

    void onRemovedBarcode();
}

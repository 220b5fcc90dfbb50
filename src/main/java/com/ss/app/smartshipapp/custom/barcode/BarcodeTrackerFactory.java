/*
 * The detector's MultiProcessor calls the factory once per newly tracked barcode, and it returns a
 * tracker with its own graphic. All trackers share the overlay and the handler. A graphic is added
 * to the overlay on every update and removed when its barcode goes missing or tracking ends, so it
 * reappears after a miss.
 */
package com.ss.app.smartshipapp.custom.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.ss.app.smartshipapp.custom.GraphicOverlay;

/**
 * Makes a tracker for each barcode the detector finds: the tracker shows the barcode's box on the
 * overlay while it is visible and hands it to the ReceiveBarcodeHandler when it first appears.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private final ReceiveBarcodeHandler mHandler;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay, ReceiveBarcodeHandler handler) {
        mGraphicOverlay = graphicOverlay;
        mHandler = handler;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(new BarcodeGraphic(mGraphicOverlay));
    }

    private class BarcodeTracker extends Tracker<Barcode> {
        private final BarcodeGraphic mGraphic;

        BarcodeTracker(BarcodeGraphic graphic) {
            mGraphic = graphic;
        }

        @Override
        public void onNewItem(int id, Barcode item) {
            // The graphic is not added to the overlay here; it first appears on the next onUpdate.
            // The handler hears about each tracked barcode once, here.
            mGraphic.updateItem(item);
            mHandler.onReceivedBarcode(item);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
            mGraphicOverlay.add(mGraphic);
            mGraphic.updateItem(item);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            mGraphicOverlay.remove(mGraphic);
        }

        @Override
        public void onDone() {
            mGraphicOverlay.remove(mGraphic);
            // The handler is told only when tracking is done, not on a mere miss.
            mHandler.onRemovedBarcode();
        }
    }
}

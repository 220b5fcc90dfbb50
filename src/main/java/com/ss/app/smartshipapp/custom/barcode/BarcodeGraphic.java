/*
 * Draws a green outline around the latest position of one barcode on the camera overlay;
 * updateItem stores the barcode and requests a redraw, and draw reads it back.
 */
package com.ss.app.smartshipapp.custom.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.ss.app.smartshipapp.custom.GraphicOverlay;

/**
 * Draws the bounding box of one tracked barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * volatile because updateItem and draw can run on different threads; draw copies it once into
     * a local before use.
     */
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4.0f);
    }

    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = mBarcode;
        if (barcode == null) return;
        RectF box = new RectF(barcode.getBoundingBox());
        float left = translateX(box.left);
        float right = translateX(box.right);
        // min and max keep left below right even if translateX reverses the horizontal order.
        canvas.drawRect(Math.min(left, right), translateY(box.top), Math.max(left, right), translateY(box.bottom), mPaint);
    }
}

/*
 * Draws one tracked barcode on the GraphicOverlay as a coloured box with its raw value along the
 * bottom edge. BarcodeTracker passes each new detection to setBarcode, which stores it and
 * requests a redraw. draw then reads the barcode once into a local, so one pass uses a single
 * value even if an update arrives meanwhile. Instances share a static index that rotates through
 * the colour list.
 */
package com.raldaro.token.qrcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.raldaro.token.qrcode.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    /**
     * volatile so a barcode stored by setBarcode on one thread is seen by draw on another.
     */
    private volatile Barcode barcode;
    private Paint boxPaint;
    private int id;
    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    // Color set. Each new graphic takes the next color from the list, wrapping around at the end.
    private static int color_index = 0;

    // Paint for the barcode text
    private Paint textPaint;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The index is advanced before use, so the first graphic gets CYAN (index 1), the second
        // GREEN, the third BLUE, then CYAN again.
        color_index = (color_index + 1) % COLORS.length;
        int selectedColor = COLORS[color_index];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    /**
     * Draws the barcode box and barcode contents.
     */
    @Override
    public void draw(Canvas canvas) {
        // Drawing nothing until the first setBarcode keeps a freshly added graphic invisible
        // rather than failing.
        Barcode barcode = this.barcode;

        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode instance
        RectF rect = new RectF(barcode.getBoundingBox());
        // All four edges go through the overlay's translate methods so the box is drawn in the
        // overlay's coordinates, not the detector's.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, boxPaint);

        // Draws a text label at the bottom of the rectangle
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }

    /**
     * Getter and Setter methods for the barcode graphic
     *
     * @return the barcode property
     */

    public Barcode getBarcode() {
        return barcode;
    }

    public void setId(int newId) {
        id = newId;
    }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        // postInvalidate may be called off the UI thread, which is why it is used instead of
        // invalidate.
        postInvalidate();
    }
}

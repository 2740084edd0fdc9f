/*
 * MultiProcessor calls this factory once for each newly detected barcode. Each call creates a
 * fresh BarcodeGraphic on the shared overlay, plus a BarcodeTracker bound to that graphic and to
 * the stored context. The context must implement BarcodeUpdateListener, because BarcodeTracker's
 * constructor enforces it.
 */
package com.raldaro.token.qrcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.raldaro.token.qrcode.camera.GraphicOverlay;

class BarcodeTrackerFactory implements MultiProcessor.Factory {
    private GraphicOverlay graphicOverlay;
    private Context context;

    public BarcodeTrackerFactory(GraphicOverlay graphicOverlay, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker create(Object initialDetection) {
        return createTracker((Barcode) initialDetection);
    }

    public Tracker createTracker(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }
}

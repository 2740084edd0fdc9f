package com.raldaro.token.qrcode;

import android.content.Context;

import com.raldaro.token.qrcode.camera.GraphicOverlay;

import w0.d_2;
import w0.e_2;

class BarcodeTrackerFactory implements d_2.b_2 {
    private GraphicOverlay graphicOverlay;
    private Context context;

    public BarcodeTrackerFactory(GraphicOverlay graphicOverlay, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.context = context;
    }

    @Override
    public e_2 a(Object initialDetection) {
        return createTracker((x0.a_2) initialDetection);
    }

    public e_2 createTracker(x0.a_2 barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }
}

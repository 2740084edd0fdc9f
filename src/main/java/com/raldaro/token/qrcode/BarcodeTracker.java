package com.raldaro.token.qrcode;

import android.content.Context;

import com.raldaro.token.qrcode.camera.GraphicOverlay;

import w0.e_2;

public class BarcodeTracker extends e_2 {
 private GraphicOverlay graphicOverlay;
    private BarcodeGraphic barcodeGraphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay barcodeOverlay, BarcodeGraphic barcodeGraphic, Context context) {

        this.graphicOverlay = barcodeOverlay;
        this.barcodeGraphic = barcodeGraphic;

        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Removes the graphic annotation from the overlay.
     */

    @Override
    public void a() {
        graphicOverlay.remove(barcodeGraphic);
    }

    /**
     * Removes the graphic annotation from the overlay.
     */
    @Override
    public void b(w0.a_2.a_3 detections) {
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void c(int id, Object item) {
        notifyBarcodeFound(id, (x0.a_2) item);
    }

    /**
     * Called when the item in the screen has new data to be updated.
     */
    @Override
    public void d(w0.a_2.a_3 detections, Object item) {
        updateGraphic(detections, (x0.a_2) item);
    }

    public void notifyBarcodeFound(int id, x0.a_2 item) {
        barcodeGraphic.setId(id);
        listener.onBarcodeDetected(item);
    }

    public void updateGraphic(w0.a_2.a_3 detectionResults, x0.a_2 item) {
        graphicOverlay.add(barcodeGraphic);
        barcodeGraphic.setBarcode(item);
    }

    public interface BarcodeUpdateListener {
        /**
         * Called when barcode item is detected and being tracked.
         */
        void onBarcodeDetected(x0.a_2 barcode);
    }
}

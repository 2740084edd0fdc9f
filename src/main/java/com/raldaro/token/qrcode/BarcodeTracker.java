/*
 * Follows one barcode through its lifetime in the vision pipeline and links it to its graphic and
 * to the hosting activity. A new item is only reported to the listener. Each update adds the
 * graphic to the overlay and hands it the latest barcode. When the barcode goes missing, or
 * tracking ends, the graphic is removed. The listener is the context given to the constructor.
 */
package com.raldaro.token.qrcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.raldaro.token.qrcode.camera.GraphicOverlay;

public class BarcodeTracker extends Tracker {
 private GraphicOverlay graphicOverlay;
    private BarcodeGraphic barcodeGraphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay barcodeOverlay, BarcodeGraphic barcodeGraphic, Context context) {

        this.graphicOverlay = barcodeOverlay;
        this.barcodeGraphic = barcodeGraphic;

        // A context that does not implement the listener fails at construction, so the factory
        // must be given the activity rather than the application context.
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
    public void onDone() {
        graphicOverlay.remove(barcodeGraphic);
    }

    /**
     * Removes the graphic annotation from the overlay.
     */
    @Override
    public void onMissing(Detector.Detections detections) {
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void onNewItem(int id, Object item) {
        // Only reports the barcode; nothing is drawn until the first onUpdate adds the graphic.
        notifyBarcodeFound(id, (Barcode) item);
    }

    /**
     * Called when the item in the screen has new data to be updated.
     */
    @Override
    public void onUpdate(Detector.Detections detections, Object item) {
        updateGraphic(detections, (Barcode) item);
    }

    public void notifyBarcodeFound(int id, Barcode item) {
        barcodeGraphic.setId(id);
        listener.onBarcodeDetected(item);
    }

    public void updateGraphic(Detector.Detections detectionResults, Barcode item) {
        // Adding on every update is what brings the graphic back after onMissing removed it.
        graphicOverlay.add(barcodeGraphic);
        barcodeGraphic.setBarcode(item);
    }

    public interface BarcodeUpdateListener {
        /**
         * Called when barcode item is detected and being tracked.
         */
        void onBarcodeDetected(Barcode barcode);
    }
}

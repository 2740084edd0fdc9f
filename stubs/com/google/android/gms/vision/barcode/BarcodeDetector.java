package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' barcode detector (its vision API can't be had here): decodes
 * the QR code in each camera frame with ZXing and hands the detections to its processor. Each
 * distinct text keeps one tracking id.
 */
public class BarcodeDetector {
    private final Map<String, Integer> ids = new HashMap<>();
    private MultiProcessor processor;

    /** Sets the processor that receives each frame's detections. */
    public void setProcessor(MultiProcessor processor) {
        this.processor = processor;
    }

    /** Whether the detector can run: ZXing always can. */
    public boolean isOperational() {
        return true;
    }

    /** Decodes one NV21 frame and hands what it holds (maybe nothing) to the processor. */
    public void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<Object> items = new SparseArray<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)));
            // Only QR codes are read, and at most one per frame. Play services' detector reads
            // many formats and every code in the frame.
            Result result = new QRCodeReader().decode(bitmap);
            Integer id = ids.get(result.getText());
            if (id == null) {
                id = ids.size();
                ids.put(result.getText(), id);
            }
            items.put(id, new Barcode(result.getText(), bounds(result.getResultPoints())));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        processor.receiveDetections(new Detector.Detections(items));
    }

    private static Rect bounds(ResultPoint[] points) {
        Rect box = new Rect((int) points[0].getX(), (int) points[0].getY(),
                (int) points[0].getX(), (int) points[0].getY());
        for (ResultPoint point : points) {
            box.union((int) point.getX(), (int) point.getY());
        }
        return box;
    }

    /** Builder. */
    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

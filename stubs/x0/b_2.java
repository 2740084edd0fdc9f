package x0;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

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
public class b_2 {
    private final Map<String, Integer> ids = new HashMap<>();
    private w0.d_2 processor;

    /** Sets the processor that receives each frame's detections. */
    public void e(w0.d_2 processor) {
        this.processor = processor;
    }

    /** Whether the detector can run: ZXing always can. */
    public boolean b() {
        return true;
    }

    /** Decodes one NV21 frame and hands what it holds (maybe nothing) to the processor. */
    public void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<Object> items = new SparseArray<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)));
            Result result = new QRCodeReader().decode(bitmap);
            Integer id = ids.get(result.getText());
            if (id == null) {
                id = ids.size();
                ids.put(result.getText(), id);
            }
            items.put(id, new x0.a_2(result.getText(), bounds(result.getResultPoints())));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        processor.receiveDetections(new w0.a_2.a_3(items));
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
    public static class a_2 {
        public a_2(Context context) {
        }

        public b_2 a() {
            return new b_2();
        }
    }
}

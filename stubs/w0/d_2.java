package w0;

import android.util.SparseArray;

/**
 * Stand-in for Google Play services' multi-processor (its vision API can't be had here): gives
 * each newly detected item a tracker from the factory, reports the item to it on every frame that
 * holds it, and drops the tracker on the first frame without it.
 */
public class d_2 {
    private final b_2 factory;
    private final SparseArray<e_2> trackers = new SparseArray<>();

    private d_2(b_2 factory) {
        this.factory = factory;
    }

    /** Hands one frame's detections to the trackers. */
    public void receiveDetections(w0.a_2.a_3 detections) {
        SparseArray<Object> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            Object item = items.valueAt(i);
            e_2 tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.a(item);
                trackers.put(id, tracker);
                tracker.c(id, item);
            }
            tracker.d(detections, item);
        }

        for (int i = trackers.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(trackers.keyAt(i)) < 0) {
                e_2 tracker = trackers.valueAt(i);
                trackers.removeAt(i);
                tracker.b(detections);
                tracker.a();
            }
        }
    }

    /** Makes the tracker for a newly detected item. */
    public interface b_2 {
        e_2 a(Object initialDetection);
    }

    /** Builder. */
    public static class a_2 {
        private final b_2 factory;

        public a_2(b_2 factory) {
            this.factory = factory;
        }

        public d_2 a() {
            return new d_2(factory);
        }
    }
}

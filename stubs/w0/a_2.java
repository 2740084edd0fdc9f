package w0;

import android.util.SparseArray;

/**
 * Stand-in for Google Play services' vision detector (its vision API can't be had here); only its
 * nested detections class is used.
 */
public class a_2 {

    /** The items detected in one frame, by tracking id. */
    public static class a_3 {
        private final SparseArray<Object> items;

        public a_3(SparseArray<Object> items) {
            this.items = items;
        }

        public SparseArray<Object> getDetectedItems() {
            return items;
        }
    }
}

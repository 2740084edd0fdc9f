package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Google Play services' vision detector (its vision API can't be had here); only its
 * nested detections class is used.
 */
public class Detector {

    /** The items detected in one frame, by tracking id. */
    public static class Detections {
        /**
         * Holds only the items; Play services' Detections also carry frame metadata.
         */
        private final SparseArray<Object> items;

        public Detections(SparseArray<Object> items) {
            this.items = items;
        }

        public SparseArray<Object> getDetectedItems() {
            return items;
        }
    }
}

package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Google Play services' multi-processor (its vision API can't be had here): gives
 * each newly detected item a tracker from the factory, reports the item to it on every frame that
 * holds it, and drops the tracker on the first frame without it.
 */
public class MultiProcessor {
    private final Factory factory;
    private final SparseArray<Tracker> trackers = new SparseArray<>();

    private MultiProcessor(Factory factory) {
        this.factory = factory;
    }

    /** Hands one frame's detections to the trackers. */
    public void receiveDetections(Detector.Detections detections) {
        SparseArray<Object> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            Object item = items.valueAt(i);
            Tracker tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            tracker.onUpdate(detections, item);
        }

        // A tracker gets onMissing and then onDone on the first frame that lacks its id. Play
        // services' MultiProcessor calls onDone only after several frames in a row are missing.
        for (int i = trackers.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(trackers.keyAt(i)) < 0) {
                Tracker tracker = trackers.valueAt(i);
                trackers.removeAt(i);
                tracker.onMissing(detections);
                tracker.onDone();
            }
        }
    }

    /** Makes the tracker for a newly detected item. */
    public interface Factory {
        Tracker create(Object initialDetection);
    }

    /** Builder. */
    public static class Builder {
        private final Factory factory;

        public Builder(Factory factory) {
            this.factory = factory;
        }

        public MultiProcessor build() {
            return new MultiProcessor(factory);
        }
    }
}

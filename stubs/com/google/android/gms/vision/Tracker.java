package com.google.android.gms.vision;

/**
 * Stand-in for Google Play services' vision tracker (its vision API can't be had here): follows
 * one detected item while the multi-processor reports it.
 */
public class Tracker {

    /** The item is gone for good. */
    public void onDone() {
    }

    /** The item is missing from this frame's detections. */
    public void onMissing(Detector.Detections detections) {
    }

    /** The item is first detected, under this tracking id. */
    public void onNewItem(int id, Object item) {
    }

    /** The item is in this frame's detections. */
    public void onUpdate(Detector.Detections detections, Object item) {
    }
}

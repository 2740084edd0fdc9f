package w0;

/**
 * Stand-in for Google Play services' vision tracker (its vision API can't be had here): follows
 * one detected item while the multi-processor reports it.
 */
public class e_2 {

    /** The item is gone for good. */
    public void a() {
    }

    /** The item is missing from this frame's detections. */
    public void b(a_2.a_3 detections) {
    }

    /** The item is first detected, under this tracking id. */
    public void c(int id, Object item) {
    }

    /** The item is in this frame's detections. */
    public void d(a_2.a_3 detections, Object item) {
    }
}

/*
 * Keeps a set of graphics that any thread may add or remove, and draws them on the UI thread in
 * insertion order; every access to the set locks it. setPreviewSize records the camera frame size.
 * Each graphic maps its frame coordinates to view pixels through the ratio of view size to preview
 * size.
 */
package com.raldaro.token.qrcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Draws graphics over the camera preview. A graphic gives its position in preview frame
 * coordinates; translateX and translateY scale them to this view.
 */
public class GraphicOverlay extends View {

    /**
     * LinkedHashSet keeps insertion order, which is the drawing order.
     */
    private final Set<Graphic> graphics = new LinkedHashSet<>();
    private int previewWidth;
    private int previewHeight;

    /**
     * Something drawn on the overlay, such as the box around a detected barcode.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic in view coordinates.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Maps an x coordinate of the preview frame to the view.
         */
        public float translateX(float x) {
            return x * overlay.getWidthScaleFactor();
        }

        /**
         * Maps a y coordinate of the preview frame to the view.
         */
        public float translateY(float y) {
            return y * overlay.getHeightScaleFactor();
        }

        /**
         * Redraws the overlay; may be called from any thread.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the graphic once; adding it again changes nothing.
     */
    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        // The redraw is posted outside the lock and runs later on the UI thread.
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (graphics) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * A copy of the graphics, in the order they were added. The caller names their type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Graphic> List<T> getGraphics() {
        synchronized (graphics) {
            // The double cast compiles for any T; a wrong T fails with ClassCastException only
            // where the caller uses an element.
            return new ArrayList<>((Set<T>) (Set<?>) graphics);
        }
    }

    /**
     * Sets the size of the camera preview frames, which the graphics' coordinates refer to.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        postInvalidate();
    }

    public float getWidthScaleFactor() {
        // A 1080-pixel-wide view over 480-pixel frames scales by 2.25, so x = 100 maps to 225.
        // Before setPreviewSize the divisor is 0 and the result is Infinity, or NaN for a
        // zero-width view.
        return (float) getWidth() / previewWidth;
    }

    public float getHeightScaleFactor() {
        return (float) getHeight() / previewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            // draw runs while the lock is held. The lock is reentrant, so a graphic that adds or
            // removes graphics from inside draw changes the set mid-loop and throws
            // ConcurrentModificationException.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}

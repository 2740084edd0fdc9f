/*
 * Starts a camera source on an owned SurfaceView once two things have happened, in either order:
 * start was called and the surface was created. startIfReady is the single place that checks both
 * flags. It starts the camera, passes the preview size to the overlay and requests a new layout,
 * which fits the children to that size. release forgets the source, so layout falls back to the
 * full view.
 */
package com.raldaro.token.qrcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView and lays out its children (the surface and the
 * graphic overlay) at the preview's aspect ratio. The camera starts once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera source on the preview surface, now or as soon as the surface is created,
     * and tells the overlay the preview size.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            Size size = cameraSource.getPreviewSize();
            overlay.setPreviewSize(size.getWidth(), size.getHeight());
            // The flag is cleared only after a successful start: if start throws, the request
            // stays and the next surfaceCreated tries again.
            startRequested = false;
            // The preview size is known only now, so the layout is redone to apply it.
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("DefenderQRCode", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes; a later start waits for the next surfaceCreated.
            surfaceAvailable = false;
        }
    }

    /**
     * Each child fills the largest area of the preview's aspect ratio that fits, from the top
     * left; before the preview size is known, the whole view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        if (size != null) {
            // Aspect ratios are compared by cross-multiplying, which keeps the math in integers. A
            // 2000x1000 view with a 640x480 preview is wider, so width becomes 1000*640/480 =
            // 1333. A 1080x1920 view with a 480x640 preview gets height 1080*640/480 = 1440.
            if (width * size.getHeight() > height * size.getWidth()) {
                width = height * size.getWidth() / size.getHeight();
            } else {
                height = width * size.getHeight() / size.getWidth();
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
    }
}

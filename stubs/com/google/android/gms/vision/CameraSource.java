package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for Google Play services' camera source (its vision API can't be had here): runs the
 * device camera (android.hardware.Camera) with the settings from its builder, shows its preview
 * and hands each preview frame (NV21) to the barcode detector.
 */
public class CameraSource {
    private final BarcodeDetector detector;
    private int facing;
    private int requestedWidth;
    private int requestedHeight;
    private float requestedFps;
    private String focusMode;
    private String flashMode;
    private Camera camera;
    private Size previewSize;

    private CameraSource(BarcodeDetector detector) {
        this.detector = detector;
    }

    /**
     * Opens the camera facing the requested way, shows its preview on the holder and starts
     * handing the frames to the detector.
     */
    public void start(SurfaceHolder holder) throws IOException {
        camera = Camera.open(cameraId());
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(candidate.width - requestedWidth) + Math.abs(candidate.height - requestedHeight)
                    < Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)) {
                size = candidate;
            }
        }
        parameters.setPreviewSize(size.width, size.height);
        previewSize = new Size(size.width, size.height);

        int fps = (int) (requestedFps * 1000);
        int[] range = parameters.getSupportedPreviewFpsRange().get(0);
        for (int[] candidate : parameters.getSupportedPreviewFpsRange()) {
            if (Math.abs(candidate[0] - fps) + Math.abs(candidate[1] - fps)
                    < Math.abs(range[0] - fps) + Math.abs(range[1] - fps)) {
                range = candidate;
            }
        }
        parameters.setPreviewFpsRange(range[0], range[1]);

        if (supports(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);

        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Each frame is decoded here, inside the preview callback, on the thread that
                // opened the camera, with no callback buffers. Play services' CameraSource instead
                // passes frames to a separate detection thread and skips those that arrive while
                // it is busy.
                detector.receiveFrame(data, previewSize.getWidth(), previewSize.getHeight());
            }
        });
        camera.startPreview();
    }

    /** Stops the preview and closes the camera; start opens it again. */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The size of the preview frames; null before the first start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Releases the camera. */
    public void release() {
        // Only the camera is released here. Play services' release also releases the underlying
        // detector.
        stop();
    }

    /** Zooms in or out by a pinch's scale factor, if the camera zooms. */
    public void doZoom(float scale) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int maxZoom = parameters.getMaxZoom();
        int zoom = parameters.getZoom() + Math.round((scale - 1) * maxZoom);
        parameters.setZoom(Math.max(0, Math.min(zoom, maxZoom)));
        camera.setParameters(parameters);
    }

    private int cameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        throw new IOException("No camera with facing " + facing);
    }

    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    /** Builder. */
    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, BarcodeDetector detector) {
            source = new CameraSource(detector);
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        /** The preview size wanted; the camera's closest one is used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        /** The frame rate wanted; the camera's closest range is used. */
        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, or null to leave the camera's. */
        public Builder setFocusMode(String focusMode) {
            source.focusMode = focusMode;
            return this;
        }

        /** A Camera.Parameters flash mode, or null to leave the camera's. */
        public Builder setFlashMode(String flashMode) {
            source.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}

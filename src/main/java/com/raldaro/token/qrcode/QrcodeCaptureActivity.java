/*
 * Full-screen camera scanner that returns one barcode to the activity that started it. onCreate
 * inflates the layout, then either builds the camera source at once or asks for camera permission;
 * onRequestPermissionsResult builds it later if access is granted. onResume starts the preview,
 * onPause stops it and onDestroy releases everything. A result comes either from a tracker
 * reporting its first detection (onBarcodeDetected) or from the user tapping a barcode
 * (handleTap). Both put the Barcode under the "Barcode" extra with SUCCESS and finish. Pinch zoom
 * is applied once, when the gesture ends.
 */
package com.raldaro.token.qrcode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.raldaro.token.R;
import com.raldaro.token.android.ui.BaseActivity;
import com.raldaro.token.qrcode.camera.CameraSourcePreview;
import com.raldaro.token.qrcode.camera.GraphicOverlay;

import java.io.IOException;
import java.util.List;

public final class QrcodeCaptureActivity extends BaseActivity implements
        BarcodeTracker.BarcodeUpdateListener {

    /**
     * Null until createCameraSource runs, and reset to null after a failed start or a release;
     * every use checks for null first.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Creates the barcode detector and the camera source.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // Passes the activity, not the application context, because BarcodeTracker casts it to
        // BarcodeUpdateListener and throws otherwise.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder(barcodeFactory).build());

        // When the detector is not operational the code only logs and checks storage; the camera
        // source is still built below either way.
        if (!barcodeDetector.isOperational()) {
            Log.w("DefenderQRCode", "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast, so a non-null
            // result means the low-storage condition is in effect right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("DefenderQRCode", getString(R.string.low_storage_error));
            }
        }

        // The preview size and frame rate are requests; a null focus or flash mode leaves that
        // camera setting unchanged.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(24.0f).setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    /**
     * Restores the activity.
     * @param savedInstanceState - bundle containing saved current state
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setupLayout(R.layout.barcode_capture);

            super.onCreate(savedInstanceState);

            preview = findViewById(R.id.preview);
            graphicOverlay = findViewById(R.id.graphicOverlay);

            // read parameters from the intent used to launch the activity.
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", true);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

            // Check for the camera permission before accessing the camera.  If the
            // permission is not granted yet, request permission.
            int rc = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            // On denial cameraSource stays null, so startCameraSource in onResume does nothing
            // until the permission result builds it.
            if (rc == PackageManager.PERMISSION_GRANTED) {
                createCameraSource(autoFocus, useFlash);
            } else {
                requestCameraPermission();
            }

            // onTouchEvent calls both detectors without a null check, so they must be created
            // here.
            gestureDetector = new GestureDetector(this, new CaptureGestureListener());
            scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        } catch (Exception e) {
            // Any exception during setup is only logged and the activity stays open.
            Log.w("DefenderQRCode", e.toString());
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w("DefenderQRCode", "Camera permission is not granted. Requesting permission");
        try {
            final String[] permissions = new String[]{Manifest.permission.CAMERA};

            // With no rationale to show, the request goes out at once; request code 2 must match
            // the check in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, permissions, 2);
                return;
            }

            final Activity thisActivity = this;

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(thisActivity, permissions,
                            2);
                }
            };

            // A tap anywhere on topLayout, or on the snackbar's OK action, issues the same request
            // again.
            findViewById(R.id.topLayout).setOnClickListener(listener);
            Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, listener)
                    .show();
        } catch (Exception e) {
            Log.w("DefenderQRCode", e.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called before the OR, so each always sees the event; super handles it
        // only when neither did.
        boolean scaled = scaleDetector.onTouchEvent(e);
        boolean gestured = gestureDetector.onTouchEvent(e);
        return scaled || gestured || super.onTouchEvent(e);
    }

    /**
     * Starts the camera source, if it exists.
     */
    private void startCameraSource() {

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The Play services error dialog (request code 9001) is shown, but the camera start below
        // is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("DefenderQRCode", "Unable to start camera source.", e);
                // Releasing and nulling after a failed start means later resumes skip the camera
                // instead of retrying it.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private boolean handleTap(float rawX, float rawY) {
        float closestDistance = Float.MAX_VALUE;
        Barcode best = null;

        int[] location = new int[2];

        graphicOverlay.getLocationOnScreen(location);

        // Converts the tap to the detector's frame: subtract the overlay's screen origin, then
        // divide by the scale factor. For example, rawX 500 with the overlay at x 100 and a width
        // factor 2.0 gives x = 200.
        float x = (rawX - location[0]) / graphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / graphicOverlay.getHeightScaleFactor();

        List<BarcodeGraphic> barcodes = graphicOverlay.getGraphics();

        for (BarcodeGraphic graphic : barcodes) {
            Barcode barcode = graphic.getBarcode();
            // A box that contains the tap wins at once; otherwise the nearest centre wins. For
            // example, offsets (30, 40) give 2500 and (10, 10) give 200, so the second barcode is
            // chosen.
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                best = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            float distance = (dx * dx) + (dy * dy);  // actually squared distance
            if (distance < closestDistance) {
                closestDistance = distance;
                best = barcode;
            }
        }

        if (best != null) {
            Intent data = new Intent();
            data.putExtra("Barcode", best);
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
            return true;
        }
        // Returning false lets onSingleTapConfirmed fall back to the default handler.
        return false;
    }

    private void stopCameraSource() {
        try {
            // The preview is stopped before it is released, and then the camera source is
            // released; any exception is only printed, so onDestroy always completes.
            if (preview != null) {
                preview.stop();
                preview.release();
            }
            if (cameraSource != null) {
                cameraSource.release();
                cameraSource = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the detected barcode to the caller and closes the activity.
     *
     * @param barcode - the barcode that was detected.
     */

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    protected void onDestroy() {
        super.onDestroy();
        stopCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the preview; the camera source is kept, so onResume can start it again.
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != 2) {
            Log.d("DefenderQRCode", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The permission dialog pauses this activity, so onResume runs after this and starts the
        // newly built source.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("DefenderQRCode", "Camera permission granted - initialize the camera source");
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", true);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        // Reached when access is denied or grantResults is empty, which happens when the request
        // is interrupted.
        Log.e("DefenderQRCode", "Permission not granted: results len = " + grantResults.length
                +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // finish without setResult hands the caller RESULT_CANCELED.
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap that hits or nears a barcode returns it; otherwise the default handling
            // applies.
            return handleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false consumes no step, so by onScaleEnd the scale factor spans the whole
            // gesture and zoom is applied only once.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepting every start keeps the detector tracking the pinch until onScaleEnd.
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }
}

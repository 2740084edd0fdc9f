/*
 * Robolectric tests for the QR capture screen. A camera shadow keeps the camera the screen opens
 * and gives it torch and autofocus modes, so tests can feed NV21 preview frames straight into the
 * screen's callback. startGranted grants the camera permission, builds the screen and fires the
 * preview surface's callbacks; only then can frames be decoded, and a frame with a code finishes
 * the screen with a "Barcode" extra. Other tests cover a tap on a drawn barcode graphic, pause and
 * resume, the permission request with code 2, the rationale snackbar, a runtime grant, a refusal,
 * and a pinch with no camera.
 */
package com.raldaro.token.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raldaro.token.R;
import com.raldaro.token.qrcode.camera.CameraSourcePreview;
import com.raldaro.token.qrcode.camera.GraphicOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrcodeCaptureActivityTest.ShadowOpenedCamera.class)
public class QrcodeCaptureActivityTest {

    /**
     * Keeps the camera the screen opens, so a test can hand it preview frames; it has a torch and
     * autofocus.
     */
    @Implements(Camera.class)
    public static class ShadowOpenedCamera extends ShadowCamera {
        /**
         * Static, so it outlives a test; addBackCamera clears it before each one.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open and then widens the supported modes, so the screen's
            // choice of focus and flash can be read back from the parameters.
            opened = ShadowCamera.open(cameraId);
            shadowOf(opened.getParameters()).setSupportedFlashModes(
                    Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            shadowOf(opened.getParameters()).setSupportedFocusModes(
                    Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            return opened;
        }
    }

    @Before
    public void addBackCamera() {
        ShadowOpenedCamera.opened = null;
        // Registers camera id 0 with a default CameraInfo, whose facing value is the back-camera
        // constant, so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Starts the screen with the camera permission and creates the preview surface. */
    private static ActivityController<QrcodeCaptureActivity> startGranted() {
        // Granted before setup so the screen finds the permission already held when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrcodeCaptureActivity> controller =
                Robolectric.buildActivity(QrcodeCaptureActivity.class).setup();
        createSurface(controller.get());
        return controller;
    }

    private static void createSurface(QrcodeCaptureActivity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        // The preview's first child is the SurfaceView it draws into.
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The fake holder never fires its own callbacks, so surfaceCreated is called on each one,
        // and the looper is then idled so any posted camera start runs.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 preview frame, white, showing the QR code of text unless it is null. */
    private static byte[] frame(String text) throws Exception {
        Camera.Size size = ShadowOpenedCamera.opened.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane and then interleaved chroma at half that size; a
        // 640x480 preview, for example, gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 0xFF in every byte makes the luma plane white.
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            // The code is a height-by-height square drawn into the top-left corner, so it needs a
            // preview at least as wide as it is tall.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only luma bytes, at row y * width + x, are set to black.
                        nv21[y * size.width + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private static ActivityController<QrcodeCaptureActivity> buildWithoutPermission(boolean rationale) {
        ActivityController<QrcodeCaptureActivity> controller = Robolectric.buildActivity(QrcodeCaptureActivity.class);
        // The rationale flag must be set before setup, since the screen decides during creation
        // whether to show it.
        shadowOf(controller.get().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        return controller.setup();
    }

    @Test
    public void frameWithCodeReturnsItsText() throws Exception {
        QrcodeCaptureActivity activity = startGranted().get();
        // Hands the frame to the preview callback the screen registered on the camera.
        shadowOf(ShadowOpenedCamera.opened).invokePreviewCallback(frame("otpauth-seed-123"));

        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        // The decoded barcode comes back as the "Barcode" extra of the result intent.
        Barcode barcode = (Barcode) shadowOf(activity).getResultIntent().getExtras().get("Barcode");
        assertEquals("otpauth-seed-123", barcode.rawValue);
    }

    @Test
    public void frameWithoutCodeReturnsNothing() throws Exception {
        QrcodeCaptureActivity activity = startGranted().get();
        shadowOf(ShadowOpenedCamera.opened).invokePreviewCallback(frame(null));

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void tapOnShownCodeReturnsIt() {
        QrcodeCaptureActivity activity = startGranted().get();
        GraphicOverlay overlay = activity.findViewById(R.id.graphicOverlay);
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        graphic.setBarcode(new Barcode("tapped", new Rect(100, 100, 200, 200)));
        overlay.add(graphic);

        int[] location = new int[2];
        overlay.getLocationOnScreen(location);
        // translateX and translateY map the box centre (150, 150) into overlay coordinates, and
        // the overlay's screen position turns them into raw screen coordinates for the events.
        float x = location[0] + graphic.translateX(150);
        float y = location[1] + graphic.translateY(150);
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down at the same point makes a tap; idling for a second lets
        // delayed work from the tap run before the result is checked.
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        Barcode barcode = (Barcode) shadowOf(activity).getResultIntent().getExtras().get("Barcode");
        assertEquals("tapped", barcode.rawValue);
    }

    @Test
    public void cameraRunsAgainAfterPauseAndResume() throws Exception {
        ActivityController<QrcodeCaptureActivity> controller = startGranted();
        // opened is reassigned whenever the screen opens the camera again, so the frame goes to
        // the camera in use after resume.
        controller.pause().resume();
        shadowOf(ShadowOpenedCamera.opened).invokePreviewCallback(frame("after-resume"));

        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutPermissionItIsAsked() {
        QrcodeCaptureActivity activity = buildWithoutPermission(false).get();

        // Without a rationale the screen asks at once, using request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void rationaleSnackbarAsksOnOk() {
        QrcodeCaptureActivity activity = buildWithoutPermission(true).get();
        // Idling lets the snackbar appear; no request is made until its action is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_camera_rationale), text.getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantAtRuntimeKeepsAutofocusAndLeavesTheTorchOff() {
        ActivityController<QrcodeCaptureActivity> controller = buildWithoutPermission(false);
        // the permission dialog pauses the screen, which resumes once it is answered
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The answer is delivered by hand, with the same request code 2 the screen used.
        controller.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // The surface is created only after resume, so the camera starts on the surface as it
        // would after a real grant.
        createSurface(controller.get());

        Camera.Parameters parameters = ShadowOpenedCamera.opened.getParameters();
        // Continuous-picture focus must be chosen from the supported modes, while the torch stays
        // off even though the camera supports it.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
    }

    /** A touch by pointers at the given x positions, all at y 500. */
    private static MotionEvent touch(int action, float... xs) {
        // Each pointer gets id i, its x from xs and a fixed y of 500.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments set meta state 0, button state 0, x and y precision 1, and device
        // id, edge flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchWithoutCameraIsIgnored() {
        QrcodeCaptureActivity activity = buildWithoutPermission(false).get();
        // Places pointer index 1 in the action's pointer-index bits, so POINTER_DOWN or POINTER_UP
        // joined with it refers to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 400, 500));
        // The two fingers spread from 100 pixels apart to 700, which is a pinch gesture; with no
        // camera open it must neither throw nor finish the screen.
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 800));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 100, 800));

        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusalShowsDialogWhoseOkCloses() {
        QrcodeCaptureActivity activity = buildWithoutPermission(false).get();
        // A denial delivered with request code 2 shows a dialog, and its positive button finishes
        // the screen.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

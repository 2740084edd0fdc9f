/*
 * Builds activation data the way an issuer would and feeds it to ActivationActivity the way a
 * scanned QR code arrives. Tests can then run the real activation path.
 */
package com.raldaro.token;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.vision.barcode.Barcode;
import com.raldaro.token.android.ui.ActivationActivity;

import java.nio.ByteBuffer;

import app.sdk.Base64Codec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Activation codes as a token issuer makes them, and activation as a user runs it.
 */
public final class TestTokens {
    /** RFC 4226's test secret; its HOTP codes for counters 1, 2, 3 follow. */
    public static final byte[] RFC_SECRET = "12345678901234567890".getBytes();
    public static final String[] RFC_CODES = {"287082", "359152", "969429"};

    /**
     * OATH activation data (type 26) with the RFC secret and counter 0; typeFlags 0x2000 gives 6
     * digits, 0 gives 8. A notification id is appended as "{id}LL".
     */
    public static byte[] oathData(int typeFlags, int serial, String notificationId) {
        // The 39 bytes are: 8 secret bytes, the type word, one byte 12, the other 12 secret bytes,
        // a 4-byte counter of 0, 7 zero bytes, platform byte 1 and the serial. An ASCII id of 36
        // characters fills the 40 extra bytes exactly. A shorter id leaves trailing zeros, and a
        // longer one throws BufferOverflowException.
        ByteBuffer data = ByteBuffer.allocate(39 + (notificationId != null ? 40 : 0));
        // typeFlags 0x2000 gives type word 0x201A, and typeFlags 0 gives 0x001A.
        data.put(RFC_SECRET, 0, 8).putShort((short) (typeFlags | 26)).put((byte) 12);
        data.put(RFC_SECRET, 8, 12).putInt(0).put(new byte[7]).put((byte) 1).putInt(serial);
        if (notificationId != null) {
            data.put(("{" + notificationId + "}LL").getBytes());
        }
        return data.array();
    }

    public static String code(byte[] data) {
        return Base64Codec.encode(data);
    }

    /** Opens the activation screen, taps Scan and hands back the scanned text as the capture screen does. */
    public static ActivationActivity activate(String scannedText) {
        // a phone has an ANDROID_ID, the device id that tokens are bound to; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        activation.findViewById(R.id.scanButton).performClick();
        Intent capture = shadowOf(activation).getNextStartedActivity();
        Intent result = new Intent().putExtra("Barcode", new Barcode(scannedText, new Rect(0, 0, 10, 10)));
        // Result code 0 with the Barcode extra is what onActivityResult accepts, and the result is
        // returned under the request code that started the capture intent.
        shadowOf(activation).receiveResult(capture, 0, result);
        shadowOf(Looper.getMainLooper()).idle();
        return activation;
    }
}

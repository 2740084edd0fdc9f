/*
 * Turns token blobs into single-line Base64 text and back with android.util.Base64. Text outside
 * the standard alphabet is refused before decoding, so bad input becomes null.
 */
package app.sdk;

import android.util.Base64;

/**
 * Base64 text of the stored token blobs, without line breaks.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // null for null or undecodable input
    public static byte[] decode(String text) {
        // android.util.Base64 skips characters outside its alphabet, so those are refused first
        // (java.util.Base64 would be strict but needs API 26)
        if (text == null || !text.matches("[A-Za-z0-9+/]*={0,2}")) {
            return null;
        }
        // Text the pattern accepts can still have an impossible length, such as five characters;
        // the decoder's IllegalArgumentException then becomes null.
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

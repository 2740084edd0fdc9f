/*
 * Forwards debug text to one static SdkListener set by the app and drops it while none is set.
 * hexDump renders bytes as lowercase two-digit hex before logging.
 */
package app.sdk;

import support.SdkListener;

/**
 * Debug logging of the token library; nothing is logged until the app sets a listener.
 */
public class TokenCodec {
    private static SdkListener listener;

    public static void setLogger(SdkListener value) {
        listener = value;
    }

    public static void logDebug(String message) {
        if (listener != null) {
            listener.log(message);
        }
    }

    // logs the hex of the first length bytes
    public static void hexDump(byte[] bytes, int length) {
        // The string is built even when no listener is set, and a length beyond bytes.length
        // throws ArrayIndexOutOfBoundsException.
        StringBuilder s = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            s.append(toHexPadded(bytes[i] & 0xFF, 2));
        }
        logDebug(s.toString());
    }

    // hex of value, zero-padded to width characters
    public static String toHexPadded(int value, int width) {
        // Never truncates: toHexPadded(255, 4) gives 00ff, while a negative value yields all eight
        // hex digits.
        StringBuilder s = new StringBuilder(Integer.toHexString(value));
        while (s.length() < width) {
            s.insert(0, '0');
        }
        return s.toString();
    }
}

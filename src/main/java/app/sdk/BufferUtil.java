/*
 * Holds one shared instance that carries a fixed initialization vector and a two-digit lookup
 * table. Static helpers swap a single process-wide password buffer, turn strings into bytes and
 * zero buffers. swapPassword returns the previous value, so a caller can put it back afterwards.
 */
package app.sdk;

import java.util.Arrays;

/**
 * Shared constants of the token library and small helpers for password buffers.
 */
public class BufferUtil {
    private static final BufferUtil instance = new BufferUtil();

    // password of the blob being encrypted, see swapPassword
    private static byte[] password;

    private final byte[] initVector = {
            (byte) 0x5A, (byte) 0x0C, (byte) 0x93, (byte) 0x47, (byte) 0xE1, (byte) 0x2B, (byte) 0x76, (byte) 0xD8,
            (byte) 0x3F, (byte) 0xA4, (byte) 0x61, (byte) 0x1E, (byte) 0xC9, (byte) 0x85, (byte) 0x0B, (byte) 0xF2
    };

    private final byte[] digitTable = buildDigitTable();

    public static BufferUtil getInstance() {
        return instance;
    }

    /**
     * Returns the shared array itself, not a copy, so a write through it changes it for every
     * caller; the three digit-table getters likewise all return one array.
     */
    public byte[] getInitVector() {
        return initVector;
    }

    public byte[] getDigitTable() {
        return digitTable;
    }

    public byte[] getChallengeDigitTable() {
        return digitTable;
    }

    public byte[] getSyncDigitTable() {
        return digitTable;
    }

    // the two digits for byte value b are at b and b + 256
    private static byte[] buildDigitTable() {
        byte[] table = new byte[512];
        for (int b = 0; b < 256; b++) {
            // For b = 237 the table holds '3' at 237 and '7' at 493; the hundreds digit is dropped
            // by b % 100.
            table[b] = (byte) ('0' + (b % 100) / 10);
            table[b + 256] = (byte) ('0' + b % 10);
        }
        return table;
    }

    // keeps the given password and returns the one it replaces
    public static byte[] swapPassword(byte[] value) {
        byte[] old = password;
        password = value;
        return old;
    }

    public static byte[] toBytes(String value) {
        // Uses the platform's default charset.
        return value != null ? value.getBytes() : null;
    }

    public static void clear(byte[] buf) {
        if (buf != null) {
            Arrays.fill(buf, (byte) 0);
        }
    }
}

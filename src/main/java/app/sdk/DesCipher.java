/*
 * Runs one 8-byte block of single DES in ECB mode with no padding and overwrites the 8 bytes at
 * off with the result. The key is read as the 8 bytes at keyOff, and packBlock prepares such a key
 * by setting each byte's parity bit.
 */
package app.sdk;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on one 8-byte block, in place.
 */
public class DesCipher {

    public static void encryptBlock(byte[] data, short off, byte[] key, short keyOff) {
        run(Cipher.ENCRYPT_MODE, data, off, key, keyOff);
    }

    public static void decryptBlock(byte[] data, short off, byte[] key, short keyOff) {
        run(Cipher.DECRYPT_MODE, data, off, key, keyOff);
    }

    // 8 bytes to a DES key: the low bit of each byte gives it odd parity
    public static void packBlock(byte[] src, short srcOff, byte[] dst, short dstOff) {
        for (int i = 0; i < 8; i++) {
            int b = src[srcOff + i] & 0xFE;
            // For example, 0x12 has two set bits above bit 0 and becomes 0x13, while 0x0E has
            // three and stays 0x0E.
            dst[dstOff + i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }

    private static void run(int mode, byte[] data, short off, byte[] key, short keyOff) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, keyOff, 8, "DES"));
            cipher.doFinal(data, off, 8, data, off);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

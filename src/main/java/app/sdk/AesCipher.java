/*
 * Encrypts whole buffers with AES in ECB mode and no padding. setKey must come first: it stores a
 * key spec built from the first length key bytes. Each encrypt call then builds a fresh Cipher
 * from that key.
 */
package app.sdk;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 encryption of whole buffers, block by block (ECB).
 */
public class AesCipher {
    private SecretKeySpec key;

    // mode is the caller's; only encryption is done
    public void setKey(byte[] value, int length, int mode) {
        // A 16-byte key gives AES-128; 24 or 32 bytes would select AES-192 or AES-256 with the
        // same code.
        key = new SecretKeySpec(value, 0, length, "AES");
    }

    // in.length must be a multiple of 16
    public void encrypt(byte[] in, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The ciphertext is exactly in.length bytes, written from index 0, so out must be at
            // least that long.
            cipher.doFinal(in, 0, in.length, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

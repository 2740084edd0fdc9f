/*
 * Hashes data with SHA-256 and keeps the first 16 of its 32 bytes. Each call gets a new
 * MessageDigest, so an instance holds no state.
 */
package app.sdk;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 16-byte digest: the first half of SHA-256.
 */
public class SnkCipher {

    public byte[] digest(byte[] data) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

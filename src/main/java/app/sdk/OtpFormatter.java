/*
 * Computes a counter-based one-time code. The counter is written as 8 big-endian bytes and signed
 * with HMAC-SHA1 under the key. The hash is truncated to a 31-bit number and reduced to the
 * requested digit count. A Luhn check digit is added on request, and the result is left-padded
 * with zeros.
 */
package app.sdk;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP values as RFC 4226 defines them (HMAC-SHA1).
 */
public class OtpFormatter {

    // dynamic truncation unless 0 <= truncationOffset < hash.length - 4
    public static String format(byte[] key, long counter, int digits, boolean addChecksum, int truncationOffset) {
        byte[] text = new byte[8];
        for (int i = 7; i >= 0; i--) {
            text[i] = (byte) counter;
            counter >>>= 8;
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            hash = mac.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        int offset = hash[hash.length - 1] & 0x0F;
        if (truncationOffset >= 0 && truncationOffset < hash.length - 4) {
            offset = truncationOffset;
        }
        // Masking the first byte with 0x7F keeps binary non-negative, so the modulo below never
        // yields a negative code.
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);

        long power = 1;
        for (int i = 0; i < digits; i++) {
            power *= 10;
        }
        // For example, binary 1094287082 gives 94287082 for 8 digits and 287082 for 6.
        long otp = binary % power;
        int length = digits;
        if (addChecksum) {
            // For 287082 with 6 digits the Luhn total is 4+8+0+7+7+2 = 28, so the check digit is 2
            // and the result is 2870822.
            otp = otp * 10 + checkDigit(otp, digits);
            length++;
        }

        StringBuilder result = new StringBuilder(Long.toString(otp));
        // A short remainder such as 12345 for 6 digits becomes 012345.
        while (result.length() < length) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    // Luhn check digit over the given number of digits; the rightmost one is doubled
    private static int checkDigit(long num, int digits) {
        boolean doubled = true;
        int total = 0;
        for (int i = 0; i < digits; i++) {
            int d = (int) (num % 10);
            num /= 10;
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            total += d;
            doubled = !doubled;
        }
        return (10 - total % 10) % 10;
    }
}

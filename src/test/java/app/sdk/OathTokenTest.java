/*
 * Drives OathToken through activation and code generation. activate checks that setData returns 0
 * and sets the secret, and next asks for a code with no challenge. data builds activation records
 * field by field, while TestTokens.oathData builds OATH records from the RFC 4226 secret. This
 * lets results be compared with the RFC codes, and a token's codes with those of its encrypted
 * copy.
 */
package app.sdk;

import static com.raldaro.token.TestTokens.RFC_CODES;
import static com.raldaro.token.TestTokens.oathData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class OathTokenTest {
    // the app passes TokenManager.specialChars
    private static final String PASS = "!@#$%^&*()";

    // activation data: 8 key bytes, type word, type-specific bytes, platform byte, serial int
    private static byte[] data(int typeWord, byte[] body) {
        // The record is 8 + 2 + body + 1 + 4 bytes, so an empty body gives 15 bytes with serial
        // 4242 in the last four.
        return ByteBuffer.allocate(15 + body.length).put("12345678".getBytes())
                .putShort((short) typeWord).put(body).put((byte) 1).putInt(4242).array();
    }

    private static OathToken activate(byte[] data) {
        OathToken token = new OathToken();
        assertEquals(0, token.setData(data));
        token.setSecret(PASS);
        return token;
    }

    private static String next(OathToken token) {
        StringBuffer sb = new StringBuffer();
        // Each call is expected to yield a new code, and the tests below rely on that.
        assertEquals(0, token.generateResponse(PASS, sb, null));
        return sb.toString();
    }

    @Test
    public void oathTokenGivesRfc4226Codes() {
        OathToken six = activate(oathData(0x2000, 4242, null));
        assertEquals(RFC_CODES[0], next(six));
        assertEquals(RFC_CODES[1], next(six));
        assertEquals(RFC_CODES[2], next(six));

        OathToken eight = activate(oathData(0, 4242, null));
        // The eight-digit codes end in the six-digit ones, 287082 and 359152, for the same
        // counters.
        assertEquals("94287082", next(eight));
        assertEquals("37359152", next(eight));
    }

    @Test
    public void syncTokenCopiedThroughBlobGoesOnLikeTheOriginal() {
        OathToken token = activate(data(0x2012, new byte[0]));
        String first = next(token);
        assertTrue(first.matches("\\d{6}"));

        OathToken blob = OathToken.encryptBlob(token, "device-id".getBytes());
        OathToken copy = new OathToken();
        // decryptWith takes the blob's serial and data bytes, and 0 means they opened into a
        // usable token.
        assertEquals(0, copy.decryptWith(blob.getSerial().getBytes(), blob.getDataBytes()));

        String second = next(token);
        assertNotEquals(first, second);
        // From here on, the original and the copy produce the same sequence, code for code.
        assertEquals(second, next(copy));
        assertEquals(next(token), next(copy));

        // the encrypted blob itself goes on from where it was made
        assertEquals(second, next(blob));
        assertNotEquals(second, next(blob));
    }

    @Test
    public void syncCodeKeepsTheStoredKeyAndShowsItNowhere() {
        OathToken token = activate(data(0x2012, new byte[0]));
        // Bytes 7 to 22 of the stored data are captured, then compared again after two codes to
        // show that generation leaves them unchanged.
        byte[] key = Arrays.copyOfRange(token.getDataBytes(), 7, 23);
        next(token);
        next(token);
        assertArrayEquals(key, Arrays.copyOfRange(token.getDataBytes(), 7, 23));
        // "12345678" in hex
        assertFalse(token.statusMessage.contains("3132333435363738"));
    }

    @Test
    public void aesAnd3desTokensGiveCodesAndChallengeTokensAnswerTheirChallenge() {
        for (int type : new int[] {0x2014, 0x0016}) {
            OathToken token = activate(data(type, "ABCDEFGH".getBytes()));
            String first = next(token);
            assertTrue(first.matches(type == 0x2014 ? "\\d{6}" : "\\d{8}"));
            assertNotEquals(first, next(token));
        }
        for (int type : new int[] {0x2011, 0x2013, 0x2015}) {
            OathToken token = activate(data(type, type == 0x2011 ? new byte[0] : "ABCDEFGH".getBytes()));
            StringBuffer answer = new StringBuffer();
            StringBuffer again = new StringBuffer();
            // The same challenge answered twice must give the same six digits, so answers do not
            // advance with use.
            assertEquals(0, token.generateResponse(PASS, answer, "4711"));
            assertEquals(0, token.generateResponse(PASS, again, "4711"));
            assertTrue(answer.toString().matches("\\d{6}"));
            assertEquals(answer.toString(), again.toString());
        }
    }

    @Test
    public void setDataRefusesBadActivationData() {
        // deadline 0 (the epoch) and pin 0 after the type word
        assertEquals(13, new OathToken().setData(data(0x1012, new byte[8])));
        // A record with type word 5 and an empty body, and one with 0x201A and a one-byte body,
        // are both refused with 9.
        assertEquals(9, new OathToken().setData(data(5, new byte[0])));
        assertEquals(9, new OathToken().setData(data(0x201A, new byte[] {60})));
    }

    @Test
    public void blobDecryptedWithWrongSerialFailsMagicCheck() {
        OathToken token = activate(data(0x2012, new byte[0]));
        OathToken blob = OathToken.encryptBlob(token, "device-id".getBytes());
        // A serial other than the blob's own yields the result 2 rather than an exception.
        assertEquals(2, new OathToken().decryptWith("9999999999".getBytes(), blob.getDataBytes()));
    }
}

/*
 * Implements a software one-time-password token whose whole state sits in a fixed 160-byte buffer,
 * which the inner TokenBuffer reads and writes at fixed offsets. setData parses a provisioning
 * blob into that buffer, and setSecret binds it to a password. generateResponse turns it into a
 * code driven by a counter, a time step or a challenge, using AES, DES-style passes or
 * OtpFormatter according to the type byte. The buffer may be held encrypted: encryptWith and
 * decryptWith run a digest-chained XOR stream keyed by the serial and a shared init vector.
 * generateResponse and getTokenType decrypt a temporary copy and work on it, so buffer changes
 * survive only when re-encrypted. A Firebase topic subscription starts when the blob carries a
 * 36-character notification id.
 */
package app.sdk;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import static app.sdk.TokenCodec.hexDump;
import static app.sdk.TokenCodec.logDebug;

public class OathToken {
    private static final Logger LOG = Logger.getLogger(OathToken.class.getName());
    /**
     * Read from the byte right after the key section in setData and carried by copyFrom; it lives
     * outside the 160-byte buffer, so encryption never touches it.
     */
    private byte platformType;
    /**
     * Ten-digit, zero-padded decimal text built by setData; its first 10 bytes key both
     * buildKeyBlock and the encryption stream, so it must hold at least 10 bytes before either
     * runs.
     */
    private String serial;
    /**
     * globalCounter, counter and ticks are snapshots taken from the buffer only at the end of
     * decryptWith; later changes to the buffer do not reach them.
     */
    private int globalCounter;
    private int counter;
    private int ticks;
    private final short headerLength = 0x02;

    private final short keyLength = 0x04;

    private final short blockLength = 0x04;

    // fields which track the state of the  token
    private String notificationId = null;
    /**
     * Diagnostic text replaced by generateSync with counter, global and time, and by setData and
     * generateChallengeResponse when they report an error code.
     */
    public String statusMessage = "";

    // encrypted means the token data is XOR'd with a digest stream
    private boolean encrypted = false;

    /**
     * Sole holder of persistent token state; encryptWith overwrites its bytes in place with
     * ciphertext and decryptWith with plaintext.
     */
    private TokenBuffer tokenData;

    /**
     * Layout of the 160-byte buffer: type short at 2, flags at 4, response length at 5, mode at 6,
     * 64 key bytes from 7, pin at 71, deadline at 100, checksum at 117, 16-byte secret at 119,
     * counter at 139, notified flag at 147, global at 151 and magic at 155. Getters for byte
     * ranges return fresh copies, so edits to those copies reach the buffer only through
     * copyKeyBytes or a setter.
     */
    public class TokenBuffer {
        private byte[] bytes = new byte[160];

        public void reset() {
            fillBytes(bytes, (byte) 0);
        }

        /**
         * Returns the live array, not a copy; decryptWith and encryptWith write straight into it.
         */
        public byte[] getBytes() {
            return bytes;
        }

        public int getNotifiedFlag() {
            return ByteUtils.readInt(bytes, (short)147);
        }

        public int getDeadline() {
            return ByteUtils.readInt(bytes, (short)100);
        }

        public int getCounter() {
            return ByteUtils.readInt(bytes, (short)139);
        }

        public byte[] getKeyBytes() {
            byte[] temp = new byte[64];
            System.arraycopy(bytes, 7, temp, 0, 64);

            return temp;
        }

        public short getMagic() {
            short x = ByteUtils.readShort(bytes, (short)155);
            logDebug("magic=" + x);
            return x;
        }

        public byte[] getSecret() {
            byte[] temp = new byte[16];
            System.arraycopy(bytes, 119, temp, 0, 16);

            return temp;
        }

        public byte getResponseLength() {
            return bytes[5];
        }

        public int getGlobal() {
            return ByteUtils.readInt(bytes, (short)151);
        }

        /**
         * The same four bytes as the global value, taken raw for XOR with the challenge.
         */
        public byte[] getChallengeSeed() {
            byte[] temp = new byte[4];
            System.arraycopy(bytes, 151, temp, 0, 4);

            return temp;
        }

        public short getType() {
            return ByteUtils.readShort(bytes, (short)2);
        }

        public byte getFlags() {
            return bytes[4];
        }

        public void setNotified(int value) {
            ByteUtils.writeInt(value, bytes, (short)147);
        }

        public void setMode(byte value) {
            bytes[6] = value;
        }

        /**
         * Copies the four bytes unconverted; getDeadline reads them back as an int.
         */
        public void setDeadlineFrom(byte[] value, short offset) {
            System.arraycopy(value, offset, bytes, 100, 4);
        }

        public void setCounter(int value) {
            ByteUtils.writeInt(value, bytes, (short)139);
        }

        /**
         * Offset 71 follows directly after the key area, which ends at 70.
         */
        public void setPin(short value) {
            ByteUtils.writeShort(value, bytes, (short)71);
        }

        /**
         * offset is relative to the key area, so offset 0 is buffer index 7; offset plus length
         * above 64 writes into the pin field that follows.
         */
        public void copyKeyBytes(short offset, byte[] value, short offset2, short length) {
            System.arraycopy(value, offset2, bytes, offset + 7, length);
        }

        public void setMagic(short value) {
            ByteUtils.writeShort(value, bytes, (short)155);
        }

        public void setSecret(byte[] value) {
            System.arraycopy(value, 0, bytes, 119, 16);
        }

        public void setChecksum(short value) {
            ByteUtils.writeShort(value, bytes, (short)117);
        }

        public void setResponseLength(byte value) {
            bytes[5] = value;
        }

        public void setGlobal(int value) {
            ByteUtils.writeInt(value, bytes, (short)151);
        }

        public void setType(short value) {
            ByteUtils.writeShort(value, bytes, (short)2);
        }

        public void setFlags(byte value) {
            bytes[4] = value;
        }
    };

    public OathToken() {
        tokenData = new TokenBuffer();
    }

    /**
     * XORs src into dst over the first length bytes, from index 0 in both; both arrays need at
     * least length bytes.
     */
    private void xorBytes(byte[] dst, byte[] src, int length) {
        int i;

        for (i = 0; i < length; i++) {
            dst[i] ^= src[i];
        }
    }

    /**
     * Starts an asynchronous topic subscription and returns at once; the outcome is only printed
     * from the completion listener and never reported back to the caller.
     */
    private void subscribeToTopic(String topic) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        firebaseMessaging.subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                String msg ="FAIL";
                if(task.isSuccessful()) {
                    msg = "SUCCESS";
                }
                System.out.println("push notification state : "  + msg);
            }
        });
    }

    /**
     * Epoch seconds truncated to int, the unit used for deadlines, the global window and time
     * steps.
     */
    private int nowSeconds() {
        return (int)(System.currentTimeMillis() / 1000);
    }

    private void fillBytes(byte[] dst, byte value) {
        fillRange(dst, 0, dst.length, value);
    }

    /**
     * length acts as an exclusive end index, not a count: fillRange(buf, 5, 16, 0) clears indices
     * 5 to 15.
     */
    private void fillRange(byte[] output, int position, int length, byte value) {
        while (position < length)
            output[position++] = value;
    }

    /**
     * Rounds down to a 120-second boundary and then subtracts drift; nowSeconds 250 with drift 0
     * gives 240.
     */
    private int computeWindow(int nowSeconds, int drift) {
        return (nowSeconds / 120) * 120 - drift;
    }

    /**
     * For an encrypted token returns a new decrypted instance and leaves the argument encrypted; a
     * clear token comes back as the same object, so callers must not assume a copy.
     */
    public static OathToken decryptBlob(OathToken source) {
        logDebug("decryptBlob -->");
        if (source.encrypted) {
            OathToken temp = new OathToken();
            temp.initFrom(source);
            source = temp; // replace source!!!!
        }
        logDebug("<-- decryptBlob");
        return source;
    }

    /**
     * encryptWith runs on a fresh token before copyFrom, so that token's serial is still null and
     * the source serial keys the stream. The value from the first swapPassword call is passed back
     * in finally, undoing the swap even if encryptWith throws. An already encrypted source is
     * returned as is, and copyFrom then copies its fields onto itself.
     */
    public static OathToken encryptBlob(OathToken source, byte[] password) {
        OathToken input;
        logDebug("encryptBlob -->");
        if (!source.encrypted) {
            input = new OathToken();
            byte[] previousPassword = BufferUtil.swapPassword(password);
            try {
                input.encryptWith(source);
            } finally {
                BufferUtil.swapPassword(previousPassword);
            }
        } else
            input = source;

        input.copyFrom(source);
        logDebug("<-- encryptBlob");
        return input;
    }

    /**
     * Enciphers data in place with the cipher chosen by the buffer's type.
     */
    private void encryptBlock(byte[] data, byte[] key) {
        switch (tokenData.getType()) {
            case 19:
            case 20:
                byte[] temp = new byte[32];
                byte[] output = new byte[32];
                byte[] temp2 = new byte[32];
                AesCipher aes = new AesCipher();

                // The AES input is data[0..7] written twice, with the rest of the 32-byte array
                // left zero; only the first 16 key bytes are used.
                System.arraycopy(data, 0, temp, 0, 8);
                System.arraycopy(data, 0, temp, 8, 8);

                System.arraycopy(key, 0, temp2, 0, 16);

                aes.setKey(temp2, 16, 3);

                logDebug("pre AES");
                hexDump(temp, 32);

                aes.encrypt(temp, output);

                logDebug("post AES");
                hexDump(output, 32);

                // Folds the two output halves: data[i] becomes output[i] XOR output[i + 8] for i
                // from 0 to 7.
                System.arraycopy(output, 0, data, 0, 8);
                xorInto(data, 0, output, 8, 8);
                break;
            case 21:
            case 22:
                // Three passes keyed by the 8-byte halves at key offsets 0 and 8, in the order
                // decrypt, encrypt, decrypt.
                DesCipher.decryptBlock(data, (short) 0, key, (short)0);
                DesCipher.encryptBlock(data, (short) 0, key, (short)8);
                DesCipher.decryptBlock(data, (short) 0, key, (short)0);
                break;
            default:
                DesCipher.decryptBlock(data, (short) 0, key, (short)0);
                break;
        }
    }

    /**
     * Encrypts the 16-byte input block and maps its leading bytes to characters, two per byte:
     * digitTable[b] and digitTable[b + 256] for the unsigned byte b, so the table must hold 512
     * entries. With a non-empty passw the key is bytes 16 to 31 of the key area XORed with passw;
     * otherwise the whole 64-byte key copy is passed.
     */
    private void appendResponse(StringBuffer otp, byte[] input, int length, byte[] passw) {
        byte[] digitTable = null;
        byte[] keys = null;
        if (passw.length > 0) {
            keys = new byte[16];
            System.arraycopy(tokenData.getKeyBytes(), 16, keys, 0, 16);
            xorBytes(keys, passw, 16);
        } else {
            keys = tokenData.getKeyBytes();
        }
        // A set flag bit 1 selects the challenge table.
        if ((tokenData.getFlags() & 1) != 0)
            digitTable = BufferUtil.getInstance().getChallengeDigitTable();
        else
            digitTable = BufferUtil.getInstance().getDigitTable();

        logDebug("pre encryptSNK");
        hexDump(input, 16);
        hexDump(keys, 16);
        encryptBlock(input, keys);
        logDebug("verify SNK");
        hexDump(input, 16);

        // Byte 0xF0 is 240 unsigned, giving characters at 240 and 496; bytes 0 to 2 make six
        // characters, and byte 3 adds two more when length exceeds 6.
        otp.append((char) digitTable[ByteUtils.toUnsigned(input[0])]);
        otp.append((char) digitTable[ByteUtils.toUnsigned(input[0]) + 256]);

        otp.append((char) digitTable[ByteUtils.toUnsigned(input[1])]);
        otp.append((char) digitTable[ByteUtils.toUnsigned(input[1]) + 256]);

        otp.append((char) digitTable[ByteUtils.toUnsigned(input[2])]);
        otp.append((char) digitTable[ByteUtils.toUnsigned(input[2]) + 256]);

        // handle the case when 8 digits have been requested
        if (length > 6) {
            otp.append((char) digitTable[ByteUtils.toUnsigned(input[3])]);
            otp.append((char) digitTable[ByteUtils.toUnsigned(input[3]) + 256]);
        }
    }

    /**
     * Builds a 16-byte block from the time step or the global value plus the global value,
     * encrypts it under a key offset by counter plus global, and appends characters for selected
     * bytes to result. Returns 0 when result ends up non-empty, otherwise 1.
     */
    private byte generateSync(StringBuffer result, int nowTime, int len, byte[] pass) {
        logDebug("generateSync() called");
        int[] ck = new int[4];
        byte[] mangleBuf = new byte[16];
        byte digitTable[] = null;

        // The flag mapping differs from appendResponse: a set bit picks the plain table and a
        // clear bit the sync table.
        if ((tokenData.getFlags() & 1) != 0)
            digitTable = BufferUtil.getInstance().getDigitTable();
        else
            digitTable = BufferUtil.getInstance().getSyncDigitTable();

        int counter = tokenData.getCounter();
        int globalVal = tokenData.getGlobal();
        byte[] cryptKey = tokenData.getKeyBytes();
        // Two separate copies: cryptKey is adjusted below while storedKey keeps the original
        // bytes.
        byte[] storedKey = tokenData.getKeyBytes();

        byte[] encKey = new byte[16];

        StringBuffer s = new StringBuffer();
        s.append("\n");
        s.append("Counter: ");
        s.append(Integer.toString(counter));
        s.append("\n");
        s.append("Global : ");
        s.append(Integer.toString(globalVal));
        s.append("\n");
        s.append("Time   : ");
        s.append(Integer.toString(nowTime));
        s.append("\n");

        int ti1 = 0;

        statusMessage = s.toString();

        int value;
        // Below counter 6 both words hold the global value; from 6 on, the first holds the
        // 30-second time step, so nowTime 3000 gives 100. value is counter plus global in either
        // branch.
        if (counter < 6) {
            value = counter + globalVal;

            ByteUtils.writeInt(globalVal, mangleBuf, (short) 0);
            ByteUtils.writeInt(globalVal, mangleBuf, (short) 4);
        } else {
            value = counter + globalVal;
            ByteUtils.writeInt(nowTime / 30, mangleBuf, (short) 0);
            ByteUtils.writeInt(globalVal, mangleBuf, (short) 4);
        }

        if (result != null) {
            for (ti1 = 0; ti1 < 4; ti1++) {
                ck[ti1] = ByteUtils.readInt(cryptKey, (short) (ti1 * 4));
            }

            // The offset is added to words 0 and 2 and subtracted from words 1 and 3; value 5
            // turns words (10, 10, 10, 10) into (15, 5, 15, 5).
            ck[0] += value;
            ck[1] -= value;
            ck[2] += value;
            ck[3] -= value;

            for (ti1 = 0; ti1 < 4; ti1++) {
                ByteUtils.writeInt(ck[ti1], cryptKey, (short) (ti1 * 4));
            }

            // Type 20 uses the adjusted 16 bytes directly; type 22 packs the second half and then
            // falls through to pack the first; other types pack only the first 8 bytes into
            // encKey.
            switch (tokenData.getType()) {
                case 20:
                    System.arraycopy(cryptKey, 0, encKey, 0, 16);
                    break;
                case 22:
                    DesCipher.packBlock(cryptKey, (short) 8, encKey, (short) 8);
                default:
                    DesCipher.packBlock(cryptKey, (short) 0, encKey, (short) 0);
                    break;
            }
        }
        // The password mask is XORed into the first 16 bytes of the key after packing.
        if (pass.length > 0) {
            xorBytes(encKey, pass, 16);
        }

        logDebug("prior to encryptSNK");
        hexDump(mangleBuf, 16);
        hexDump(encKey, 16);
        encryptBlock(mangleBuf, encKey);
        // Writes the unadjusted snapshot back over the first 16 key bytes, so the counter offset
        // applied above never stays in the buffer.
        tokenData.copyKeyBytes((short) 0, storedKey, (short) 0, (short) 16);

        logDebug("after encryptSNK");
        hexDump(mangleBuf, 16);

        // Six-digit folding: the int at 0 gains signed byte 6, then the short at 2 gains unsigned
        // byte 7, and both bytes are cleared. An int of 16 with byte 6 equal to -1 becomes 15.
        if (len == 6) {
            int longValue = ByteUtils.readInt(mangleBuf, (short) 0);
            int Byte6Value = mangleBuf[6];
            int packedValue = longValue + Byte6Value;

            ByteUtils.writeInt(packedValue, mangleBuf, (short) 0);

            logDebug("after mangle1");
            hexDump(mangleBuf, 16);

            short shortValue = ByteUtils.readShort(mangleBuf, (short) 2);
            int shortUByte7Value = ByteUtils.toUnsigned(mangleBuf[7]);
            int packedShortValue = shortValue + shortUByte7Value;

            ByteUtils.writeShort((short) packedShortValue, mangleBuf, (short) 2);

            logDebug("after mangle2");
            hexDump(mangleBuf, 16);

            mangleBuf[6] = 0;
            mangleBuf[7] = 0;
        }
        logDebug("after mangle");
        hexDump(mangleBuf, 16);

        logDebug("1:Response (" + result.length() + ") = " + result.toString());

        // Characters come from bytes 0, 3 and 5, plus byte 7 for longer codes, each byte giving
        // two characters as in appendResponse.
        int indexByte = ByteUtils.toUnsigned(mangleBuf[0]);
        result.append((char) digitTable[indexByte]);
        result.append((char) digitTable[indexByte + 256]);

        indexByte = ByteUtils.toUnsigned(mangleBuf[3]);
        result.append((char) digitTable[indexByte]);
        result.append((char) digitTable[indexByte + 256]);

        indexByte = ByteUtils.toUnsigned(mangleBuf[5]);
        result.append((char) digitTable[indexByte]);
        result.append((char) digitTable[indexByte + 256]);

        logDebug("2:Response (" + result.length() + ") = " + result.toString());

        if (len > 6) {
            indexByte = ByteUtils.toUnsigned(mangleBuf[7]);
            result.append((char) digitTable[indexByte]);
            result.append((char) digitTable[indexByte + 256]);

            logDebug("3:Response (" + result.length() + ") = " + result.toString());
        }

        return result.length() > 0 ? (byte) 0 : (byte) 1;
    }

    /**
     * Dispatches on the token type to a challenge path, a counter-driven sync path or
     * OtpFormatter. ret starts at 4, which remains when result is null or the challenge is empty;
     * any non-empty result overrides ret with 0.
     */
    private byte generateChallengeResponse(StringBuffer result, String challenge, byte[] password) {
        byte ret = 4;
        int otpBufferLen = getDigitCount();

        switch (tokenData.getType()) {
            case 17:
            case 19:
            case 21:
                if (result != null) {
                    if (challenge.length() > 0) {
                        int challengeLen;
                        byte challengeBuf[] = new byte[256];

                        // At most getDigitCount() challenge characters are used: with 6 digits,
                        // challenge 12345678 keeps only 123456, and the remainder of the first 16
                        // bytes is zeroed.
                        if (challenge.length() >= otpBufferLen) {
                            challengeLen = otpBufferLen;
                        } else {
                            challengeLen = challenge.length();
                        }

                        System.arraycopy(challenge.getBytes(), 0, challengeBuf, 0, challengeLen);
                        fillRange(challengeBuf, challengeLen, 16, (byte) 0);

                        logDebug("1:challenge ");
                        hexDump(challengeBuf, 16);

                        // XORing the first four challenge bytes with the raw global bytes ties the
                        // response to the global value.
                        byte globalData[] = tokenData.getChallengeSeed();
                        for (int ti1 = 0; ti1 < 4; ti1++) {
                            logDebug("byte[" + ti1 + "] = " + globalData[ti1]);
                            challengeBuf[ti1] = (byte) (challengeBuf[ti1] ^ globalData[ti1]);
                        }

                        logDebug("2:challenge ");
                        hexDump(challengeBuf, 16);

                        appendResponse(result, challengeBuf, otpBufferLen, password);

                        logDebug("generated response " + result +
                                " to challenge " + challenge + " with global " +
                                tokenData.getGlobal());
                        ret = 5;
                    }
                }
                break;
            case 18:
            case 20:
            case 22:
                if (result != null) {
                    // The counter is raised in the buffer before the code is built, so every call
                    // consumes one counter step even if the caller discards the result.
                    tokenData.setCounter(tokenData.getCounter() + 1);
                    generateSync(result, nowSeconds(), otpBufferLen, password);
                    ret = 0;
                }
                break;
            case 26:
            case 28:
                // These types also increment first; OtpFormatter receives the full 64-byte key
                // copy and the new counter.
                tokenData.setCounter(tokenData.getCounter() + 1);
                result.append(OtpFormatter.format(tokenData.getKeyBytes(), tokenData.getCounter(),
                        otpBufferLen, false, 16));
                ret = 0;
                break;
            default:
                statusMessage = "Unsupported platform: " + Integer.toString(tokenData.getType());
                ret = 9;
                break;
        }

        return result.length() > 0 ? (byte) 0 : ret;
    }

    /**
     * Digest over the 16-byte init vector, the first 10 serial bytes and the password; serial must
     * have at least 10 bytes, which the padding in setData provides.
     */
    private byte[] buildKeyBlock(String pass) {
        byte[] output;

        // 16-byte IV, 10-byte serial and the password
        byte[] passwordBytes = pass.getBytes();
        int plain_len = 16 + 10 + passwordBytes.length;
        byte[] plain = new byte[plain_len];

        System.arraycopy(BufferUtil.getInstance().getInitVector(), 0, plain, 0, 16);
        System.arraycopy(serial.getBytes(), 0, plain, 16, 10);
        System.arraycopy(passwordBytes, 0, plain, 16 + 10, passwordBytes.length);

        SnkCipher digest = new SnkCipher();

        output = digest.digest(plain);

        return output;
    }

    /**
     * Offset-aware form of xorBytes, used to fold the AES output halves.
     */
    private void xorInto(byte[] array, int arrayOffset, byte[] src, int srcOffset, int length) {
        int ti1;

        for (ti1 = 0; ti1 < length; ti1++) {
            array[ti1 + arrayOffset] = (byte) (array[ti1 + arrayOffset] ^ src[ti1 + srcOffset]);
        }
    }

    /**
     * Bits 0x60 of the response-length byte choose the code length: 0 gives 8, 32 gives 6, and 64
     * or 96 give 0.
     */
    public int getDigitCount() {
        int responseLen = tokenData.getResponseLength() & 0x60;
        switch (responseLen) {
            case 0:
                return 8;
            case 32:
                return 6;
        }
        return 0;
    }

    /**
     * Parses a provisioning blob: 8 key bytes, a 16-bit type word, an optional deadline and pin,
     * type-specific key material, a platform byte and a 4-byte serial number. Returns 0 on
     * success, 13 once the activation deadline has passed, and 9 for an unsupported type or a bad
     * key length; on failure the buffer keeps a partial parse.
     */
    public byte setData(byte[] data) {
        int pin;
        int pos = 0;

        logDebug("setData:");
        hexDump(data, data.length);

        // State is wiped first so leftovers from a previous token never mix with the new one;
        // notified starts at 0 and is raised only when an id is found.
        serial = "";
        tokenData.reset();
        tokenData.setNotified(0);

        tokenData.copyKeyBytes((short) 0, data, (short) pos, (short) 8);
        pos += 8;
        tokenData.setType(ByteUtils.readShort(data, (short) pos));
        pos += 2;
        // a deadline and an initial pin follow when this bit is set
        pin = (tokenData.getType() & 0x1000) != 0 ? 1 : 0;

        // The type word packs several fields: the sign bit becomes flag 1, bits 13 and 14 the
        // response length, and the low byte the type. For example 0x3012 sets the pin bit and
        // gives response length 0x20, hence 6 digits, and type 18.
        tokenData.setFlags((byte) ((tokenData.getType() & ~0x7fff) != 0 ? 1 : 0));
        tokenData.setResponseLength((byte) ((tokenData.getType() / 256) & 0x60));
        tokenData.setType((short) (tokenData.getType() & 0xff));

        logDebug("tokenType is " + tokenData.getType());
        logDebug("responseLen is " + tokenData.getResponseLength());

        // the notification ID is the 36 characters before "}LL"
        String dataStr = new String(data);
        // Without a brace indexOf gives -1, so the search and the increment start from index 0.
        // When the span between brace and marker is not 36 characters, the id becomes the 36
        // characters just before the marker; a brace at 10 and a marker at 47 give characters 11
        // to 46. A missing marker leaves a negative start and no id.
        int firstPos = dataStr.indexOf("{");
        int secondPos = dataStr.indexOf("}LL", firstPos);
        firstPos++;

       if (((secondPos - firstPos) != 36)) {
            firstPos = secondPos - 36;
        }

        if ((firstPos >= 0) && (secondPos >= 0) && ((secondPos - firstPos) == 36)) {
            notificationId = dataStr.substring(firstPos, secondPos);
            if(notificationId.length() == 36) {
                LOG.log(Level.INFO, "notification ID has been identified");
                tokenData.setNotified(1);
                setNotificationId(notificationId);
                subscribeToTopic(getNotificationId());
            }
            LOG.log(Level.INFO, notificationId);
        }

        // The deadline is compared as epoch seconds, and an expired token stops parsing with 13.
        // The pin is the low 8 bits of a 16-bit read, yet its field advances pos by 4.
        if (pin != 0) {
            tokenData.setDeadlineFrom(data, (short) pos);
            pos += 4;
            long deadline = tokenData.getDeadline();
            long now = nowSeconds();
            logDebug("Has deadline (" + deadline + "): must be activated before " + new Date(deadline * 1000).toString());
            logDebug("current (" + now + ") is " + new Date(now * 1000).toString());
            if (deadline < now) {
                return 13;
            }
            short temp = (short) (ByteUtils.readShort(data, (short) pos) & 0xFF);
            logDebug("setting initial pin to " + temp);
            tokenData.setPin(temp);
            pos += 4;
        }

        short tokenType = tokenData.getType();
        switch (tokenType) {
            // For types 10, 17 and 18, packBlock fills key bytes 16 onward from the first 8, and
            // 24 bytes are written back.
            case 10:
            case 17:
            case 18:
                byte[] key = tokenData.getKeyBytes();
                DesCipher.packBlock(key, (short) 0, key, (short) 16);
                tokenData.copyKeyBytes((short) 0, key, (short) 0, (short) 24);
                break;
            // The AES types read 8 more key bytes, then copy the 16-byte key to offset 16, where
            // appendResponse takes its key when a password mask is used.
            case 19:
            case 20:
                tokenData.copyKeyBytes((short) 8, data, (short) pos, (short) 8);
                tokenData.copyKeyBytes((short) 16, tokenData.getKeyBytes(), (short) 0, (short) 16);
                pos += 8;
                break;
            // The triple-pass types read a second 8-byte half and pack each half into offsets 16
            // and 24.
            case 21:
            case 22:
                tokenData.copyKeyBytes((short) 8, data, (short) pos, (short) 8);
                key = tokenData.getKeyBytes();
                DesCipher.packBlock(key, (short) 0, key, (short) 16);
                DesCipher.packBlock(key, (short) 8, key, (short) 24);
                tokenData.copyKeyBytes((short) 0, key, (short) 0, (short) 32);
                pos += 8;
                break;
            case 26:
            case 28:
                // key length byte
                pos += 1;
                int len = data[pos - 1];
                if (len < 0 || len > tokenData.getKeyBytes().length - 8 || pos + len + 4 > data.length) {
                    statusMessage = "Invalid key length: " + Integer.toString(len);
                    return 9;
                }
                tokenData.setMode((byte) (len + 8));
                if (len != 0) {
                    tokenData.copyKeyBytes((short) 8, data, (short) pos, (short) len);
                }
                tokenData.setCounter(ByteUtils.readInt(data, (short) (pos + len)));
                // skip key and counter, padded to a multiple of 8 together with the length byte
                byte skip = (byte) (len + 4);
                // len 20 gives skip 24 and padding (8 - 25 % 8) % 8 = 7, so pos advances 31, and
                // with the length byte 32 bytes are consumed; len 4 gives skip 8, padding 7 and 16
                // bytes in all.
                pos += skip + (8 - (skip + 1) % 8) % 8;
                break;
            default:
                statusMessage = "Unsupported platform: " + Integer.toString(tokenData.getType());
                logDebug("setData");
                hexDump(tokenData.getBytes(), 160);
                return 9;
        }

        // A platform byte and a 4-byte serial number follow the key section.
        platformType = data[pos];

        logDebug("platformType = " + platformType);
        pos += 1;
        int value = ByteUtils.readInt(data, (short) pos);

        StringBuffer num = new StringBuffer(10);
        num.append(Integer.toString(value));

        // Pads the serial to 10 characters, so 12345 becomes 0000012345.
        while (num.length() < 10) {
            num.insert(0, '0');
        }

        serial = num.toString();
        // decryptWith and encryptWith check for this fixed marker and return 2 when it is absent.
        tokenData.setMagic((short) -8275);

        if (tokenData.getType() == 10) {
            // type 10 starts with a zero global value
            tokenData.setGlobal(0x00000000);
        } else {
            // set new global value from now seconds and drift
            tokenData.setGlobal(computeWindow(nowSeconds(), 0));
        }

        logDebug("setData");
        hexDump(tokenData.getBytes(), 160);

        return 0;
    }

    /**
     * Stores a digest of init vector, serial and password as the secret, plus a 16-bit checksum: a
     * fixed seed XORed with the secret's eight 16-bit words. Must run after setData, which
     * supplies the serial.
     */
    public void setSecret(String pass) {
        byte[] temp = buildKeyBlock(pass);
        tokenData.setSecret(temp);

        int checksum = 0;
        short pos;

        checksum = -5174;
        for (pos = 0; pos < 16; pos += 2) {
            logDebug("XOR 0x" + Integer.toHexString(checksum) + " and 0x" + Integer.toHexString(ByteUtils.readShort(temp, pos)) + " give 0x" + Integer.toHexString(checksum ^ ByteUtils.readShort(temp, pos)));
            checksum = checksum ^ ByteUtils.readShort(temp, pos);
        }

        tokenData.setChecksum((short) checksum);
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void reset() {
        tokenData.reset();
    }

    /**
     * Copies only serial and platformType; the buffer and the encrypted flag are untouched.
     */
    public void copyFrom(OathToken src) {
        serial = src.serial;
        platformType = src.platformType;
    }

    /**
     * Decrypts the source's buffer into this token under the source serial; the source stays
     * unchanged.
     */
    public byte initFrom(OathToken source) {
        return decryptWith(source.serial.getBytes(), source.tokenData.getBytes());
    }

    /**
     * Inverse of encryptWith: temp holds 10 serial bytes and then the 16-byte init vector, and
     * each round XORs the digest of temp with the next payload chunk. For a 160-byte buffer the
     * first nine 16-byte blocks feed their ciphertext back into temp[10..25] before the next
     * digest, and the last 16 bytes are XORed without feedback, so the chaining must match
     * encryptWith exactly.
     */
    public byte decryptWith(byte[] serialBytes, byte[] payload) {
        int length;
        byte[] digest;
        byte[] temp = new byte[26];
        SnkCipher digestBuilder;
        byte[] data;
        int dataVectorOffset;
        int payloadOffset;

        serial = new String(serialBytes);
        digestBuilder = new SnkCipher();

        // copy the serial number in 10 bytes
        System.arraycopy(serialBytes, 0, temp, 0, 10);

        // followed by the 16-byte IV
        System.arraycopy(BufferUtil.getInstance().getInitVector(), 0, temp, 10, 16);

        data = getDataBytes();
        length = data.length;
        dataVectorOffset = 0;

        for (payloadOffset = 0; length > 0; ) {
            digest = digestBuilder.digest(temp);
            if (length > 16) {
                length -= 16;
                // each cipher block feeds the digest of the next one
                for (int y = 0, x = 10, c = 0; y < 16; y++, c++, x++, payloadOffset++) {
                    temp[x] = payload[payloadOffset];
                    data[dataVectorOffset++] = (byte) (temp[x] ^ digest[c]);
                }
            } else {
                for (int c = 0; length > 0; c++) {
                    data[dataVectorOffset++] = (byte) (payload[payloadOffset++] ^ digest[c]);
                    length -= 1;
                }
            }
        }

        // Refreshes the snapshot fields from the decrypted bytes and clears the encrypted flag; 2
        // means the marker set by setData is not present.
        globalCounter = tokenData.getGlobal();
        counter = tokenData.getCounter();
        ticks = tokenData.getNotifiedFlag();
        encrypted = false;

        short magic = tokenData.getMagic();
        byte ret =
                magic != -8275
                        ? (byte) 2
                        : (byte) 0;

        return ret;
    }

    /**
     * Encrypts the source's buffer into this token's buffer with the same chained stream, keyed by
     * this token's serial if set, else the source's. With neither set, length is 0, no bytes are
     * written and encrypted is still set. The return value checks the source's magic, not the
     * output.
     */
    public byte encryptWith(OathToken source) {
        byte[] temp = new byte[26];
        SnkCipher digestBuilder = new SnkCipher();
        byte[] data = source.tokenData.getBytes();
        byte[] output = getDataBytes();
        int length = data.length;
        int dataOffset = 0;
        short outputOffset = 0;

        if (serial != null)
            System.arraycopy(serial.getBytes(), 0, temp, 0, 10);
        else if (source.serial != null) {
            System.arraycopy(source.serial.getBytes(), 0, temp, 0, 10);
        } else {
            length = 0;
        }

        System.arraycopy(BufferUtil.getInstance().getInitVector(), 0, temp, 10, 16);

        while (length > 0) {
            byte[] digest = digestBuilder.digest(temp);
            if (length > 16) {
                length -= 16;

                for (int x = 0, y = 10; x < 16; x++, y++) {
                    // Ciphertext rather than plaintext is fed back into temp, which lets
                    // decryptWith rebuild every digest from the payload alone.
                    temp[y] = (byte) (data[dataOffset++] ^ digest[x]);
                    output[outputOffset++] = temp[y];
                }
            } else {
                for (int x = 0; length > 0; x++) {
                    output[outputOffset++] = (byte) (data[dataOffset++] ^ digest[x]);
                    length -= 1;
                }
            }
        }

        encrypted = true;

        short magic = source.tokenData.getMagic();
        byte ret =
                magic != -8275
                        ? (byte) 2
                        : (byte) 0;

        return ret;
    }

    /**
     * An encrypted token works on a decrypted copy and re-encrypts that copy into this buffer, so
     * counter increments made during generation persist; without encryptWith they would be lost.
     * On the clear path, derived is the password digest XORed with the stored secret over 16 bytes
     * and serves as the key mask; since xorBytes reads 16 bytes, derived reaching
     * generateChallengeResponse is never empty, so appendResponse always takes its masked-key
     * branch.
     */
    public byte generateResponse(String pass, StringBuffer result, String challenge) {
        byte returnCode = 0;
        if (encrypted) {
            OathToken clearToken = decryptBlob(this);
            returnCode = clearToken.generateResponse(pass, result, challenge);
            encryptWith(clearToken);
        } else {
            byte[] derived = buildKeyBlock(pass);

            logDebug("--- generateClearResponse ---");
            logDebug("digest");
            hexDump(derived, derived.length);

            xorBytes(derived, tokenData.getSecret(), 16);
            logDebug("xor'd digest");
            hexDump(derived, derived.length);

            logDebug("generate password");
            hexDump(tokenData.getKeyBytes(), 16);
            logDebug("data before response");
            hexDump(tokenData.getBytes(), 160);

            logDebug("Response (" + result.length() + ") = " + result.toString());
            returnCode = generateChallengeResponse(result, challenge, derived);

            logDebug("data after response");
            hexDump(tokenData.getBytes(), 160);
            logDebug("Response (" + result.length() + ") = " + result.toString());

            logDebug("Response = " + result.toString() + " rc = " + returnCode);
            logDebug("--- generateClearResponse ---");
        }
        return returnCode;
    }

    public int getGlobalCounter() {
        return globalCounter;
    }


    public byte[] getDataBytes() {
        return tokenData.getBytes();
    }

    public String getNotificationId() {
        return notificationId;
    }

    public int getTicks() {
        return ticks;
    }

    public byte getPlatformType() {
        return platformType;
    }

    public int getCounter() {
        return counter;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Return a readable name of the token type.
     */
    public String getTokenType() {
        // An encrypted token is decrypted into a temporary copy just to read the type, and this
        // token stays encrypted; type 10 and any unlisted value report UNKNOWN.
        if (encrypted) {
            OathToken clearToken = decryptBlob(this);
            return clearToken.getTokenType();
        }
        switch (tokenData.getType()) {
            case 18:
                return "SNK Synchronous";
            case 17:
                return "SNK Challenge/Response";
            case 20:
                return "AES Synchronous";
            case 19:
                return "AES Challenge/Response";
            case 22:
                return "3DES Synchronous";
            case 21:
                return "3DES Challenge/Response";
            case 26:
                return "OATH Compliant SHA1";
            case 28:
                return "OATH";
            default:
                return "UNKNOWN";
        }
    }
}

package common;

import java.util.Arrays;

public final class Base64Codec {
    /** Each byte's value in the standard alphabet: 0 to 63, -1 for '=', -5 for white space, -9 for any other byte. */
    public static final byte[] DECODE_TABLE = new byte[256];

    static {
        Arrays.fill(DECODE_TABLE, (byte) -9);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            DECODE_TABLE[alphabet.charAt(i)] = (byte) i;
        }
        DECODE_TABLE['='] = -1;
        for (char c : " \t\n\r\f".toCharArray()) {
            DECODE_TABLE[c] = -5;
        }
    }

    /** Decodes the four characters of source at sourceOffset into dest at destOffset; returns the bytes written. */
    public static int decode4to3(byte[] source, byte[] dest, int destOffset, int sourceOffset) {
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            byte b = source[sourceOffset + i];
            bits = bits << 6 | (b == '=' ? 0 : DECODE_TABLE[b & 0xFF]);
        }
        int count = source[sourceOffset + 2] == '=' ? 1 : source[sourceOffset + 3] == '=' ? 2 : 3;
        for (int i = 0; i < count; i++) {
            dest[destOffset + i] = (byte) (bits >> (16 - 8 * i));
        }
        return count;
    }
}

/*
 * Encodes bytes as standard Base64 text with '=' padding, and at class load builds a reverse
 * lookup table from the same 64-character alphabet.
 */
package app.security;

public class Base642 {

    /*
     * Standard Base64 encoder with '=' padding.
     * */
    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static int[] decodeTable = null;

    static {
        // Indexed by character code, so entries for characters outside the alphabet stay 0.
        decodeTable = new int[128];
        for (int i = 0; i < ALPHABET.length; i++) {
            decodeTable[ALPHABET[i]] = i;
        }
    }

    public static String encode(byte[] value) {
        // Number of output characters that carry data, ceil(4n/3); output positions at or past it
        // are written as '='. For 4 input bytes, (16 + 2) / 3 = 6.
        int oDataLen = (value.length * 4 + 2) / 3;
        // Padded length, four characters per started 3-byte group, so 4 bytes give 8: six data
        // characters then "==".
        int oLen = ((value.length + 2) / 3) * 4;
        char[] out = new char[oLen];
        for (int ip = 0, op = 0; ip < value.length;) {
            int i0 = value[ip++] & 0xff;
            int i1 = ip < value.length ? value[ip++] & 0xff : 0;
            int i2 = ip < value.length ? value[ip++] & 0xff : 0;
            int o0 = i0 >> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >> 6);
            int o3 = i2 & 0x3F;
            out[op++] = ALPHABET[o0];
            out[op++] = ALPHABET[o1];
            out[op] = op < oDataLen ? ALPHABET[o2] : '=';
            op++;
            out[op] = op < oDataLen ? ALPHABET[o3] : '=';
            op++;
        }
        return new String(out);
    }

}

/*
 * Copies byte arrays into new arrays of a chosen length, zero-filling any part that lies beyond
 * the source.
 */
package app.security;

public final class ByteArrays {

    /* Copy helpers for byte arrays. */
    public static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        // Only the bytes remaining after from are copied and the rest stays zero: a 4-byte array
        // with from 2 and to 6 gives two copied bytes, then two zeros.
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }
}

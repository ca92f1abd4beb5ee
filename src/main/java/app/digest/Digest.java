/*
 * Declares a message digest that takes single bytes or byte ranges, writes its result into an
 * array at an offset, reports its name and size, and can be reset.
 */
package app.digest;

public interface Digest {
    int doFinal(byte[] output, int offset);

    String getAlgorithmName();

    int getDigestSize();

    void reset();

    void updateByte(byte input);

    void updateBytes(byte[] input, int offset, int length);
}

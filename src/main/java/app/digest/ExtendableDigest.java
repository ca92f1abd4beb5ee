/*
 * Extends Digest with doOutput, which takes an output length as well as an array and offset.
 */
package app.digest;

public interface ExtendableDigest extends Digest {
    int doOutput(byte[] output, int offset, int length);
}

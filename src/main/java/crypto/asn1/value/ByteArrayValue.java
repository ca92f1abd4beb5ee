/*
 * Wraps a byte array as a non-private key parameter, copying it on the way in and again on the way
 * out.
 */
package crypto.asn1.value;

import org.bouncycastle.util.Arrays;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class ByteArrayValue extends AsymmetricKeyParameter {
    public final byte[] bytes;

    public ByteArrayValue(byte[] bytes) {
        super(false);

        this.bytes = Arrays.clone(bytes);
    }

    public byte[] getBytes() {
        return Arrays.clone(bytes);
    }
}

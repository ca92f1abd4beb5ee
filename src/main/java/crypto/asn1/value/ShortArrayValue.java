package crypto.asn1.value;

import org.bouncycastle.util.Arrays;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * Wraps a short array as a private key parameter, copying it on the way in and again on the way
 * out.
 */
public class ShortArrayValue extends AsymmetricKeyParameter {
    public final short[] shorts;

    public ShortArrayValue(short[] shorts) {
        super(true);

        this.shorts = Arrays.clone(shorts);
    }

    public short[] getShorts() {
        return Arrays.clone(shorts);
    }
}

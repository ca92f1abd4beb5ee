package crypto.asn1.value;

import org.bouncycastle.util.Arrays;

import params.AbstractFlaggedBase;

public class ByteArrayValue extends AbstractFlaggedBase {
    public final byte[] bytes;

    public ByteArrayValue(byte[] bytes) {
        super(false);

        // Copying here and in the getter keeps callers' arrays separate.
        this.bytes = Arrays.clone(bytes);
    }

    public byte[] getBytes() {
        return Arrays.clone(bytes);
    }
}

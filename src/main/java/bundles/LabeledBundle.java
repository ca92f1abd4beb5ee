/*
 * Adds a mutable String label to BouncyCastle's AsymmetricKeyParameter; the constructor's isLong
 * flag becomes that class's private-key flag, which isPrivate() returns.
 */
package bundles;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * <tt>LabeledBundle</tt> keeps a {@link String} label.
 */
public class LabeledBundle extends AsymmetricKeyParameter {

    public String label;

    public LabeledBundle(boolean isLong, String label) {
        super(isLong);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

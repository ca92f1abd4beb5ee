/*
 * Holds the digest form of a labeled bundle: two indices, a label and a digest, with false passed
 * as the key-parameter private flag.
 */
package bundles;

import keys.Digest;

/**
 * <tt>ShortBundle</tt> represents a {@link KeyBundle} in digest form
 */
public class ShortBundle extends LabeledBundle {

    public Digest digest;
    public int primaryIndex;
    public int secondaryIndex;

    public ShortBundle(int primaryIndex, int secondaryIndex, Digest digest,
            String label) {
        super(false, label);
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
        // Stores a new Digest built from the argument rather than keeping the caller's reference,
        // unlike KeyBundle, which keeps its signature as given.
        this.digest = new Digest(digest);
    }

    public Digest getDigest() {
        return digest;
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public int getSecondaryIndex() {
        return secondaryIndex;
    }
}

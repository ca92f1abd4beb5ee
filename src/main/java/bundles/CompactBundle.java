package bundles;

import keys.Digest;

/**
 * <tt>CompactBundle</tt> is a short variant of {@link BaseBundle2}; it does not encapsulate keys,
 * certificate, revocation data, etc. and it keeps instead a digest information
 */
public class CompactBundle extends BaseBundle2 {

    public Digest digest;
    public int primaryIndex;
    public int secondaryIndex;

    /**
     * Takes primaryIndex first, unlike ExtendedBundle's constructor.
     */
    public CompactBundle(int primaryIndex, int secondaryIndex, Digest digest) {
        // Always the short variant, with a null tag cache.
        super(false, null);
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
        // Holds a new Digest instance built from the argument, not the caller's object.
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

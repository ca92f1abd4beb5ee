package bundles;

import base.AbstractFlaggedBase;

/**
 * <tt>BaseBundle2</tt> is the base of {@link ExtendedBundle} and {@link CompactBundle}
 */
public class BaseBundle2 extends AbstractFlaggedBase {

    /**
     * Subclasses in this package pass null for tagCache. isLong tells the long variant from the
     * short one.
     */
    public BaseBundle2(boolean isLong, TagCache tagCache) {
        super(isLong);
    }
}

package checkers;

import crypto.asn1.pair.CheckedSequence;
import crypto.asn1.pair.SequenceChecker;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Reads the sequence as an X.500 name and leaves hashing, matching and formatting to Bouncy
 * Castle's BCStyle, whose hash agrees with its matching.
 */
public class DefaultSequenceChecker implements SequenceChecker {
    public static final SequenceChecker INSTANCE = new DefaultSequenceChecker();

    private static final X500NameStyle STYLE = BCStyle.INSTANCE;

    @Override
    public int computeHash(CheckedSequence input) {
        return STYLE.calculateHashCode(toName(input));
    }

    @Override
    public boolean matches(CheckedSequence sequence1, CheckedSequence sequence2) {
        return STYLE.areEqual(toName(sequence1), toName(sequence2));
    }

    @Override
    public String format(CheckedSequence dn) {
        return STYLE.toString(toName(dn));
    }

    private static X500Name toName(CheckedSequence sequence) {
        return X500Name.getInstance(sequence.toASN1Primitive());
    }
}

package crypto.asn1.pair;

/**
 * computeHash must give equal values for sequences that matches accepts, because
 * CheckedSequence.equals and hashCode rely on both.
 */
public interface SequenceChecker {
    // Compute hash of the sequence
    int computeHash(CheckedSequence input);

    // Compare if two sequences of pairs match
    boolean matches(CheckedSequence sequence1, CheckedSequence sequence2);

    // Format the sequence of pairs as a string
    String format(CheckedSequence dn);
}

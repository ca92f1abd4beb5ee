/*
 * Wraps an ASN.1 set whose elements are read as PairSequence on each access, without caching. The
 * encoding is the wrapped set, returned as held.
 */
package crypto.asn1.pair;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

public class SequenceOfPairs extends ASN1Object {
    public ASN1Set sequence;

    public SequenceOfPairs(ASN1Set seq) {
        this.sequence = seq;
    }

    public static SequenceOfPairs getInstance(Object obj) {
        if (obj instanceof SequenceOfPairs) {
            return (SequenceOfPairs) obj;
        } else if (obj != null) {
            return new SequenceOfPairs(ASN1Set.getInstance(obj));
        }

        return null;
    }

    public PairSequence getFirst() {
        // An empty set yields null instead of an exception.
        if (sequence.size() == 0) {
            return null;
        }
        return PairSequence.getInstance(sequence.getObjectAt(0));
    }

    /**
     * True for two or more elements, false for zero or one.
     */
    public boolean isMultiple() {
        return sequence.size() > 1;
    }

    public int size() {
        return sequence.size();
    }

    /**
     * Each call parses every element again into a new array, and an empty set gives an empty
     * array.
     */
    public PairSequence[] getPairs() {
        PairSequence[] dnPairs = new PairSequence[this.size()];
        for (int i = 0; i != dnPairs.length; i++) {
            // Any element that is not a sequence makes this throw.
            dnPairs[i] = PairSequence.getInstance(sequence.getObjectAt(i));
        }
        return dnPairs;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return sequence;
    }
}

/*
 * Wraps an ASN.1 sequence whose elements are each converted to SequenceOfPairs at construction.
 * The DER form is stored once and served by toASN1Primitive. Hashing, formatting and any equality
 * beyond an exact encoding match are delegated to a pluggable SequenceChecker. hashCode is cached
 * after its first call, so the checker must give stable results and entries must not change
 * afterwards.
 */
package crypto.asn1.pair;

import checkers.DefaultSequenceChecker;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

import java.util.Enumeration;

public class CheckedSequence extends ASN1Object implements ASN1Choice {
    /**
     * This field is static but not final, and the one-argument constructor reads it, so replacing
     * it affects every instance built later.
     */
    public static SequenceChecker DEFAULT_CHECKER = DefaultSequenceChecker.INSTANCE;

    public SequenceOfPairs[] entries;
    public DERSequence derValue;
    public int cachedHash;
    public boolean hashCalculated;
    public SequenceChecker checker;

    public CheckedSequence(ASN1Sequence seq) {
        this(DEFAULT_CHECKER, seq);
    }

    public static CheckedSequence getInstance(ASN1TaggedObject obj, boolean explicit) {
        return getInstance(ASN1Sequence.getInstance(obj, true));
    }

    /**
     * Returns the argument unchanged when it is already a CheckedSequence, and null for null. Any
     * other input is parsed as a sequence, which throws when it is not one.
     */
    public static CheckedSequence getInstance(Object obj) {
        if (obj instanceof CheckedSequence) {
            return (CheckedSequence) obj;
        } else if (obj != null) {
            return new CheckedSequence(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    public CheckedSequence(SequenceChecker checker, ASN1Sequence seq) {
        this.checker = checker;
        this.entries = new SequenceOfPairs[seq.size()];

        int index = 0;
        boolean fManaged = true;
        for (Enumeration e = seq.getObjects(); e.hasMoreElements(); ) {
            Object obj = e.nextElement();
            SequenceOfPairs entry = SequenceOfPairs.getInstance(obj);

            // The flag stays true only while getInstance hands back the same object. For example,
            // a raw ASN1Set element gets wrapped, so entry != obj, and the DER form is rebuilt
            // from the entries.
            fManaged &= (entry == obj);
            entries[index++] = entry;
        }

        // Reuse the given sequence when every element already had the right type
        if (fManaged) {
            derValue = DERSequence.convert(seq);
        } else {
            derValue = new DERSequence(entries);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // A cheap comparison of encodings comes first. Only when the encodings differ is the other
        // side parsed and passed to the checker, and any exception from parsing or matching yields
        // false instead of propagating.
        if (obj instanceof CheckedSequence || obj instanceof ASN1Sequence) {
            ASN1Encodable other = (ASN1Encodable) obj;
            ASN1Primitive derO = other.toASN1Primitive();

            if (this.toASN1Primitive().equals(derO))
                return true;

            try {
                // The other side is built with DEFAULT_CHECKER, but the comparison uses this
                // instance's checker.
                CheckedSequence otherEntry = new CheckedSequence(ASN1Sequence.getInstance(((ASN1Encodable) obj).toASN1Primitive()));
                return checker.matches(this, otherEntry);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return derValue;
    }

    @Override
    public int hashCode() {
        if (hashCalculated)
        {
            return cachedHash;
        }

        // The flag is set before computing. If computeHash throws, later calls return the stale
        // cachedHash, which starts at 0.
        hashCalculated = true;

        cachedHash = checker.computeHash(this);
        return cachedHash;
    }

    public SequenceOfPairs[] getEntries() {
        // Copies the array only, so the SequenceOfPairs objects are still shared with this
        // instance.
        return entries.clone();
    }

    @Override
    public String toString() {
        return checker.format(this);
    }
}

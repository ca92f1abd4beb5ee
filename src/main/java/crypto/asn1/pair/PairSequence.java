package crypto.asn1.pair;

import asn1.AsnObject;
import asn1.AsnSequence;
import asn1.BaseDataHolder;
import asn1.DerSequence;
import asn1.Encodable;
import asn1.ObjectIdentifier;
import asn1.SequenceObject;

/**
 * Two-element sequence: an object identifier, then a value of any encodable type.
 */
public class PairSequence extends AsnObject {
    public ObjectIdentifier oid;
    public Encodable name;

    public PairSequence(SequenceObject seq) {
        // Element 0 must be an ObjectIdentifier or the cast throws. Elements after index 1 are
        // ignored.
        oid = (ObjectIdentifier) seq.getObjectAt(0);
        name = seq.getObjectAt(1);
    }

    /**
     * An existing instance is returned as is. Unlike the sibling getInstance methods, null throws
     * instead of returning null.
     */
    public static PairSequence getInstance(Object o) {
        if (o instanceof PairSequence) {
            return (PairSequence) o;
        } else if (o == null) {
            throw new IllegalArgumentException("null value in getInstance()");
        } else {
            return new PairSequence(SequenceObject.getInstance(o));
        }
    }
    public ObjectIdentifier getOid() {
        return oid;
    }

    public Encodable getName() {
        return name;
    }

    @Override
    public AsnSequence toPrimitive() {
        // Encodes in the same order the constructor reads: oid, then name.
        BaseDataHolder dataHolder = new BaseDataHolder(2);
        dataHolder.add(oid);
        dataHolder.add(name);
        return new DerSequence(dataHolder);
    }
}

/*
 * Holds one object identifier and its value, read from the first two elements of an ASN.1
 * sequence. It re-encodes them as a new two-element DER sequence whenever toASN1Primitive is
 * called.
 */
package crypto.asn1.pair;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

public class PairSequence extends ASN1Object {
    public ASN1ObjectIdentifier oid;
    public ASN1Encodable name;

    public PairSequence(ASN1Sequence seq) {
        // Element 0 must be an ASN1ObjectIdentifier or the cast throws. Elements after index 1 are
        // ignored.
        oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
        // A sequence with only one element fails here.
        name = seq.getObjectAt(1);
    }

    /**
     * Unlike the other getInstance methods in this package, this one throws on null instead of
     * returning null.
     */
    public static PairSequence getInstance(Object o) {
        if (o instanceof PairSequence) {
            return (PairSequence) o;
        } else if (o == null) {
            throw new IllegalArgumentException("null value in getInstance()");
        } else {
            return new PairSequence(ASN1Sequence.getInstance(o));
        }
    }
    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    public ASN1Encodable getName() {
        return name;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // A fresh sequence is built on each call from the two fields only, so reassigning oid or
        // name changes the encoding.
        ASN1EncodableVector dataHolder = new ASN1EncodableVector(2);
        dataHolder.add(oid);
        dataHolder.add(name);
        return new DERSequence(dataHolder);
    }
}

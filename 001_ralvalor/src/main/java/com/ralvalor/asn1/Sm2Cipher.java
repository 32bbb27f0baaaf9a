/*
 * Holds an SM2 ciphertext as four ASN.1 fields, parsing them by position from a sequence and
 * writing them back as a DER sequence in the same order.
 */
package com.ralvalor.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * @description SM2密文结构（GM/T 0009）
 * <pre>
 * SM2Cipher ::= SEQUENCE {
 *     XCoordinate INTEGER,
 *     YCoordinate INTEGER,
 *     HASH        OCTET STRING,
 *     CipherText  OCTET STRING
 * }
 * </pre>
 */
public class Sm2Cipher extends ASN1Object {

    private final ASN1Integer xCoordinate;
    private final ASN1Integer yCoordinate;
    private final ASN1OctetString hash;
    private final ASN1OctetString cipherText;

    /**
     * Reads only positions 0 to 3 and never checks the size, so extra elements are dropped on
     * re-encoding and fewer than four end in an exception.
     */
    private Sm2Cipher(ASN1Sequence seq) {
        xCoordinate = ASN1Integer.getInstance(seq.getObjectAt(0));
        yCoordinate = ASN1Integer.getInstance(seq.getObjectAt(1));
        hash = ASN1OctetString.getInstance(seq.getObjectAt(2));
        cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    /**
     * Returns an existing instance unchanged and null for null; any other value must convert to an
     * ASN1Sequence.
     */
    public static Sm2Cipher getInstance(Object obj) {
        if (obj instanceof Sm2Cipher) {
            return (Sm2Cipher) obj;
        } else if (obj != null) {
            return new Sm2Cipher(ASN1Sequence.getInstance(obj));
        }
        return null;
    }

    public ASN1Integer getxCoordinate() {
        return xCoordinate;
    }

    public ASN1Integer getyCoordinate() {
        return yCoordinate;
    }

    public ASN1OctetString getHash() {
        return hash;
    }

    public ASN1OctetString getCipherText() {
        return cipherText;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // The hash goes before the ciphertext, the same order the constructor reads.
        ASN1EncodableVector v = new ASN1EncodableVector(4);
        v.add(xCoordinate);
        v.add(yCoordinate);
        v.add(hash);
        v.add(cipherText);
        return new DERSequence(v);
    }
}

/*
 * Reads and writes the ASN.1 form of a signed-and-enveloped message with BouncyCastle primitives.
 * getInstance maps a sequence onto the fields by position, and toASN1Primitive writes the same
 * fields back as a DER sequence. The first four fields and the last one are fixed by place.
 * Anything between them must be an implicitly tagged certificate or CRL set. Reading and writing
 * both use implicit tagging, so a decoded value re-encodes to the same bytes when its optional
 * sets come in the order [0] then [1].
 */
package com.ralvalor.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * @description 数字信封（PKCS#7 / GM/T 0010）
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version              INTEGER,
 *     recipientInfos       SET OF RecipientInfo,
 *     digestAlgorithms     SET,
 *     encryptedContentInfo EncryptedContentInfo,
 *     certificates         [0] IMPLICIT SET OPTIONAL,
 *     crls                 [1] IMPLICIT SET OPTIONAL,
 *     signerInfos          SET
 * }
 * </pre>
 */
public class SignedAndEnvelopedData extends ASN1Object {

    private final ASN1Integer version;
    private final ASN1Set recipientInfos;
    private final ASN1Set digestAlgorithms;
    private final EncryptedContentInfo encryptedContentInfo;
    /**
     * Left null when no [0] element is present; a second [0] element replaces the first.
     */
    private ASN1Set certificates;
    private ASN1Set crls;
    private final ASN1Set signerInfos;

    /**
     * Fixed positions mean the sequence needs at least five elements: with exactly four,
     * signerInfos would be taken from index 3, the encrypted content.
     */
    private SignedAndEnvelopedData(ASN1Sequence seq) {
        version = ASN1Integer.getInstance(seq.getObjectAt(0));
        recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
        digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(2));
        encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
        //可选的证书[0]与CRL[1]
        for (int i = 4; i < seq.size() - 1; i++) {
            // Covers indices 4 to size-2: in a seven-element sequence that is 4 and 5, with index
            // 6 left for signerInfos. Each of these elements must be a tagged object.
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
            if (tagged.getTagNo() == 0) {
                // false selects implicit tagging, matching the DERTaggedObject(false, ...) that
                // addOptional writes.
                certificates = ASN1Set.getInstance(tagged, false);
            } else if (tagged.getTagNo() == 1) {
                crls = ASN1Set.getInstance(tagged, false);
            } else {
                // Any tag other than 0 or 1 stops parsing of the whole structure.
                throw new IllegalArgumentException("unknown tag: " + tagged.getTagNo());
            }
        }
        // Always the last element, however many optional items come before it.
        signerInfos = ASN1Set.getInstance(seq.getObjectAt(seq.size() - 1));
    }

    /**
     * Returns an existing instance as is and null for null; any other value must convert to an
     * ASN1Sequence.
     */
    public static SignedAndEnvelopedData getInstance(Object obj) {
        if (obj instanceof SignedAndEnvelopedData) {
            return (SignedAndEnvelopedData) obj;
        } else if (obj != null) {
            return new SignedAndEnvelopedData(ASN1Sequence.getInstance(obj));
        }
        return null;
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Capacity 7 is the element count when both optional sets are present.
        ASN1EncodableVector v = new ASN1EncodableVector(7);
        v.add(version);
        v.add(recipientInfos);
        v.add(digestAlgorithms);
        v.add(encryptedContentInfo);
        // Always writes [0] before [1], whatever order they were read in.
        addOptional(v, 0, certificates);
        addOptional(v, 1, crls);
        v.add(signerInfos);
        return new DERSequence(v);
    }

    /**
     * Absent sets are skipped, so the sequence shrinks to five or six elements.
     */
    private static void addOptional(ASN1EncodableVector v, int tagNo, ASN1Encodable obj) {
        if (obj != null) {
            v.add(new DERTaggedObject(false, tagNo, obj));
        }
    }
}

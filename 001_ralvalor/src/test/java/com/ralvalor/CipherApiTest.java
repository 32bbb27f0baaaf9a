/*
 * Unit tests for CipherApi's P10 building and its private dealZero helper, plus a hand-built
 * envelope decoded with SignedAndEnvelopedData to check that it re-encodes byte for byte.
 */
package com.ralvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Method;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import com.ralvalor.asn1.SignedAndEnvelopedData;

public class CipherApiTest {

    @Test
    public void makeP10RefusesAMalformedSubject() {
        // Text that is not a list of attribute=value pairs must raise IllegalArgumentException
        // rather than yield a request.
        assertThrows(IllegalArgumentException.class, () -> new CipherApi().makeP10("not an X.500 name"));
    }

    @Test
    public void dealZeroFixesCoordinatesToThirtyTwoBytes() throws Exception {
        // Found by reflection, so renaming dealZero or changing its byte[] parameter breaks this
        // test at run time, not at compile time.
        Method dealZero = CipherApi.class.getDeclaredMethod("dealZero", byte[].class);
        dealZero.setAccessible(true);
        // 33 bytes with a zero sign byte in front: the expected result is input[1..32], so 0x80
        // moves to index 0 and 7 to index 31.
        byte[] withSignByte = new byte[33];
        withSignByte[1] = (byte) 0x80;
        withSignByte[32] = 7;
        byte[] expected = new byte[32];
        expected[0] = (byte) 0x80;
        expected[31] = 7;
        assertArrayEquals(expected, (byte[]) dealZero.invoke(new CipherApi(), (Object) withSignByte));

        // 31 bytes get one leading zero, so the 1 at index 0 ends up at index 1.
        byte[] shortOne = new byte[31];
        shortOne[0] = 1;
        expected = new byte[32];
        expected[1] = 1;
        assertArrayEquals(expected, (byte[]) dealZero.invoke(new CipherApi(), (Object) shortOne));
    }

    @Test
    public void envelopeIsReadWithItsOptionalCertificatesAndCrls() throws Exception {
        EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb), new DEROctetString(new byte[64]));
        // Seven elements in field order, with both optional sets tagged implicitly, as the class
        // itself writes them.
        DERSequence seq = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSet(new ASN1Integer(2)),
                new DERSet(), content, new DERTaggedObject(false, 0, new DERSet(new ASN1Integer(3))),
                new DERTaggedObject(false, 1, new DERSet(new ASN1Integer(4))), new DERSet()});

        SignedAndEnvelopedData data = SignedAndEnvelopedData.getInstance(seq);

        assertEquals(64, data.getEncryptedContentInfo().getEncryptedContent().getOctets().length);
        assertEquals(new ASN1Integer(2), data.getRecipientInfos().getObjectAt(0));
        // Equal encodings show that the tags, their order and all seven fields survive parsing and
        // re-encoding.
        assertArrayEquals(seq.getEncoded(), data.getEncoded());
    }
}

/*
 * Integration tests that drive ScmsApi and CipherApi over HTTP against CaServer from the stubs
 * package. The server's root certificate, read from a temporary file, is handed to each ScmsApi
 * built here. Each test gets a fresh ScmsApi with the same device flag and password the server was
 * started with. Tests that need a certificate call issue, which makes a new P10 and keeps its key
 * pair in p10Param for later steps.
 */
package com.ralvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvalor.stubs.CaServer;
import com.ralvalor.stubs.CertOperate;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs ScmsApi and CipherApi against the CA stand-in, started in-process on a free port.
 */
public class ScmsApiTest {

    private static final String SUBJECT = "CN=alice,O=ralvalor";

    private static HttpServer server;
    private static String port;
    private static String rootCert;

    private final CipherApi cipherApi = new CipherApi();
    private ScmsApi scmsApi;
    private P10Param p10Param;

    @BeforeClass
    public static void startCa() throws Exception {
        File rootFile = File.createTempFile("root", ".cer");
        rootFile.deleteOnExit();
        // Port 0 lets the system choose; the real port is read back from the server address and
        // used for every client.
        server = CaServer.start(0, "dev", "pwd", rootFile.getPath());
        port = String.valueOf(server.getAddress().getPort());
        // start has already written the root certificate as Base64 into this file, so it is read
        // back as text.
        rootCert = new String(Files.readAllBytes(rootFile.toPath()), "UTF-8");
    }

    @AfterClass
    public static void stopCa() {
        server.stop(0);
    }

    @Before
    public void connect() throws Exception {
        scmsApi = new ScmsApi("127.0.0.1", port, "dev", "pwd", rootCert);
    }

    /**
     * Overwrites p10Param on each call, so the private key used afterwards belongs to the most
     * recently issued certificate.
     */
    private CertResult issue() throws Exception {
        p10Param = cipherApi.makeP10(SUBJECT);
        return scmsApi.issueCert(p10Param.getP10());
    }

    @Test
    public void makeP10IsReadBackWithItsSubjectAndKey() throws Exception {
        P10Param p10 = cipherApi.makeP10(SUBJECT);
        assertEquals(SUBJECT, ScmsApi.parseSubjectFromP10(p10.getP10()));
        // Wraps the request like PEM: CRLF after the header, a literal backslash-r backslash-n
        // (four characters) after the first 64 characters, and LF before the tail. Parsing must
        // still yield the subject, so it has to drop the header, the tail and both kinds of break.
        String pem = ScmsApi.P10_HEAD + "\r\n" + p10.getP10().substring(0, 64) + "\\r\\n" + p10.getP10().substring(64) + "\n" + ScmsApi.P10_TAIL;
        assertEquals(SUBJECT, ScmsApi.parseSubjectFromP10(pem));
        // The returned public key is the Base64 of the same SubjectPublicKeyInfo DER that the
        // request carries.
        assertArrayEquals(Base64.decode(p10.getSignPublicKey()),
                new PKCS10CertificationRequest(Base64.decode(p10.getP10())).getSubjectPublicKeyInfo().getEncoded());
    }

    @Test
    public void generateRandomTakesTheAskedLengthFromItsCharacters() {
        assertTrue(ScmsApi.generateRandom(200).matches("[a-zA-Z0-9]{200}"));
    }

    @Test
    public void staticChecksRefuseEmptyArguments() {
        // A null certificate, an empty CRL string and a blank P10 must each raise
        // NullPointerException rather than a parse error.
        assertThrows(NullPointerException.class, () -> ScmsApi.verifySign("src", "sign", null));
        assertThrows(NullPointerException.class, () -> ScmsApi.getX509CRLByBase64(""));
        assertThrows(NullPointerException.class, () -> ScmsApi.parseSubjectFromP10(" "));
    }

    @Test
    public void issueCertGivesThreePartsOrTheCaCode() throws Exception {
        CertResult result = issue();
        // Code 1 marks success, and all three parts of the answer must be present.
        assertEquals(1, result.getCode());
        assertNotNull(result.getSignCert());
        assertNotNull(result.getEncCert());
        assertNotNull(result.getSignAndEnvelopData());

        ScmsApi wrong = new ScmsApi("127.0.0.1", port, "dev", "wrong", rootCert);
        // The CA's error text becomes the int code, so ERR_DEVICE "-1" comes back as -1.
        assertEquals(Integer.parseInt(CertOperate.ERR_DEVICE), wrong.issueCert(p10Param.getP10()).getCode());
        // the first instance keeps its own password
        assertEquals(1, scmsApi.issueCert(p10Param.getP10()).getCode());
    }

    @Test
    public void parseRecoversTheEncryptionKeyOfTheEncryptionCert() throws Exception {
        CertResult result = issue();
        // The signing certificate goes in wrapped in CipherApi.BEGIN and END, while the encryption
        // certificate stays bare Base64.
        CipherParam cipherParam = cipherApi.parse(p10Param.getSignPrivateKey(), p10Param.getSignPublicKey(),
                CipherApi.BEGIN + result.getSignCert() + CipherApi.END, result.getEncCert(), result.getSignAndEnvelopData());

        // The JVM's default charset is US-ASCII here (see the pom), so this also checks that the text is signed as UTF-8.
        String sign = cipherApi.sign("你好", cipherParam.getEncPrivateKey());
        // Signing with the recovered encryption private key and verifying against the encryption
        // certificate shows that parse found the matching key; changed text must fail.
        assertTrue(ScmsApi.verifySign("你好", sign, result.getEncCert()));
        assertFalse(ScmsApi.verifySign("再见", sign, result.getEncCert()));
    }

    @Test
    public void verifyCertChecksTheRootSignature() throws Exception {
        String signCert = issue().getSignCert();
        // 1 for a certificate signed by the root, 101 for text that is not a certificate, 102 when
        // it parses but its signature does not verify.
        assertEquals(1, scmsApi.verifyCert(signCert));
        assertEquals(101, scmsApi.verifyCert("not a certificate"));
        byte[] der = Base64.decode(signCert);
        // The last DER byte lies inside the signature bit string, so flipping its low bit keeps
        // the certificate parseable and breaks only the signature.
        der[der.length - 1] ^= 1;
        assertEquals(102, scmsApi.verifyCert(Base64.toBase64String(der)));
    }

    @Test
    public void revokedCertIsListedInEachCrl() throws Exception {
        String signCert = issue().getSignCert();
        // The serial is read straight from the DER, giving an independent value to check
        // getCertInfoFromCertStr against.
        BigInteger sn = new X509CertificateHolder(Base64.decode(signCert)).getSerialNumber();
        CertInfo certInfo = ScmsApi.getCertInfoFromCertStr(signCert);
        assertEquals(SUBJECT, certInfo.getSubject());
        assertEquals(sn.toString(16), certInfo.getSn());

        assertEquals("1", scmsApi.revokeCert(certInfo.getSn()));
        // The CRL is downloaded twice and the serial must appear both times, so a revocation stays
        // listed on later downloads.
        for (int i = 0; i < 2; i++) {
            assertNotNull(ScmsApi.getX509CRLByBase64(scmsApi.getCRL()).getRevokedCertificate(sn));
        }
    }

    @Test
    public void httpClientReturnsTheErrorText() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dp", "Other.crl");
        // Aimed straight at the CRL path with an unknown dp and no caAlg. The server answers 404,
        // and sendGet must still return that body, with the missing caAlg printed as null.
        byte[] body = new HttpClient("http://127.0.0.1:" + port + "/sqy42d-server/CrlDownload").sendGet(params);
        assertEquals("no CRL for dp=Other.crl caAlg=null", new String(body, "UTF-8"));
    }
}

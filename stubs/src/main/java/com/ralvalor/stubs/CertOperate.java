/*
 * Stand-in for the CA server "sqy42d-server", which can't be had here: its SOAP service CertOperate,
 * answering ScmsApi's certIssueByP10 and certRevokeBySn, and the CRL that CaServer serves.
 */
package com.ralvalor.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

@WebService(serviceName = "CertOperate", targetNamespace = CertOperate.NS)
public class CertOperate {

    static final String NS = "http://stubs.ralvalor.com/";

    //错误码：设备标识或口令错误、P10非法、证书序列号未知
    public static final String ERR_DEVICE = "-1";
    static final String ERR_P10 = "-2";
    static final String ERR_SN = "-3";

    //GM/T 0010 data
    private static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    private static final long DAY = 24L * 60 * 60 * 1000;

    static {
        if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String devFlg;
    private final String devPwd;
    private final KeyPair rootKeyPair;
    private final X509CertificateHolder rootCert;
    /**
     * 已签发证书序列号 -> 吊销时间（未吊销为null）
     */
    private final Map<BigInteger, Date> issued = new LinkedHashMap<BigInteger, Date>();

    public CertOperate(String devFlg, String devPwd) throws Exception {
        this.devFlg = devFlg;
        this.devPwd = devPwd;
        rootKeyPair = newSm2KeyPair();
        X500Name rootName = new X500Name("CN=sqy42d-server stand-in root CA");
        rootCert = certificate(rootName, SubjectPublicKeyInfo.getInstance(rootKeyPair.getPublic().getEncoded()));
    }

    /**
     * 根据P10签发签名证书、加密证书及携带加密密钥的信封
     *
     * @return signCert#encCert#envelope，各为DER的Base64；出错时为错误码
     */
    public synchronized String certIssueByP10(@WebParam(name = "version", targetNamespace = NS) String version,
                                              @WebParam(name = "cardtype", targetNamespace = NS) int cardtype,
                                              @WebParam(name = "cardno", targetNamespace = NS) String cardno,
                                              @WebParam(name = "p10", targetNamespace = NS) String p10,
                                              @WebParam(name = "caAlg", targetNamespace = NS) String caAlg,
                                              @WebParam(name = "devFlg", targetNamespace = NS) String devFlg,
                                              @WebParam(name = "devPwd", targetNamespace = NS) String devPwd) throws Exception {
        if (!isDevice(devFlg, devPwd)) {
            return ERR_DEVICE;
        }
        PKCS10CertificationRequest request;
        try {
            request = new PKCS10CertificationRequest(Base64.decode(p10));
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(request.getSubjectPublicKeyInfo()))) {
                return ERR_P10;
            }
        } catch (Exception e) {
            return ERR_P10;
        }

        X509CertificateHolder signCert = certificate(request.getSubject(), request.getSubjectPublicKeyInfo());
        KeyPair encKeyPair = newSm2KeyPair();
        X509CertificateHolder encCert = certificate(request.getSubject(), SubjectPublicKeyInfo.getInstance(encKeyPair.getPublic().getEncoded()));
        issued.put(signCert.getSerialNumber(), null);
        issued.put(encCert.getSerialNumber(), null);

        //加密私钥d：32字节0 + d，以随机SM4密钥ECB加密
        byte[] content = new byte[64];
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) encKeyPair.getPrivate()).getS());
        System.arraycopy(d, 0, content, 32, 32);
        byte[] sm4Key = new byte[16];
        random.nextBytes(sm4Key);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key, "SM4"));
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(GM_DATA,
                new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb), new DEROctetString(sm4.doFinal(content)));

        //SM4密钥以P10公钥SM2加密：04||x||y||C2||C3 存为 SM2Cipher
        SM2Engine sm2 = new SM2Engine();
        sm2.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(request.getSubjectPublicKeyInfo()), random));
        byte[] c = sm2.processBlock(sm4Key, 0, sm4Key.length);
        DERSequence sm2Cipher = new DERSequence(new ASN1Encodable[]{
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))),
                new DEROctetString(Arrays.copyOfRange(c, 65 + sm4Key.length, c.length)),
                new DEROctetString(Arrays.copyOfRange(c, 65, 65 + sm4Key.length))});
        KeyTransRecipientInfo recipient = new KeyTransRecipientInfo(
                new RecipientIdentifier(new IssuerAndSerialNumber(signCert.getIssuer(), signCert.getSerialNumber())),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt), new DEROctetString(sm2Cipher.getEncoded()));

        //根证书对明文签名
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        signature.initSign(rootKeyPair.getPrivate());
        signature.update(content);
        AlgorithmIdentifier sm3 = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(rootCert.getSubject(), rootCert.getSerialNumber())),
                sm3, (ASN1Set) null, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign), new DEROctetString(signature.sign()), null);

        DERSequence envelope = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSet(new RecipientInfo(recipient)),
                new DERSet(sm3), encryptedContentInfo, new DERSet(signerInfo)});

        return Base64.toBase64String(signCert.getEncoded()) + "#" + Base64.toBase64String(encCert.getEncoded())
                + "#" + Base64.toBase64String(envelope.getEncoded());
    }

    /**
     * 根据16进制序列号吊销本CA签发的证书
     *
     * @return 1 成功；否则为错误码
     */
    public synchronized String certRevokeBySn(@WebParam(name = "version", targetNamespace = NS) String version,
                                              @WebParam(name = "certSn", targetNamespace = NS) String certSn,
                                              @WebParam(name = "caAlg", targetNamespace = NS) String caAlg,
                                              @WebParam(name = "devFlg", targetNamespace = NS) String devFlg,
                                              @WebParam(name = "devPwd", targetNamespace = NS) String devPwd) {
        if (!isDevice(devFlg, devPwd)) {
            return ERR_DEVICE;
        }
        BigInteger sn;
        try {
            sn = new BigInteger(certSn, 16);
        } catch (RuntimeException e) {
            return ERR_SN;
        }
        if (!issued.containsKey(sn)) {
            return ERR_SN;
        }
        if (issued.get(sn) == null) {
            issued.put(sn, new Date());
        }
        return "1";
    }

    /**
     * 根证书签发的CRL（DER），列出已吊销的全部证书
     */
    synchronized byte[] crl() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(rootCert.getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (Map.Entry<BigInteger, Date> entry : issued.entrySet()) {
            if (entry.getValue() != null) {
                builder.addCRLEntry(entry.getKey(), entry.getValue(), 0);
            }
        }
        return builder.build(rootSigner()).getEncoded();
    }

    /**
     * 根证书DER
     */
    byte[] rootCert() throws Exception {
        return rootCert.getEncoded();
    }

    /**
     * 以根密钥签发证书；根证书本身尚未生成时为自签名
     */
    private X509CertificateHolder certificate(X500Name subject, SubjectPublicKeyInfo publicKey) throws Exception {
        BigInteger sn = new BigInteger(64, random).setBit(63);
        long now = System.currentTimeMillis();
        X500Name issuer = rootCert == null ? subject : rootCert.getSubject();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, sn, new Date(now - DAY), new Date(now + 365 * DAY), subject, publicKey);
        return builder.build(rootSigner());
    }

    private boolean isDevice(String devFlg, String devPwd) {
        return this.devFlg.equals(devFlg) && this.devPwd.equals(devPwd);
    }

    private ContentSigner rootSigner() throws Exception {
        return new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(rootKeyPair.getPrivate());
    }

    private static KeyPair newSm2KeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
        kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
        return kpg.generateKeyPair();
    }
}

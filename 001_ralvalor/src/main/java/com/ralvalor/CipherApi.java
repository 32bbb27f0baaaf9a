/*
 * Handles an SM2 certificate enrollment on the BouncyCastle provider. makeP10 creates an SM2 key
 * pair and a signed PKCS#10 request. parse later takes that key pair back as Base64 strings,
 * together with the issued signing and encryption certificates and a signed-and-enveloped
 * structure. parse rebuilds the signing keys first, because parsePrivateKey needs the signing
 * private key to open the envelope and recover the encryption private key. sign makes SM3WithSM2
 * signatures with a key such as the one parse returns, and no instance state is kept between
 * calls.
 */
package com.ralvalor;

import com.ralvalor.asn1.SignedAndEnvelopedData;
import com.ralvalor.asn1.Sm2Cipher;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

/**
 * @description 操作类
 */
public class CipherApi {

    /**
     * PEM armor lines that parse removes from certificate text before Base64-decoding it; only
     * these exact marker strings are stripped, each wherever it occurs.
     */
    public static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    public static final String END = "-----END CERTIFICATE-----";

    //初始加载BC
    static {
        // The getInstance calls here, except sign's, name the BC provider and throw
        // NoSuchProviderException if it is absent, so it is registered once per JVM.
        if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }


    /**
     * 生成p10及密钥对
     *
     * @param subject p10中的subject信息
     * @return p10参数及密钥对
     * @throws Exception
     */
    public P10Param makeP10(String subject) throws Exception {

        P10Param p10Param = new P10Param();

        //生成SM2 密钥对
        SecureRandom random = new SecureRandom();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
        // The curve name selects the SM2 256-bit curve, the same curve parsePrivateKey later uses
        // to rebuild the encryption private key.
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec("sm2p256v1");
        kpg.initialize(sm2Spec, random);
        KeyPair keyPair = kpg.generateKeyPair();
        //密钥对
        p10Param.setSignPrivateKey(Base64.toBase64String(keyPair.getPrivate().getEncoded()));
        // getEncoded gives PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
        // public key, and parse expects exactly these Base64 forms back.
        p10Param.setSignPublicKey(Base64.toBase64String(keyPair.getPublic().getEncoded()));

        //生成p10
        //填写待签名证书信息
        X500Name subjectName = new X500Name(subject);

        // The request carries the new public key and is signed with the matching private key, so
        // the issuer can check that the requester holds that key.
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subjectName, keyPair.getPublic());

        ContentSigner signer = new JcaContentSignerBuilder("SM3WithSM2").setProvider(BouncyCastleProvider.PROVIDER_NAME).build(keyPair.getPrivate());

        PKCS10CertificationRequest p10 = builder.build(signer);

        // The DER encoding of the request is Base64-encoded without PEM markers.
        p10Param.setP10(Base64.toBase64String(p10.getEncoded()));

        return p10Param;

    }

    /**
     * 解析签名证书及签名证书密钥对，加密证书，信封，通过信封得到加密证书密钥对
     *
     * @param signPrivateKey     签名密钥
     * @param signPublicKey      签名证书密钥
     * @param signCert           签名证书
     * @param encCert            加密证书
     * @param signAndEnvelopData 信封
     * @return 待签名密钥对、签名证书、加密证书密钥对
     * @throws Exception
     */
    public CipherParam parse(String signPrivateKey, String signPublicKey, String signCert, String encCert, String signAndEnvelopData) throws Exception {

        CipherParam cipherParam = new CipherParam();

        //签名密钥解析
        PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(Base64.decode(signPrivateKey));
        // The key factory is chosen by the algorithm OID inside the PKCS#8 structure, and the same
        // factory then decodes the public key, so both keys must use that algorithm.
        KeyFactory keyFactory = KeyFactory.getInstance(privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId(), BouncyCastleProvider.PROVIDER_NAME);
        cipherParam.setSignPrivateKey(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded())));

        //签名密钥对  匹配签名、加密证书密钥对
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(Base64.decode(signPublicKey));
        cipherParam.setSignPublicKey(keyFactory.generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded())));

        //签名证书
        cipherParam.setSignCertStr(signCert);
        if (signCert.contains(BEGIN)) {
            signCert = signCert.replace(BEGIN, "");
        }
        if (signCert.contains(END)) {
            signCert = signCert.replace(END, "");
        }
        // One certificate factory parses both the signing and the encryption certificate.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("x509", BouncyCastleProvider.PROVIDER_NAME);
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(signCert));
        cipherParam.setSignCert((X509Certificate) certificateFactory.generateCertificate(bais));

        //加密证书
        cipherParam.setEncCertStr(encCert);
        if (encCert.contains(BEGIN)) {
            encCert = encCert.replace(BEGIN, "");
        }
        if (encCert.contains(END)) {
            encCert = encCert.replace(END, "");
        }
        bais = new ByteArrayInputStream(Base64.decode(encCert));
        cipherParam.setEncCert((X509Certificate) certificateFactory.generateCertificate(bais));

        //解析信封
        cipherParam.setEncPrivateKey(parsePrivateKey(cipherParam.getSignPrivateKey(), signAndEnvelopData));
        cipherParam.setEncPublicKey(cipherParam.getEncCert().getPublicKey());

        return cipherParam;

    }


    /**
     * 签名
     *
     * @param src            明文
     * @param signPrivateKey 签名密钥
     * @return 签名后数据   base64编码
     * @throws Exception
     */
    public String sign(String src, PrivateKey signPrivateKey) throws Exception {

        Signature signature = Signature.getInstance("SM3WithSM2");
        signature.initSign(signPrivateKey);
        // The text is signed as UTF-8, whatever the JVM's default charset, as verifySign reads it.
        signature.update(src.getBytes("UTF-8"));
        byte[] result = signature.sign();

        // Only the signature bytes are Base64-encoded; src itself is not part of the result.
        return Base64.toBase64String(result);

    }

    /**
     * 解析信封，得到加密秘钥
     *
     * @param signPrivateKey 签名密钥
     * @param envelopeData   信封
     * @return 加密密钥
     */
    private PrivateKey parsePrivateKey(PrivateKey signPrivateKey, String envelopeData) throws Exception {

        // The signing key's OID picks the factory that finally turns the recovered scalar into a
        // PrivateKey.
        PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(signPrivateKey.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance(privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId(), BouncyCastleProvider.PROVIDER_NAME);
        //解析信封
        SignedAndEnvelopedData signedAndEnvelopedData = SignedAndEnvelopedData.getInstance(ASN1Sequence.getInstance(Base64.decode(envelopeData)));
        //信封中ECK加密的私钥
        byte[] cipherText = signedAndEnvelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        // Only bytes 32 to 63 of the encrypted content are decrypted, and content shorter than 64
        // bytes makes arraycopy throw.
        byte[] cipherReal = new byte[32];
        System.arraycopy(cipherText, 32, cipherReal, 0, 32);
        //信封中sessionKey
        KeyTransRecipientInfo keyTransRecipientInfo = KeyTransRecipientInfo.getInstance(signedAndEnvelopedData.getRecipientInfos().getObjectAt(0));
        Sm2Cipher sm2Cipher = Sm2Cipher.getInstance(ASN1Sequence.fromByteArray(keyTransRecipientInfo.getEncryptedKey().getOctets()));
        // The engine input is the uncompressed point 0x04 || x || y, then the ciphertext, then the
        // hash: the C1C2C3 order of SM2Engine's default mode. For a 16-byte ciphertext and a
        // 32-byte hash, len = 1 + 64 + 16 + 32 = 113, and the hash starts at index 81.
        int len = 1 + 32 * 2 + sm2Cipher.getCipherText().getOctets().length + sm2Cipher.getHash().getOctets().length;
        int cipherTextLen = sm2Cipher.getCipherText().getOctets().length;
        //组拼sessionKey
        byte[] sessionKey = new byte[len];
        sessionKey[0] = 0x04;
        // BigInteger.toByteArray can return 33 bytes, with a leading sign byte, or fewer than 32,
        // so each coordinate is normalized to exactly 32 bytes before it is placed.
        byte[] x = dealZero(sm2Cipher.getxCoordinate().getValue().toByteArray());
        byte[] y = dealZero(sm2Cipher.getyCoordinate().getValue().toByteArray());
        System.arraycopy(x, 0, sessionKey, 1, 32);
        System.arraycopy(y, 0, sessionKey, 33, 32);
        System.arraycopy(sm2Cipher.getCipherText().getOctets(), 0, sessionKey, 65, cipherTextLen);
        System.arraycopy(sm2Cipher.getHash().getOctets(), 0, sessionKey, 65 + cipherTextLen, sm2Cipher.getHash().getOctets().length);
        //sm2解密获取sm4秘钥
        SM2Engine sm2Engine = new SM2Engine();
        sm2Engine.init(false, PrivateKeyFactory.createKey(privateKeyInfo));
        // Decrypting with the signing private key yields the session key.
        byte[] result = sm2Engine.processBlock(sessionKey, 0, sessionKey.length);
        //SM4解密信封中的加密密钥
        Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", BouncyCastleProvider.PROVIDER_NAME);
        Key keySpec = new SecretKeySpec(result, "SM4");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        byte[] key = cipher.doFinal(cipherReal);

        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec(GMNamedCurves.getName(GMObjectIdentifiers.sm2p256v1));

        // The 32 plaintext bytes are read as an unsigned big-endian scalar on sm2p256v1, giving
        // the encryption private key.
        ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(BigIntegers.fromUnsignedByteArray(key), spec);

        return keyFactory.generatePrivate(privateKeySpec);

    }

    /**
     * 将坐标字节补齐或截取为32字节
     *
     * @param s 坐标字节
     * @return 32字节坐标
     */
    private byte[] dealZero(byte[] s) {
        // Returns a new 32-byte array. A 32-byte input is copied as is, and a shorter one is
        // right-aligned after leading zeros, so 31 bytes land at indexes 1 to 31. A longer one
        // keeps its last 32 bytes, so a 33-byte value loses its leading sign byte.
        byte[] pri = new byte[32];
        if (s.length == 32) {
            System.arraycopy(s, 0, pri, 0, s.length);
        } else if (s.length < 32) {// x不满足32位
            System.arraycopy(s, 0, pri, 32 - s.length, s.length);
        } else if (s.length > 32) {// x大于32位
            for (int i = 0; i < 32; i++) {
                pri[31 - i] = s[s.length - i - 1];
            }
        }
        return pri;
    }

}

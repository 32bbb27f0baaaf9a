/*
 * Holds the result of CipherApi.parse: the signing key pair decoded from the caller's Base64
 * strings, the encryption private key recovered from the envelope, and the encryption public key
 * taken from the encryption certificate. It also holds both certificates in parsed and in text
 * form. It is a plain mutable holder with no checks, and parse sets all eight fields before
 * returning it.
 */
package com.ralvalor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * @description 解析信息
 */
public class CipherParam {

    /**
     * 签名证书密钥对
     */
    private PublicKey signPublicKey;
    private PrivateKey signPrivateKey;
    /**
     * 加密证书密钥对
     */
    private PublicKey encPublicKey;
    /**
     * Recovered by decrypting the envelope with the signing private key, not decoded from any
     * input string.
     */
    private PrivateKey encPrivateKey;
    /**
     * 签名证书
     */
    private X509Certificate signCert;
    /**
     * The certificate text exactly as passed to parse, PEM markers included, unlike signCert,
     * which is parsed from the stripped text.
     */
    private String signCertStr;

    /**
     * 加密证书
     */
    private X509Certificate encCert;
    /**
     * Like signCertStr, this keeps the encryption certificate text before its markers are removed.
     */
    private String encCertStr;


    public PublicKey getSignPublicKey() {
        return signPublicKey;
    }

    public void setSignPublicKey(PublicKey signPublicKey) {
        this.signPublicKey = signPublicKey;
    }

    public PrivateKey getSignPrivateKey() {
        return signPrivateKey;
    }

    public void setSignPrivateKey(PrivateKey signPrivateKey) {
        this.signPrivateKey = signPrivateKey;
    }

    public PublicKey getEncPublicKey() {
        return encPublicKey;
    }

    public void setEncPublicKey(PublicKey encPublicKey) {
        this.encPublicKey = encPublicKey;
    }

    public PrivateKey getEncPrivateKey() {
        return encPrivateKey;
    }

    public void setEncPrivateKey(PrivateKey encPrivateKey) {
        this.encPrivateKey = encPrivateKey;
    }

    public X509Certificate getSignCert() {
        return signCert;
    }

    public void setSignCert(X509Certificate signCert) {
        this.signCert = signCert;
    }

    public X509Certificate getEncCert() {
        return encCert;
    }

    public void setEncCert(X509Certificate encCert) {
        this.encCert = encCert;
    }

    public String getSignCertStr() {
        return signCertStr;
    }

    public void setSignCertStr(String signCertStr) {
        this.signCertStr = signCertStr;
    }

    public String getEncCertStr() {
        return encCertStr;
    }

    public void setEncCertStr(String encCertStr) {
        this.encCertStr = encCertStr;
    }

    @Override
    public String toString() {
        // Includes every field, the private keys among them.
        return "CipherParam{" +
                "signPublicKey=" + signPublicKey +
                ", signPrivateKey=" + signPrivateKey +
                ", encPublicKey=" + encPublicKey +
                ", encPrivateKey=" + encPrivateKey +
                ", signCert=" + signCert +
                ", signCertStr='" + signCertStr + '\'' +
                ", encCert=" + encCert +
                ", encCertStr='" + encCertStr + '\'' +
                '}';
    }
}

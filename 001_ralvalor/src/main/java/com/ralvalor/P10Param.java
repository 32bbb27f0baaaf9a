/*
 * Carries makeP10's output as Base64 text: the PKCS#8 private key, the SubjectPublicKeyInfo public
 * key and the DER PKCS#10 request. The two key strings are in the form that CipherApi.parse takes
 * as signPrivateKey and signPublicKey.
 */
package com.ralvalor;

/**
 * @description p10信息与密钥对
 */
public class P10Param {

    /**
     * 密钥对信息 base64后的字符串
     */
    private String signPrivateKey;
    private String signPublicKey;
    /**
     * p10编码后字符串
     */
    private String p10;


    /**
     * 获取
     *
     * @return signPrivateKey
     */
    public String getSignPrivateKey() {
        return signPrivateKey;
    }

    /**
     * 设置
     *
     * @param signPrivateKey
     */
    public void setSignPrivateKey(String signPrivateKey) {
        this.signPrivateKey = signPrivateKey;
    }

    /**
     * 获取
     *
     * @return signPublicKey
     */
    public String getSignPublicKey() {
        return signPublicKey;
    }

    /**
     * 设置
     *
     * @param signPublicKey
     */
    public void setSignPublicKey(String signPublicKey) {
        this.signPublicKey = signPublicKey;
    }

    /**
     * 获取
     *
     * @return p10
     */
    public String getP10() {
        return p10;
    }

    /**
     * 设置
     *
     * @param p10
     */
    public void setP10(String p10) {
        this.p10 = p10;
    }

    @Override
    public String toString() {
        // Prints the private key string as well as the public key and the request.
        return "P10Param{signPrivateKey='" + signPrivateKey + '\'' + ", signPublicKey='" + signPublicKey + '\'' + ", p10='" + p10 + '\'' + '}';
    }

}

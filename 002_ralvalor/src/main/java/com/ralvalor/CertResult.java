/*
 * Holds the outcome of a certificate issuance call: a numeric code, the signing certificate, the
 * encryption certificate, and signed-and-enveloped data, all set through plain setters.
 * ScmsApi.issueCert fills either the code alone or the three strings.
 */
package com.ralvalor;

public class CertResult {

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public String getSignAndEnvelopData() {
        return signAndEnvelopData;
    }

    public void setSignAndEnvelopData(String signAndEnvelopData) {
        this.signAndEnvelopData = signAndEnvelopData;
    }

    /**
     * Starts at 1, and issueCert leaves it there whenever the service returns the three-part
     * string instead of a short numeric reply.
     */
    private int code = 1;

    private String signCert;

    private String encCert;

    private String signAndEnvelopData;

    @Override
    public String toString() {
        return "CertResult{" +
                "code=" + code +
                ", signCert='" + signCert + '\'' +
                ", encCert='" + encCert + '\'' +
                ", signAndData='" + signAndEnvelopData + '\'' +
                '}';
    }
}

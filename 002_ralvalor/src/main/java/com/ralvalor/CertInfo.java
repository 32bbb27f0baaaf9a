/*
 * Holds the subject, serial number and validity bounds of a certificate as plain strings, with
 * getters, setters and a toString that prints all four.
 */
package com.ralvalor;

public class CertInfo {

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    private String subject;

    /**
     * Serial number in lowercase hex, as BigInteger.toString(16) gives it; ScmsApiTest checks this
     * form and passes it to revokeCert.
     */
    private String sn;

    private String notBefore;

    private String notAfter;

    @Override
    public String toString() {
        return "CertInfo{" +
                "subject='" + subject + '\'' +
                ", sn='" + sn + '\'' +
                ", notBefore='" + notBefore + '\'' +
                ", notAfter='" + notAfter + '\'' +
                '}';
    }
}

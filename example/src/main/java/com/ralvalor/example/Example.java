/*
 * Passes each step's output to the next. The P10's private and public keys go into parse along
 * with the three issued parts. The signing certificate serves verifySign, verifyCert and
 * getCertInfoFromCertStr, and the hex serial from CertInfo is what revokeCert takes.
 */
package com.ralvalor.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;

import com.ralvalor.CertInfo;
import com.ralvalor.CertResult;
import com.ralvalor.CipherApi;
import com.ralvalor.CipherParam;
import com.ralvalor.P10Param;
import com.ralvalor.ScmsApi;

/**
 * @description 示例：生成P10、签发、解析、签名验签、验证证书、吊销、下载CRL
 * 参数：ip port devFlg devPwd rootCertFile subject
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CipherApi cipherApi = new CipherApi();
        // The subject comes from the sixth argument, so all six arguments are needed before any
        // network call.
        P10Param p10Param = cipherApi.makeP10(args[5]);
        System.out.println("p10: " + ScmsApi.parseSubjectFromP10(p10Param.getP10()));

        ScmsApi scmsApi = new ScmsApi(args[0], args[1], args[2], args[3], new String(Files.readAllBytes(Paths.get(args[4])), "UTF-8"));
        CertResult certResult = scmsApi.issueCert(p10Param.getP10());
        System.out.println("issueCert code: " + certResult.getCode());
        // Any code other than 1 ends the run, because every later step needs the issued
        // certificates.
        if (certResult.getCode() != 1) {
            return;
        }

        CipherParam cipherParam = cipherApi.parse(p10Param.getSignPrivateKey(), p10Param.getSignPublicKey(),
                certResult.getSignCert(), certResult.getEncCert(), certResult.getSignAndEnvelopData());
        System.out.println("parse: encryption key pair for " + cipherParam.getEncCert().getSubjectX500Principal());

        // Signed with the signing private key, so verification uses the signing certificate.
        String sign = cipherApi.sign("hello", cipherParam.getSignPrivateKey());
        System.out.println("verifySign: " + ScmsApi.verifySign("hello", sign, certResult.getSignCert()));
        System.out.println("verifyCert: " + scmsApi.verifyCert(certResult.getSignCert()));

        CertInfo certInfo = ScmsApi.getCertInfoFromCertStr(certResult.getSignCert());
        System.out.println("certInfo: " + certInfo.getSubject() + ", sn " + certInfo.getSn());
        System.out.println("revokeCert: " + scmsApi.revokeCert(certInfo.getSn()));

        X509CRL crl = ScmsApi.getX509CRLByBase64(scmsApi.getCRL());
        for (X509CRLEntry entry : crl.getRevokedCertificates()) {
            // Serials print in hex, the form getSn returns and revokeCert takes.
            System.out.println("CRL revoked sn: " + entry.getSerialNumber().toString(16));
        }
    }
}

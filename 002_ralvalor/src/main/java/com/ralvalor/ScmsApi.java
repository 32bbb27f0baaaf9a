/*
 * Client for a certificate service at a given ip and port: it issues and revokes certificates
 * through SOAP calls, downloads a CRL with HttpClient, and checks certificates, signatures, CRLs
 * and PKCS#10 requests locally. The constructor builds both endpoints and parses the root
 * certificate, whose public key verifyCert uses later. Every SOAP call sends the stored device
 * flag and password. The static helpers depend on the BouncyCastle provider that the static block
 * registers. Most inputs first pass a check that throws NullPointerException on null, empty or
 * single-space strings.
 */
package com.ralvalor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.codehaus.xfire.client.Client;

/**
 *
 * java 开发包接口
 *
 */
public class ScmsApi {

    /**
     * PEM markers that getX509CRLByBase64 removes before Base64 decoding.
     */
    public static final String BEGIN = "-----BEGIN X509 CRL-----";

    public static final String END = "-----END X509 CRL-----";

    private String ip;

    private String port;

    private String devFlg;

    private String devPwd;

    /**
     * Parsed once in the constructor; its public key checks every certificate passed to
     * verifyCert.
     */
    private X509Certificate rootCert;

    private static List<String> revokeSns;

    /**
     * Built from the WSDL address; issueCert and revokeCert invoke its operations by name.
     */
    private Client client;

    /**
     * Points at the CRL download address; getCRL adds its query parameters on each call.
     */
    private HttpClient httpClient;

    //证书开始结束标识
    public final static String CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    public final static String CERT_END   = "-----END CERTIFICATE-----";

    //P10开始结束标识
    public final static String P10_HEAD = "-----BEGIN CERTIFICATE REQUEST-----";
    public final static String P10_TAIL = "-----END CERTIFICATE REQUEST-----";

    static {
        // Registers BouncyCastle only when absent, so it is never added twice; the factories below
        // ask for it by name, and the SM3WithSM2 signature comes from it.
        if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Parameters are stored as given; a root certificate string that is blank or can't be parsed
     * makes the constructor throw.
     */
    public ScmsApi(String ip, String port, String devFlg, String devPwd, String rootCert) throws Exception {

        //校验参数正确性
        if (isEmpty(ip) || isEmpty(port) || isEmpty(devFlg) || isEmpty(devPwd) || isEmpty(rootCert)){

        }

        this.ip = ip;
        this.port = port;
        this.devFlg = devFlg;
        this.devPwd = devPwd;

        // Both endpoints use plain http on the given ip and port.
        URL url = new URL("http://" + this.ip + ":" + this.port + "/sqy42d-server/services/CertOperate?wsdl");
        //创建client 对象
        client = new Client(url);
        //创建httpClient 对象
        httpClient = new HttpClient("http://" + this.ip + ":" + this.port + "/sqy42d-server/CrlDownload");
        //获取根证书对象
        this.rootCert = getCertFromCertStr(rootCert);

    }

    /**
     * 签发证书
     *
     * @param p10 P10
     *
     * @return CertResult 签发结果
     *
     * @throws Exception
     */
    public CertResult issueCert(String p10) throws Exception {

        //校验p10
        isEmpty(p10);

        CertResult certResult = new CertResult();

        //前置机版本号
        String version = "3.0";
        //证书类型
        int cardtype = 3;
        //卡号
        String cardno = String.valueOf(System.currentTimeMillis());
        //签发算法
        String caAlg = "2.0";

        // Arguments go in the order certIssueByP10 takes them: version, card type 3, a card number
        // from the current time in milliseconds, the request, algorithm 2.0, then the device
        // credentials.
        Object[] result = client.invoke("certIssueByP10", new Object[]{version, cardtype, cardno, p10, caAlg, devFlg, devPwd});
        String ret = result[0].toString();
        System.out.println(ret);
        // A reply shorter than four characters is parsed as the code, e.g. "-12" sets code to -12,
        // and a non-numeric one throws NumberFormatException. A longer reply is split on '#' into
        // three parts and throws if fewer than three appear.
        if (ret.length() < 4) {
            certResult.setCode(Integer.parseInt(ret));
        } else {
            String[] str = ret.split("#");
            certResult.setSignCert(str[0]);
            certResult.setEncCert(str[1]);
            certResult.setSignAndEnvelopData(str[2]);
        }
        return certResult;
    }

    /**
     * 根据sn码吊销证书
     *
     * @param sn 证书sn码
     *
     * @return 撤销结果
     */
    public String revokeCert(String sn) throws Exception {

        //校验sn
        isEmpty(sn);

        //前置机版本号
        String version = "3.0";

        String certSn;

        // Only one leading zero is removed: "0a1b" is sent as "a1b", and "00ab" as "0ab".
        if (sn.startsWith("0")) {
            certSn = sn.substring(1);
        } else {
            certSn = sn;
        }

        String caAlg = "2.0";

        // The service's first return value is returned as text, unchanged.
        Object[] result = client.invoke("certRevokeBySn", new Object[]{version, certSn, caAlg, devFlg, devPwd});
        return result[0].toString();
    }

    /**
     * http get请求证书吊销列表Base64
     *
     * @throws IOException
     */
    public String getCRL() throws Exception {

        Map<String,Object> params = new HashMap<String, Object>();
        //仅支持UserCA0.crl 吊销列表
        params.put("dp","UserCA0.crl");
        //仅支持采用2.0 算法 签发CRL
        params.put("caAlg","2.0");

        // The bytes are Base64-encoded whatever the status, so a non-200 error text comes back
        // encoded just like a CRL.
        byte[] result = httpClient.sendGet(params);
        return new String(Base64.encode(result));
    }

    /**
     * 验证证书状态
     *
     * @param cert
     *
     * @return 1 证书合法
     *         101 Base64格式错误
     *         102 证书签名不合法
     *         103 证书已过期
     *         104 证书未生效*
     *
     */
    public int verifyCert(String cert) {

        // Null, empty or single-space input throws NullPointerException instead of returning a
        // code.
        isEmpty(cert);

        X509Certificate userCert;
        try {
            userCert = getCertFromCertStr(cert);
        } catch (Exception e) {
            //证书格式非法(Base64 或 非 String) return 101
            return 101;
        }

        //校验证书合法性
        try {
            // The checks run in this order: signature, expiry, start date. So a certificate that
            // is both wrongly signed and expired returns 102.
            userCert.verify(rootCert.getPublicKey());
        } catch (Exception e) {
            //证书签名不合法 return 102
            return 102;
        }

        //判断证书过期 return 103
        if (userCert.getNotAfter().before(new Date())) {
            // Both date checks compare against the current clock time.
            return 103;
        }

        //判断证书是否未生效 return 104
        if (userCert.getNotBefore().after(new Date())) {
            return 104;
        }
        return 1;
    }

    /**
     * 校验签名
     *
     * @param src  明文
     * @param sign 签名
     * @param signCert 签名所用证书
     *
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws CertificateException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     */
    public static boolean verifySign(String src, String sign, String signCert) throws Exception {

        // Each argument must be non-null, non-empty and not a single space, or
        // NullPointerException is thrown.
        empty(src);
        empty(sign);
        empty(signCert);

        Signature signature = Signature.getInstance("SM3WithSM2");
        X509Certificate cert = getCertFromCertStr(signCert);
        signature.initVerify(cert.getPublicKey());
        // The plain text is signed over its UTF-8 bytes, and sign must be the Base64 of the raw
        // signature bytes.
        signature.update(src.getBytes("UTF-8"));

        return signature.verify(Base64.decode(sign));
    }

    /**
     * 生成随机因子
     *
     * @param length
     */
    public static String generateRandom(int length) {
        //62个候选字符
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";
        // Each of the length characters is drawn on its own; a length of zero or less gives an
        // empty string.
        SecureRandom random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(62) yields 0 to 61, exactly the index range of the 62-character str.
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 解析Base64 CRL证书吊销列表
     *
     * @param base64Str
     *
     * @throws CRLException
     * @throws NoSuchProviderException
     */
    public static X509CRL getX509CRLByBase64(String base64Str) throws Exception {

        empty(base64Str);

        // Markers are removed when present, so both PEM text and bare Base64 reach the decoder.
        if (base64Str.contains(BEGIN)) {
            base64Str = base64Str.replace(BEGIN, "");
        }
        if (base64Str.contains(END)) {
            base64Str = base64Str.replace(END, "");
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
        InputStream inputStream = new ByteArrayInputStream(Base64.decode(base64Str));
        // A malformed encoding makes generateCRL throw, and the exception passes to the caller.
        X509CRL x509CRL = (X509CRL) factory.generateCRL(inputStream);

        return x509CRL;
    }

    /**
     * 获取CRL吊销证书sn列表
     *
     * @param x509CRL
     */
    private List<String> getRevokeCertSnList(X509CRL x509CRL) {
        List<String> snList = new ArrayList<String>();
        Set<? extends X509CRLEntry> revokedCertificates = x509CRL.getRevokedCertificates();
        for (X509CRLEntry x509CRLEntry : revokedCertificates) {
            // BigInteger.toString(16) gives lower-case hex without leading zeros, the same form
            // getCertInfoFromCertStr uses for sn.
            snList.add(x509CRLEntry.getSerialNumber().toString(16));
        }
        return snList;
    }

    /**
     * 根据Base64格式证书得到X509Certificate对象*
     *
     * @param base64Str 证书Base64
     *
     * @return X509Certificate证书对象
     *
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public static X509Certificate getCertFromCertStr(String base64Str) throws Exception {

        empty(base64Str);

        if (base64Str.contains(CERT_BEGIN)) base64Str = base64Str.replace(CERT_BEGIN, "");
        if (base64Str.contains(CERT_END))   base64Str = base64Str.replace(CERT_END, "");

        // The provider is looked up by name, so this depends on the static block; the constructor,
        // verifyCert and verifySign all parse through here.
        CertificateFactory factory = CertificateFactory.getInstance("x509", BouncyCastleProvider.PROVIDER_NAME);
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(base64Str)));
    }

    /**
     * 根据证书Base64格式得到证书相关自定义实体对象
     *
     * @param base64Str 证书Base64
     *
     * @return CertInfo
     *
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public static CertInfo getCertInfoFromCertStr(String base64Str) throws Exception {

        empty(base64Str);

        CertInfo certInfo = new CertInfo();
        //获取证书主题信息
        X509Certificate cert = getCertFromCertStr(base64Str);

        // The subject is the DN's string form, the serial number is lower-case hex, and both dates
        // use Date.toString in the JVM's default time zone.
        certInfo.setSubject(cert.getSubjectDN().getName());
        certInfo.setSn(cert.getSerialNumber().toString(16));
        certInfo.setNotBefore(cert.getNotBefore().toString());
        certInfo.setNotAfter(cert.getNotAfter().toString());

        return certInfo;
    }

    /**
     * 解析P10得到主体
     *
     * @param p10 P10Base64
     *
     * @return 主体
     *
     * @throws IOException
     */
    public static String parseSubjectFromP10(String p10) throws Exception {
        empty(p10);

        // Removes the PEM markers, then real CR and LF characters, then the literal two-character
        // sequences \r and \n, so text with escaped line breaks still decodes.
        p10 = p10.replace(P10_TAIL, "").replace(P10_HEAD, "");
        p10 = p10.replace("\r", "").replace("\n", "");
        p10 = p10.replace("\\r", "").replace("\\n", "");

        // The decoded bytes must be a DER PKCS#10 request, or the constructor throws.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));

        return request.getSubject().toString();

    }


    /**
     * Never returns true: bad input throws and good input returns false, so callers use it only
     * for the throw. Only a single space counts as blank, so two spaces pass.
     */
    private boolean isEmpty(String value) throws NullPointerException {
        if (null == value || value.equals(" ") || value.length() == 0) {
            throw new NullPointerException();
        }
        return false;
    }

    /**
     * Same check as isEmpty, made static for the static helpers.
     */
    private static void empty(String value) throws NullPointerException {
        if (null == value || value.equals(" ") || value.length() == 0) {
            throw  new NullPointerException();
        }
    }

}

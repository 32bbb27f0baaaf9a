/*
 * Sends one HTTP or HTTPS request to a stored URL with stored headers and returns the response as
 * bytes. Callers set the URL, through the constructor or setRequestUrl, and add any headers first.
 * sendGet, sendPost, sendPut and sendDelete all go through request, which picks HTTPS or plain
 * HTTP from the URL's scheme prefix. The URL and header map are instance state shared by every
 * call, and sendGet temporarily rewrites the URL with a query string. A 200 response yields the
 * body bytes, and any other status yields the error stream's text.
 */
package com.ralvalor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";

    private String requestUrl;

    /**
     * Headers applied to every later request; entries are never removed, and a repeated key
     * overwrites the earlier value.
     */
    private Map<String, String> head = new HashMap<String, String>();

    public HttpClient() {
    }

    public HttpClient(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * Null or empty keys are dropped with a console message; the value is stored without any
     * check.
     */
    public void addHead(String key, String value) {
        if (null == key || key.equals("")) {
            System.out.println("消息头KEY为空，将抛弃该设置");
        } else {
            head.put(key, value);
        }
    }

    /**
     * Merges all entries, so keys already present take the new values; a null or empty map is
     * ignored with a console message.
     */
    public void addHeads(Map<String, String> headDatas) {
        if (null == headDatas || headDatas.isEmpty()) {
            System.out.println("批量添加消息头为空，将抛弃该次设置");
        } else {
            head.putAll(headDatas);
        }
    }

    /**
     * Must run before connect, since HttpURLConnection refuses new request properties once
     * connected.
     */
    private void setRequestProperty(URLConnection conn) {
        if (!head.isEmpty()) {
            for (String key : head.keySet()) {
                conn.setRequestProperty(key, head.get(key));
            }
        }
    }

    /**
     * 参数拼接到请求地址后发送GET请求
     */
    public byte[] sendGet(Map<String, Object> params) throws Exception {

        // Saves the base URL so the finally block restores it even when the request throws;
        // without that, the next call would append a second query string.
        String baseUrl = requestUrl;
        if (null != params && !params.isEmpty()) {
            StringBuffer tmpUrl = new StringBuffer(requestUrl);
            tmpUrl.append("?");
            for (String key : params.keySet()) {
                // Keys and values are appended as given, with no URL-encoding, e.g.
                // {dp=UserCA0.crl} gives base?dp=UserCA0.crl& before the trailing '&' is cut.
                tmpUrl.append(key).append("=").append(params.get(key)).append("&");
            }
            requestUrl = tmpUrl.substring(0, tmpUrl.length() - 1);
        }

        try {
            // GET passes null params, so no request body is written.
            return request(null, GET);
        } finally {
            requestUrl = baseUrl;
        }
    }

    public byte[] sendPost(String params) throws Exception {

        return request(params, POST);

    }

    public byte[] sendPut(String params) throws Exception {

        return request(params, PUT);
    }

    public byte[] sendDelete(String params) throws Exception {

        return request(params, DELETE);
    }

    /**
     * 返回200时的响应体，否则返回错误流内容
     */
    private byte[] request(String params, String method) throws Exception {

        InputStream in = null;
        OutputStream out = null;
        byte[] respBytes = null;
        int responseStatus;
        HttpsURLConnection https = null;
        HttpURLConnection http = null;
        try {
            URL url = new URL(requestUrl);

            // Takes the HTTPS branch when the first five characters equal "https" in any case;
            // every other URL goes through a plain HttpURLConnection.
            if (requestUrl.substring(0, 5).equalsIgnoreCase("https")) {
                //创建SSLContext
                SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");

                //初始化
                sslContext.init(null, null, new SecureRandom());
                //获取SSLSocketFactory对象
                SSLSocketFactory ssf = sslContext.getSocketFactory();

                https = (HttpsURLConnection) url.openConnection();
                https.setSSLSocketFactory(ssf);

                // Output is enabled on every request, but a body is only written for non-empty
                // params, after connect.
                https.setDoOutput(true);
                https.setDoInput(true);
                https.setUseCaches(false);
                https.setRequestMethod(method);
                setRequestProperty(https);
                https.connect();

                // The body is sent as UTF-8 bytes only when params is non-null and non-empty.
                if (null != params && !params.equals("")) {
                    out = https.getOutputStream();
                    out.write(params.getBytes("UTF-8"));
                    out.flush();
                }

                responseStatus = https.getResponseCode();
            } else {
                http = (HttpURLConnection) url.openConnection();
                http.setDoOutput(true);
                http.setDoInput(true);
                http.setUseCaches(false);
                http.setRequestMethod(method);
                setRequestProperty(http);
                http.connect();
                if (null != params && !params.equals("")) {
                    out = http.getOutputStream();
                    out.write(params.getBytes("UTF-8"));
                    out.flush();
                }

                responseStatus = http.getResponseCode();
            }

            // Only exactly 200 counts as success; other 2xx codes such as 201 or 204 take the
            // error-stream branch.
            if (responseStatus == HttpURLConnection.HTTP_OK) {

                if (null != https) {
                    in = https.getInputStream();
                    respBytes = inputStreamToBytes(in);

                } else {
                    in = http.getInputStream();
                    respBytes = inputStreamToBytes(in);
                }
            } else {

                StringBuffer errMessage = new StringBuffer();

                if (null != https) {
                    in = https.getErrorStream();
                } else {
                    in = http.getErrorStream();
                }

                // Error text is decoded with the platform default charset, and readLine strips
                // line terminators, so a multi-line message comes back joined into one line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String temp;

                while ((temp = reader.readLine()) != null) {
                    errMessage.append(temp);
                }
                // Returning here still runs the finally block, which closes the error stream.
                return errMessage.toString().getBytes();
            }

        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success, error status and exception alike; whichever streams were opened are
            // closed here.
            if (null != http) {
                http.disconnect();
            }

            if (null != in) {
                in.close();
            }

            if (null != out) {
                out.close();
            }
        }
        // Reached only after a 200 response, holding the full body.
        return respBytes;
    }

    /**
     * Reads to end of stream in 1024-byte chunks, copying only the num bytes each read filled; an
     * empty stream gives a zero-length array, and the caller closes the stream.
     */
    public static byte[] inputStreamToBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputData = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int num;
        while ((num = inputStream.read(buf)) != -1) {
            outputData.write(buf, 0, num);
        }
        return outputData.toByteArray();
    }
}

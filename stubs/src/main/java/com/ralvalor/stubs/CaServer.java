/*
 * Stand-in for the CA server "sqy42d-server", which can't be had here. Serves on 127.0.0.1:
 *   /sqy42d-server/services/CertOperate   the SOAP service (WSDL at ?wsdl), see CertOperate
 *   /sqy42d-server/CrlDownload            GET ?dp=UserCA0.crl&caAlg=2.0, the DER of the CRL
 * Usage: CaServer <port> <devFlg> <devPwd> <rootCertFile>; the root certificate's Base64 is written to rootCertFile.
 */
package com.ralvalor.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.ws.Endpoint;

import org.bouncycastle.util.encoders.Base64;

public class CaServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("CA stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", root certificate in " + args[3]);
    }

    /**
     * 启动CA替身，根证书Base64写入rootCertFile
     *
     * @param port 端口，0为任选空闲端口
     * @return 已启动的服务
     */
    public static HttpServer start(int port, String devFlg, String devPwd, String rootCertFile) throws Exception {
        CertOperate certOperate = new CertOperate(devFlg, devPwd);
        Files.write(Paths.get(rootCertFile), Base64.encode(certOperate.rootCert()));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        Endpoint.create(certOperate).publish(server.createContext("/sqy42d-server/services/CertOperate"));
        server.createContext("/sqy42d-server/CrlDownload", exchange -> {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if ("UserCA0.crl".equals(params.get("dp")) && "2.0".equals(params.get("caAlg"))) {
                try {
                    respond(exchange, 200, certOperate.crl());
                } catch (Exception e) {
                    respond(exchange, 500, ("CRL failed: " + e).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                respond(exchange, 404, ("no CRL for dp=" + params.get("dp") + " caAlg=" + params.get("caAlg")).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /**
     * 按servlet的方式读取查询参数：同名参数取第一个值
     */
    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

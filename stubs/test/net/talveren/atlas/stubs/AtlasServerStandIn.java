/*
 * Every verdict, good or bad, goes back with HTTP 200; only the JSON body shows a failure, and a
 * failed request always carries code 401. With port 0 the system chooses a free port, which
 * baseUrl reads back.
 */
package net.talveren.atlas.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Atlas server: an HTTP server on 127.0.0.1 that knows one app id and consumer
 * secret and checks each request's signature as the server does. It rebuilds the five signed
 * lines (POST or GET, path with query, X-Auth-Nonce, X-Auth-Date, body) and compares their
 * HMAC-SHA1 under the secret with X-Auth-Signature. A good request gets {"result":"OK"}; a bad
 * one gets {"result":"NG"} with a code and message.
 */
public class AtlasServerStandIn {
    public final HttpServer http;
    /** Each request as "METHOD path?query body -> verdict". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String mAppId;
    private final String mConsumerSecret;

    public AtlasServerStandIn(int port, String appId, String consumerSecret) throws IOException {
        mAppId = appId;
        mConsumerSecret = consumerSecret;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String file = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        String verdict = verdict(exchange.getRequestMethod(), file, exchange.getRequestHeaders(), body);
        String line = exchange.getRequestMethod() + " " + file + " " + body + " -> " + verdict;
        System.out.println("server: " + line);
        received.add(line);
        reply(exchange, 200, verdict.equals("OK") ? "{\"result\":\"OK\"}"
                : "{\"result\":\"NG\",\"code\":401,\"message\":\"" + verdict + "\"}");
    }

    private String verdict(String method, String file, Headers headers, String body) {
        try {
            String appId = new String(Base64.getDecoder().decode(headers.getFirst("X-Auth-Access-Key")), StandardCharsets.UTF_8);
            if (!appId.equals(mAppId)) {
                return "unknown app id";
            }
            String toSign = String.join("\n", method.equals("POST") ? "POST" : "GET", file,
                    headers.getFirst("X-Auth-Nonce"), headers.getFirst("X-Auth-Date"), body);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mConsumerSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            return signature.equals(headers.getFirst("X-Auth-Signature")) ? "OK" : "bad signature";
        } catch (Exception e) {
            return "bad auth headers";
        }
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

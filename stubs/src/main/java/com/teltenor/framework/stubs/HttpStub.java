// Stands in for nothing itself: the HTTP plumbing shared by the Elasticsearch and PLMC stand-ins
// (one JDK HttpServer each, query and body reading, JSON answers).
package com.teltenor.framework.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 一个桩服务：绑定 127.0.0.1 的固定端口，每个请求交给 {@link #route}
 */
abstract class HttpStub implements HttpHandler {

    static final ObjectMapper JSON = new ObjectMapper();

    /** 打开 -Dstubs.log=true 时打印每个请求，便于看清客户端到底发了什么 */
    private static final boolean LOG = Boolean.getBoolean("stubs.log");

    private HttpServer server;

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (LOG) {
                System.out.println("[" + getClass().getSimpleName() + "] " + ex.getRequestMethod() + " "
                        + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(body, StandardCharsets.UTF_8));
            }
            route(ex, body);
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** 按路径和方法应答 */
    abstract void route(HttpExchange ex, byte[] body) throws Exception;

    /** 每个应答都带上的头 */
    void decorate(Headers headers) {
    }

    /** 路径按 / 拆开，去掉空段 */
    static String[] segments(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        return path.isEmpty() ? new String[0] : path.split("/+");
    }

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** a=1&b=2 形式（查询串或表单体）解码成有序 map */
    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Object readJson(byte[] body) throws IOException {
        return body.length == 0 ? null : JSON.readValue(body, Object.class);
    }

    void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(value));
    }

    void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        decorate(ex.getResponseHeaders());
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
    }

    static byte[] readResource(String name) throws IOException {
        try (InputStream in = HttpStub.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            return in.readAllBytes();
        }
    }
}

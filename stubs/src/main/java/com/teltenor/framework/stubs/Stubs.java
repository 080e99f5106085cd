// Starts the stand-ins for Elasticsearch (http://127.0.0.1:19200) and the PLMC platform services
// (http://127.0.0.1:18080/): run main to start both by hand; tests call start() (once per JVM) and read
// what webpush received or revoke the issued access tokens through the static methods.
package com.teltenor.framework.stubs;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

/**
 * 桩服务入口
 */
public final class Stubs {

    /** PLMC 服务的 base host（以 / 结尾） */
    public static final String PLMC_URL = "http://127.0.0.1:18080/";

    public static final String ES_URL = "http://127.0.0.1:19200";

    private static boolean started;

    private Stubs() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Elasticsearch stand-in on " + ES_URL + ", PLMC services stand-in on " + PLMC_URL);
        Thread.currentThread().join();
    }

    /**
     * 启动两个桩，每个 JVM 只启动一次；端口已被正在运行的桩占用时直接用它
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            startOrReuse(new EsStub(), 19200, ES_URL + "/");
            startOrReuse(new PlmcStub(), 18080, PLMC_URL + "_stubs");
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins failed to start", e);
        }
        started = true;
    }

    private static void startOrReuse(HttpStub stub, int port, String probe) throws IOException, InterruptedException {
        try {
            stub.start(port);
        } catch (BindException e) {
            HttpResponse<String> answer = call("GET", probe);
            if (answer.statusCode() != 200 || !answer.body().contains("stand-in") && !answer.body().contains("plmc")) {
                throw new IOException("port " + port + " is taken by something that is not a stand-in", e);
            }
        }
    }

    /**
     * webpush 收到的事件（batchSend 的 JSON 体），按收到顺序
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> webpushEvents() {
        try {
            return HttpStub.JSON.readValue(call("GET", PLMC_URL + "_stubs/webpush").body(), List.class);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 作废已签发的全部 access token，之后开放接口对它们应答 "access_token已过期！"；返回作废的个数
     */
    public static int revokeTokens() {
        try {
            return (Integer) HttpStub.JSON.readValue(call("DELETE", PLMC_URL + "_stubs/tokens").body(), Map.class)
                    .get("revoked");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpResponse<String> call(String method, String url) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}

/*
 * Sends GET, JSON POST and multipart POST requests through one shared Apache HttpClient that is
 * built lazily, and returns the response body as UTF-8 text. Every public send method ends in
 * execute, which applies the timeouts and headers, reads the body, and throws
 * HttpResponseException, an IOException, for any status outside 200 to 299. bufferFiles reads
 * upload streams into memory once so that postFiles can be given fresh streams on each attempt.
 */
package com.teltenor.framework.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * 基于 Apache HttpClient 4 的 HTTP 工具：2xx 返回响应体，其余状态抛出 IOException
 */
public class HttpTookit {

    /**
     * Both defaults are in milliseconds, so each is 60 seconds.
     */
    private static final int DEFAULT_CONN_TIMEOUT = 60000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    /**
     * volatile makes the double-checked locking in getHttpClient work, because other threads see
     * only a fully built client.
     */
    private static volatile CloseableHttpClient httpClient;

    private HttpTookit() {
    }

    private static CloseableHttpClient getHttpClient() throws GeneralSecurityException {
        // The outer check avoids locking once the client exists; the inner check stops two threads
        // that both saw null from each building a client.
        if (httpClient == null) {
            synchronized (HttpTookit.class) {
                if (httpClient == null) {
                    // The pool allows 200 connections in total and 100 per host, and it is reused
                    // by every call.
                    httpClient = HttpClients.custom()
                            .setSSLContext(SSLContexts.custom().build())
                            .setMaxConnTotal(200)
                            .setMaxConnPerRoute(100)
                            .build();
                }
            }
        }
        return httpClient;
    }

    public static String get(String url, Map<String, ?> params, Map<String, String> headers)
            throws GeneralSecurityException, IOException {
        return get(url, params, headers, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String get(String url, Map<String, ?> params, Map<String, String> headers, int connTimeout,
                             int readTimeout) throws GeneralSecurityException, IOException {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            // Null values are skipped instead of being sent as "null", so {a=1, b=null} adds only
            // a=1; URIBuilder encodes the values and keeps any query already in url.
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        uriBuilder.addParameter(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            return execute(new HttpGet(uriBuilder.build()), headers, connTimeout, readTimeout);
        } catch (URISyntaxException e) {
            // The syntax error is wrapped so callers only deal with IOException and
            // GeneralSecurityException.
            throw new IOException("非法的URL: " + url, e);
        }
    }

    public static String postByJson(String url, String json) throws GeneralSecurityException, IOException {
        return postByJson(url, json, null, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String postByJson(String url, String json, Map<String, String> headers, int connTimeout,
                                    int readTimeout) throws GeneralSecurityException, IOException {
        HttpPost httpPost = new HttpPost(url);
        // A null json sends a POST with no body.
        if (json != null) {
            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        return execute(httpPost, headers, connTimeout, readTimeout);
    }

    /**
     * multipart 表单提交
     *
     * @param params 表单文本字段
     * @param files  key 为表单字段名，value 为 文件名 -> 文件流
     */
    public static String postFiles(String url, Map<String, String> params, Map<String, String> headers,
                                   Map<String, Map<String, InputStream>> files, int connTimeout, int readTimeout)
            throws GeneralSecurityException, IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.RFC6532)
                .setCharset(StandardCharsets.UTF_8);
        ContentType textType = ContentType.create("text/plain", StandardCharsets.UTF_8);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null text value is sent as an empty field.
                builder.addTextBody(entry.getKey(), entry.getValue() == null ? "" : entry.getValue(), textType);
            }
        }
        if (files != null) {
            for (Map.Entry<String, Map<String, InputStream>> field : files.entrySet()) {
                for (Map.Entry<String, InputStream> file : field.getValue().entrySet()) {
                    // Each file becomes one application/octet-stream part under its field name,
                    // using the map key as the file name; the stream is consumed when the request
                    // is sent, so resending needs fresh streams from bufferFiles.
                    builder.addBinaryBody(field.getKey(), file.getValue(), ContentType.DEFAULT_BINARY, file.getKey());
                }
            }
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(builder.build());
        return execute(httpPost, headers, connTimeout, readTimeout);
    }

    /**
     * 将文件流读入内存；返回的 Supplier 每次给出一组新的流，请求重试时文件可再次发送
     */
    public static Supplier<Map<String, Map<String, InputStream>>> bufferFiles(Map<String, Map<String, InputStream>> files)
            throws IOException {
        // A null map gives a supplier that returns null, and postFiles treats null as no files.
        if (files == null) {
            return () -> null;
        }
        Map<String, Map<String, byte[]>> buffered = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, InputStream>> field : files.entrySet()) {
            for (Map.Entry<String, InputStream> file : field.getValue().entrySet()) {
                // readAllBytes reads each stream fully into heap memory; the caller's streams are
                // not closed here.
                buffered.computeIfAbsent(field.getKey(), k -> new LinkedHashMap<>()).put(file.getKey(), file.getValue().readAllBytes());
            }
        }
        // Each call wraps the same byte arrays in new ByteArrayInputStreams in the original field
        // and file order, so a retry sends identical content.
        return () -> {
            Map<String, Map<String, InputStream>> streams = new LinkedHashMap<>();
            buffered.forEach((field, fieldFiles) -> fieldFiles.forEach((name, bytes) -> streams
                    .computeIfAbsent(field, k -> new LinkedHashMap<>()).put(name, new ByteArrayInputStream(bytes))));
            return streams;
        };
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers, int connTimeout,
                                  int readTimeout) throws GeneralSecurityException, IOException {
        // The connect timeout limits connection setup; the socket timeout limits each wait for
        // data, not the whole exchange.
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(connTimeout)
                .setSocketTimeout(readTimeout)
                .build());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // try-with-resources closes the response and returns its connection to the pool.
        try (CloseableHttpResponse response = getHttpClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status check; a response without an entity gives an
            // empty string.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // For example, 404 or 500 throws HttpResponseException carrying the code, and the body
            // read above is discarded.
            if (statusCode < 200 || statusCode >= 300) {
                throw new HttpResponseException(statusCode, "请求 " + request.getURI() + " 失败, 状态码: " + statusCode);
            }
            return body;
        }
    }
}

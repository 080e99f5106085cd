// Stands in for the PLMC platform services on the base host http://127.0.0.1:18080/, at the paths the
// framework calls: plmc-metadata-web (refer metadata), <projectName>/commonrefer/getrefervalue (the services
// owning refer rows), plmc-cfs-web (CFS refer data), plmc-idm-web (audit info, enterprise configs, access
// tokens), plmc-webpush (records the events it receives) and an open API (plmc-open-api/echo) that accepts
// only access tokens it issued. Data comes from plmc-data.json; /_stubs/* lets tests read and reset state.
package com.teltenor.framework.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PLMC 平台服务桩
 */
final class PlmcStub extends HttpStub {

    static final String EXPIRED = "access_token已过期！";

    private static final List<String> RESERVED = List.of("valueId", "databaseName", "tableName");

    private final Map<String, Object> data;

    /** 已签发的 access token -> appId */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final List<Object> webpushEvents = new CopyOnWriteArrayList<>();

    PlmcStub() throws Exception {
        data = EsStub.castMap(JSON.readValue(readResource("/plmc-data.json"), Object.class));
    }

    @Override
    void route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Map<String, String> q = query(ex);
        switch (path) {
            case "plmc-metadata-web/api/queryByRefCode" -> metadata(ex, q.get("refCode"));
            case "plmc-cfs-web/refer/queryCfsReferData" -> cfs(ex, q.get("id"), q.get("pageCode"));
            case "plmc-idm-web/commonrefer/getAuditInfo" -> auditInfo(ex, q);
            case "plmc-idm-web/enterprise/queryDetail" -> enterprise(ex, q.get("id"));
            case "plmc-idm-web/auth/getAccessToken" -> accessToken(ex, q.get("appId"), q.get("secret"));
            case "plmc-webpush/event/batchSend" -> webpush(ex, body);
            case "plmc-open-api/echo" -> echo(ex, q, body);
            case "_stubs" -> sendJson(ex, 200, Map.of("stub", "plmc"));
            case "_stubs/webpush" -> sendJson(ex, 200, webpushEvents);
            case "_stubs/tokens" -> {
                int n = tokens.size();
                tokens.clear();
                sendJson(ex, 200, Map.of("revoked", n));
            }
            default -> {
                String[] seg = path.split("/");
                if (seg.length == 3 && "commonrefer".equals(seg[1]) && "getrefervalue".equals(seg[2])
                        && section("referData").containsKey(seg[0])) {
                    referValue(ex, EsStub.castMap(section("referData").get(seg[0])), q);
                } else {
                    sendText(ex, 404, "404 Not Found: /" + path);
                }
            }
        }
    }

    private Map<String, Object> section(String name) {
        return EsStub.castMap(data.get(name));
    }

    private static Map<String, Object> response(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("data", data);
        return map;
    }

    /** 元数据中心：按参照编码返回参照所在服务、库表和映射字段 */
    private void metadata(HttpExchange ex, String refCode) throws Exception {
        Object meta = refCode == null ? null : section("metadata").get(refCode);
        if (meta == null) {
            sendJson(ex, 200, response(-1, "参照编码" + refCode + "的元数据不存在", null));
            return;
        }
        Map<String, Object> copy = new LinkedHashMap<>(EsStub.castMap(meta));
        copy.put("refCode", refCode);
        sendJson(ex, 200, response(0, "success", copy));
    }

    /** 参照所属服务：按 valueId 在库表中查行，按映射字段（输出名=列名）返回 */
    private void referValue(HttpExchange ex, Map<String, Object> tables, Map<String, String> q) throws Exception {
        Object rows = tables.get(q.get("databaseName") + "." + q.get("tableName"));
        if (rows == null) {
            sendText(ex, 500, "Table '" + q.get("databaseName") + "." + q.get("tableName") + "' doesn't exist");
            return;
        }
        Map<String, String> mapping = new LinkedHashMap<>(q);
        RESERVED.forEach(mapping::remove);
        String idColumn = mapping.getOrDefault("id", "id");
        List<String> ids = splitIds(q.get("valueId"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object r : (List<?>) rows) {
            Map<String, Object> row = EsStub.castMap(r);
            if (ids.contains(String.valueOf(row.get(idColumn)))) {
                Map<String, Object> projected = new LinkedHashMap<>();
                mapping.forEach((key, column) -> projected.put(key, row.get(column)));
                out.add(projected);
            }
        }
        sendJson(ex, 200, out);
    }

    private void cfs(HttpExchange ex, String id, String pageCode) throws Exception {
        Object rows = pageCode == null ? null : section("cfsReferData").get(pageCode);
        List<String> ids = splitIds(id);
        List<Object> out = new ArrayList<>();
        for (Object r : rows == null ? List.of() : (List<?>) rows) {
            if (ids.contains(String.valueOf(EsStub.castMap(r).get("id")))) {
                out.add(r);
            }
        }
        sendJson(ex, 200, response(0, "success", out));
    }

    /** 按 userId 或 userCode 查审计用户信息；查不到时应答体为空 */
    private void auditInfo(HttpExchange ex, Map<String, String> q) throws Exception {
        for (Object u : (List<?>) data.get("auditInfo")) {
            Map<String, Object> user = EsStub.castMap(u);
            if ((q.get("userId") != null && q.get("userId").equals(String.valueOf(user.get("userId"))))
                    || (q.get("userCode") != null && q.get("userCode").equals(user.get("userCode")))) {
                sendJson(ex, 200, user);
                return;
            }
        }
        send(ex, 200, "application/json", new byte[0]);
    }

    private void enterprise(HttpExchange ex, String id) throws Exception {
        Object config = id == null ? null : section("enterprises").get(id);
        sendJson(ex, 200, config == null ? response(-1, "企业配置不存在: " + id, null) : response(0, "success", config));
    }

    /** 校验 appId / secret 后签发 token */
    private void accessToken(HttpExchange ex, String appId, String secret) throws Exception {
        if (appId == null || secret == null) {
            sendJson(ex, 200, response(-1, "appId和secret不能为空", null));
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (secret.equals(section("apps").get(appId))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, appId);
            result.put("querysucflag", true);
            result.put("access_token", token);
            result.put("expires_in", 3600);
        } else {
            result.put("querysucflag", false);
            result.put("message", "appId或secret错误");
        }
        sendJson(ex, 200, response(0, "success", result));
    }

    private void webpush(HttpExchange ex, byte[] body) throws Exception {
        Object event = readJson(body);
        if (!(event instanceof Map<?, ?> map) || !(map.get("tokens") instanceof List)) {
            sendJson(ex, 200, response(-1, "tokens不能为空", null));
            return;
        }
        webpushEvents.add(event);
        sendJson(ex, 200, response(0, "success", null));
    }

    /** 开放接口：只认本桩签发的 token，应答收到的方法、Host、参数、JSON 体、表单字段和文件 */
    private void echo(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
        String appId = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")));
        if (appId == null) {
            sendText(ex, 200, EXPIRED);
            return;
        }
        Map<String, Object> seen = new LinkedHashMap<>();
        seen.put("appId", appId);
        seen.put("method", ex.getRequestMethod());
        seen.put("host", ex.getRequestHeaders().getFirst("Host"));
        seen.put("query", q);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/json")) {
            seen.put("json", readJson(body));
        } else if (type.startsWith("multipart/form-data")) {
            multipart(type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), body, seen);
        }
        sendJson(ex, 200, response(0, "success", seen));
    }

    /** multipart/form-data：文本字段进 fields，文件进 files（字段名、文件名、内容） */
    private static void multipart(String boundary, byte[] body, Map<String, Object> seen) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<Map<String, String>> files = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String content = new String(Arrays.copyOfRange(body, headerEnd + 4, next - 2), StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename == null) {
                fields.put(name, content);
            } else {
                files.add(Map.of("field", name, "filename", filename, "content", content));
            }
            pos = next;
        }
        seen.put("fields", fields);
        seen.put("files", files);
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static List<String> splitIds(String ids) {
        return ids == null ? List.of() : Arrays.stream(ids.split(",")).map(String::trim).toList();
    }
}

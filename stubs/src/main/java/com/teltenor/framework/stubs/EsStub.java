// Stands in for Elasticsearch 8 over HTTP (127.0.0.1:19200), in memory, for what elasticsearch-java 8.13
// sends from BaseEsCudDao and BaseEsQueryDao: index a document, _bulk index/delete, delete by id and
// _search (query evaluated by EsQuery). Indices are created on first write, as with dynamic mapping
// (a field's first value fixes its type, so text in a numeric field is refused per document);
// writes are visible to the next search at once (no refresh interval). Every answer carries the
// X-Elastic-Product header the client checks.
package com.teltenor.framework.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Elasticsearch 桩：内存索引，应答格式与 ES 8 一致
 */
final class EsStub extends HttpStub {

    /** ES 默认的 index.max_result_window */
    private static final int MAX_RESULT_WINDOW = 10000;

    private final Map<String, Index> indices = new LinkedHashMap<>();

    private static final class Index {
        final Map<String, Doc> docs = new LinkedHashMap<>();
        /** 动态映射：字段的类型由它第一次写入的值定下 */
        final Map<String, String> types = new HashMap<>();
        long seqNo = -1;
    }

    private record Doc(String id, long version, long seqNo, Map<String, Object> source) {
    }

    @Override
    void decorate(Headers headers) {
        headers.set("X-Elastic-Product", "Elasticsearch");
    }

    @Override
    synchronized void route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String[] seg = segments(ex);
        if (seg.length == 0 && "GET".equals(method)) {
            sendJson(ex, 200, info());
        } else if (seg.length == 1 && "_bulk".equals(seg[0]) && isWrite(method)) {
            bulk(ex, body);
        } else if (seg.length == 2 && "_search".equals(seg[1]) && "POST".equals(method)) {
            search(ex, seg[0], body);
        } else if (seg.length >= 2 && seg.length <= 3 && "_doc".equals(seg[1])) {
            String id = seg.length == 3 ? decode(seg[2]) : null;
            if ("DELETE".equals(method) && id != null) {
                Object[] result = delete(seg[0], id);
                sendJson(ex, (Integer) result[0], result[1]);
            } else if (isWrite(method) && (id != null || "POST".equals(method))) {
                Object[] result = index(seg[0], id, castMap(readJson(body)));
                sendJson(ex, (Integer) result[0], result[1]);
            } else {
                noHandler(ex);
            }
        } else {
            noHandler(ex);
        }
    }

    private static boolean isWrite(String method) {
        return "PUT".equals(method) || "POST".equals(method);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private Map<String, Object> info() {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("number", "8.13.4");
        version.put("build_flavor", "default");
        version.put("build_type", "stand-in");
        version.put("build_hash", "stand-in");
        version.put("build_date", "2024-05-06T22:04:45.107454559Z");
        version.put("build_snapshot", false);
        version.put("lucene_version", "9.10.0");
        version.put("minimum_wire_compatibility_version", "7.17.0");
        version.put("minimum_index_compatibility_version", "7.0.0");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", "es-stand-in");
        info.put("cluster_name", "stubs");
        info.put("cluster_uuid", "stubs-es-stand-in");
        info.put("version", version);
        info.put("tagline", "You Know, for Search");
        return info;
    }

    /** 写入（新增或覆盖）一个文档，返回 {状态码, 应答体} */
    private Object[] index(String indexName, String id, Map<String, Object> source) {
        String bad = invalidIndexName(indexName);
        if (bad != null) {
            return new Object[]{400, error(400, "invalid_index_name_exception", bad, indexName)};
        }
        if (source == null) {
            return new Object[]{400, error(400, "parse_exception", "request body is required", null)};
        }
        Index index = indices.computeIfAbsent(indexName, k -> new Index());
        String docId = id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        for (Map.Entry<String, Object> field : source.entrySet()) {
            String type = index.types.get(field.getKey());
            // Only a non-numeric string in a long or float field is refused; a boolean or an
            // object in a numeric field is stored here, where Elasticsearch would reject the
            // document.
            if (("long".equals(type) || "float".equals(type)) && field.getValue() instanceof String value
                    && !isNumber(value)) {
                return new Object[]{400, error(400, "document_parsing_exception", "[1:1] failed to parse field ["
                        + field.getKey() + "] of type [" + type + "] in document with id '" + docId
                        + "'. Preview of field's value: '" + value + "'", indexName)};
            }
        }
        source.forEach((field, value) -> {
            if (value != null) {
                index.types.putIfAbsent(field, value instanceof Integer || value instanceof Long ? "long"
                        : value instanceof Number ? "float" : "other");
            }
        });
        Doc old = index.docs.get(docId);
        Doc doc = new Doc(docId, old == null ? 1 : old.version + 1, ++index.seqNo, source);
        index.docs.put(docId, doc);
        int status = old == null ? 201 : 200;
        return new Object[]{status, writeResult(indexName, doc, old == null ? "created" : "updated")};
    }

    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Object[] delete(String indexName, String id) {
        Index index = indices.get(indexName);
        if (index == null) {
            return new Object[]{404, error(404, "index_not_found_exception", "no such index [" + indexName + "]", indexName)};
        }
        Doc old = index.docs.remove(id);
        Doc doc = new Doc(id, old == null ? 1 : old.version + 1, ++index.seqNo, null);
        return new Object[]{old == null ? 404 : 200, writeResult(indexName, doc, old == null ? "not_found" : "deleted")};
    }

    private static Map<String, Object> writeResult(String index, Doc doc, String result) {
        Map<String, Object> shards = new LinkedHashMap<>();
        shards.put("total", 1);
        shards.put("successful", 1);
        shards.put("failed", 0);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_index", index);
        map.put("_id", doc.id);
        map.put("_version", doc.version);
        map.put("result", result);
        map.put("_shards", shards);
        map.put("_seq_no", doc.seqNo);
        map.put("_primary_term", 1);
        return map;
    }

    /** 索引名规则同 ES：小写，不以 _ - + 开头，不含特殊字符 */
    private static String invalidIndexName(String name) {
        // Names "." and "..", and names longer than 255 bytes, pass this check but are refused by
        // Elasticsearch.
        if (!name.equals(name.toLowerCase())) {
            return "Invalid index name [" + name + "], must be lowercase";
        }
        if (name.startsWith("_") || name.startsWith("-") || name.startsWith("+")) {
            return "Invalid index name [" + name + "], must not start with '_', '-', or '+'";
        }
        for (char c : "\\/*?\"<>| ,#:".toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return "Invalid index name [" + name + "], must not contain '" + c + "'";
            }
        }
        return null;
    }

    /** NDJSON：一行动作，index 后跟一行文档 */
    private void bulk(HttpExchange ex, byte[] body) throws IOException {
        long start = System.nanoTime();
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
        List<Map<String, Object>> items = new ArrayList<>();
        boolean errors = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            Map<String, Object> action = castMap(JSON.readValue(lines[i], Object.class));
            String op = action.keySet().iterator().next();
            Map<String, Object> meta = castMap(action.get(op));
            String indexName = meta.get("_index").toString();
            String id = meta.get("_id") == null ? null : meta.get("_id").toString();
            Object[] result;
            // Any action other than index, including create and update, is handled as a delete of
            // that id, and its source line is not skipped, so it is read as the next action;
            // Elasticsearch runs create and update as such.
            if ("index".equals(op)) {
                result = index(indexName, id, castMap(JSON.readValue(lines[++i], Object.class)));
            } else {
                result = delete(indexName, id);
            }
            int status = (Integer) result[0];
            Map<String, Object> item = castMap(result[1]);
            if (item.containsKey("error")) {
                Map<String, Object> failed = new LinkedHashMap<>();
                failed.put("_index", indexName);
                failed.put("_id", id);
                failed.put("status", status);
                failed.put("error", item.get("error"));
                item = failed;
                errors = true;
            } else {
                item.put("status", status);
            }
            items.add(Map.of(op, item));
        }
        if (items.isEmpty()) {
            sendJson(ex, 400, error(400, "action_request_validation_exception",
                    "Validation Failed: 1: no requests added;", null));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errors", errors);
        answer.put("took", (System.nanoTime() - start) / 1_000_000);
        answer.put("items", items);
        sendJson(ex, 200, answer);
    }

    private void search(HttpExchange ex, String indexName, byte[] body) throws IOException {
        Index index = indices.get(indexName);
        if (index == null) {
            sendJson(ex, 404, error(404, "index_not_found_exception", "no such index [" + indexName + "]", indexName));
            return;
        }
        Map<String, Object> request = castMap(readJson(body));
        // from and size are read only from the body; URL parameters, which Elasticsearch also
        // honours, are ignored.
        int from = intParam(request.get("from"), 0);
        int size = intParam(request.get("size"), 10);
        if (from + size > MAX_RESULT_WINDOW) {
            sendJson(ex, 400, error(400, "illegal_argument_exception", "Result window is too large, from + size must be "
                    + "less than or equal to: [" + MAX_RESULT_WINDOW + "] but was [" + (from + size) + "]", indexName));
            return;
        }
        EsQuery.Result result;
        try {
            // A body without a query passes null to EsQuery, which fails as soon as there is a
            // document to score, instead of matching every document as Elasticsearch's default
            // does.
            result = EsQuery.run(index.docs.values().stream().map(Doc::source).toList(),
                    castMap(request.get("query")), request.get("sort"));
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, error(400, "parsing_exception", e.getMessage(), indexName));
            return;
        }
        List<String> ids = new ArrayList<>(index.docs.keySet());
        List<Map<String, Object>> hits = new ArrayList<>();
        for (int i = from; i < Math.min(from + size, result.hits().size()); i++) {
            EsQuery.Hit hit = result.hits().get(i);
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("_index", indexName);
            h.put("_id", ids.get(hit.position()));
            h.put("_score", result.sorted() ? null : hit.score());
            h.put("_source", hit.source());
            if (result.sorted()) {
                h.put("sort", hit.sortValues());
            }
            hits.add(h);
        }
        Map<String, Object> hitsPart = new LinkedHashMap<>();
        Object track = request.get("track_total_hits");
        int total = result.hits().size();
        // Only track_total_hits true lifts the 10000 cap; an integer threshold is ignored and
        // false still reports a total, whereas Elasticsearch counts up to the given number and
        // leaves total out for false.
        int limit = Boolean.TRUE.equals(track) ? Integer.MAX_VALUE : MAX_RESULT_WINDOW;
        hitsPart.put("total", Map.of("value", Math.min(total, limit), "relation", total > limit ? "gte" : "eq"));
        hitsPart.put("max_score", result.sorted() || result.hits().isEmpty() ? null
                : result.hits().stream().mapToDouble(EsQuery.Hit::score).max().orElse(0));
        hitsPart.put("hits", hits);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("took", 1);
        answer.put("timed_out", false);
        answer.put("_shards", Map.of("total", 1, "successful", 1, "skipped", 0, "failed", 0));
        answer.put("hits", hitsPart);
        sendJson(ex, 200, answer);
    }

    private static int intParam(Object fromBody, int dflt) {
        return fromBody instanceof Number n ? n.intValue() : dflt;
    }

    private void noHandler(HttpExchange ex) throws IOException {
        sendJson(ex, 400, error(400, "illegal_argument_exception", "no handler found for uri ["
                + ex.getRequestURI() + "] and method [" + ex.getRequestMethod() + "]", null));
    }

    /** ES 的错误应答体 */
    private static Map<String, Object> error(int status, String type, String reason, String index) {
        Map<String, Object> cause = new LinkedHashMap<>();
        cause.put("type", type);
        cause.put("reason", reason);
        if (index != null) {
            cause.put("index", index);
        }
        Map<String, Object> error = new LinkedHashMap<>(cause);
        error.put("root_cause", List.of(cause));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", error);
        map.put("status", status);
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}

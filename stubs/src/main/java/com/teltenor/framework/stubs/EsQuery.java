// Stands in for Elasticsearch's query evaluation, for the query DSL elasticsearch-java sends from
// BaseEsQueryDao: bool (must / should, minimum_should_match), term, terms, match and range, plus sort on
// fields and scores. String fields behave as if dynamically mapped as text with a keyword sub-field: term,
// terms, range and sort use the exact value, match uses the standard analyzer's words (lower-cased, each
// CJK character a word).
package com.teltenor.framework.stubs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * ES 查询求值：给出命中文档（按分数或排序字段排好）
 */
final class EsQuery {

    record Hit(int position, Map<String, Object> source, double score, List<Object> sortValues) {
    }

    record Result(List<Hit> hits, boolean sorted) {
    }

    private EsQuery() {
    }

    static Result run(List<Map<String, Object>> docs, Map<String, Object> query, Object sort) {
        List<Hit> hits = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) {
            double score = score(query, docs.get(i));
            if (score >= 0) {
                hits.add(new Hit(i, docs.get(i), score, null));
            }
        }
        List<Object> sorts = sort == null ? List.of() : sort instanceof List<?> l ? new ArrayList<>(l) : List.of(sort);
        if (sorts.isEmpty()) {
            hits.sort(Comparator.comparingDouble(Hit::score).reversed());
            return new Result(hits, false);
        }
        List<String> fields = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        // Each sort entry is cast to a map, so the string shorthand Elasticsearch accepts, such as
        // ["name"], fails here with a ClassCastException; "_score" is looked up as a document
        // field instead of sorting by relevance.
        for (Object s : sorts) {
            Map<String, Object> m = EsStub.castMap(s);
            String name = m.keySet().iterator().next();
            fields.add(name);
            descending.add("desc".equalsIgnoreCase(String.valueOf(EsStub.castMap(m.get(name)).get("order"))));
        }
        List<Hit> keyed = new ArrayList<>();
        for (Hit h : hits) {
            List<Object> values = new ArrayList<>();
            for (String f : fields) {
                List<Object> v = values(h.source(), f);
                values.add(v.isEmpty() ? null : v.get(0));
            }
            keyed.add(new Hit(h.position(), h.source(), h.score(), values));
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < fields.size(); i++) {
                Object x = a.sortValues().get(i);
                Object y = b.sortValues().get(i);
                if (x == null || y == null) {
                    // 缺值的排在最后，升降序都一样
                    if (x != y) {
                        return x == null ? 1 : -1;
                    }
                    continue;
                }
                int c = compare(x, y);
                if (c != 0) {
                    return descending.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return new Result(keyed, true);
    }

    /** 文档对查询的得分，不命中为 -1 */
    static double score(Map<String, Object> query, Map<String, Object> doc) {
        if (query.size() != 1) {
            throw new IllegalArgumentException("query malformed, must hold exactly one query type: " + query.keySet());
        }
        String type = query.keySet().iterator().next();
        Map<String, Object> body = EsStub.castMap(query.get(type));
        switch (type) {
            case "bool":
                return bool(body, doc);
            case "term":
            case "terms":
            case "match":
            case "range":
                break;
            default:
                throw new IllegalArgumentException("unknown query [" + type + "]");
        }
        String field = body.keySet().iterator().next();
        Object spec = body.get(field);
        List<Object> values = values(doc, field);
        switch (type) {
            // A term hit scores a fixed 1.0 here, while Elasticsearch gives a term match a
            // relevance score.
            case "term": {
                Object wanted = EsStub.castMap(spec).get("value");
                return values.stream().anyMatch(v -> same(v, wanted)) ? 1.0 : -1;
            }
            case "terms": {
                Collection<?> wanted = (Collection<?>) spec;
                return values.stream().anyMatch(v -> wanted.stream().anyMatch(w -> same(v, w))) ? 1.0 : -1;
            }
            case "match": {
                return match(values, String.valueOf(EsStub.castMap(spec).get("query")));
            }
            default: {
                Map<String, Object> bounds = EsStub.castMap(spec);
                return values.stream().anyMatch(v -> inRange(v, bounds)) ? 1.0 : -1;
            }
        }
    }

    /**
     * Only must, should and minimum_should_match are read, so filter and must_not clauses are
     * silently ignored, whereas Elasticsearch applies them. Without minimum_should_match the
     * required count is 0 even when there is no must clause, so a document that matches no should
     * clause still hits with score 0; Elasticsearch requires one should match in that case.
     */
    private static double bool(Map<String, Object> bool, Map<String, Object> doc) {
        double score = 0;
        for (Map<String, Object> q : clauses(bool.get("must"))) {
            double s = score(q, doc);
            if (s < 0) {
                return -1;
            }
            score += s;
        }
        List<Map<String, Object>> should = clauses(bool.get("should"));
        int matched = 0;
        for (Map<String, Object> q : should) {
            double s = score(q, doc);
            if (s >= 0) {
                matched++;
                score += s;
            }
        }
        Object msm = bool.get("minimum_should_match");
        int required = msm != null ? Integer.parseInt(msm.toString()) : 0;
        return matched >= required ? score : -1;
    }

    private static List<Map<String, Object>> clauses(Object o) {
        if (o == null) {
            return List.of();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object q : o instanceof List<?> l ? l : List.of(o)) {
            list.add(EsStub.castMap(q));
        }
        return list;
    }

    private static double match(List<Object> values, String text) {
        Set<String> wanted = words(text);
        Set<String> found = new LinkedHashSet<>();
        for (Object v : values) {
            if (v instanceof Number) {
                if (same(v, text.trim())) {
                    return 1.0;
                }
            } else {
                Set<String> have = words(String.valueOf(v));
                wanted.stream().filter(have::contains).forEach(found::add);
            }
        }
        if (found.isEmpty()) {
            return -1;
        }
        // The score is the share of distinct query words found, for example 1 of 2 words gives
        // 0.5, not Elasticsearch's BM25 relevance, so orders by score can differ.
        return (double) found.size() / wanted.size();
    }

    /** 标准分词器的近似：字母数字连成一个词，汉字一字一词，转小写 */
    static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        StringBuilder word = new StringBuilder();
        text.toLowerCase(Locale.ROOT).codePoints().forEach(cp -> {
            boolean han = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(cp) && !han) {
                word.appendCodePoint(cp);
                return;
            }
            if (word.length() > 0) {
                words.add(word.toString());
                word.setLength(0);
            }
            if (han) {
                words.add(new String(Character.toChars(cp)));
            }
        });
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    private static boolean inRange(Object v, Map<String, Object> bounds) {
        for (Map.Entry<String, Object> e : bounds.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            int c = compare(v, e.getValue());
            boolean ok = switch (e.getKey()) {
                case "gt" -> c > 0;
                case "gte" -> c >= 0;
                case "lt" -> c < 0;
                case "lte" -> c <= 0;
                default -> true;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object v, Object wanted) {
        return wanted != null && (v instanceof Number || v instanceof Boolean ? compare(v, wanted) == 0
                : String.valueOf(v).equals(String.valueOf(wanted)));
    }

    /** 两边都是数（或数字串）按数比较，否则按字符串比较 */
    private static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Boolean) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 字段的值（数组展开）；支持 a.b 路径，x.keyword 取 x 本身 */
    static List<Object> values(Map<String, Object> doc, String field) {
        List<Object> out = new ArrayList<>();
        collect(doc, field, out);
        if (out.isEmpty() && field.endsWith(".keyword")) {
            collect(doc, field.substring(0, field.length() - ".keyword".length()), out);
        }
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof List<?> list) {
            list.forEach(item -> collect(item, path, out));
            return;
        }
        if (!(node instanceof Map<?, ?> map)) {
            return;
        }
        if (map.containsKey(path)) {
            flatten(map.get(path), out);
            return;
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            Object child = map.get(path.substring(0, dot));
            if (child != null) {
                collect(child, path.substring(dot + 1), out);
            }
            dot = path.indexOf('.', dot + 1);
        }
    }

    private static void flatten(Object value, List<Object> out) {
        if (value instanceof List<?> list) {
            list.forEach(v -> flatten(v, out));
        } else if (value != null) {
            out.add(value);
        }
    }
}

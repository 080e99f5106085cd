/*
 * Runs Elasticsearch searches for an entity type T, using the entity's table name from
 * TableInfoTool as the index name. A QueryParam becomes a bool query, with field filters as must
 * clauses and search text as should clauses, plus sort entries. These are wrapped in a
 * SearchRequest and executed with one retry on IOException, and each hit's source is converted
 * back to T. Counting, listing and paging share the query and sort builders and differ only in
 * size, offset and total tracking.
 */
package com.teltenor.framework.skeleton.template.es;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.json.JsonData;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.response.Parameter;
import com.teltenor.framework.core.response.QueryParam;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * ES查询
 *
 *
 */
@Repository
public class BaseEsQueryDao<T> implements IBaseEsQueryDao<T> {

    private final static Logger logger = LoggerFactory.getLogger(BaseEsQueryDao.class);
    /**
     * ES查询的超时时间
     */
    private static final int QUERY_TIMEOUT = 60;

    /**
     * 排序的：升序
     */
    private static final String ASC = "asc";

    /**
     * 查询全部记录时的返回数量，即 ES 默认的 index.max_result_window
     */
    private static final int MAX_RESULT_SIZE = 10000;

    @Autowired(required = false)
    private ElasticsearchClient client;

    /**
     * Resolved lazily by getTClass and reused afterwards.
     */
    private Class<T> entityClass;

    /**
     * 获取泛型类型
     */
    private Class<T> getTClass() {
        // The type comes from the generic superclass, so this works only on a subclass that names
        // T in its extends clause, such as extends BaseEsQueryDao<Order>. On a plain
        // BaseEsQueryDao, the cast to ParameterizedType fails.
        if (entityClass == null) {
            entityClass = (Class<T>) ((ParameterizedType) getClass()
                    .getGenericSuperclass()).getActualTypeArguments()[0];
        }
        return entityClass;
    }

    /**
     * 执行带重试机制的ES查询操作
     */
    private <R> R executeWithRetry(ThrowingSupplier<R> action, String errorMessage) {
        // Runs the action and, on IOException, logs a warning and runs it exactly once more. Other
        // exceptions pass through untouched, and a second IOException becomes a BusinessException
        // carrying the given message.
        try {
            return action.get();
        } catch (IOException e) {
            logger.warn("ES查询失败，准备重试: {}", e.getMessage());
            try {
                return action.get();
            } catch (IOException ex) {
                logger.error(errorMessage, ex);
                throw new BusinessException(errorMessage + "，MSG：" + ex.getMessage());
            }
        }
    }

    /**
     * Needed because java.util.function.Supplier cannot throw the checked IOException that
     * client.search declares.
     */
    private interface ThrowingSupplier<T> {
        T get() throws IOException;
    }

    /**
     * 构建查询条件
     */
    private Query buildQuery(QueryParam queryParam) {
        List<Query> mustQueries = new ArrayList<>();
        List<Query> shouldQueries = new ArrayList<>();

        // 处理参数查询条件 (AND)
        Map<String, Parameter> paramMap = queryParam.getParams();
        // Each param entry becomes one must clause, so all conditions must hold. Entries whose
        // type is not recognised return null and are left out.
        for (Map.Entry<String, Parameter> entry : paramMap.entrySet()) {
            Parameter param = entry.getValue();
            Query query = buildFieldQuery(entry.getKey(), param);
            if (query != null) {
                mustQueries.add(query);
            }
        }

        // 处理搜索文本(OR)条件
        if (StringUtils.isNotBlank(queryParam.getSearchText())) {
            List<String> fields = queryParam.getFuzzyFields();
            // One match query is built per fuzzy field. For example, search text against fields
            // name and remark yields two should clauses.
            for (String field : fields) {
                Query matchQuery = Query.of(q -> q
                        .match(m -> m
                                .field(field)
                                .query(queryParam.getSearchText())
                        )
                );
                shouldQueries.add(matchQuery);
            }
        }

        return Query.of(q -> q
                .bool(b -> {
                    if (!mustQueries.isEmpty()) {
                        b.must(mustQueries);
                    }
                    if (!shouldQueries.isEmpty()) {
                        // When must clauses are present, should clauses alone would only affect
                        // scoring. minimumShouldMatch "1" requires the text to match at least one
                        // fuzzy field.
                        b.should(shouldQueries).minimumShouldMatch("1");
                    }
                    // With no params and no search text, the bool query has no clauses and matches
                    // every document.
                    return b;
                })
        );
    }

    /**
     * 构建单个字段查询
     */
    private Query buildFieldQuery(String field, Parameter param) {
        String type = param.getType();
        Object value = param.getValue();

        // The type selects the query: "eq" is an exact term, "like" is a full-text match, and the
        // range types send the value as a string. Every branch calls toString, so the value must
        // not be null.
        if ("eq".equals(type)) {
            return Query.of(q -> q
                    .term(t -> t
                            .field(field)
                            .value(value.toString())
                    )
            );
        } else if ("like".equals(type)) {
            return Query.of(q -> q
                    .match(m -> m
                            .field(field)
                            .query(value.toString())
                    )
            );
        } else if ("in".equals(type)) {
            // The value is a comma-separated list; for example, "A,B,C" gives a terms query that
            // matches any of three values. Spaces after commas stay part of each value.
            String[] values = value.toString().split(",");
            List<FieldValue> fieldValues = new ArrayList<>();
            for (String v : values) {
                fieldValues.add(FieldValue.of(v));
            }
            return Query.of(q -> q
                    .terms(t -> t
                            .field(field)
                            .terms(tv -> tv.value(fieldValues))
                    )
            );
        } else if ("between".equals(type)) {
            // Expects a lower and an upper bound; for example, "10,20" gives 10 <= field <= 20
            // with both ends included. A value with no comma throws
            // ArrayIndexOutOfBoundsException.
            String[] dataArr = value.toString().split(",");
            return Query.of(q -> q
                    .range(r -> r
                            .field(field)
                            .gte(JsonData.of(dataArr[0]))
                            .lte(JsonData.of(dataArr[1]))
                    )
            );
        } else if ("gt".equals(type)) {
            return Query.of(q -> q
                    .range(r -> r
                            .field(field)
                            .gt(JsonData.of(value.toString()))
                    )
            );
        } else if ("ge".equals(type)) {
            return Query.of(q -> q
                    .range(r -> r
                            .field(field)
                            .gte(JsonData.of(value.toString()))
                    )
            );
        } else if ("lt".equals(type)) {
            return Query.of(q -> q
                    .range(r -> r
                            .field(field)
                            .lt(JsonData.of(value.toString()))
                    )
            );
        } else if ("le".equals(type)) {
            return Query.of(q -> q
                    .range(r -> r
                            .field(field)
                            .lte(JsonData.of(value.toString()))
                    )
            );
        }
        return null;
    }

    /**
     * 构建检索的排序条件
     */
    private void buildSort(SearchRequest.Builder builder, QueryParam queryParam) {
        Map<String, String> orderMap = queryParam.getOrderMap();
        if (orderMap != null && !orderMap.isEmpty()) {
            for (Map.Entry<String, String> entry : orderMap.entrySet()) {
                // Only "asc", in any letter case, sorts ascending; every other value sorts
                // descending. Sorts are added in map iteration order, which sets their priority.
                SortOrder sortOrder = ASC.equals(entry.getValue().toLowerCase())
                        ? SortOrder.Asc : SortOrder.Desc;
                builder.sort(s -> s.field(f -> f
                        .field(entry.getKey())
                        .order(sortOrder)
                ));
            }
        }
    }

    /**
     * 构建SearchRequest的通用配置
     * @param index 索引名
     * @param query 查询条件
     * @param queryParam 查询参数（用于排序）
     * @param size 返回数量（0表示只返回count，不返回文档；null表示不设置）
     * @return 配置好的SearchRequest
     */
    private SearchRequest buildSearchRequest(String index, Query query, QueryParam queryParam, Integer size) {
        return SearchRequest.of(s -> {
            s.index(index)
             .query(query)
             .timeout(QUERY_TIMEOUT + "s");
            // A null size leaves the Elasticsearch default result size in place.
            if (size != null) {
                s.size(size);
                // 只查总数时统计精确的总记录数
                if (size == 0) {
                    // Without this, Elasticsearch stops counting exactly at 10,000 hits, so the
                    // count could be only a lower bound.
                    s.trackTotalHits(t -> t.enabled(true));
                }
            }
            buildSort(s, queryParam);
            return s;
        });
    }

    /**
     * 解析SearchResponse，将hits中的source转换为对象列表
     * @param response 搜索响应
     * @return 对象列表
     */
    private List<T> parseSearchResponse(SearchResponse<Object> response) {
        List<T> list = new ArrayList<>();
        for (Hit<Object> hit : response.hits().hits()) {
            // Each source is serialised back to a JSON string and parsed into T, so fields are
            // matched to T by name.
            String sourceAsString = JSON.toJSONString(hit.source());
            list.add(JSON.parseObject(sourceAsString, getTClass()));
        }
        return list;
    }

    //根据参数map条件，查询总记录数
    @Override
    public Long selectCount(QueryParam queryParam) {
        // The query is built once, outside the retried block, and the retry reuses it.
        TableInfo tableInfo = TableInfoTool.initTableInfo(getTClass());
        String index = tableInfo.getTableName();
        Query query = buildQuery(queryParam);

        return executeWithRetry(() -> {
            SearchRequest request = buildSearchRequest(index, query, queryParam, 0);
            SearchResponse<Object> response = client.search(request, Object.class);
            return response.hits().total().value();
        }, "根据参数map条件，查询总记录数索引失败");
    }

    //根据参数map条件，查询全部记录数
    @Override
    public List<T> selectList(QueryParam queryParam) {
        TableInfo tableInfo = TableInfoTool.initTableInfo(getTClass());
        String index = tableInfo.getTableName();
        Query query = buildQuery(queryParam);

        return executeWithRetry(() -> {
            // Returns at most MAX_RESULT_SIZE hits; later matches are not fetched, and the total
            // is not read.
            SearchRequest request = buildSearchRequest(index, query, queryParam, MAX_RESULT_SIZE);
            SearchResponse<Object> response = client.search(request, Object.class);
            return parseSearchResponse(response);
        }, "根据parammap条件，查询全部记录索引失败");
    }

    //根据参数map条件，分页查询全部记录数
    @Override
    public IPage<T> selectPage(IPage<T> page, QueryParam queryParam) {
        TableInfo tableInfo = TableInfoTool.initTableInfo(getTClass());
        String index = tableInfo.getTableName();
        Query query = buildQuery(queryParam);
        // Page indexes start at 1: page 3 with size 20 gives from 40, and an index of 0 or below
        // gives from 0.
        int from = queryParam.getPageIndex() <= 0 ? 0 : (queryParam.getPageIndex() - 1) * queryParam.getPageSize();

        return executeWithRetry(() -> {
            SearchRequest request = SearchRequest.of(s -> {
                // Exact total tracking keeps the page total correct beyond 10,000 matches.
                s.index(index)
                 .query(query)
                 .from(from)
                 .size(queryParam.getPageSize())
                 .trackTotalHits(t -> t.enabled(true))
                 .timeout(QUERY_TIMEOUT + "s");
                buildSort(s, queryParam);
                return s;
            });
            SearchResponse<Object> response = client.search(request, Object.class);
            // The page passed in is filled with records and a total, and the same object is
            // returned.
            page.setRecords(parseSearchResponse(response));
            page.setTotal(response.hits().total().value());
            return page;
        }, "根据parammap条件，查询全部记录索引失败");
    }
}

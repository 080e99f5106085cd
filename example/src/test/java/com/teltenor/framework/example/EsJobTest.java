/*
 * Exercises the Elasticsearch CUD DAO together with the es_doc query DAO. Rows are inserted
 * through the MyBatis mapper, sent to the index as JSON, and then counted, filtered, sorted, paged
 * and deleted through QueryParam. Each test instance tags its rows with a unique batch value, and
 * every query filters on that batch so rows from other runs do not leak in. tearDown first removes
 * the batch from the index, using ids read from the table, and then deletes the rows from the
 * table.
 */
package com.teltenor.framework.example;

import static com.teltenor.framework.example.EsDocs.TABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.teltenor.framework.core.response.Parameter;
import com.teltenor.framework.core.response.QueryParam;
import com.teltenor.framework.example.EsDocs.EsDoc;
import com.teltenor.framework.example.EsDocs.EsDocMapper;
import com.teltenor.framework.example.EsDocs.EsDocQueryDao;
import com.teltenor.framework.skeleton.template.es.EsEntity;
import com.teltenor.framework.skeleton.template.es.IBaseEsCudDao;
import com.teltenor.framework.stubs.Stubs;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** Elasticsearch job: BaseEsCudDao writes and BaseEsQueryDao reads against the stand-in; rows get marked synced. */
@SpringBootTest
@AutoConfigureMockMvc
class EsJobTest {

    @Autowired
    private IBaseEsCudDao cudDao;
    @Autowired
    private EsDocQueryDao queryDao;
    @Autowired
    private EsDocMapper mapper;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Unique per test instance because JUnit creates a new instance for each test; byBatch and
     * tearDown both depend on it.
     */
    private final String batch = "b" + System.nanoTime();

    @BeforeAll
    static void stubs() {
        Stubs.start();
    }

    @BeforeEach
    void setUp() {
        EsDocs.createTable(jdbc);
    }

    @AfterEach
    void tearDown() {
        // The ids must be read before the table rows are deleted, because the index deletion is
        // keyed by them.
        List<Long> ids = jdbc.queryForList("SELECT id FROM " + TABLE + " WHERE batch = ?", Long.class, batch);
        if (!ids.isEmpty()) {
            // deleteBatch takes the id list as a JSON array in the entity content; the call is
            // skipped when the batch has no rows.
            cudDao.deleteBatch(TABLE, content(JSON.toJSONString(ids)));
        }
        jdbc.update("DELETE FROM " + TABLE + " WHERE batch = ?", batch);
    }

    /**
     * Inserting through the mapper gives the row its id before it is serialized for the index.
     */
    private EsDoc row(String name, int qty, String day) {
        EsDoc doc = new EsDoc();
        doc.setBatch(batch);
        doc.setName(name);
        doc.setQty(qty);
        doc.setDay(day);
        mapper.insert(doc);
        return doc;
    }

    private static EsEntity content(String content) {
        EsEntity entity = new EsEntity();
        entity.setContent(content);
        return entity;
    }

    /**
     * Equality filter on this test's batch; every query starts from it so results are limited to
     * rows created here.
     */
    private QueryParam byBatch() {
        QueryParam q = new QueryParam();
        q.getParams().put("batch", new Parameter("eq", batch));
        return q;
    }

    private static List<String> names(List<EsDoc> docs) {
        return docs.stream().map(EsDoc::getName).toList();
    }

    @Test
    void writesSearchesPagesAndDeletes() {
        EsDoc a = row("六角螺栓", 5, "2024-01-05");
        EsDoc b = row("平垫圈", 7, "2024-02-10");
        EsDoc c = row("弹簧垫圈", 9, "2024-03-01");
        // insertOrUpdateOne takes one JSON object and insertOrUpdateBatch takes a JSON array;
        // after both calls, every row of the batch has sync_es_flag 1.
        cudDao.insertOrUpdateOne(TABLE, content(JSON.toJSONString(a)));
        cudDao.insertOrUpdateBatch(TABLE, content(JSON.toJSONString(List.of(b, c))));
        assertEquals(List.of(1, 1, 1), jdbc.queryForList(
                "SELECT sync_es_flag FROM " + TABLE + " WHERE batch = ?", Integer.class, batch));

        assertEquals(3L, queryDao.selectCount(byBatch()));
        QueryParam in = byBatch();
        // The in operator takes a comma-separated string here: qty 5 and qty 9 match a and c, so
        // the count is 2.
        in.getParams().put("qty", new Parameter("in", "5,9"));
        assertEquals(2L, queryDao.selectCount(in));

        QueryParam q = byBatch();
        // The range is given as 'from,to'; b (2024-02-10) and c (2024-03-01) fall inside it and
        // both names contain the like text, so qty desc yields c (9) then b (7).
        q.getParams().put("day", new Parameter("between", "2024-02-01,2024-12-31"));
        q.getParams().put("name", new Parameter("like", "垫圈"));
        q.getOrderMap().put("qty", "desc");
        assertEquals(List.of("弹簧垫圈", "平垫圈"), names(queryDao.selectList(q)));

        a.setQty(50);
        // Sending a again with qty 50 updates its document: the total stays 3 and a now sorts
        // first.
        cudDao.insertOrUpdateOne(TABLE, content(JSON.toJSONString(a)));
        QueryParam page = byBatch();
        page.getOrderMap().put("qty", "desc");
        // Page size 2 with qty desc gives a (50) and c (9) on page 1 and b (7) on page 2; the page
        // index starts at 1.
        page.setPageSize(2);
        IPage<EsDoc> first = queryDao.selectPage(new Page<>(), page);
        assertEquals(3, first.getTotal());
        assertEquals(List.of("六角螺栓", "弹簧垫圈"), names(first.getRecords()));
        assertEquals(50, first.getRecords().get(0).getQty());
        page.setPageIndex(2);
        assertEquals(List.of("平垫圈"), names(queryDao.selectPage(new Page<>(), page).getRecords()));

        // deleteById takes the bare id as content, not JSON.
        cudDao.deleteById(TABLE, content(String.valueOf(a.getId())));
        assertEquals(2L, queryDao.selectCount(byBatch()));
        cudDao.deleteBatch(TABLE, content(JSON.toJSONString(List.of(b.getId(), c.getId()))));
        assertEquals(0L, queryDao.selectCount(byBatch()));
    }

    @Test
    void bulkMarksOnlyIndexedRowsAndSelectListReturnsAllMatches() {
        List<EsDoc> docs = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            docs.add(row("件" + i, i, "2024-01-01"));
        }
        JSONArray content = JSON.parseArray(JSON.toJSONString(docs));
        // Replacing document 11's numeric qty with text makes that one document fail inside the
        // bulk request, while the other 11 are written.
        content.getJSONObject(11).put("qty", "many");
        cudDao.insertOrUpdateBatch(TABLE, content(content.toJSONString()));
        // Only the rows the bulk write accepted are flagged: the failed row stays at 0, so the sum
        // over the batch is 11.
        assertEquals(List.of(0), jdbc.queryForList("SELECT sync_es_flag FROM " + TABLE + " WHERE id = ?",
                Integer.class, docs.get(11).getId()));
        assertEquals(11, jdbc.queryForObject("SELECT SUM(sync_es_flag) FROM " + TABLE + " WHERE batch = ?",
                Integer.class, batch));
        // 12 rows were inserted but only 11 were indexed, and selectList must return all 11
        // matches rather than one page of them.
        assertEquals(11, queryDao.selectList(byBatch()).size());
    }

    @Test
    void searchTextNarrowsTheParams() {
        EsDoc a = row("六角螺栓", 5, "2024-01-05");
        EsDoc b = row("平垫圈", 7, "2024-02-10");
        cudDao.insertOrUpdateBatch(TABLE, content(JSON.toJSONString(List.of(a, b))));
        QueryParam q = byBatch();
        // The search text is matched against the fuzzy fields and combined with the batch filter;
        // only b's name contains it.
        q.setSearchText("垫圈");
        q.setFuzzyFields(List.of("name", "day"));
        assertEquals(List.of("平垫圈"), names(queryDao.selectList(q)));
    }
}

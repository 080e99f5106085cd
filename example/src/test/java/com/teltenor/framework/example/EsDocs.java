/*
 * Supplies the es_doc entity, its MyBatis mapper, its Elasticsearch query DAO and the DDL for its
 * table, shared by EsJobTest and the user-name test in PlmcClientJobTest. The table name is also
 * the index name the tests pass to the CUD DAO, so the mapper writes rows that the DAO later reads
 * back as documents. createTable must run before the mapper inserts, and repeated calls are
 * harmless.
 */
package com.teltenor.framework.example;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.teltenor.framework.skeleton.template.BaseEntity;
import com.teltenor.framework.skeleton.template.es.BaseEsQueryDao;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** The Elasticsearch and user-name jobs' test entity, its mapper and its BaseEsQueryDao, as a host declares them. */
public final class EsDocs {

    /**
     * Serves as the table name in SQL and as the index argument to every IBaseEsCudDao call in
     * EsJobTest.
     */
    static final String TABLE = "es_doc";

    /** The test entity: its @TableName is both the MariaDB table and the index. */
    @TableName(TABLE)
    public static class EsDoc extends BaseEntity {
        private String batch;
        private String name;
        private Integer qty;
        private String day;
        /**
         * Starts at 0 through the column default; EsJobTest expects 1 once a row has been accepted
         * by an index write.
         */
        @TableField("sync_es_flag")
        private Integer syncEsFlag;

        public String getBatch() { return batch; }
        public void setBatch(String batch) { this.batch = batch; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getQty() { return qty; }
        public void setQty(Integer qty) { this.qty = qty; }
        public String getDay() { return day; }
        public void setDay(String day) { this.day = day; }
        public Integer getSyncEsFlag() { return syncEsFlag; }
        public void setSyncEsFlag(Integer syncEsFlag) { this.syncEsFlag = syncEsFlag; }
    }

    @Mapper
    public interface EsDocMapper extends BaseMapper<EsDoc> {
    }

    @Repository
    public static class EsDocQueryDao extends BaseEsQueryDao<EsDoc> {
    }

    static void createTable(JdbcTemplate jdbc) {
        // The columns match the entity's fields in snake case, followed by the same audit columns
        // as DemoServices.AUDIT_COLUMNS written out inline; sync_es_flag and dr default to 0.
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (id BIGINT PRIMARY KEY, batch VARCHAR(64),"
                + " name VARCHAR(64), qty INT, day VARCHAR(10), sync_es_flag INT NOT NULL DEFAULT 0,"
                + " tenant_id BIGINT, create_user_id BIGINT, create_user_code VARCHAR(64), create_user_name VARCHAR(128),"
                + " create_time DATETIME, update_user_id BIGINT, update_user_code VARCHAR(64),"
                + " update_user_name VARCHAR(128), update_time DATETIME, dr INT NOT NULL DEFAULT 0, version INT)");
    }

    private EsDocs() {
    }
}

/*
 * Declares the demo order and order-item tables, their MyBatis mappers and their Spring services,
 * all built on the framework's base CRUD templates, for QueryJobTest to use. createTables must run
 * before any service call touches the tables. It uses CREATE TABLE IF NOT EXISTS, so calling it
 * before every test does no harm.
 */
package com.teltenor.framework.example;

import com.teltenor.framework.skeleton.template.BaseCrudMapper;
import com.teltenor.framework.skeleton.template.BaseServiceImpl;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Mappers and services of the test entities, as a host application declares them. */
public final class DemoServices {

    /**
     * Column list appended to both demo tables: tenant, creator, updater, dr and version columns.
     * QueryJobTest filters and cleans up by tenant_id, and dr defaults to 0 when an insert leaves
     * it out.
     */
    static final String AUDIT_COLUMNS = "tenant_id BIGINT, create_user_id BIGINT, create_user_code VARCHAR(64),"
            + " create_user_name VARCHAR(128), create_time DATETIME, update_user_id BIGINT,"
            + " update_user_code VARCHAR(64), update_user_name VARCHAR(128), update_time DATETIME,"
            + " dr INT NOT NULL DEFAULT 0, version INT";

    private DemoServices() {
    }

    /**
     * Creates both tables if they are absent; callers run it before each test, so it must stay
     * idempotent.
     */
    static void createTables(JdbcTemplate jdbc) {
        jdbc.execute("CREATE TABLE IF NOT EXISTS demo_order (id BIGINT PRIMARY KEY, code VARCHAR(64),"
                + " name VARCHAR(128), amount DECIMAL(18,2), biz_date DATE, " + AUDIT_COLUMNS + ")");
        jdbc.execute("CREATE TABLE IF NOT EXISTS demo_order_item (id BIGINT PRIMARY KEY, order_id BIGINT,"
                + " product VARCHAR(64), " + AUDIT_COLUMNS + ")");
    }

    @Mapper
    public interface DemoOrderMapper extends BaseCrudMapper<DemoOrder> {
    }

    @Mapper
    public interface DemoOrderItemMapper extends BaseCrudMapper<DemoOrderItem> {
    }

    /**
     * The services add no code of their own: save, queryList and queryPage come from
     * BaseServiceImpl, bound to this mapper and entity.
     */
    @Service("demoOrderService")
    public static class DemoOrderServiceImpl extends BaseServiceImpl<DemoOrderMapper, DemoOrder> {
    }

    @Service("demoOrderItemService")
    public static class DemoOrderItemServiceImpl extends BaseServiceImpl<DemoOrderItemMapper, DemoOrderItem> {
    }
}

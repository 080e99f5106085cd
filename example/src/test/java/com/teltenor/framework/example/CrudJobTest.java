/*
 * Integration tests that run the order service against a real database and Redis. Each test takes
 * a new tenant id from System.nanoTime, so rows from different runs do not collide, and tearDown
 * can clean up by tenant. setUp seeds a user display name in Redis and puts the user and tenant on
 * the invocation context. The assertions expect the audit fill to read both, so both must be in
 * place before any save.
 */
package com.teltenor.framework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.example.DemoServices.DemoOrderServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.shardingsphere.driver.jdbc.core.datasource.ShardingSphereDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** CRUD job: BaseServiceImpl with @SubEntity children and extension fields, MetaHandler fills, transactions. */
@SpringBootTest
@AutoConfigureMockMvc
class CrudJobTest {

    @Autowired
    private DemoOrderServiceImpl orderService;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private TxProbeService txProbeService;
    @Autowired
    private DataSource dataSource;

    /**
     * Differs per test, because JUnit builds a new instance for each test method. userId is
     * derived from it so the two ids are distinct.
     */
    private final long tenantId = System.nanoTime();
    private final long userId = tenantId + 1;
    /**
     * Redis key whose value, set in setUp, is where the tests expect "Tester Six" as the filled
     * user name to come from.
     */
    private final String userKey = "refer_cache_key:idm-employee:" + userId;

    @BeforeEach
    void setUp() {
        // Tables must exist before the first save in any test.
        DemoServices.createTables(jdbc);
        redisTemplate.opsForValue().set(userKey, "{\"userName\":\"Tester Six\"}");
        InvocationInfoProxy.setUserid(userId);
        InvocationInfoProxy.setTenantid(tenantId);
    }

    @AfterEach
    void tearDown() {
        redisTemplate.delete(userKey);
        // Child rows are deleted before parent rows, and only for this test's tenant.
        jdbc.update("DELETE FROM demo_order_item WHERE tenant_id = ?", tenantId);
        jdbc.update("DELETE FROM demo_order WHERE tenant_id = ?", tenantId);
        InvocationInfoProxy.reset();
    }

    private static DemoOrderItem item(String product, Map<String, Object> customField) {
        DemoOrderItem item = new DemoOrderItem();
        item.setProduct(product);
        item.setCustomField(customField);
        return item;
    }

    private DemoOrder saveNewOrder() {
        DemoOrder order = new DemoOrder();
        order.setCode("C-" + tenantId);
        order.setName("first");
        order.setAmount(new BigDecimal("10"));
        order.setCustomField(new HashMap<>(Map.of("color", "red")));
        // One child with an extension field and one without, so both reload paths are checked. The
        // lists and maps are mutable copies because later steps modify them.
        order.setItems(new ArrayList<>(List.of(item("bolt", new HashMap<>(Map.of("grade", "A"))), item("nut", null))));
        // The order has no id yet, so this save is an insert, and it also saves both children.
        assertTrue(orderService.saveOrUpdate(order));
        return order;
    }

    @Test
    void saveFillsAuditFieldsAndSelectByIdAssemblesChildrenAndExtensionFields() {
        DemoOrder order = saveNewOrder();

        assertNotNull(order.getId());
        // The checks below are the insert-fill results: the tenant and user from the context, the
        // name from Redis, dr 0 and version 1.
        assertEquals(tenantId, order.getTenantId());
        assertEquals(userId, order.getCreateUserId());
        assertEquals("Tester Six", order.getCreateUserName());
        assertNotNull(order.getCreateTime());
        assertEquals(0, order.getDr());
        assertEquals(1, order.getVersion());

        DemoOrder loaded = orderService.selectById(order.getId());
        // Extension fields come back keyed by the order id.
        assertEquals("red", loaded.getCustomField().get("color"));
        List<DemoOrderItem> items = loaded.getItems();
        // Children reload in insertion order.
        assertEquals(List.of("bolt", "nut"), items.stream().map(DemoOrderItem::getProduct).toList());
        assertEquals(order.getId(), items.get(0).getOrderId());
        assertEquals("A", items.get(0).getCustomField().get("grade"));
        // A child saved with no extension data reloads with a null customField, not an empty map.
        assertNull(items.get(1).getCustomField());
        // children saved through the parent keep the sub-table marker instead of a looked-up name
        assertEquals("subtable_operate_user", items.get(0).getCreateUserName());
        assertEquals(userId, items.get(0).getCreateUserId());
    }

    @Test
    void saveAgainUpdatesOnlyWhenChangedDropsDeletedRowsAndRemoveCascades() {
        DemoOrder order = saveNewOrder();
        DemoOrder loaded = orderService.selectById(order.getId());
        // The new amount is numerically equal to the saved 10. The next assertion expects no
        // update, so updateTime stays null.
        loaded.setAmount(new BigDecimal("10.00"));
        orderService.saveOrUpdate(loaded);
        assertNull(orderService.selectById(order.getId()).getUpdateTime(), "unchanged row must not be updated");

        loaded.setName("second");
        // One save marks nut for deletion, updates the parent and appends washer, covering delete,
        // update and insert of children together.
        loaded.getItems().get(1).setRowState("del");
        loaded.getItems().add(item("washer", null));
        orderService.saveOrUpdate(loaded);

        DemoOrder updated = orderService.selectById(order.getId());
        assertEquals("second", updated.getName());
        assertNotNull(updated.getUpdateTime());
        assertEquals(userId, updated.getUpdateUserId());
        assertEquals("Tester Six", updated.getUpdateUserName());
        // nut is gone and washer follows bolt.
        assertEquals(List.of("bolt", "washer"), updated.getItems().stream().map(DemoOrderItem::getProduct).toList());
        Long boltId = updated.getItems().get(0).getId();

        assertTrue(orderService.removeById(order.getId()));
        assertNull(orderService.selectById(order.getId()));
        // Logical delete cascades to the children: all three items ever saved (bolt, nut, washer)
        // now have dr = 1, including nut, which was already deleted.
        assertEquals(0, jdbc.queryForObject(
                "SELECT COUNT(*) FROM demo_order_item WHERE order_id = ? AND dr = 0", Integer.class, order.getId()));
        assertEquals(3, jdbc.queryForObject(
                "SELECT COUNT(*) FROM demo_order_item WHERE order_id = ? AND dr = 1", Integer.class, order.getId()));
        // The extension rows of the order and of bolt are removed from plmc_custom_businessdata.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM plmc_custom_businessdata WHERE business_id IN (?, ?)",
                Integer.class, order.getId(), boltId));
    }

    @Test
    void readWriteSplittingSourceAndConfiguredReadOnlyMethods() {
        // The injected DataSource is the ShardingSphere wrapper built from the read/write
        // splitting settings.
        assertInstanceOf(ShardingSphereDataSource.class, dataSource);
        assertTrue(txProbeService.queryReadOnly(), "trAttrRead names query*");
        assertFalse(txProbeService.saveReadOnly(), "save* runs in a read-write transaction");
    }
}

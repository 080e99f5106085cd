/*
 * Runs BaseServiceImpl's queryList and queryPage on demo_order with QueryParam conditions,
 * ordering, limits and paging, and checks the viewSelf bill permission read from Redis. Each test
 * instance sets a fresh tenant id in the invocation context and saves four orders under it in
 * setUp. Every query filters on that tenant, and tearDown deletes by it together with the purview
 * and role keys. The orders are alpha, beta, gamma and delta with amounts 1 to 4, so ascending
 * amount order matches insertion order.
 */
package com.teltenor.framework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.response.ComplexParam;
import com.teltenor.framework.core.response.Parameter;
import com.teltenor.framework.core.response.QueryParam;
import com.teltenor.framework.example.DemoServices.DemoOrderServiceImpl;
import com.teltenor.framework.skeleton.template.BaseServiceImpl;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** Query job: queryList / queryPage from QueryParam, and the viewSelf bill permission. */
@SpringBootTest
@AutoConfigureMockMvc
class QueryJobTest {

    /**
     * User id used to build the role-set key currentuser_role_key:<user>-<tenant>.
     */
    private static final long USER_ID = 600602L;

    @Autowired
    private DemoOrderServiceImpl orderService;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Unique per test instance, which keeps this test's rows and Redis keys apart from earlier
     * runs.
     */
    private final long tenantId = System.nanoTime();

    @BeforeEach
    void setUp() {
        DemoServices.createTables(jdbc);
        // Set before saving so the saved orders take this tenant id, which tenantQuery and
        // tearDown filter on.
        InvocationInfoProxy.setTenantid(tenantId);
        insert("alpha", "1", "2024-01-05", "u1");
        insert("beta", "2", "2024-01-20", "u2");
        insert("gamma", "3", "2024-02-10", "u1");
        insert("delta", "4", "2024-03-01", "u2");
    }

    @AfterEach
    void tearDown() {
        jdbc.update("DELETE FROM demo_order WHERE tenant_id = ?", tenantId);
        // The purview key is CURRENT_USER_BILL_PURVIEW, then the tenant, then ':' and the bill
        // type id.
        redisTemplate.delete(BaseServiceImpl.CURRENT_USER_BILL_PURVIEW + tenantId + ":demo_bill");
        stringRedisTemplate.delete("currentuser_role_key:" + USER_ID + "-" + tenantId);
        InvocationInfoProxy.reset();
    }

    private void insert(String name, String amount, String bizDate, String userCode) {
        DemoOrder order = new DemoOrder();
        // The code is the name's first letter (a, b, g, d), which the in test matches on.
        order.setCode(name.substring(0, 1));
        order.setName(name);
        order.setAmount(new BigDecimal(amount));
        order.setBizDate(bizDate);
        order.setCreateUserCode(userCode);
        orderService.save(order);
    }

    /**
     * Every query is limited to this test's tenant and sorted by amount ascending unless a test
     * overrides the order.
     */
    private QueryParam tenantQuery() {
        QueryParam queryParam = new QueryParam();
        queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
        queryParam.getOrderMap().put("amount", "asc");
        return queryParam;
    }

    private List<String> names(QueryParam queryParam) {
        return orderService.queryList(queryParam).stream().map(DemoOrder::getName).toList();
    }

    @Test
    void queryListAppliesConditionsOrderAndLimit() {
        QueryParam in = tenantQuery();
        // Here in takes a list: codes a and g select alpha and gamma.
        in.getParams().put("code", new Parameter("in", List.of("a", "g")));
        assertEquals(List.of("alpha", "gamma"), names(in));

        QueryParam like = tenantQuery();
        like.getParams().put("name", new Parameter("like", "lph"));
        assertEquals(List.of("alpha"), names(like));

        QueryParam between = tenantQuery();
        // The bounds are given as 'from,to': alpha (01-05) and beta (01-20) fall inside January.
        between.getParams().put("bizDate", new Parameter("between", "2024-01-01,2024-01-31"));
        assertEquals(List.of("alpha", "beta"), names(between));

        // tenant AND (name = alpha OR (name = delta))
        ComplexParam nested = new ComplexParam();
        nested.setLogic("or");
        nested.getParams().put("name", new Parameter("eq", "delta"));
        ComplexParam complex = new ComplexParam();
        complex.setLogic("and");
        complex.getParams().put("name", new Parameter("eq", "alpha"));
        complex.getComplexParams().add(nested);
        QueryParam complexQuery = tenantQuery();
        complexQuery.getComplexParams().add(complex);
        assertEquals(List.of("alpha", "delta"), names(complexQuery));

        QueryParam limited = tenantQuery();
        // Putting amount again replaces the ascending order, and limit 2 keeps the two largest:
        // delta (4), then gamma (3).
        limited.getOrderMap().put("amount", "desc");
        limited.setLimit(2);
        assertEquals(List.of("delta", "gamma"), names(limited));

        QueryParam injected = tenantQuery();
        // An order key that is not a plain column name makes queryList throw BusinessException.
        injected.getOrderMap().put("(select 1)", "asc");
        assertThrows(BusinessException.class, () -> orderService.queryList(injected));
    }

    @Test
    void queryPageCountsAndPages() {
        QueryParam queryParam = tenantQuery();
        // Page 2 of size 3 over 4 rows holds only the fourth row, delta, while the total still
        // counts all 4.
        queryParam.setPageIndex(2);
        queryParam.setPageSize(3);
        IPage<DemoOrder> page = orderService.queryPage(queryParam);
        assertEquals(4, page.getTotal());
        assertEquals(List.of("delta"), page.getRecords().stream().map(DemoOrder::getName).toList());
    }

    @Test
    void viewSelfRestrictsToCreatorUnlessUserHoldsAnExemptRole() {
        InvocationInfoProxy.setUserid(USER_ID);
        InvocationInfoProxy.setUsercode("u1");
        String purviewKey = BaseServiceImpl.CURRENT_USER_BILL_PURVIEW + tenantId + ":demo_bill";
        QueryParam queryParam = tenantQuery();
        queryParam.setBillTypeId("demo_bill");
        // No purview entry exists yet for demo_bill, so all four rows are visible.
        assertEquals(4, orderService.queryPage(queryParam).getRecords().size());

        // With viewSelf true and exempt roles r1 and r2, a user holding neither role sees only
        // rows whose creator code is u1: alpha and gamma.
        redisTemplate.opsForValue().set(purviewKey, "{\"viewSelf\":true,\"roleIds\":\"r1,r2\"}");
        queryParam = tenantQuery();
        queryParam.setBillTypeId("demo_bill");
        assertEquals(List.of("alpha", "gamma"), names(queryParam));
        // the caller's own creator condition does not lift the restriction, nor does an "or" in a sql condition
        queryParam = tenantQuery();
        queryParam.setBillTypeId("demo_bill");
        queryParam.getParams().put("createUserCode", new Parameter("eq", "u2"));
        assertEquals(List.of("alpha", "gamma"), names(queryParam));
        queryParam = tenantQuery();
        queryParam.setBillTypeId("demo_bill");
        // The sql condition stays one group under the creator restriction, leaving only alpha
        // (amount 1) instead of widening to u2's rows.
        queryParam.getParams().put("amountRange", new Parameter("sql", "amount > 3 or amount < 3"));
        assertEquals(List.of("alpha"), names(queryParam));

        // a role whose id is only part of a configured one is not exempt
        stringRedisTemplate.opsForSet().add("currentuser_role_key:" + USER_ID + "-" + tenantId, "r");
        queryParam = tenantQuery();
        queryParam.setBillTypeId("demo_bill");
        assertEquals(List.of("alpha", "gamma"), names(queryParam));

        // Adding r2, a configured role, exempts the user, and all four rows return.
        stringRedisTemplate.opsForSet().add("currentuser_role_key:" + USER_ID + "-" + tenantId, "r2");
        queryParam = tenantQuery();
        queryParam.setBillTypeId("demo_bill");
        assertEquals(4, names(queryParam).size());
    }
}

package com.teltenor.framework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.mq.common.MqMessage;
import com.teltenor.framework.skeleton.advice.GlobalExceptionHandler;
import com.teltenor.framework.skeleton.filter.AccessControlFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Report job over HTTP (anonymous path in the example settings), its error answers, and CORS. Its table exists
 * before the application starts, as a host's does, so this class starts a context of its own.
 */
@SpringBootTest
@AutoConfigureMockMvc
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class ReportJobTest {

    /**
     * The preflight test expects exactly this origin to be echoed back, so it must be the base
     * host that the loaded settings allow; the hand-built filter receives it with a trailing
     * slash.
     */
    private static final String BASE_ORIGIN = "http://127.0.0.1:18080";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;

    @BeforeAll
    static void createTableBeforeTheApplicationStarts() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS report_parts (id INT PRIMARY KEY, name VARCHAR(40), qty INT)");
            // REPLACE overwrites rows by id, so each run resets the quantities to 5, 20 and 30,
            // which the rows expected by the parse test depend on.
            statement.execute("REPLACE INTO report_parts VALUES (1, 'bolt', 5), (2, 'nut', 20), (3, 'washer', 30)");
        }
    }

    private ResultActions postReport(String path, String sql, Map<String, Object> extra) throws Exception {
        // The copy gives the put below a mutable map, because callers pass unmodifiable Map.of
        // values.
        JSONObject body = new JSONObject(new HashMap<>(extra));
        body.put("sqlContent", Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8)));
        return mockMvc.perform(post("/common/report/" + path)
                .contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    }

    @Test
    void parseRunsDecodedSelectWithBoundParameters() throws Exception {
        String sql = "select id, name, qty from report_parts where qty > #{minQty} order by id";
        // #{minQty} is bound from params; with minQty 10, only nut (20) and washer (30) pass qty >
        // 10, and order by id puts nut first.
        postReport("parse", sql, Map.of("params", Map.of("minQty", 10)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].name").value("nut"))
                .andExpect(jsonPath("$.data[1].qty").value(30));
        // Adding datasetType "2" to the same request must shrink data from two rows to one.
        postReport("parse", sql, Map.of("params", Map.of("minQty", 10), "datasetType", "2"))
                .andExpect(jsonPath("$.data.length()").value(1));
    }

    @Test
    void refusedStatementsAndFailuresAnswerAsCommonResponseErrors() throws Exception {
        // Refusals come back as HTTP 200 with code -1; the uppercase INSERT gets the same message
        // as the lowercase words, so the keyword check ignores case.
        for (String sql : List.of("drop table demo_order", "INSERT into x values (1)", "update x set a = 1",
                "delete from x")) {
            postReport("parse", sql, Map.of())
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.code").value(-1))
                    .andExpect(jsonPath("$.msg").value("执行sql中不允许含有drop、insert、update、delete关键字。"));
        }
        postReport("parse", "select 1; select 2", Map.of())
                .andExpect(jsonPath("$.msg").value("执行sql中不允许含有 ; 关键字。"));
        // REPLACE contains none of the four refused keywords, so it is caught by the separate
        // check that allows only queries.
        postReport("parse", "replace into report_parts values (4, 'pin', 1)", Map.of())
                .andExpect(jsonPath("$.msg").value("执行sql中只允许查询语句。"));
        // A database error, here a missing table, yields a generic msg instead of the database's
        // own error text.
        postReport("parse", "select * from no_such_table", Map.of())
                .andExpect(jsonPath("$.code").value(-1))
                .andExpect(jsonPath("$.msg").value("存在异常提示，请排查是否网络原因，如问题未解决请联系管理员或者咨询实施人员！"));

        // The handler is called directly with a null request; a BusinessException whose cause is
        // an IOException must still answer with its own message, not the cause's.
        BusinessException wrapping = new BusinessException("库存不足");
        wrapping.initCause(new IOException("disk"));
        assertEquals("库存不足", new GlobalExceptionHandler().exceptionHandler(null, wrapping).getMsg());
    }

    @Test
    void attachDataSendsRowsToTheQueue() throws Exception {
        // The nanoTime suffix gives each run a fresh queue name, so messages left by other runs
        // cannot be received here.
        String queue = "report." + System.nanoTime();
        // The queue is non-durable, non-exclusive and auto-delete; the finally block deletes it
        // even when an assertion fails.
        amqpAdmin.declareQueue(new Queue(queue, false, false, true));
        try {
            postReport("attachData", "select #{n} as n", Map.of("params", Map.of("n", 5), "dataReturnType", "mq",
                    "sendQueueName", queue))
                    .andExpect(jsonPath("$.code").value(0));
            // Waits up to 10000 ms and returns null on timeout, which assertNotNull turns into a
            // failure.
            Message message = rabbitTemplate.receive(queue, 10000);
            assertNotNull(message);
            // SimpleMessageConverter deserializes Java-serialized bodies only for classes matching
            // its allowed list, so com.teltenor.* is added to let MqMessage through.
            SimpleMessageConverter converter = new SimpleMessageConverter();
            converter.setAllowedListPatterns(List.of("com.teltenor.*"));
            MqMessage mqMessage = (MqMessage) converter.fromMessage(message);
            // The body holds the rows as a JSON array; with #{n} bound to 5, select gives one row
            // whose n is 5.
            assertEquals(5, JSON.parseArray(mqMessage.getBody()).getJSONObject(0).getIntValue("n"));
        } finally {
            amqpAdmin.deleteQueue(queue);
        }
    }

    @Test
    void corsAllowsOnlyTheBaseHostUnlessInDevMode() throws Exception {
        mockMvc.perform(options("/common/report/parse").header("Origin", BASE_ORIGIN)
                        .header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", BASE_ORIGIN));
        // A preflight from any other origin gets no Access-Control-Allow-Origin header at all.
        mockMvc.perform(options("/common/report/parse").header("Origin", "http://other.example")
                        .header("Access-Control-Request-Method", "POST"))
                .andExpect(header().doesNotExist("Access-Control-Allow-Origin"));

        // With "true" as the first argument, which is the mode the test name calls dev mode, the
        // filter echoes whatever origin the request carries.
        AccessControlFilter devFilter = new AccessControlFilter("true", BASE_ORIGIN + "/");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        request.addHeader("Origin", "http://other.example");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        // MockFilterChain keeps the request it was called with, so a non-null getRequest proves
        // the filter passed the GET on.
        devFilter.doFilter(request, response, chain);
        assertEquals("http://other.example", response.getHeader("Access-Control-Allow-Origin"));
        assertNotNull(chain.getRequest(), "a plain request goes on down the chain");

        // The filter answers an OPTIONS request itself; the chain is never called, so its
        // getRequest stays null.
        MockFilterChain preflightChain = new MockFilterChain();
        devFilter.doFilter(new MockHttpServletRequest("OPTIONS", "/x"), new MockHttpServletResponse(), preflightChain);
        assertNull(preflightChain.getRequest(), "a preflight is answered without the chain");
    }
}

/*
 * Tests the framework's outbound clients against Stubs. The open-API and cloud-API HTTP tools
 * fetch an access token, cache it in Redis under TOKEN_KEY plus the app id, and fetch a new one
 * after Stubs revokes tokens. Further tests cover the user-name service and its cache under
 * USER_KEY, the one-time transfer security key, and session-mutex login sending replaced tokens to
 * webpush. clean runs before and after each test to drop the Redis keys written here and to reset
 * the invocation context and request attributes, which are bound to the test thread.
 */
package com.teltenor.framework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltenor.framework.auth.session.SessionManager;
import com.teltenor.framework.auth.token.ITokenProcessor;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.example.EsDocs.EsDoc;
import com.teltenor.framework.example.EsDocs.EsDocMapper;
import com.teltenor.framework.skeleton.template.BaseVO;
import com.teltenor.framework.skeleton.template.UserNameService;
import com.teltenor.framework.skeleton.util.DataTransferEncrypt;
import com.teltenor.framework.skeleton.util.OpenApiHttpTools;
import com.teltenor.framework.skeleton.util.PLMCCloudApiHttpTools;
import com.teltenor.framework.stubs.Stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Jobs calling PLMC services: open-API clients, user names, transfer signing, the session mutex notice. */
@SpringBootTest
@AutoConfigureMockMvc
class PlmcClientJobTest {

    /**
     * Echo path on the Stubs server; its response wraps what it received, such as app id, JSON
     * body, query, form fields, files and host, under data.
     */
    private static final String ECHO = "plmc-open-api/echo";
    /**
     * Key prefixes the clients and the user-name service write to Redis; clean deletes the exact
     * keys these tests create.
     */
    private static final String TOKEN_KEY = "PLMC-Open-Api-Access-Token-";
    private static final String USER_KEY = "refer_cache_key:idm-employee:";

    @Autowired
    private OpenApiHttpTools openApi;
    @Autowired
    private PLMCCloudApiHttpTools cloudApi;
    @Autowired
    private UserNameService userNames;
    @Autowired
    private DataTransferEncrypt dataTransferEncrypt;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    @Qualifier("webTokenProcessor")
    private ITokenProcessor webTokenProcessor;
    @Autowired
    private EsDocMapper mapper;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private ObjectMapper objectMapper;

    @BeforeAll
    static void stubs() {
        Stubs.start();
    }

    @BeforeEach
    @AfterEach
    void clean() {
        // Deleting these keys before each test forces the first call to fetch a token and resolve
        // names afresh; deleting them afterwards keeps later tests independent.
        redisTemplate.delete(List.of(TOKEN_KEY + "app-001", TOKEN_KEY + "app-ent-001", TOKEN_KEY + "app-ent-002",
                USER_KEY + "lisi", USER_KEY + "ghost7", USER_KEY + "7001"));
        InvocationInfoProxy.reset();
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Fails with the response message if the call did not succeed, then parses the data string as
     * JSON and returns its data node.
     */
    private JsonNode echo(CommonResponse<String> response) throws Exception {
        assertTrue(response.isSuccess(), response.getMsg());
        return objectMapper.readTree(response.getData()).get("data");
    }

    /**
     * Builds one multipart part named file that holds a.txt; the echo reports its content at
     * /files/0/content.
     */
    private static Map<String, Map<String, java.io.InputStream>> file(String text) {
        return Map.of("file", Map.of("a.txt", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void openApiFetchesCachesAndRefreshesTheToken() throws Exception {
        // Given only a system id, the client looks up the app id from enterprise configuration:
        // sys-001 resolves to app-ent-001.
        JsonNode echo = echo(openApi.postByJson("sys-001", null, null, null, ECHO, "{\"qty\":3}"));
        assertEquals("app-ent-001", echo.get("appId").asText());
        assertEquals(3, echo.at("/json/qty").asInt());
        Object token = redisTemplate.opsForValue().get(TOKEN_KEY + "app-ent-001");
        assertNotNull(token);

        echo = echo(openApi.postWithFile("sys-001", null, null, null, ECHO, Map.of("note", "n"), file("hello")));
        assertEquals("hello", echo.at("/files/0/content").asText());
        assertEquals("n", echo.at("/fields/note").asText());
        // The second call reuses the cached token, so the Redis value is unchanged.
        assertEquals(token, redisTemplate.opsForValue().get(TOKEN_KEY + "app-ent-001"));

        // After revocation the cached token is refused and the client obtains a new one, so the
        // request still succeeds and the cached value changes.
        Stubs.revokeTokens();
        echo = echo(openApi.getByJson("sys-001", null, null, null, ECHO, Map.of("k", "v")));
        assertEquals("v", echo.at("/query/k").asText());
        assertNotEquals(token, redisTemplate.opsForValue().get(TOKEN_KEY + "app-ent-001"));

        Stubs.revokeTokens();
        // A second revocation checks that the file-upload path also recovers, here with null form
        // fields.
        echo = echo(openApi.postWithFile("sys-001", null, null, null, ECHO, null, file("again")));
        assertEquals("again", echo.at("/files/0/content").asText());
    }

    @Test
    void cloudApiFetchesCachesAndRefreshesTheToken() throws Exception {
        // The cloud client can take the app id, secret and base URL directly instead of a system
        // id.
        JsonNode echo = echo(cloudApi.getByJson(null, "app-001", "secret-001", Stubs.PLMC_URL, ECHO, Map.of("k", "v")));
        assertEquals("app-001", echo.get("appId").asText());
        Object token = redisTemplate.opsForValue().get(TOKEN_KEY + "app-001");
        assertNotNull(token);

        echo = echo(cloudApi.postWithFile(null, "app-001", "secret-001", Stubs.PLMC_URL, ECHO, null, file("文件")));
        assertEquals("文件", echo.at("/files/0/content").asText());
        assertEquals(token, redisTemplate.opsForValue().get(TOKEN_KEY + "app-001"));

        Stubs.revokeTokens();
        echo = echo(cloudApi.postByJson(null, "app-001", "secret-001", Stubs.PLMC_URL, ECHO, "{\"qty\":4}"));
        assertEquals(4, echo.at("/json/qty").asInt());
        assertNotEquals(token, redisTemplate.opsForValue().get(TOKEN_KEY + "app-001"));

        Stubs.revokeTokens();
        // A base URL with a trailing slash still reaches the server, and the echoed host shows
        // that this explicit URL was used.
        echo = echo(cloudApi.postWithFile(null, "app-001", "secret-001", "http://localhost:18080/", ECHO, null, file("again")));
        assertEquals("again", echo.at("/files/0/content").asText());
        assertEquals("localhost:18080", echo.get("host").asText());
    }

    @Test
    void apiClientsRefuseBadCredentialsAndConfigs() throws Exception {
        // A wrong secret produces a failure response carrying the token error message rather than
        // an exception; the two clients word that message with different letter case.
        assertEquals("PLMC获取供方accessToken异常",
                openApi.postByJson(null, "app-001", "wrong", Stubs.PLMC_URL, ECHO, "{}").getMsg());
        assertEquals("plmc获取供方accessToken异常",
                cloudApi.postByJson(null, "app-001", "wrong", Stubs.PLMC_URL, ECHO, "{}").getMsg());
        // An unknown system id fails the configuration lookup in both clients.
        assertEquals("查询企业配置信息失败！", openApi.postByJson("sys-none", null, null, null, ECHO, "{}").getMsg());
        assertEquals("查询企业配置信息失败！", cloudApi.postByJson("sys-none", null, null, null, ECHO, "{}").getMsg());
        // sys-002 has no dataHost: the open API refuses it, the cloud API falls back to the base host
        assertEquals("查询企业配置信息为空！", openApi.postByJson("sys-002", null, null, null, ECHO, "{}").getMsg());
        assertEquals("app-ent-002", echo(cloudApi.postByJson("sys-002", null, null, null, ECHO, "{}")).get("appId").asText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void userNamesComeFromAuditInfoThenTheCache() {
        assertEquals("李四", userNames.getUserName("lisi"));
        // Writes through the service's own template so the cached entry uses the serialization the
        // service reads.
        RedisTemplate<String, String> cache = (RedisTemplate<String, String>) ReflectionTestUtils.getField(userNames, "redisTemplate");
        cache.opsForValue().set(USER_KEY + "lisi", "{\"userName\":\"缓存李四\"}");
        BaseVO vo = new BaseVO();
        vo.setCreateUserCode("lisi");
        vo.setUpdateUserCode("ghost7");
        // For lisi, the seeded cache entry wins over the earlier lookup. ghost7 is unknown, so its
        // name falls back to the code itself, and that code is cached as the value.
        userNames.fillUserNames(vo);
        assertEquals("缓存李四", vo.getCreateUserName());
        assertEquals("ghost7", vo.getUpdateUserName());
        assertEquals("ghost7", cache.opsForValue().get(USER_KEY + "ghost7"));

        EsDocs.createTable(jdbc);
        // With a user id in the invocation context, a mapper insert fills the creator name from a
        // lookup of that id and caches the result under the numeric id.
        InvocationInfoProxy.setUserid(7001L);
        EsDoc doc = new EsDoc();
        doc.setBatch("names-" + System.nanoTime());
        try {
            mapper.insert(doc);
            assertEquals("张三", doc.getCreateUserName());
            assertTrue(String.valueOf(redisTemplate.opsForValue().get(USER_KEY + "7001")).contains("张三"));
        } finally {
            // Removes the inserted row even when an assertion fails.
            jdbc.update("DELETE FROM " + EsDocs.TABLE + " WHERE batch = ?", doc.getBatch());
        }
    }

    @Test
    void securityKeyIsValidOnceForItsHeader() {
        // A unique key ensures that a key left behind by another run cannot be consumed here.
        String key = "k" + System.nanoTime();
        assertTrue(dataTransferEncrypt.encrypt(key));
        // A different header value is rejected; the correct one validates once and is then spent,
        // so repeating it fails.
        assertFalse(validWithHeader(key + "x"));
        assertTrue(validWithHeader(key));
        assertFalse(validWithHeader(key));
    }

    /**
     * validKey reads the http-security-key header from the current request, so a mock request is
     * bound to the thread first.
     */
    private boolean validWithHeader(String key) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("http-security-key", key);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return dataTransferEncrypt.validKey();
    }

    @Test
    void mutexLoginSendsTheOldTokensToWebpush() throws Exception {
        String user = String.valueOf(System.nanoTime());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // The mutex setting is saved here and restored in finally, so other tests see it
        // unchanged.
        boolean mutex = sessionManager.isSessionMutex();
        sessionManager.setSessionMutex(true);
        try {
            sessionManager.registOnlineSession(user, null, "old-" + user, webTokenProcessor);
            // With mutex on, the second login for the same user replaces the first, leaving only
            // the new token in the session map.
            sessionManager.registOnlineSession(user, "{\"userCode\":\"u7\"}", "new-" + user, webTokenProcessor);
            assertEquals(Set.of("new-" + user), sessionManager.getUserSessionMap(Long.valueOf(user)).keySet());
            Map<String, Object> event = null;
            // The notice may arrive after the call returns, so the loop polls the recorded webpush
            // events up to 100 times with 50 ms sleeps, about five seconds at most.
            for (int i = 0; i < 100 && event == null; i++) {
                event = Stubs.webpushEvents().stream()
                        .filter(e -> ((List<?>) e.get("tokens")).contains("old-" + user)).findFirst().orElse(null);
                Thread.sleep(event == null ? 50 : 0);
            }
            assertNotNull(event, "webpush got no sessionMutex event");
            assertEquals(List.of("old-" + user), event.get("tokens"));
            assertEquals("sessionMutex", event.get("type"));
        } finally {
            sessionManager.setSessionMutex(mutex);
            // Removes the user's session entry from Redis.
            redisTemplate.delete(SessionManager.SESSION_PREFIX + user);
        }
    }
}

package com.teltenor.framework.auth;

import com.teltenor.framework.auth.session.SessionManager;
import com.teltenor.framework.auth.token.DefaultTokenProcessor;
import com.teltenor.framework.auth.token.TokenFactory;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.util.EnvironmentTools;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * PLMCAuthConfiguration 的 Shiro 链与 SessionManager 在线会话，使用 127.0.0.1:6379
 */
@SpringBootTest(classes = StatelessAuthTest.App.class, properties = {
        "plmc.shiro.filter-chain-definitions.anons=/open/**",
        "plmc.shiro.filterExcludes=/excluded/**",
        "plmc.shiro.expr=60",
        "common.env.base-host=http://127.0.0.1:18080/"})
@AutoConfigureMockMvc
class StatelessAuthTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({PLMCAuthConfiguration.class, EnvironmentTools.class, Probe.class})
    static class App {
        // The test supplies its own pool, which cleanUp and age use to reach the session hash
        // directly.
        @Bean(destroyMethod = "close")
        JedisPool jedisPool() {
            return new JedisPool("127.0.0.1", 6379);
        }
    }

    @RestController
    static class Probe {
        /**
         * One handler serves all four paths, so the anonymous, excluded and protected cases differ
         * only in the security chain in front of it.
         */
        @GetMapping({"/no_auth/ping", "/open/ping", "/excluded/ping", "/api/me"})
        String me() {
            // Echoes userid@tenantid:usercode; a user 5 in tenant 7 with code c5 gives "5@7:c5".
            return InvocationInfoProxy.getUserid() + "@" + InvocationInfoProxy.getTenantid() + ":"
                    + InvocationInfoProxy.getUsercode();
        }
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    @Qualifier("webTokenProcessor")
    private DefaultTokenProcessor web;

    @Autowired
    @Qualifier("maTokenProcessor")
    private DefaultTokenProcessor ma;

    @Autowired
    private JedisPool jedisPool;

    private long userId;

    @BeforeEach
    void newUser() {
        // A random id in [2^40, 2^50) keeps each test's session hash apart from the hashes of
        // other tests.
        userId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
    }

    @AfterEach
    void cleanUp() {
        try (Jedis jedis = jedisPool.getResource()) {
            // Deleting the whole hash removes every token the test registered, including tampered
            // ones.
            jedis.del(SessionManager.SESSION_PREFIX + userId);
        }
    }

    private String login(DefaultTokenProcessor processor) throws Exception {
        // Numeric values check that the processor stores their string forms; the seed comes from
        // the session manager so that the server-side check uses the same one.
        String token = processor.generateToken(Map.of("tenantid", 7, "userId", userId, "userType", 1, "typeAlias", "a"),
                sessionManager.findSeed());
        // The session JSON supplies the usercode "c" + userId that the probe prints.
        sessionManager.registOnlineSession(String.valueOf(userId), "{\"userCode\":\"c" + userId + "\"}", token, processor);
        return token;
    }

    private ResultActions call(String token) throws Exception {
        return mvc.perform(get("/api/me").header("authority", token));
    }

    /** 会话 currentTs 改为 millisAgo 毫秒之前 */
    private void age(String token, long millisAgo) {
        // Replaces the session entry with only a backdated currentTs, which simulates inactivity
        // without waiting.
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hset(SessionManager.SESSION_PREFIX + userId, token,
                    "{\"currentTs\":\"" + (System.currentTimeMillis() - millisAgo) + "\"}");
        }
    }

    @Test
    void anonymousPathsPassWithoutToken() throws Exception {
        mvc.perform(get("/no_auth/ping")).andExpect(status().isOk());
        mvc.perform(get("/open/ping")).andExpect(status().isOk());
        mvc.perform(get("/excluded/ping")).andExpect(status().isOk());
    }

    @Test
    void protectedPathRedirectsBrowsersAndRefusesBadTokens() throws Exception {
        // Without a token, a plain request is redirected to base-host + portal/sso/login, while an
        // XMLHttpRequest and a malformed token get 401, the latter with JSON code 401.
        mvc.perform(get("/api/me")).andExpect(redirectedUrl("http://127.0.0.1:18080/portal/sso/login"));
        mvc.perform(get("/api/me").header("X-Requested-With", "XMLHttpRequest")).andExpect(status().isUnauthorized());
        call("not-a-token").andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(401));
    }

    @Test
    void registeredSessionPassesAndFillsInvocationInfo() throws Exception {
        String token = login(web);
        String expected = userId + "@7:c" + userId;
        call(token).andExpect(status().isOk()).andExpect(content().string(expected));
        // Null on the test thread afterwards shows that the invocation context set for the request
        // was cleared when the request ended.
        assertNull(InvocationInfoProxy.getUserid());
    }

    @Test
    void tamperedTokenAndLapsedSessionAreRefused() throws Exception {
        String token = login(web);
        char last = token.charAt(token.length() - 1);
        // Flipping the last hex digit changes only the signature, so the token still parses;
        // registering it as a session shows that a registered session alone does not get a bad
        // signature through.
        String tampered = token.substring(0, token.length() - 1) + (last == '0' ? '1' : '0');
        sessionManager.registOnlineSession(String.valueOf(userId), null, tampered, web);
        call(tampered).andExpect(status().isUnauthorized());
        DefaultTokenProcessor unknown = new DefaultTokenProcessor();
        unknown.setId("unknown");
        // A processor not registered in TokenFactory produces a token that getTokenInfo rejects
        // with null.
        assertNull(TokenFactory.getTokenInfo(unknown.generateToken(Map.of(), "seed")));
        // The genuine token still passes, so the tampered registration did not disturb it.
        call(token).andExpect(status().isOk());

        // 61 seconds of inactivity exceeds the configured expr of 60; the refused call also
        // removes the lapsed token from the hash, which is checked below.
        age(token, 61_000);
        call(token).andExpect(status().isUnauthorized());
        try (Jedis jedis = jedisPool.getResource()) {
            assertNull(jedis.hget(SessionManager.SESSION_PREFIX + userId, token));
        }
    }

    @Test
    void maSessionNeverLapses() throws Exception {
        String token = login(ma);
        // A year of inactivity still passes for a session created by the ma processor.
        age(token, 365L * 24 * 3600 * 1000);
        call(token).andExpect(status().isOk());
    }

    @Test
    void mutexDesktopLoginRemovesEarlierSessions() throws Exception {
        // With the mutex on, the outcome depends on the user agent of the current request, which
        // is set here through RequestContextHolder.
        sessionManager.setSessionMutex(true);
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            request.addHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15");
            String first = login(web);
            String second = login(web);
            // The second desktop login evicts the first, so only the newer token is accepted.
            call(first).andExpect(status().isUnauthorized());
            call(second).andExpect(status().isOk());

            MockHttpServletRequest phone = new MockHttpServletRequest();
            phone.addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)");
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(phone));
            login(ma);
            try (Jedis jedis = jedisPool.getResource()) {
                // A phone login through ma adds its own field without evicting the desktop
                // session, which leaves two fields.
                assertEquals(2, jedis.hlen(SessionManager.SESSION_PREFIX + userId));
            }
        } finally {
            // Reset in finally because both the request attributes and the mutex flag would
            // otherwise leak into later tests.
            RequestContextHolder.resetRequestAttributes();
            sessionManager.setSessionMutex(false);
        }
    }
}

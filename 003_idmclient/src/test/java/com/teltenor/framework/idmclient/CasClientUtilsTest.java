package com.teltenor.framework.idmclient;

import com.teltenor.framework.core.context.ContextCoreUtil;
import com.teltenor.framework.idmclient.cas.logout.entity.TenantUser;
import com.teltenor.framework.idmclient.sdk.UserCacheManagerUtils;
import com.teltenor.framework.idmclient.utils.CasClientUtils;
import com.teltenor.framework.idmclient.utils.TokenGenerator;

import jakarta.servlet.http.Cookie;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * CAS 注销与租户用户缓存，使用 127.0.0.1:6379
 */
@SpringJUnitConfig(CasClientUtilsTest.Config.class)
class CasClientUtilsTest {

    private static final String KEY_PREFIX = "user.info.login.tenant:";

    @Configuration
    static class Config {
        @Bean
        ContextCoreUtil contextCoreUtil() {
            return new ContextCoreUtil();
        }

        @Bean(destroyMethod = "close")
        JedisPool jedisPool() {
            // cleanUp uses this pool to delete the cached entries directly.
            return new JedisPool("127.0.0.1", 6379);
        }
    }

    @Autowired
    private JedisPool jedisPool;

    private String username;

    private TenantUser user;

    @BeforeEach
    void cacheUser() {
        // A random username keeps each test's cache key and hash field apart from those of other
        // tests.
        username = "test-cas003-" + UUID.randomUUID();
        user = new TenantUser();
        user.setUserId("u-" + username);
        // A fixed login time makes the token inputs reproducible in the tests below.
        user.setLoginTs(1700000000000L);
        UserCacheManagerUtils cache = UserCacheManagerUtils.getInstance();
        cache.cacheUser(username, user);
        cache.putSessionCacheAttribute("tenant_assertion", username, "assertion");
        // Confirms the cache write under the prefixed key before any test depends on it.
        assertEquals(user.getUserId(), cache.getUserCache(KEY_PREFIX + username).getUserId());
    }

    @AfterEach
    void cleanUp() {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.del(KEY_PREFIX + username);
            // Removes both entries directly, because the forged-token test leaves them in place.
            jedis.hdel("tenant_assertion", username);
        }
    }

    private MockHttpServletResponse destroy(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("tenant_token", token), new Cookie("tenant_username", username),
                new Cookie("other", "kept"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        CasClientUtils.destroyToken(request, response);
        // Both tenant cookies are expired with max age 0 whether or not the token is valid, and
        // the unrelated cookie is not written to the response.
        assertEquals(0, response.getCookie("tenant_token").getMaxAge());
        assertEquals(0, response.getCookie("tenant_username").getMaxAge());
        assertNull(response.getCookie("other"));
        return response;
    }

    @Test
    void destroyTokenWithMatchingTokenDropsUserAndAssertion() throws Exception {
        UserCacheManagerUtils cache = UserCacheManagerUtils.getInstance();
        // Rebuilds the token from the user's id and login time with the stored seed.
        destroy(TokenGenerator.genToken(user.getUserId(), user.getLoginTs(), cache.findSeed()));
        assertNull(cache.getUserCache(KEY_PREFIX + username));
        assertNull(cache.getSessionCacheAttribute("tenant_assertion", username));
    }

    @Test
    void destroyTokenWithForgedTokenKeepsCache() throws Exception {
        UserCacheManagerUtils cache = UserCacheManagerUtils.getInstance();
        // Same id and time but a different seed give a different token, so the cache survives
        // although the cookies are still expired.
        destroy(TokenGenerator.genToken(user.getUserId(), user.getLoginTs(), "forged-seed"));
        assertNotNull(cache.getUserCache(KEY_PREFIX + username));
        assertEquals("assertion", cache.getSessionCacheAttribute("tenant_assertion", username));
    }

    @Test
    void seedIsStoredOnceAndSignsDeterministically() throws Exception {
        UserCacheManagerUtils cache = UserCacheManagerUtils.getInstance();
        String seed = cache.findSeed();
        assertNotNull(seed);
        // A second findSeed returns the same value, which is also stored in Redis under
        // TOKEN_SEED.
        assertEquals(seed, cache.findSeed());
        try (Jedis jedis = jedisPool.getResource()) {
            assertEquals(seed, jedis.get(UserCacheManagerUtils.TOKEN_SEED));
        }
        assertEquals(TokenGenerator.genToken("u", 1L, seed), TokenGenerator.genToken("u", 1L, seed));
        // Changing only the login time from 1 to 2 changes the token.
        assertNotEquals(TokenGenerator.genToken("u", 1L, seed), TokenGenerator.genToken("u", 2L, seed));
        // Two newly generated seeds differ.
        assertNotEquals(TokenGenerator.genSeed(), TokenGenerator.genSeed());
    }
}

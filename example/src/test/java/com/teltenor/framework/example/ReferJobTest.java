/*
 * Checks the refer annotations. Serializing ReferVO with Jackson replaces each annotated id with a
 * refer object holding id, code and name, resolved by refer code and cached in Redis.
 * Deserializing that JSON into ReferInput turns the objects back into ids. The class also checks
 * ReferHttpClientUtils' form post against a local HTTP server, and how MetaDataUrlconstants picks
 * the base host from per-user and per-tenant channel entries in Redis. clean runs before and after
 * each test to remove the refer cache keys and reset the invocation context.
 */
package com.teltenor.framework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.skeleton.refer.annotation.ReferDeserialTransfer;
import com.teltenor.framework.skeleton.refer.annotation.ReferSerialTransfer;
import com.teltenor.framework.skeleton.refer.constants.MetaDataUrlconstants;
import com.teltenor.framework.skeleton.refer.util.ReferHttpClientUtils;
import com.teltenor.framework.stubs.Stubs;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Refer job: @ReferSerialTransfer through metadata, owner services, CFS and Redis; @ReferDeserialTransfer; channel URLs. */
@SpringBootTest
@AutoConfigureMockMvc
class ReferJobTest {

    /**
     * Metadata lookup path appended to the base host; the refer code follows the trailing '='.
     */
    private static final String PATH = "plmc-metadata-web/api/queryByRefCode?refCode=";

    /** A VO as a host writes it: the annotation sits on the getter. */
    public static class ReferVO {
        private final String material;

        ReferVO(String material) {
            this.material = material;
        }

        /**
         * A single id serializes to one refer object.
         */
        @ReferSerialTransfer(referCode = "bd-material")
        public String getMaterial() { return material; }

        /**
         * A comma-separated id string serializes to an array of refer objects, kept in the same
         * order.
         */
        @ReferSerialTransfer(referCode = "bd-material")
        public String getMaterials() { return "1001,1002"; }

        /**
         * With isString set to true, even a single id serializes as a one-element array.
         */
        @ReferSerialTransfer(referCode = "bd-material", isString = "true")
        public String getListed() { return "1002"; }

        @ReferSerialTransfer(referCode = "bd-unit")
        public String getUnit() { return "501"; }

        @ReferSerialTransfer(referCode = "CFS_PROJECT")
        public String getProject() { return "cfs-1"; }

        /**
         * Two refer codes are listed, and the test expects 1003 to resolve through bd-material.
         */
        @ReferSerialTransfer(referCode = "bd-unmapped,bd-material")
        public Long getFallback() { return 1003L; }

        /**
         * An id the lookup does not know serializes with the id repeated as code and name, and the
         * miss is cached.
         */
        @ReferSerialTransfer(referCode = "bd-material")
        public String getMissing() { return "9999"; }
    }

    public static class ReferInput {
        /**
         * Each annotated field reads a refer object or array back into id form; an array is
         * rejoined as comma-separated ids.
         */
        @ReferDeserialTransfer
        public String material;
        @ReferDeserialTransfer
        public String materials;
        @ReferDeserialTransfer
        public String listed;
        @ReferDeserialTransfer
        public Long fallback;
        @ReferDeserialTransfer
        public String missing;
    }

    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private MetaDataUrlconstants urls;

    @BeforeAll
    static void stubs() {
        Stubs.start();
    }

    @BeforeEach
    @AfterEach
    void clean() {
        // The wildcard patterns cover both refer cache key families written for these codes.
        redisTemplate.delete(redisTemplate.keys("refer_*cache_key:bd-*"));
        redisTemplate.delete(redisTemplate.keys("refer_*cache_key:CFS_PROJECT*"));
        InvocationInfoProxy.reset();
    }

    /**
     * Builds the refer object JSON the serializer is expected to emit.
     */
    private static String refer(String id, String code, String name) {
        return "{\"id\":\"" + id + "\",\"code\":\"" + code + "\",\"name\":\"" + name + "\"}";
    }

    @Test
    void serializesRefersThenReadsIdsBack() throws Exception {
        InvocationInfoProxy.setTenantid(88L);
        JsonNode json = objectMapper.readTree(objectMapper.writeValueAsString(new ReferVO("1001")));
        assertEquals(objectMapper.readTree(refer("1001", "M-1001", "六角螺栓")), json.get("material"));
        assertEquals(objectMapper.readTree("[" + refer("1001", "M-1001", "六角螺栓") + ","
                + refer("1002", "M-1002", "平垫圈") + "]"), json.get("materials"));
        assertEquals(objectMapper.readTree("[" + refer("1002", "M-1002", "平垫圈") + "]"), json.get("listed"));
        assertEquals(objectMapper.readTree(refer("501", "PCS", "个")), json.get("unit"));
        assertEquals(objectMapper.readTree(refer("cfs-1", "P-01", "一号项目")), json.get("project"));
        assertEquals(objectMapper.readTree(refer("1003", "M-1003", "弹簧垫圈")), json.get("fallback"));
        assertEquals(objectMapper.readTree(refer("9999", "9999", "9999")), json.get("missing"));
        // The miss for 9999 is cached under the plain refer cache key with the marker value
        // kongzhi.
        assertEquals("kongzhi", redisTemplate.opsForValue().get("refer_cache_key:bd-material:9999"));

        ReferInput input = objectMapper.treeToValue(json, ReferInput.class);
        assertEquals("1001", input.material);
        assertEquals("1001,1002", input.materials);
        assertEquals("1002", input.listed);
        assertEquals(1003L, input.fallback);
        assertEquals("9999", input.missing);

        // 第二次取自 Redis 缓存
        redisTemplate.opsForValue().set("refer_cache_key:bd-material:1001", "[" + refer("1001", "M-1001", "缓存") + "]");
        json = objectMapper.readTree(objectMapper.writeValueAsString(new ReferVO("1001")));
        assertEquals("缓存", json.at("/material/name").asText());
    }

    @Test
    void postParametersWithTimeoutsSendsAForm() throws Exception {
        // Port 0 lets the OS pick a free port; the handler echoes the Content-Type header and the
        // request body joined by '|'.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", exchange -> {
            byte[] answer = (exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
            // postParameters sends a URL-encoded UTF-8 form, and its last two arguments are the
            // timeouts.
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8|qty=3",
                    ReferHttpClientUtils.postParameters(url, Map.of("qty", "3"), 1000, 1000));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void metadataUrlFollowsTheTenantChannel() {
        // Fresh ids keep these hash fields unique to this run, and user is tenant + 1 so the two
        // never collide.
        long tenant = System.nanoTime();
        long user = tenant + 1;
        InvocationInfoProxy.setTenantid(tenant);
        InvocationInfoProxy.setUserid(user);
        try {
            // With no channel entries, both URLs use the configured host Stubs.PLMC_URL.
            assertEquals(Stubs.PLMC_URL + PATH, urls.getMetaDataBaseUrl());
            assertEquals(Stubs.PLMC_URL, urls.getBaseHost());
            // A user entry for the channel and custom base host redirects the metadata URL, with a
            // slash inserted after the host.
            redisTemplate.opsForHash().put("custom_into_channel", "" + user, "oem_channel");
            redisTemplate.opsForHash().put("custom_base_host", "" + user, "http://user.example");
            assertEquals("http://user.example/" + PATH, urls.getMetaDataBaseUrl());
            // Once the tenant also has entries, the tenant's host wins over the user's.
            redisTemplate.opsForHash().put("custom_into_channel", "" + tenant, "oem_channel");
            redisTemplate.opsForHash().put("custom_base_host", "" + tenant, "http://tenant.example");
            assertEquals("http://tenant.example/" + PATH, urls.getMetaDataBaseUrl());
            assertEquals("http://tenant.example/", urls.getBaseHost());
        } finally {
            // Removes both hash fields so other tests see the default host.
            redisTemplate.opsForHash().delete("custom_into_channel", "" + user, "" + tenant);
            redisTemplate.opsForHash().delete("custom_base_host", "" + user, "" + tenant);
        }
    }
}

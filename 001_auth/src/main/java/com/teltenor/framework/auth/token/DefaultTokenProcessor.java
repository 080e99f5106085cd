/*
 * Builds and checks signed tokens of the form hex(JSON) + SEPARATOR + hex HMAC-SHA256.
 * generateToken puts the processor id, the configured exacts taken from the supplied values, the
 * current time and a random UUID into a JSON object. It hex-encodes that object and appends the
 * signature of the hex text. checkToken recomputes the signature over the payload that
 * TokenFactory split off and compares it with the signature in the token, so both calls need the
 * same seed.
 */
package com.teltenor.framework.auth.token;

import com.alibaba.fastjson2.JSONObject;
import com.teltenor.framework.auth.security.esapi.PLMCESAPI;
import com.teltenor.framework.idmclient.esapi.EncryptException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 默认 token 处理器。token 形如 hex(JSON).签名：JSON 含处理器 id、exacts 的值、登录时间与随机数，
 * 签名为以种子对 hex(JSON) 文本做的 HMAC-SHA256（十六进制）
 */
public class DefaultTokenProcessor implements ITokenProcessor {

    /**
     * token 中处理器 id 的属性名
     */
    public static final String ID_KEY = "id";

    /**
     * Written into each token under ID_KEY; TokenFactory uses it to route a token back to its
     * processor, and checkToken rejects a token carrying any other id.
     */
    private String id;

    private String path;

    private int expr;

    /**
     * Names of the values copied into the token; with an empty list the payload holds only id, ts
     * and nonce.
     */
    private List<String> exacts = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int getExpr() {
        return expr;
    }

    public void setExpr(int expr) {
        this.expr = expr;
    }

    public void setExacts(List<String> exacts) {
        this.exacts = exacts;
    }

    @Override
    public String generateToken(Map<String, ?> values, String seed) throws EncryptException {
        JSONObject content = new JSONObject();
        content.put(ID_KEY, id);
        for (String exact : exacts) {
            Object value = values.get(exact);
            // A missing key is written as JSON null and anything else as its string form, so a
            // numeric userId 42 is stored as "42".
            content.put(exact, value == null ? null : String.valueOf(value));
        }
        content.put("ts", System.currentTimeMillis());
        // ts and nonce make tokens generated for identical values and seed differ from each other.
        content.put("nonce", UUID.randomUUID().toString());
        String payload = PLMCESAPI.encoder().encodeForHex(content.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The signature covers the hex text rather than the raw JSON, so checkToken must sign
        // exactly the part before the last separator.
        return payload + TokenFactory.SEPARATOR + sign(payload, seed);
    }

    @Override
    public boolean checkToken(TokenInfo tokenInfo, String seed) throws EncryptException {
        // The id check comes first and short-circuits, so a token belonging to another processor
        // is refused without computing an HMAC.
        return id.equals(tokenInfo.getProcessor().getId())
                && sign(tokenInfo.getPayload(), seed).equals(tokenInfo.getSignature());
    }

    private String sign(String payload, String seed) throws EncryptException {
        return PLMCESAPI.encoder().encodeForHex(PLMCESAPI.encryptor().hmac(payload, seed));
    }
}

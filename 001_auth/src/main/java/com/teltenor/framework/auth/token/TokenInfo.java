/*
 * Immutable result of TokenFactory.getTokenInfo: the processor chosen by the token's id, every
 * payload field as a string, the hex payload that was signed and the signature text. The caller
 * must still pass the last two to the processor's checkToken before trusting the values.
 */
package com.teltenor.framework.auth.token;

import java.util.Map;

/**
 * 从 token 中解析出的信息（未校验签名）
 */
public class TokenInfo {

    private final ITokenProcessor processor;

    private final Map<String, String> values;

    private final String payload;

    private final String signature;

    public TokenInfo(ITokenProcessor processor, Map<String, String> values, String payload, String signature) {
        this.processor = processor;
        this.values = values;
        this.payload = payload;
        this.signature = signature;
    }

    public ITokenProcessor getProcessor() {
        return processor;
    }

    /**
     * Null when the issuing processor did not list userId among its exacts.
     */
    public String getUserId() {
        return values.get("userId");
    }

    public String getTenantid() {
        return values.get("tenantid");
    }

    /**
     * 被签名的部分
     */
    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * 处理器的过期时间（秒）
     */
    public int getIntegerExpr() {
        return processor.getExpr();
    }
}

/*
 * Turns a token string back into its parts without verifying the signature. setProcessors fills a
 * static map keyed by processor id, so the static getTokenInfo sees registrations made through any
 * instance. getTokenInfo splits the token at the last separator, hex-decodes and parses the
 * payload as JSON, and picks the processor named by its id field. It returns every field as a
 * string, and returns null instead of throwing when any step fails.
 */
package com.teltenor.framework.auth.token;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.teltenor.framework.auth.security.esapi.PLMCESAPI;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 持有全部 token 处理器，按 token 中的处理器 id 解析 token
 */
public class TokenFactory {

    /**
     * token 内容与签名之间的分隔符
     */
    public static final char SEPARATOR = '.';

    /**
     * A later processor with the same id replaces the earlier one.
     */
    private static final Map<String, ITokenProcessor> PROCESSORS = new ConcurrentHashMap<>();

    public void setProcessors(List<ITokenProcessor> processors) {
        for (ITokenProcessor processor : processors) {
            PROCESSORS.put(processor.getId(), processor);
        }
    }

    /**
     * 不校验签名地解析 token
     *
     * @param token token
     * @return token 信息；格式错误或处理器未知时为 null
     */
    public static TokenInfo getTokenInfo(String token) {
        if (token == null) {
            return null;
        }
        // Hex text contains no '.', so the last separator ends the payload; -1 (no separator) and
        // 0 (empty payload) both give null.
        int index = token.lastIndexOf(SEPARATOR);
        if (index <= 0) {
            return null;
        }
        String payload = token.substring(0, index);
        JSONObject content;
        try {
            // RuntimeException covers both an odd-length or non-hex payload rejected by
            // decodeFromHex and text that is not valid JSON.
            content = JSON.parseObject(new String(PLMCESAPI.encoder().decodeFromHex(payload), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (content == null) {
            return null;
        }
        // String.valueOf turns a missing id into the text "null", which matches no processor
        // unless one is registered under that id.
        ITokenProcessor processor = PROCESSORS.get(String.valueOf(content.get(DefaultTokenProcessor.ID_KEY)));
        if (processor == null) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (String name : content.keySet()) {
            values.put(name, content.getString(name));
        }
        // The signature is everything after the separator and is empty when the token ends with
        // '.'.
        return new TokenInfo(processor, values, payload, token.substring(index + 1));
    }
}

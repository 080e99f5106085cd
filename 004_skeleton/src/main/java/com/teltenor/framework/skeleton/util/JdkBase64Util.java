package com.teltenor.framework.skeleton.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 工具（JDK 实现）
 */
public class JdkBase64Util {

    private JdkBase64Util() {
    }

    /**
     * Base64 解码为 UTF-8 文本，null 返回 null
     */
    public static String decode(String content) {
        if (content == null) {
            return null;
        }
        // Uses the basic decoder, which throws IllegalArgumentException on malformed input. The
        // decoded bytes are read as UTF-8.
        return new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
    }
}

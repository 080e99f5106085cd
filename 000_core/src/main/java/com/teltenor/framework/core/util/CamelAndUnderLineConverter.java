/*
 * Converts camelCase names to snake_case by putting an underscore before each ASCII capital letter
 * and lower-casing that letter.
 */
package com.teltenor.framework.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 驼峰与下划线命名转换
 */
public class CamelAndUnderLineConverter {

    private static final Pattern HUMP_PATTERN = Pattern.compile("[A-Z]");

    private CamelAndUnderLineConverter() {
    }

    /**
     * 驼峰转下划线，如 userName 转为 user_name
     */
    public static String humpToLine(String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = HUMP_PATTERN.matcher(str);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // The replacement holds no $ or backslash, so it is copied literally; for example,
            // userName gives user_name and UserName gives _user_name.
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}

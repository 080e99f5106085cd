/*
 * BigDecimal helpers that convert loosely typed values and compare by numeric value.
 */
package com.teltenor.framework.core.util;

import java.math.BigDecimal;

/**
 * 数值计算工具
 */
public class ComputeUtil {

    private ComputeUtil() {
    }

    /**
     * 转为 BigDecimal，null 返回 null
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types go through their trimmed toString, so " 1.50 " becomes 1.50; non-numeric
        // text throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    /**
     * 按数值比较，忽略精度差异（1.0 与 1.00 相等）
     */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            // Null equals only null: two nulls give true, one null gives false.
            return a == b;
        }
        return a.compareTo(b) == 0;
    }
}

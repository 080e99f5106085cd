/*
 * Unit tests that pin core rules: camelCase to underscore conversion, BigDecimal equality that
 * ignores scale, and that a parsed CommonResponse succeeds only for code 0.
 */
package com.teltenor.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.core.util.CamelAndUnderLineConverter;
import com.teltenor.framework.core.util.ComputeUtil;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void humpToLineTurnsCamelCaseIntoColumnNames() {
        assertEquals("create_user_code", CamelAndUnderLineConverter.humpToLine("createUserCode"));
        // Snake_case input has no capitals, so it passes through unchanged.
        assertEquals("create_user_code", CamelAndUnderLineConverter.humpToLine("create_user_code"));
    }

    @Test
    void computeUtilComparesByValueNotScale() {
        // 1.0 and 1.00 differ in scale, so BigDecimal.equals would give false; compareTo makes
        // them equal.
        assertTrue(ComputeUtil.equals(new BigDecimal("1.0"), ComputeUtil.toBigDecimal("1.00")));
        assertFalse(ComputeUtil.equals(new BigDecimal("1.0"), null));
    }

    @Test
    void parsedServiceAnswerIsSuccessOnlyForCodeZero() {
        CommonResponse<?> ok = JSONObject.parseObject("{\"code\":0,\"data\":[1]}", CommonResponse.class);
        // Code 500 must not count as success, even when a message is present.
        CommonResponse<?> failed = JSONObject.parseObject("{\"code\":500,\"msg\":\"x\"}", CommonResponse.class);
        assertTrue(ok.isSuccess());
        assertFalse(failed.isSuccess());
    }
}

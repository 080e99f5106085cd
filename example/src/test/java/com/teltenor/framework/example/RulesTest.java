/*
 * Tests CompareDifferenceUtil.compareList on Line beans, whose annotations tell it the matching
 * key, which fields to compare, and where to write the change flag, the old values and the
 * differences. It also tests LocaleInfoProxy answering in the locale set on InvocationInfoProxy.
 * tearDown resets that invocation state after every test.
 */
package com.teltenor.framework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.skeleton.fieldCompare.CompareDifferenceUtil;
import com.teltenor.framework.skeleton.fieldCompare.CompareDifferenceUtil.FieldDifference;
import com.teltenor.framework.skeleton.fieldCompare.DifferenceComparison;
import com.teltenor.framework.skeleton.fieldCompare.FieldDifferenceComparison;
import com.teltenor.framework.skeleton.locale.LocaleInfoProxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Field comparison (CompareDifferenceUtil) and i18n (LocaleInfoProxy with the example's bundle). */
class RulesTest {

    @AfterEach
    void tearDown() {
        // Clears the locale that the i18n test sets, so it cannot carry over into other tests.
        InvocationInfoProxy.reset();
    }

    private static Line line(String code, String qty, String memo) {
        Line line = new Line();
        line.setCode(code);
        // A null qty stays null instead of reaching new BigDecimal, which throws on null.
        line.setQty(qty == null ? null : new BigDecimal(qty));
        line.setMemo(memo);
        return line;
    }

    @Test
    void compareListMarksAddUpdateUnchangeAndDel() {
        List<Line> oldList = List.of(line("A", "1.0", "x"), line("B", "2", "x"), line("C", "3", "x"));
        // newList must be mutable because compareList appends old rows that are missing from it;
        // here C becomes a fourth element.
        List<Line> newList = new ArrayList<>(List.of(line("A", "1.00", "y"), line("B", "5", "x"), line("D", "1", "x")));

        CompareDifferenceUtil.compareList(oldList, newList, true);

        // A: same value at another scale, and memo is excluded from comparison
        assertEquals("unchange", newList.get(0).getChangeFlag());
        // B's qty goes from 2 to 5 while its code matches and memo is not compared, so exactly one
        // difference, on qty, is listed, and beforeQty keeps the old 2.
        Line b = newList.get(1);
        assertEquals("update", b.getChangeFlag());
        assertEquals(new BigDecimal("2"), b.getBeforeQty());
        assertEquals(1, b.getDiffs().size());
        assertEquals("qty", b.getDiffs().get(0).getColumn());
        // No old row has code D, so D is marked add.
        assertEquals("add", newList.get(2).getChangeFlag());
        // The appended C row carries its old values in the before fields, while current fields
        // such as qty stay null.
        Line deleted = newList.get(3);
        assertEquals("del", deleted.getChangeFlag());
        assertEquals("C", deleted.getBeforeCode());
        assertNull(deleted.getQty());
    }

    @Test
    void localeInfoProxyAnswersInTheInvocationLocale() {
        // With no locale set, the Chinese message comes back, with 7 placed into it.
        assertEquals("记录 7 不存在", LocaleInfoProxy.getMessage("common.record.notfound", 7));
        InvocationInfoProxy.setLocale("en-US");
        assertEquals("Record 7 not found", LocaleInfoProxy.getMessage("common.record.notfound", 7));
        // Both the hyphen form en-US and the underscore form zh_CN are accepted.
        InvocationInfoProxy.setLocale("zh_CN");
        assertEquals("保存成功", LocaleInfoProxy.getMessage("common.save.success"));
        // An unknown key gives the key wrapped in ??? instead of throwing an exception.
        assertEquals("???no.such.key???", LocaleInfoProxy.getMessage("no.such.key"));
    }

    /**
     * Rows of the two lists are paired by equal code values; old values go to fields named before
     * plus the capitalized field name (beforeQty for qty), the flag goes to changeFlag and the
     * differences go to diffs.
     */
    @DifferenceComparison(beforeKeyPrefix = "before", changeFlag = "changeFlag", differnceList = "diffs", compareKey = "code")
    public static class Line {
        @FieldDifferenceComparison(name = "编码")
        private String code;
        @FieldDifferenceComparison(name = "数量")
        private BigDecimal qty;
        @FieldDifferenceComparison(name = "备注", isCompare = false)
        private String memo;
        private String beforeCode;
        private BigDecimal beforeQty;
        private String beforeMemo;
        private String changeFlag;
        private List<FieldDifference> diffs;

        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public BigDecimal getQty() { return qty; }
        public void setQty(BigDecimal qty) { this.qty = qty; }
        public String getMemo() { return memo; }
        public void setMemo(String memo) { this.memo = memo; }
        public String getBeforeCode() { return beforeCode; }
        public void setBeforeCode(String beforeCode) { this.beforeCode = beforeCode; }
        public BigDecimal getBeforeQty() { return beforeQty; }
        public void setBeforeQty(BigDecimal beforeQty) { this.beforeQty = beforeQty; }
        public String getBeforeMemo() { return beforeMemo; }
        public void setBeforeMemo(String beforeMemo) { this.beforeMemo = beforeMemo; }
        public String getChangeFlag() { return changeFlag; }
        public void setChangeFlag(String changeFlag) { this.changeFlag = changeFlag; }
        public List<FieldDifference> getDiffs() { return diffs; }
        public void setDiffs(List<FieldDifference> diffs) { this.diffs = diffs; }
    }
}

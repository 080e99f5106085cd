/*
 * Describes a list query from the caller's side: simple conditions keyed by property, nested
 * condition groups, ordering, free-text search over chosen fields, a JSON search object, a bill
 * type for permission filtering, and paging. Each collection starts empty rather than null, and
 * paging defaults to page 1 with 10 rows.
 */
package com.teltenor.framework.core.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用查询参数
 */
public class QueryParam implements Serializable {

    private static final long serialVersionUID = 5893104563946707285L;

    /**
     * 普通查询条件，key 为属性名或字段名
     */
    private Map<String, Parameter> params = new LinkedHashMap<>();

    /**
     * 排序，key 为属性名，value 为 asc/desc
     */
    private LinkedHashMap<String, String> orderMap = new LinkedHashMap<>();

    /**
     * searchText 模糊匹配的字段
     */
    private List<String> fuzzyFields = new ArrayList<>();

    /**
     * Top-level condition groups, each the root of a ComplexParam tree.
     */
    private List<ComplexParam> complexParams = new ArrayList<>();

    private String searchText;

    /**
     * JSON 对象，各属性按 like 匹配
     */
    private String searchObject;

    /**
     * 单据类型，用于单据权限过滤
     */
    private String billTypeId;

    /**
     * limit is an Integer rather than an int, so it stays null when no limit is given, unlike
     * pageIndex and pageSize, which always hold a value.
     */
    private Integer limit;

    /**
     * The setters store any int as given, including zero or negative values.
     */
    private int pageIndex = 1;

    private int pageSize = 10;

    public Map<String, Parameter> getParams() {
        return params;
    }

    public void setParams(Map<String, Parameter> params) {
        this.params = params;
    }

    public LinkedHashMap<String, String> getOrderMap() {
        return orderMap;
    }

    public void setOrderMap(LinkedHashMap<String, String> orderMap) {
        this.orderMap = orderMap;
    }

    public List<String> getFuzzyFields() {
        return fuzzyFields;
    }

    public void setFuzzyFields(List<String> fuzzyFields) {
        this.fuzzyFields = fuzzyFields;
    }

    public List<ComplexParam> getComplexParams() {
        return complexParams;
    }

    public void setComplexParams(List<ComplexParam> complexParams) {
        this.complexParams = complexParams;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchObject() {
        return searchObject;
    }

    public void setSearchObject(String searchObject) {
        this.searchObject = searchObject;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

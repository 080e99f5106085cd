/*
 * One node of a nested condition tree: logic says how this node's params and child complexParams
 * combine. Each child is itself a ComplexParam, so groups can nest to any depth.
 */
package com.teltenor.framework.core.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 组合查询条件：logic 为 and/or，params 与嵌套的 complexParams 组成一组条件
 */
public class ComplexParam implements Serializable {

    private static final long serialVersionUID = -6204557000370186546L;

    private String logic;

    /**
     * LinkedHashMap keeps conditions in insertion order; putting the same key again replaces the
     * earlier condition.
     */
    private Map<String, Parameter> params = new LinkedHashMap<>();

    private List<ComplexParam> complexParams = new ArrayList<>();

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public Map<String, Parameter> getParams() {
        return params;
    }

    public void setParams(Map<String, Parameter> params) {
        this.params = params;
    }

    public List<ComplexParam> getComplexParams() {
        return complexParams;
    }

    public void setComplexParams(List<ComplexParam> complexParams) {
        this.complexParams = complexParams;
    }
}

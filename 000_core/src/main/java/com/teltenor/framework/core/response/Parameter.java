/*
 * A single query condition that pairs a comparison type with a value; the value is held as Object,
 * so it can take whatever shape the comparison needs.
 */
package com.teltenor.framework.core.response;

import java.io.Serializable;

/**
 * 查询条件：type 为比较方式（eq、in、like、between...），value 为条件值
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 2676426306437380573L;

    private String type;

    private Object value;

    /**
     * 前端输入控件类型，如 dateInSelect
     */
    private String inputType;

    /**
     * The no-argument constructor and setters let JSON or bean mappers fill the object; the
     * two-argument constructor leaves inputType null.
     */
    public Parameter() {
    }

    public Parameter(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }
}

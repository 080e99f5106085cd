/*
 * Carries one business id and its extension JSON between CustomBusinessDataServiceImpl and its
 * callers. The service copies both fields to and from the stored entity.
 */
package com.teltenor.framework.skeleton.extdata.vo;

import java.io.Serializable;

/**
 * 业务对象的扩展字段数据：businessData 为扩展字段的 JSON 文本
 */
public class CustomBusinessDataVO implements Serializable {

    private static final long serialVersionUID = 2289733040283853417L;

    /**
     * Key the service matches on when it saves, queries and keys the result map.
     */
    private Long businessId;

    private String businessData;

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getBusinessData() {
        return businessData;
    }

    public void setBusinessData(String businessData) {
        this.businessData = businessData;
    }
}

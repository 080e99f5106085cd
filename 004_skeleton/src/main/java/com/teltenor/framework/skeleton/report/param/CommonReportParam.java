/*
 * Request body for a generic report query. It holds a Base64-encoded SQL text with named
 * placeholders, the values for them, how much of the result to keep, and whether to return the
 * data directly or send it to a queue.
 */
package com.teltenor.framework.skeleton.report.param;

import java.io.Serializable;
import java.util.Map;

/**
 * 通用报表请求参数
 */
public class CommonReportParam implements Serializable {

    private static final long serialVersionUID = -1587519632466785233L;

    /**
     * base64 编码的查询 sql，其中 #{...} 从 params 取值
     */
    private String sqlContent;

    /**
     * 数据集类型，2 表示只取第一行
     */
    private String datasetType;

    /**
     * Values for the #{...} placeholders in sqlContent, looked up by placeholder name.
     */
    private Map<String, Object> params;

    /**
     * 数据返回方式，mq 表示发到 sendQueueName 队列
     */
    private String dataReturnType;

    /**
     * Target queue, used only when dataReturnType is mq.
     */
    private String sendQueueName;

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }

    public String getDatasetType() {
        return datasetType;
    }

    public void setDatasetType(String datasetType) {
        this.datasetType = datasetType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getDataReturnType() {
        return dataReturnType;
    }

    public void setDataReturnType(String dataReturnType) {
        this.dataReturnType = dataReturnType;
    }

    public String getSendQueueName() {
        return sendQueueName;
    }

    public void setSendQueueName(String sendQueueName) {
        this.sendQueueName = sendQueueName;
    }
}

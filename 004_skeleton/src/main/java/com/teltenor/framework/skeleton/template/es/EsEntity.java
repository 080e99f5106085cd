package com.teltenor.framework.skeleton.template.es;

import java.io.Serializable;

/**
 * ES 操作内容：单条为文档 JSON，批量为文档 JSON 数组，删除为 id 或 id 的 JSON 数组
 */
public class EsEntity implements Serializable {

    private static final long serialVersionUID = 7139652471804915212L;

    /**
     * Not parsed here. Whether it holds a document, an array or ids depends on the operation.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

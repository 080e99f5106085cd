/*
 * Serializable message whose only payload is a String body.
 */
package com.teltenor.framework.mq.common;

import java.io.Serializable;

/**
 * MQ 消息体
 */
public class MqMessage implements Serializable {

    private static final long serialVersionUID = -3163594745611128460L;

    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

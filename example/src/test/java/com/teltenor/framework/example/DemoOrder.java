/*
 * Test parent entity: its own columns plus a list of DemoOrderItem rows that the base service
 * loads and saves together with the order. items is not a column. @SubEntity names the child
 * service bean and orderId, the child property that holds this order's id.
 */
package com.teltenor.framework.example;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.teltenor.framework.skeleton.template.BaseEntity;
import com.teltenor.framework.skeleton.template.annotation.SubEntity;

import java.math.BigDecimal;
import java.util.List;

/** Test main entity with @SubEntity children (table demo_order, created by the tests). */
@TableName("demo_order")
public class DemoOrder extends BaseEntity {

    /**
     * Set per tenant in the tests as "C-" plus tenantId.
     */
    private String code;
    private String name;
    /**
     * The tests set 10 and later 10.00 to check that an equal value triggers no update.
     */
    private BigDecimal amount;
    /**
     * Stored as text; the tests never set it.
     */
    private String bizDate;

    @TableField(exist = false)
    @SubEntity(serviceName = "demoOrderItemService", pidName = "orderId")
    private List<DemoOrderItem> items;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public String getBizDate() { return bizDate; }
    public void setBizDate(String bizDate) { this.bizDate = bizDate; }
    public List<DemoOrderItem> getItems() { return items; }
    public void setItems(List<DemoOrderItem> items) { this.items = items; }
}

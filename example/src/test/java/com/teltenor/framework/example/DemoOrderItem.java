/*
 * Test child row of DemoOrder. product and the parent link are its only own columns; the rest come
 * from BaseEntity.
 */
package com.teltenor.framework.example;

import com.baomidou.mybatisplus.annotation.TableName;
import com.teltenor.framework.skeleton.template.BaseEntity;

/** Test child entity of DemoOrder (table demo_order_item). */
@TableName("demo_order_item")
public class DemoOrderItem extends BaseEntity {

    /**
     * Holds the parent order's id. DemoOrder names this property as pidName, and the tests expect
     * it set when the item is saved through the order.
     */
    private Long orderId;
    private String product;

    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
}

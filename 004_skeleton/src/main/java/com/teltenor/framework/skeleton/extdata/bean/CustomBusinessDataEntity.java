/*
 * Maps a row of the plmc_custom_businessdata table onto an entity that takes its common columns
 * from BaseEntity and adds three: the id of the business object the row belongs to, that object's
 * data kept as one string, and an integer sequence.
 */
package com.teltenor.framework.skeleton.extdata.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.teltenor.framework.skeleton.template.BaseEntity;

@TableName("plmc_custom_businessdata")
public class CustomBusinessDataEntity extends BaseEntity {

    private static final long serialVersionUID = -7708925267133534562L;

    /**
     * Each column name is given explicitly through TableField instead of being derived from the
     * property name.
     */
    @TableField("business_id")
    private Long businessId;
    @TableField("business_data")
    private String businessData;
    @TableField("sequence")
    private Integer sequence;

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

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}

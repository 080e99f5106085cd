/*
 * Maps the common columns for entities that extend it. Fields flagged FieldFill.INSERT (tenant,
 * creator id and name, create time, dr, version) are left for the meta handler to set during
 * inserts. Fields flagged FieldFill.UPDATE (updater id and name, update time) are left for it
 * during updates. The two user-code fields carry no fill flag and change only when code sets them.
 * rowState and customField are not columns; they carry child-row state and extension values
 * alongside the mapped fields.
 */
package com.teltenor.framework.skeleton.template;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 实体基类：主键、租户、审计字段、删除标记与版本号。
 * 带 fill 标记的字段由 MetaHandler 在新增/修改时填充；业务实体直接继承本类。
 */
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 3517398561406238237L;

    /**
     * 主键，为空时由 MetaHandler 生成
     */
    @TableId(value = "id", type = IdType.INPUT)
    private Long id;

    /**
     * Filled only on insert, so an update never changes the owning tenant.
     */
    @TableField(value = "tenant_id", fill = FieldFill.INSERT)
    private Long tenantId;

    @TableField(value = "create_user_id", fill = FieldFill.INSERT)
    private Long createUserId;

    /**
     * No fill flag, so it stays null unless set, unlike createUserName next to it.
     */
    @TableField("create_user_code")
    private String createUserCode;

    @TableField(value = "create_user_name", fill = FieldFill.INSERT)
    private String createUserName;

    /**
     * Insert fill only; updates leave the creation time as it was.
     */
    @TableField(value = "create_time", fill = FieldFill.INSERT)
    private Date createTime;

    /**
     * Update fill, so the update fields stay null until the row's first real update. The tests
     * rely on this to check that an unchanged save issued no update.
     */
    @TableField(value = "update_user_id", fill = FieldFill.UPDATE)
    private Long updateUserId;

    @TableField("update_user_code")
    private String updateUserCode;

    @TableField(value = "update_user_name", fill = FieldFill.UPDATE)
    private String updateUserName;

    @TableField(value = "update_time", fill = FieldFill.UPDATE)
    private Date updateTime;

    /**
     * 删除标记：0 正常，1 已删除
     */
    @TableLogic(value = "0", delval = "1")
    @TableField(value = "dr", fill = FieldFill.INSERT)
    private Integer dr;

    @TableField(value = "version", fill = FieldFill.INSERT)
    private Integer version;

    /**
     * 子表行状态，"del" 表示删除该行
     */
    @TableField(exist = false)
    private String rowState;

    /**
     * 扩展字段
     */
    @TableField(exist = false)
    private Map<String, Object> customField;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserCode() {
        return createUserCode;
    }

    public void setCreateUserCode(String createUserCode) {
        this.createUserCode = createUserCode;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateUserId() {
        return updateUserId;
    }

    public void setUpdateUserId(Long updateUserId) {
        this.updateUserId = updateUserId;
    }

    public String getUpdateUserCode() {
        return updateUserCode;
    }

    public void setUpdateUserCode(String updateUserCode) {
        this.updateUserCode = updateUserCode;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getDr() {
        return dr;
    }

    public void setDr(Integer dr) {
        this.dr = dr;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Not a column. CrudJobTest shows that a child marked "del" is dropped when its parent is
     * saved.
     */
    public String getRowState() {
        return rowState;
    }

    public void setRowState(String rowState) {
        this.rowState = rowState;
    }

    /**
     * Not a column. CrudJobTest shows these values saved to and reloaded from
     * plmc_custom_businessdata under the entity's id.
     */
    public Map<String, Object> getCustomField() {
        return customField;
    }

    public void setCustomField(Map<String, Object> customField) {
        this.customField = customField;
    }
}

/*
 * View-object base that holds only the creator and last updater, each as a code and a display
 * name. It has no ids or times. Subclasses inherit the four fields and their accessors.
 */
package com.teltenor.framework.skeleton.template;

import java.io.Serializable;

/**
 * 视图对象基类：创建人、修改人的编码与名称，名称由 UserNameService 按编码填充
 */
public class BaseVO implements Serializable {

    private static final long serialVersionUID = -4163260462366394805L;

    /**
     * BaseEntity declares the same four field names, so a copy by property name between the two
     * carries these over.
     */
    private String createUserCode;

    private String createUserName;

    private String updateUserCode;

    private String updateUserName;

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
}

/*
 * MyBatis mapper for CustomBusinessDataEntity that inherits the generic CRUD methods of
 * BaseCrudMapper and adds one delete keyed on business id.
 */
package com.teltenor.framework.skeleton.extdata.mapper;

import com.teltenor.framework.skeleton.extdata.bean.CustomBusinessDataEntity;
import com.teltenor.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CustomBusinessDataMapper extends BaseCrudMapper<CustomBusinessDataEntity> {

    /**
     * The Param annotation binds the argument under the name businessId for the mapped SQL
     * statement.
     */
    void deleteByBusinessId(@Param("businessId") Long businessId);
}

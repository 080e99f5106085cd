/*
 * MyBatis mapper for refer lookups. Each method maps to a statement of the same name, and the
 * @Param names are the names those statements bind.
 */
package com.teltenor.framework.skeleton.refer.common.mapper;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CommonReferMapper {
    void updateDataStatus(@Param(value="tableName") String tableName,
                          @Param(value="pkId") String pkId);

    /**
     * Returns each matching row as one element of a fastjson JSONArray, as getAuditInfoEntity does
     * for a user id.
     */
    JSONArray getReferEntity(@Param(value="parameter") String parameter,
                             @Param(value="databaseName") String databaseName, @Param(value="tableName") String tableName, @Param(value="valueId") String valueId);
    JSONArray getAuditInfoEntity(@Param(value="userId") String userId);
    List<String> queryTables(@Param(value="databaseName") String databaseName,
                             @Param(value="tableName") String tableName, @Param(value="dbType") String dbType);

    /**
     * 获取参照类型数据（参照当前租户划分的）
     * @param parameter 请求参数
     * @param valueId 数据主键id
     * @param tenantId 租户id
     * @return 返回数据信息
     */
    JSONArray getReferDefdocEntity(@Param(value="parameter") String parameter, @Param(value="valueId") String valueId, @Param(value="tenantId") Long tenantId);
}

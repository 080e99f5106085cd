/*
 * Returns MyBatis-Plus table metadata for an entity class, and builds it on demand when none is
 * registered yet.
 */
package com.teltenor.framework.skeleton.template.es;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import org.apache.ibatis.builder.MapperBuilderAssistant;

/**
 * 取实体的 MyBatis-Plus 表信息，未初始化时按实体注解初始化
 */
public class TableInfoTool {

    private TableInfoTool() {
    }

    public static TableInfo initTableInfo(Class<?> clazz) {
        TableInfo tableInfo = TableInfoHelper.getTableInfo(clazz);
        if (tableInfo == null) {
            // A new MybatisConfiguration with an empty namespace is enough to read the entity's
            // annotations into a TableInfo.
            tableInfo = TableInfoHelper.initTableInfo(new MapperBuilderAssistant(new MybatisConfiguration(), ""), clazz);
        }
        return tableInfo;
    }
}

/*
 * MyBatis mapper whose queryReportList takes named values from a map and returns each result row
 * as a JSON object.
 */
package com.teltenor.framework.skeleton.dataModel.mapper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CommonDataModelMapper {

    /**
     * 查询报表列表
     * @param params
     * @return
     */
    List<JSONObject> queryReportList(Map<String, Object> params);

}

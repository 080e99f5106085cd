package com.teltenor.framework.skeleton.report.mapper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

/**
 * @Description: 报表 mapper
 */
@Mapper
public interface CommonReportMapper {


    /**
     * 查询报表数据
     *
     * @param paramMap
     * @return
     */
    public List<JSONObject> queryReportList(Map<String, Object> paramMap);

}

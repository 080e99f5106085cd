package com.teltenor.framework.skeleton.report.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * @Description: 公共报表服务接口
 */
public interface ICommonReportService {


    /**
     * 查询报表数据
     *
     * @param sqlContent
     * @param datasetType
     * @param paramMap
     * @return
     */
    public List<JSONObject> queryReportList(String sqlContent, String datasetType, Map<String, Object> paramMap);

}

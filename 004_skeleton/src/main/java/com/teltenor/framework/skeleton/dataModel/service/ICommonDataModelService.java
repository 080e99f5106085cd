package com.teltenor.framework.skeleton.dataModel.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * With datasetType "2" the result is cut to its first row. Other types return every row.
 */
public interface ICommonDataModelService {
    /**
     * 查询结果集列表
     * @param sqlContent
     * @param datasetType
     * @param params
     * @return
     */
    List<JSONObject> queryDataModelList(String sqlContent, String datasetType, Map<String, Object> params);
}

/*
 * Runs the SQL text passed in by placing it in the params map under "sqlContent" and calling
 * CommonDataModelMapper.queryReportList. The rows come back as JSON objects, and dataset type "2"
 * keeps only the first row.
 */
package com.teltenor.framework.skeleton.dataModel.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.skeleton.dataModel.mapper.CommonDataModelMapper;
import com.teltenor.framework.skeleton.dataModel.service.ICommonDataModelService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonDataModeServiceImpl implements ICommonDataModelService {

    @Autowired
    private CommonDataModelMapper commonDataModelMapper;

    @Override
    public List<JSONObject> queryDataModelList(String sqlContent, String datasetType, Map<String, Object> params) {

        // A null map is replaced so the SQL can still be passed. A non-null caller map is changed
        // in place.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("sqlContent", sqlContent);
        List<JSONObject> resultList = commonDataModelMapper.queryReportList(params);

        // Any other type, null included, returns the full list. An empty result also gives an
        // empty list on this branch.
        if ("2".equals(datasetType)) {
            // 该类型只返回第一行
            List<JSONObject> childDatasets = new ArrayList<>();
            if (!resultList.isEmpty()) {
                childDatasets.add(resultList.get(0));
            }
            return childDatasets;
        }
        return resultList;
    }
}

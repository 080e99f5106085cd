/*
 * Runs a report query by handing the SQL text to the report mapper inside the parameter map. For
 * dataset type "2" it trims the result to its first row.
 */
package com.teltenor.framework.skeleton.report.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.skeleton.report.mapper.CommonReportMapper;
import com.teltenor.framework.skeleton.report.service.ICommonReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 公共报表服务实现
 */
@Service
public class CommonReportServiceImpl implements ICommonReportService {

    @Autowired
    private CommonReportMapper commonReportMapper;

    @Override
    public List<JSONObject> queryReportList(String sqlContent, String datasetType, Map<String, Object> paramMap) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        // The caller's map is changed in place, and any existing "sqlContent" entry is replaced.
        paramMap.put("sqlContent", sqlContent);
        List<JSONObject> resultList = commonReportMapper.queryReportList(paramMap);
        //datasetType=2 的情况下 只返回第一条记录
        if ("2".equals(datasetType)) {
            List<JSONObject> childDatasets = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(resultList)) {
                // An empty or null mapper result yields an empty list rather than null; otherwise
                // only row 0 is kept.
                childDatasets.add(resultList.get(0));
            }
            return childDatasets;
        }

        return resultList;
    }
}

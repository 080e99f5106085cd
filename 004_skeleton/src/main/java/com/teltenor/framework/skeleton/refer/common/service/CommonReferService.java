/*
 * Service contract for refer lookups driven by a loose parameter map: a list of rows for refer
 * entities and a single object for audit info.
 */
package com.teltenor.framework.skeleton.refer.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface CommonReferService {
    public JSONArray getReferEntity(Map<String,Object> parameter);
    JSONObject getAuditInfoEntity(Map<String,Object> parameter);
}

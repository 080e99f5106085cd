/*
 * Resolves the values of a reference (refer) code into a JSON array and caches the results in
 * Redis. getReferEntityValue is the entry point: it builds a cache key and returns the cached
 * array when there is one. On a miss it fetches from the CFS query endpoint through
 * getCfsReferData for CFS codes. For other codes it reads the code's metadata through
 * getReferRestUrl, then calls the owning project's getrefervalue endpoint. Metadata is cached for
 * 24 hours under its own key prefix and values for 10 minutes, while empty or failed non-CFS
 * lookups are stored as a marker string for one minute so repeated misses skip the remote calls.
 */
package com.teltenor.framework.skeleton.refer.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.context.ContextCoreUtil;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.skeleton.refer.constants.MetaDataUrlconstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class ReferObjectUtil
{
    private static final Logger Log= LoggerFactory.getLogger(ReferObjectUtil.class);
    //参照内容redis管理key前缀定义
    private static final String REFER_CACHE_KEY = "refer_cache_key:";
    //参照项目名称redis管理key前缀定义
    private static final String REFER_PROJECT_CACHE_KEY = "refer_project_cache_key:";

    /**
     * Returns null when the cache holds the empty marker, when a CFS lookup yields nothing, or
     * when the non-CFS path fails, so callers must handle null.
     */
    public static JSONArray getReferEntityValue(String value,String referCode) throws Exception{
        MetaDataUrlconstants urlconstants= ContextUtil.getBean(MetaDataUrlconstants.class);
        JSONArray jsonArray =null;
        //value传过来的多值最后可能会有逗号，删掉逗号
        if(value.endsWith(",")) {
            // Only one trailing comma is removed, e.g. "a,b," becomes "a,b", so both inputs share
            // one cache key.
            value = value.substring(0,value.length()-1);
        }
        //设置拼装的缓存key值
        String cacheKey = REFER_CACHE_KEY+referCode+":"+value;
        //处理自定义参照加上租户ID
        if("support-defdoc".equals(referCode)){
            // Custom-document codes put the tenant id into the key so tenants do not share cached
            // values, e.g. tenant 42 and value "a" give "refer_cache_key:-42support-defdoc:a".
            cacheKey= REFER_CACHE_KEY+"-"+InvocationInfoProxy.getTenantid()+referCode+":"+value;
        }
        RedisTemplate<String, String> redisTemplate = null;
        // Prefers the bean named redisTemplate and looks the template up by type only if the named
        // lookup throws.
        try {
            redisTemplate = (RedisTemplate<String, String>)ContextCoreUtil.getBean("redisTemplate", RedisTemplate.class);
        } catch (Exception e) {
            redisTemplate= ContextCoreUtil.getBean(RedisTemplate.class);
        }

        Object cacheValue =  redisTemplate.opsForValue().get(cacheKey);
        if(cacheValue!=null){
            // A marker hit leaves jsonArray null and makes no remote call until the one-minute
            // entry expires.
            if(!"kongzhi".equals(cacheValue.toString())){
                //判断是否返回空，如果是返回空，不再赋值
                jsonArray = JSON.parseArray(cacheValue.toString());
            }
        }else{
            //判断当前实体编码属于CFS参照
            if(referCode.contains("CFS")){
                Log.info("查询CFS参照数据：{}-{}",referCode,value);
                jsonArray = getCfsReferData(value, referCode, urlconstants);
                // A null CFS result is not cached, so the next call queries CFS again.
                if(jsonArray!=null){
                    //第一次重新缓存
                    redisTemplate.opsForValue().set(cacheKey,jsonArray.toJSONString(),10, TimeUnit.MINUTES);
                }

            }else {
                try {
                    //1、根据参照URL获取实体数据
                    String referData = getReferRestUrl(referCode);
                    JSONObject json = JSON.parseObject(referData);
                    //2、根据实体value 加载数据
                    String referUrl = json.get("projectName").toString();
                    // The metadata's refMapList becomes the request parameter map, and the value,
                    // database name and tenant table name added below are sent along with its
                    // mapping fields.
                    Map<String, Object> reflist = (Map<String, Object>) json.get("refMapList");
                    if (reflist == null) {
                        throw new BusinessException("参照referCode：" + referCode + "所在参照元数据没有定义参照映射字段，请在元数据中心设置");
                    }
                    reflist.put("valueId", value);
                    //传过去数据库和租户ID
                    reflist.put("databaseName", json.get("databaseName"));
                    // Puts the current tenant id into the table name template, e.g.
                    // "t_${tenantId}_item" with tenant 42 becomes "t_42_item".
                    String tableNewName = json.getString("tableName").replace("${tenantId}", InvocationInfoProxy.getTenantid() + "");
                    reflist.put("tableName", tableNewName);
                    //通过httpClient返回JSONArray
                    String url = urlconstants.getBaseHost() + referUrl + "/commonrefer/getrefervalue";
                    String jsonbackstr = ReferHttpClientUtils.getAndHeader(url, reflist);
                    jsonArray = JSON.parseArray(jsonbackstr);
                    // An empty first response is retried once before the empty marker is cached.
                    if (jsonArray.size() > 0) {
                        redisTemplate.opsForValue().set(cacheKey, jsonbackstr, 10, TimeUnit.MINUTES);
                    } else {
                        jsonbackstr = ReferHttpClientUtils.getAndHeader(url, reflist);
                        jsonArray = JSON.parseArray(jsonbackstr);
                        if (jsonArray.size() > 0) {
                            redisTemplate.opsForValue().set(cacheKey, jsonbackstr, 10, TimeUnit.MINUTES);
                        } else {
                            redisTemplate.opsForValue().set(cacheKey, "kongzhi", 1, TimeUnit.MINUTES);
                        }
                    }
                }catch (Exception e){
                    // Any failure in the metadata lookup, the request or the parsing is logged and
                    // cached as the empty marker for one minute, and the method returns whatever
                    // jsonArray held, normally null.
                    Log.info("-----有错误------{}",e);
                    redisTemplate.opsForValue().set(cacheKey,"kongzhi",1, TimeUnit.MINUTES);
                }

            }
        }

        return jsonArray;

    }
    /**
     * 获取单表参照URL
     * @param referCode
     * @return
     */
    private static String getReferRestUrl(String referCode){
        // Returns the metadata JSON text for referCode, which getReferEntityValue reads for
        // projectName, refMapList, databaseName and tableName.
        RedisTemplate<String, String> redisTemplate = null;
        try {
            redisTemplate = (RedisTemplate<String, String>)ContextCoreUtil.getBean("redisTemplate", RedisTemplate.class);
        } catch (Exception e) {
            redisTemplate= ContextCoreUtil.getBean(RedisTemplate.class);
        }

        String cacheKey = REFER_PROJECT_CACHE_KEY+referCode;
        // Cached metadata is returned as stored, without being parsed again.
        Object cacheValue =  redisTemplate.opsForValue().get(cacheKey);
        if(cacheValue!=null){
            return cacheValue.toString();
        }else {
            String data = null;
            MetaDataUrlconstants urlconstants = ContextUtil.getBean(MetaDataUrlconstants.class);
            String backData = null;
            try {
                Log.info("请求元数据url：{}", urlconstants.getMetaDataBaseUrl() + referCode);
                backData = ReferHttpClientUtils.getAndHeader(urlconstants.getMetaDataBaseUrl() + referCode, null);
            } catch (ClientProtocolException e) {
                // Transport and TLS failures of the metadata request are handed to
                // ExceptionUtil.wrappException.
                ExceptionUtil.wrappException(e);
            } catch (GeneralSecurityException e) {
                ExceptionUtil.wrappException(e);
            } catch (IOException e) {
                ExceptionUtil.wrappException(e);
            }
            JSONObject jsonobject = JSON.parseObject(backData);
            // Only a response with code "0" counts as published metadata. Its data field is cached
            // as-is for 24 hours while the returned copy is parsed and serialized again, and a
            // success without data returns null and caches nothing.
            if (jsonobject.getString("code").equals("0")) {
                if (jsonobject.getString("data") != null) {
                    data = JSON.parseObject(jsonobject.getString("data")).toJSONString();
                    redisTemplate.opsForValue().set(cacheKey,jsonobject.getString("data"),24, TimeUnit.HOURS);
                }
            } else {
                //根据参照编码查询不到参照元数据数据
                ExceptionUtil.wrappBusinessException("参照编码" + referCode + "的实体没有发布元数据!");
            }
            return data;
        }
    }
    /**
     * CFS参照查询方法
     * @param value
     * @param referCode
     * @param urlconstants
     * @return
     */
    private static JSONArray getCfsReferData(String value, String referCode, MetaDataUrlconstants urlconstants) {
        // Queries the CFS service with the raw value as id and the refer code as pageCode, and
        // returns the data field of the CommonResponse envelope.
        String url = urlconstants.getBaseHost()+"plmc-cfs-web/refer/queryCfsReferData";
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("id",value);
        params.put("pageCode",referCode);
        JSONArray result=null;
        try {
            String jsonbackstr = ReferHttpClientUtils.getAndHeader(url, params);
            Log.info("CFS参照查询结果：{}",jsonbackstr);
            // A blank response yields null.
            if(StringUtils.isNotBlank(jsonbackstr)){
                CommonResponse<JSONArray> response =  JSONObject.parseObject(jsonbackstr, CommonResponse.class);

                result =  response.getData();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets null and leaves the cache
            // untouched.
            Log.error("查询CFS参照数据出错：{}",e.getMessage());
        }
        return result;
    }
}

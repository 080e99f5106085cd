/*
 * Sends token-authenticated HTTP requests to a PLMC platform and wraps each outcome in a
 * CommonResponse. Each public method first calls getAccessToken, which finds credentials (from the
 * caller, or by an enterprise lookup for systemId when appId is empty), reuses a Redis-cached
 * token or fetches a new one, and puts it into that call's headers map. The method then sends the
 * request to the host chosen by getHost. If the whole response body is one of two token-rejection
 * messages, it forces a fresh token and sends the request once more. getAccessToken must run
 * before getHost, because the lookup branch fills systemInfo, which getHost reads.
 */
package com.teltenor.framework.skeleton.util;

import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.core.util.EnvironmentTools;
import com.teltenor.framework.core.util.HttpTookit;
import com.teltenor.framework.skeleton.refer.util.ReferHttpClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 调用云平台接口账号密码获取access_token,请求连接，发送HttpRes
 * PLMC API请求
 */
@Service
public class PLMCCloudApiHttpTools {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    @Autowired
    private EnvironmentTools environmentTools;
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Only the empty-appId branch of getAccessToken writes to this map, and getHost reads it; no
     * entry is ever removed.
     */
    private static Map<String, String> systemInfo = Collections.synchronizedMap(new HashMap<>());

    /**
     * 日志中不输出 token 明文
     */
    private static String maskToken(String token) {
        // Every non-null token logs as the same fixed mask, so its length is hidden; null stays
        // null, so a log still shows when no token was set.
        return token == null ? null : "******";
    }

    /**
     * 获取access_token
     * @param systemId 系统节点ID
     * @param appId
     * @param secret
     * @param appHost PLMC token域名（自己配置）
     */
    private CommonResponse<String>  getAccessToken(String systemId, String appId, String secret, String appHost,Map<String, String> headers,Boolean force) {
        // On success the response carries no body: the token is handed back by putting it into the
        // caller's headers map under "accessToken", so that map must be mutable. When appId is
        // empty, the given secret and appHost are ignored.
        try {
            String platformHost = null;
            // No appId: appId, secret and host are read from the enterprise record for systemId,
            // queried on the base host.
            if(StringUtils.isEmpty(appId)){
                Map<String, String> params = new HashMap<>();
                params.put("id", systemId);
                String result = ReferHttpClientUtils.get(environmentTools.getBaseHost() + "plmc-idm-web/enterprise/queryDetail", params, ReferHttpClientUtils.getHeaders());
                if (StringUtils.isEmpty(result)) {
                    return CommonResponse.error("查询企业配置信息失败！");
                }
                JSONObject res = JSONObject.parseObject(result);
                // Comparing through Integer.valueOf(0).equals means a missing "code" counts as
                // failure instead of throwing on unboxing.
                if (!Integer.valueOf(0).equals(res.getInteger("code")) || res.getJSONObject("data") == null) {
                    return CommonResponse.error("查询企业配置信息失败！");
                }
                JSONObject data = res.getJSONObject("data");
                // An empty dataHost falls back to the base host, so the platformHost check below
                // fails only if the base host is empty too.
                platformHost = data.getString("dataHost");
                if (StringUtils.isEmpty(platformHost)) {
                    platformHost = environmentTools.getBaseHost();
                }
                appId  = data.getString("dataAppId");
                secret = data.getString("dataAppSecret");
                if (StringUtils.isEmpty(platformHost) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(secret)) {
                    return CommonResponse.error("查询企业配置信息为空！");
                }
                // systemInfo is static and synchronized, shared by every instance and thread; it
                // records the last host resolved per systemId.
                systemInfo.put(systemId, platformHost);
            }else{
                // appHost is used exactly as given, and systemInfo is left unchanged.
                platformHost = appHost;
            }
    
            // The cached token is reused unless force is set; force bypasses the cache so a token
            // the server has rejected is replaced rather than read back. The cache key depends
            // only on appId, so systems sharing an appId share one token. The key is read once, so
            // it cannot expire between the check and the use.
            Object cachedToken = force ? null : redisTemplate.opsForValue().get("PLMC-Open-Api-Access-Token-" + appId);
            if(cachedToken == null){
                // Without the slash, host "h" would join the path as "hplmc-idm-web/..."; with it
                // the result is "h/plmc-idm-web/...".
                if(!platformHost.endsWith("/")){
                    platformHost = platformHost + "/";
                }
                String initContextUrl = platformHost + "plmc-idm-web/auth/getAccessToken";
                Map<String, String> params = new HashMap<String, String>();
                params.put("appId", appId);
                params.put("secret", secret);
                // appId and secret travel as query parameters of a GET, with no extra headers.
                String responseStr = HttpTookit.get(initContextUrl, params, new HashMap<String, String>());
                JSONObject json = JSONObject.parseObject(responseStr);
                // The code is compared as a string, so a numeric 0 passes as well as "0".
                if (json == null || !"0".equals(json.getString("code"))) {
                    return CommonResponse.error("plmc获取供方accessToken异常");
                }
                JSONObject data = json.getJSONObject("data");
                // The log copy lets access_token be removed without touching data, which is still
                // read for the token below.
                JSONObject logData = new JSONObject(new HashMap<String, Object>(data));
                logData.remove("access_token");
                logger.info("------------  plmc获取accessToken服务，请求 data = " + logData + "  ------------");
                if (!data.getBoolean("querysucflag")) {
                    return CommonResponse.error("plmc获取供方accessToken异常");
                }
                String accessToken = data.getString("access_token");
                headers.put("accessToken", accessToken);
                // The token is cached for 3000 seconds (50 minutes); any call with the same appId
                // in that window skips the HTTP fetch.
                redisTemplate.opsForValue().set("PLMC-Open-Api-Access-Token-" + appId, accessToken, 3000, TimeUnit.SECONDS);
            }else{
                headers.put("accessToken", cachedToken.toString());
            }
        } catch (GeneralSecurityException e) {
            logger.info("plmc GeneralSecurityException 异常" + e.getMessage());
            return CommonResponse.error("获取供方accessToken异常");
        } catch (IOException e) {
            logger.info("plmc IOException 异常" + e.getMessage());
            return CommonResponse.error("获取供方accessToken异常");
        }
        return CommonResponse.success();
    }

    /**
     * The host the token was fetched from: the caller's appHost, else the one resolved for
     * systemId, else the base host.
     */
    private String getHost(String systemId, String appHost) {
        // Example: appHost "" and systemId "s1", which was earlier resolved to "x", gives "x".
        // Unlike getAccessToken, no slash is added, so url must supply any separator after the
        // host.
        String host = StringUtils.isEmpty(appHost) ? systemInfo.get(systemId) : appHost;
        return StringUtils.isEmpty(host) ? environmentTools.getBaseHost() : host;
    }

    /**
     * 带文件的post请求
     *
     * @param appId
     * @param secret
     * @param appHost
     * @param url
     * @param params
     * @param files
     * @return
     */
    public CommonResponse<String> postWithFile(String systemId, String appId, String secret, String appHost, String url, Map<String, String> params, Map<String, Map<String, InputStream>> files) {
        // A fresh map per call keeps one request's token out of concurrent requests;
        // getAccessToken fills it.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers,false);
        if(!acc.isSuccess()){
            return acc;
        }
        String responseStr = null;
        // The host is resolved after the token, so the systemInfo entry written by the lookup
        // branch is already there.
        String host = getHost(systemId, appHost);
        try {
            // The files are read into memory once, so the retry below sends them again in full.
            Supplier<Map<String, Map<String, InputStream>>> fileStreams = HttpTookit.bufferFiles(files);
            responseStr = HttpTookit.postFiles(host + url, params, headers, fileStreams.get(), 2000000, 2000000);
            // The retry fires only when the body exactly equals one of these messages, and happens
            // at most once; a second rejection is returned as the response.
            if("access_token已过期！".equals(responseStr) || "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)){
                getAccessToken(systemId, appId, secret, appHost, headers,true);
                logger.info("重新获取AccessToken---- {} ", maskToken(headers.get("accessToken")));
                responseStr = HttpTookit.postFiles(host + url, params, headers, fileStreams.get(), 2000000, 2000000);
            }
            logger.info("postWithFile请求{} 参数{} 请求头AccessToken {} 响应 {}", host + url, params == null ? null : JSONObject.toJSONString(params), maskToken(headers.get("accessToken")), responseStr);
            // Success here means only that the transport worked; the body may still hold a
            // business error the caller must parse.
            return CommonResponse.success("请求成功!", responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("postWithFile请求{} 参数{} 异常 {}", host + url, params == null ? null : JSONObject.toJSONString(params), e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("postWithFile请求{} 参数{} 异常 {}", host + url, params == null ? null : JSONObject.toJSONString(params), e.getMessage());
        }
        return CommonResponse.error("请求异常");
    }

    /**
     * This follows the same token, host and single-retry flow as postWithFile, with parameterStr
     * sent as the JSON body.
     */
    public CommonResponse<String>  postByJson(String systemId, String appId, String secret, String appHost, String url, String parameterStr) {
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers,false);
        if(!acc.isSuccess()){
            return acc;
        }
        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            responseStr = HttpTookit.postByJson(host + url, parameterStr, headers, 2000000, 2000000);
            if("access_token已过期！".equals(responseStr) || "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)){
                getAccessToken(systemId, appId, secret, appHost, headers,true);
                logger.info("重新获取AccessToken---- {} ", maskToken(headers.get("accessToken")));
                responseStr = HttpTookit.postByJson(host + url, parameterStr, headers, 2000000, 2000000);
            }
            logger.info("postByJson请求{} 参数{} 请求头AccessToken {} 响应 {}", host + url, parameterStr, maskToken(headers.get("accessToken")), responseStr);
            return CommonResponse.success("请求成功!", responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("postByJson请求{} 参数{} 异常 {}", host + url, parameterStr, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("postByJson请求{} 参数{} 异常 {}", host + url, parameterStr, e.getMessage());
        }
        return CommonResponse.error("请求异常");
    }
    
    /**
     * This follows the same flow as postWithFile, but sends params on a GET; the success log omits
     * params, while the error logs include them.
     */
    public CommonResponse<String>  getByJson(String systemId, String appId, String secret, String appHost, String url, Map<String, ?> params) {
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers,false);
        if(!acc.isSuccess()){
            return acc;
        }
        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            responseStr = HttpTookit.get(host + url, params, headers, 2000000, 2000000);
            if("access_token已过期！".equals(responseStr) || "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)){
                getAccessToken(systemId, appId, secret, appHost, headers,true);
                logger.info("重新获取AccessToken---- {} ", maskToken(headers.get("accessToken")));
                responseStr = HttpTookit.get(host + url, params, headers, 2000000, 2000000);
            }
            logger.info("getByJson请求{} 请求头AccessToken {} 响应 {}", host + url, maskToken(headers.get("accessToken")), responseStr);
            return CommonResponse.success("请求成功!", responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("getByJson请求{} 参数{} 异常 {}", host + url, JSONObject.toJSONString(params), e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("getByJson请求{} 参数{} 异常 {}", host + url, JSONObject.toJSONString(params), e.getMessage());
        }
        return CommonResponse.error("请求异常");
    }
    
    
}

/*
 * Sends authenticated GET, JSON POST and multipart POST calls to an open API host. Each public
 * method first obtains an access token through getAccessToken, which writes it into a headers map
 * made for that call. When no appId is given, the appId, secret and host come from the enterprise
 * record fetched for systemId, and the host is remembered in systemInfo. Tokens are cached in
 * Redis per appId, and executeWithTokenRefresh retries a call once with a forced new token when
 * the reply says the token has expired or access is denied. Failures come back as error responses
 * rather than exceptions.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Open API HTTP 请求工具类
 */
@Service
public class OpenApiHttpTools {

	private static final Logger logger = LoggerFactory.getLogger(OpenApiHttpTools.class);

	/**
	 * Passed as both timeout arguments of every HttpTookit call below.
	 */
	private static final int TIMEOUT = 2000000;

	/**
	 * Redis lifetime of a cached token: 3000 seconds, which is 50 minutes.
	 */
	private static final int TOKEN_EXPIRE_SECONDS = 3000;

	/**
	 * Maps each systemId to its host. It is filled when the enterprise config is fetched and read
	 * whenever a caller passes no appHost. Being static, it is shared by every instance and
	 * thread, and nothing here removes entries.
	 */
	private static final ConcurrentHashMap<String, String> systemInfo = new ConcurrentHashMap<>();

	@Autowired
	private EnvironmentTools environmentTools;

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	/**
	 * 获取 accessToken
	 * @param force 是否强制刷新
	 */
	private CommonResponse<String> getAccessToken(String systemId, String appId, String secret, String appHost, Map<String, String> headers, Boolean force) {
		try {
			// Resolved before the lookup, so a passed appHost is kept only when appId is also
			// given; an empty appId replaces the host with the one from the config.
			String dataHost = resolveHost(systemId, appHost);
			if (StringUtils.isEmpty(appId)) {
				CommonResponse<String> result = fetchEnterpriseConfig(systemId, appId, secret);
				if (!result.isSuccess()) {
					return result;
				}
				JSONObject configData = JSONObject.parseObject(result.getData());
				dataHost = configData.getString("dataHost");
				appId = configData.getString("dataAppId");
				secret = configData.getString("dataAppSecret");
				if (StringUtils.isEmpty(dataHost) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(secret)) {
					return CommonResponse.error("查询企业配置信息为空！");
				}
				// Remembered so that getHost below, and later calls made without appHost, resolve
				// to this host.
				systemInfo.put(systemId, dataHost);
			}
			return handleAccessToken(appId, secret, dataHost, headers, force);
		} catch (GeneralSecurityException e) {
			logger.error("PLMC GeneralSecurityException 异常", e);
			return CommonResponse.error("获取供方accessToken异常");
		} catch (IOException e) {
			logger.error("PLMC IOException 异常", e);
			return CommonResponse.error("获取供方accessToken异常");
		}
	}

	/** 解析 host: 优先使用 appHost，否则从缓存获取 */
	private String resolveHost(String systemId, String appHost) {
		return StringUtils.isEmpty(appHost) ? systemInfo.get(systemId) : appHost;
	}

	/** 从 IDM 获取企业配置信息 */
	private CommonResponse<String> fetchEnterpriseConfig(String systemId, String appId, String secret)
			throws GeneralSecurityException, IOException {
		Map<String, String> params = new HashMap<>();
		params.put("id", systemId);
		String result = ReferHttpClientUtils.get(environmentTools.getBaseHost() + "plmc-idm-web/enterprise/queryDetail", params, ReferHttpClientUtils.getHeaders());
		if (StringUtils.isEmpty(result)) {
			return CommonResponse.error("查询企业配置信息失败！");
		}
		JSONObject res = JSONObject.parseObject(result);
		// A response without code or without data counts as a failed query.
		if (!Integer.valueOf(0).equals(res.getInteger("code")) || res.getJSONObject("data") == null) {
			return CommonResponse.error("查询企业配置信息失败！");
		}
		// Returns the data object as JSON text, which getAccessToken parses again.
		return CommonResponse.success(res.getJSONObject("data").toJSONString());
	}

	/** 处理 accessToken 获取逻辑: 检查缓存或请求新 token */
	private CommonResponse<String> handleAccessToken(String appId, String secret, String host, Map<String, String> headers, Boolean force)
			throws GeneralSecurityException, IOException {
		// There is one cache entry per appId, so systems that use the same appId share a token.
		String tokenKey = "PLMC-Open-Api-Access-Token-" + appId;
		// Read once, so a key expiring meanwhile cannot turn into a null token.
		Object cachedToken = force ? null : redisTemplate.opsForValue().get(tokenKey);
		if (cachedToken != null) {
			headers.put("accessToken", cachedToken.toString());
			return CommonResponse.success();
		}
		// Adds a missing trailing slash: host "api" gives "api/plmc-idm-web/auth/getAccessToken".
		String normalizedHost = host.endsWith("/") ? host : host + "/";
		String url = normalizedHost + "plmc-idm-web/auth/getAccessToken";
		Map<String, String> params = new HashMap<>();
		params.put("appId", appId);
		params.put("secret", secret);
		String responseStr = HttpTookit.get(url, params, new HashMap<>());
		JSONObject json = JSONObject.parseObject(responseStr);
		// An empty body, a missing code or any code other than "0" is treated as failure.
		if (json == null || !"0".equals(json.getString("code"))) {
			return CommonResponse.error("PLMC获取供方accessToken异常");
		}
		JSONObject data = json.getJSONObject("data");
		logger.info("PLMC获取accessToken服务，请求 querysucflag = {}", data.getBoolean("querysucflag"));
		// Only an explicit true succeeds; a false or absent flag ends in the error below, leaving
		// headers without a token.
		if (Boolean.TRUE.equals(data.getBoolean("querysucflag"))) {
			String accessToken = data.getString("access_token");
			headers.put("accessToken", accessToken);
			// Cached for later calls, which then skip the HTTP round trip until the entry expires.
			redisTemplate.opsForValue().set(tokenKey, accessToken, TOKEN_EXPIRE_SECONDS, TimeUnit.SECONDS);
			return CommonResponse.success();
		}
		return CommonResponse.error("PLMC获取供方accessToken异常");
	}

	/** 获取请求目标 host: 优先使用 appHost，否则从缓存获取 */
	private String getHost(String systemId, String appHost) {
		return StringUtils.isEmpty(appHost) ? systemInfo.get(systemId) : appHost;
	}

	/**
	 * 携带文件信息的post请求
	 */
	public CommonResponse<String> postWithFile(String systemId, String appId, String secret, String appHost, String url,
											   Map<String, String> params, Map<String, Map<String, InputStream>> files) {
		Map<String, String> headers = new HashMap<>();
		CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
		if (!acc.isSuccess()) {
			return acc;
		}
		// Read after getAccessToken, because when appId is empty that call stores the host this
		// lookup returns.
		String host = getHost(systemId, appHost);
		try {
			// The files are read into memory once, so the retry sends them again in full.
			Supplier<Map<String, Map<String, InputStream>>> fileStreams = HttpTookit.bufferFiles(files);
			// The lambda captures headers by reference, so a refreshed token written into that map
			// is sent on the retry.
			String responseStr = executeWithTokenRefresh(
					() -> HttpTookit.postFiles(host + url, params, headers, fileStreams.get(), TIMEOUT, TIMEOUT),
					systemId, appId, secret, appHost, headers);
			// A null params map is logged as null instead of being serialized.
			logger.info("postWithFile请求{} 参数{} 响应 {}", host + url, params == null ? null : JSONObject.toJSONString(params), responseStr);
			return CommonResponse.success("请求成功!", responseStr);
		} catch (Exception e) {
			logger.error("postWithFile请求{} 参数{} 异常", host + url, params == null ? null : JSONObject.toJSONString(params), e);
			return CommonResponse.error("请求异常");
		}
	}

	/**
	 * JSON格式的post请求
	 */
	public CommonResponse<String> postByJson(String systemId, String appId, String secret, String appHost, String url, String parameterStr) {
		Map<String, String> headers = new HashMap<>();
		CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
		if (!acc.isSuccess()) {
			return acc;
		}
		String host = getHost(systemId, appHost);
		try {
			String responseStr = executeWithTokenRefresh(
					() -> HttpTookit.postByJson(host + url, parameterStr, headers, TIMEOUT, TIMEOUT),
					systemId, appId, secret, appHost, headers);
			logger.info("postByJson请求{} 参数{} 响应 {}", host + url, parameterStr, responseStr);
			return CommonResponse.success("请求成功!", responseStr);
		} catch (Exception e) {
			logger.error("postByJson请求{} 参数{} 异常", host + url, parameterStr, e);
			return CommonResponse.error("请求异常");
		}
	}

	/**
	 * JSON格式的get请求
	 */
	public CommonResponse<String> getByJson(String systemId, String appId, String secret, String appHost, String url, Map<String, ?> params) {
		Map<String, String> headers = new HashMap<>();
		CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
		if (!acc.isSuccess()) {
			return acc;
		}
		String host = getHost(systemId, appHost);
		try {
			String responseStr = executeWithTokenRefresh(
					() -> HttpTookit.get(host + url, params, headers, TIMEOUT, TIMEOUT),
					systemId, appId, secret, appHost, headers);
			logger.info("getByJson请求{} 响应 {}", host + url, responseStr);
			return CommonResponse.success("请求成功!", responseStr);
		} catch (Exception e) {
			// Params are serialized only here in the error log; the success log above omits them.
			logger.error("getByJson请求{} 参数{} 异常", host + url, JSONObject.toJSONString(params), e);
			return CommonResponse.error("请求异常");
		}
	}

	/** 执行 HTTP 请求，含 token 过期自动刷新重试逻辑 */
	private String executeWithTokenRefresh(HttpCall call, String systemId, String appId, String secret, String appHost,
										   Map<String, String> headers) throws Exception {
		// The reply is compared as a whole string with the two messages. Only an exact match
		// triggers a refresh and a single retry, and the second reply is returned whatever it
		// says.
		String responseStr = call.execute();
		if ("access_token已过期！".equals(responseStr)
				|| "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)) {
			// force=true skips the Redis entry, and the new token overwrites both the cache and
			// the headers entry the call reads. The retry runs whatever this call returns.
			getAccessToken(systemId, appId, secret, appHost, headers, true);
			logger.info("重新获取AccessToken");
			responseStr = call.execute();
		}
		return responseStr;
	}

	@FunctionalInterface
	private interface HttpCall {
		String execute() throws Exception;
	}
}

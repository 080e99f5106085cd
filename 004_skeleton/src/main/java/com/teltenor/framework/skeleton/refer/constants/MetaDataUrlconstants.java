/*
 * Builds the base URL of the metadata refer query, and the base host, for the current request,
 * chosen by the access channel recorded in Redis. Both methods follow one rule. For a positive
 * tenant id, the channel is read from hash custom_into_channel by tenant id. "dingding_channel"
 * uses Utils.getDingDingDomain(), and "oem_channel" uses the tenant's entry in custom_base_host. A
 * blank channel retries both hashes by user id, where only "oem_channel" counts. Every other case
 * uses the configured plmc.metadata.web.serverName.
 */
package com.teltenor.framework.skeleton.refer.constants;

import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class MetaDataUrlconstants {

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;
	//公共反序列化服务获取参照的URL
	public static final String MetaData_GET_URL = "plmc-metadata-web/api/queryByRefCode?refCode=";
	@Value("${plmc.metadata.web.serverName}")
	private String   metaDataBaseUrl;

	/**
	 * 获取参照的URL
	 * @return
	 */
	public String getMetaDataBaseUrl() {
		//按接入渠道选择域名，oem客户不走钉钉
		Long tenantid = InvocationInfoProxy.getTenantid();
		if(tenantid != null && tenantid > 0) {
			String customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel",tenantid.toString());
			if ("dingding_channel".equals(customerChannel)) {
				// With custom host H, the result is H + "/" + MetaData_GET_URL. It ends in
				// "refCode=", so the caller appends the refer code.
				return Utils.getDingDingDomain() + "/"+MetaData_GET_URL;
			} else if ("oem_channel".equals(customerChannel)) {
				String customHost = (String) redisTemplate.opsForHash().get("custom_base_host",""+tenantid);
				return customHost + "/"+ MetaData_GET_URL;
			}else if(StringUtils.isBlank(customerChannel)){
				Long userId = InvocationInfoProxy.getUserid();
				customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel",""+userId);
				if ("oem_channel".equals(customerChannel)) {
					String customHost = (String) redisTemplate.opsForHash().get("custom_base_host",""+userId);
					return customHost + "/"+ MetaData_GET_URL;
				}
			}
		}
 		// Here the configured value is joined directly to MetaData_GET_URL with no "/" added,
 		// unlike in the channel branches.
 		return metaDataBaseUrl+ MetaData_GET_URL;
	}

	/**
	 * 获取hostname
	 * @return
	 */
	public String getBaseHost() {

		Long tenantid = InvocationInfoProxy.getTenantid();
		if(tenantid != null && tenantid > 0) {
			String customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel",tenantid.toString());
			if ("dingding_channel".equals(customerChannel)) {
				return Utils.getDingDingDomain() + "/";
			} else if ("oem_channel".equals(customerChannel)) {
				String customHost = (String) redisTemplate.opsForHash().get("custom_base_host",""+tenantid);
				return customHost + "/";
			}else if(StringUtils.isBlank(customerChannel)){
				Long userId = InvocationInfoProxy.getUserid();
				customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel",""+userId);
				if ("oem_channel".equals(customerChannel)) {
					String customHost = (String) redisTemplate.opsForHash().get("custom_base_host",""+userId);
					return customHost + "/";
				}
			}
		}
		// Returned as configured, with no "/" appended, unlike in the channel branches.
		return  metaDataBaseUrl;
	}
}

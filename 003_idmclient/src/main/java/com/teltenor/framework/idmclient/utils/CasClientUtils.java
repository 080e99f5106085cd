/*
 * Logs a tenant user out by expiring the tenant_token and tenant_username cookies on the response.
 * It then checks the cookie token against one regenerated from the cached user's id, login
 * timestamp and cache seed, and only on a match drops the user's cache entry and stored
 * tenant_assertion.
 */
package com.teltenor.framework.idmclient.utils;

import com.teltenor.framework.idmclient.cas.logout.entity.TenantUser;
import com.teltenor.framework.idmclient.esapi.EncryptException;
import com.teltenor.framework.idmclient.sdk.UserCacheManagerUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasClientUtils {

	private final static Logger logger = LoggerFactory.getLogger("CasClientUtils");

	/**
	 * CAS注销usertoken cookie
	 * 
	 */
	public static void destroyToken(HttpServletRequest request,HttpServletResponse response) {
		// Both values are read before the loop because the loop nulls the values of the request's
		// own Cookie objects.
		String tokenStr = CookieUtil.findCookieValue(request.getCookies(), "tenant_token");
		String username = CookieUtil.findCookieValue(request.getCookies(), "tenant_username");
		TenantUser user = UserCacheManagerUtils.getInstance().getUserCache("user.info.login.tenant:"+username);
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (c.getName().equals("tenant_token") || c.getName().equals("tenant_username")) {
					c.setValue(null);
					c.setMaxAge(0);// 让cookie失效
					c.setHttpOnly(true);
					c.setPath("/");
					response.addCookie(c);
				}
			}
		}
		String token = "";
		if (user != null) {
			try {
				token = TokenGenerator.genToken(user.getUserId(), user.getLoginTs(), UserCacheManagerUtils.getInstance().findSeed());
				// The match ignores case; a mismatch leaves the cache untouched even though the
				// cookies are already expired.
				if (token.equalsIgnoreCase(tokenStr)) {
					UserCacheManagerUtils.getInstance().disCacheUser(username);
					UserCacheManagerUtils.getInstance().removeSessionCacheAttribute("tenant_assertion", username);
				} 
			} catch (EncryptException e) {
				// A failure here is only logged, and the cookies are still expired.
				logger.error("Fail to delete cookie!",e);
			}
		}
	}
}

package com.teltenor.framework.idmclient.utils;

import jakarta.servlet.http.Cookie;

/**
 * Cookie 工具
 */
public class CookieUtil {

	private CookieUtil() {
	}

	/**
	 * 按名称查找 cookie 值，cookies 为 null 或未找到时返回 null
	 */
	public static String findCookieValue(Cookie[] cookies, String name) {
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// Names are compared case-sensitively, and the first matching cookie wins when names
			// repeat.
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

}

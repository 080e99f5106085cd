/*
 * Contract for deciding whether an incoming HTTP request matches a strategy's rule.
 */
package com.teltenor.framework.idmclient.utils;

import jakarta.servlet.http.HttpServletRequest;

public interface IRequestMatcherStrategy {

	public boolean matches(HttpServletRequest request);

}

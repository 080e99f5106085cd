/*
 * Binds the string-array map under the plmc.shiro.filter-chain-definitions property to one field;
 * the auth configuration reads only its "anons" entry, adding each path as an anonymous Shiro
 * chain.
 */
package com.teltenor.framework.auth;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "plmc.shiro")
public class FilterChainDefinitionsConfiguration {

    private Map<String, String[]> filterChainDefinitions = new HashMap<>();

	public Map<String, String[]> getFilterChainDefinitions() {
		return filterChainDefinitions;
	}

	public void setFilterChainDefinitions(Map<String, String[]> filterChainDefinitions) {
		this.filterChainDefinitions = filterChainDefinitions;
	}

}

package com.teltenor.framework.auth;

import com.teltenor.framework.auth.session.SessionManager;
import com.teltenor.framework.auth.session.SpringContextTools;
import com.teltenor.framework.auth.shiro.StatelessAuthcFilter;
import com.teltenor.framework.auth.shiro.StatelessDefaultSubjectFactory;
import com.teltenor.framework.auth.shiro.StatelessRealm;
import com.teltenor.framework.auth.token.DefaultTokenProcessor;
import com.teltenor.framework.auth.token.ITokenProcessor;
import com.teltenor.framework.auth.token.TokenFactory;
import com.teltenor.framework.core.util.EnvironmentTools;

import jakarta.servlet.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.mgt.DefaultWebSubjectFactory;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.MethodInvokingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.JedisPool;

/**
 * @description shiro 无状态认证配置
 */

@Configuration
@EnableConfigurationProperties(FilterChainDefinitionsConfiguration.class)
@ConfigurationProperties(prefix = "plmc.shiro")
public class PLMCAuthConfiguration {

	/**
	 * token过期时间设置（默认一小时）
	 */
	private int expr = 3600;
	
	/**
	 * Passed unchanged to each token filter built by getStatelessAuthcFilter.
	 */
	private String sysid = "plmc";
	
	/**
	 * Given raw to the Shiro filter factory, but prefixed with the base host and "portal" for the
	 * token filter when no CAS server is set.
	 */
	private String loginUrl = "/sso/login";

	private boolean enableAuth = true;

	/**
	 * session互斥
	 */
	private boolean sessionMutex = false;

	/**
	 * 过滤排除
	 */
	private String filterExcludes;

	/**
	 * cas地址
	 */
	@Value("${plmc.cas.casServer:#{null}}")
	private String portServerUrl;
	/**
	 * 前端地址
	 */
	@Value("${common.env.base-host:#{null}}")
	private String baseHost;
	/**
	 * 多租户单点
	 */
	@Value("${plmc.cas.multiDomain:#{null}}")
	private String multiDomain;

	/**
	 * Optional, so without a Jedis pool the auth session manager receives null.
	 */
	@Autowired(required = false)
	private JedisPool jedisPool;

	/**
	 * Bound by the EnableConfigurationProperties above; the null checks below still guard against
	 * it being absent.
	 */
	@Autowired(required = false)
	private FilterChainDefinitionsConfiguration filterChainDefinitionsConfig;


	@Bean("springContextTools")
	public SpringContextTools getContextUtils() {
		return new SpringContextTools();
	}

	
	/**
	 * Spring calls destroy on this manager at context shutdown; it gets the same sessionMutex flag
	 * that the plmc.shiro properties bind.
	 */
	@Bean(value = "authSessionManager", destroyMethod = "destroy")
	public SessionManager getAuthSessionManager(@Autowired(required = false) EnvironmentTools environmentTools) {
		SessionManager sessionManager = new SessionManager();
		sessionManager.setSessionJedisPool(jedisPool);
		sessionManager.setSessionMutex(sessionMutex);
		sessionManager.setEnvironmentTools(environmentTools);
		return sessionManager;
	}


	@Bean("statelessRealm")
	public StatelessRealm getStatelessRealm(SessionManager authSessionManager, @Autowired(required = false) EnvironmentTools environmentTools, @Autowired(required = false) RedisTemplate<String, Object> redisTemplate) {
		StatelessRealm statelessRealm = new StatelessRealm();
		// With caching off, Shiro does not keep authentication or authorization results in a realm
		// cache between calls.
		statelessRealm.setCachingEnabled(false);
		statelessRealm.setSessionManager(authSessionManager);
		statelessRealm.setEnvironmentTools(environmentTools);
		statelessRealm.setRedisTemplate(redisTemplate);
		return statelessRealm;
	}

	@Bean("subjectFactory")
	public DefaultWebSubjectFactory getStatelessDefaultSubjectFactory() {
		return new StatelessDefaultSubjectFactory();
	}

	/**
	 * The two processors differ only in id ("web" versus "ma") and expiry; the web one takes expr,
	 * 3600 seconds unless plmc.shiro.expr overrides it.
	 */
	@Bean("webTokenProcessor")
	public DefaultTokenProcessor getWebTokenProcessor() {
		DefaultTokenProcessor defaultTokenProcessor = new DefaultTokenProcessor();
		defaultTokenProcessor.setId("web");
		defaultTokenProcessor.setPath("/");
		defaultTokenProcessor.setExpr(expr);
		List<String> exactList = new ArrayList<>();
		exactList.add("tenantid");
		exactList.add("userId");
		exactList.add("userType");
		exactList.add("typeAlias");
		defaultTokenProcessor.setExacts(exactList);
		return defaultTokenProcessor;
	}

	@Bean("maTokenProcessor")
	public DefaultTokenProcessor getMaTokenProcessor() {
		DefaultTokenProcessor defaultTokenProcessor = new DefaultTokenProcessor();
		defaultTokenProcessor.setId("ma");
		defaultTokenProcessor.setPath("/");
		// Fixed at -1 rather than taken from expr, so the expr property does not change it.
		defaultTokenProcessor.setExpr(-1);
		List<String> exactList = new ArrayList<>();
		exactList.add("tenantid");
		exactList.add("userId");
		exactList.add("userType");
		exactList.add("typeAlias");
		defaultTokenProcessor.setExacts(exactList);
		return defaultTokenProcessor;
	}

	@Bean("tokenFactory")
	public TokenFactory getTokenFactory() {
		TokenFactory tokenFactory = new TokenFactory();
		List<ITokenProcessor> processList = new ArrayList<>();
		// Within this proxied configuration class these calls return the registered processor
		// beans rather than new copies.
		processList.add(getWebTokenProcessor());
		processList.add(getMaTokenProcessor());
		tokenFactory.setProcessors(processList);
		return tokenFactory;
	}


	@Bean("sessionManager")
	public DefaultSessionManager getDefaultSessionManager() {
		// Declared as the base type but built as the web variant; the scheduler is off, so no
		// background task checks sessions for expiry.
		DefaultSessionManager defaultSessionManager = new DefaultWebSessionManager();
		defaultSessionManager.setSessionValidationSchedulerEnabled(false);
		return defaultSessionManager;
	}


	@Bean("securityManager")
	public DefaultWebSecurityManager getDefaultWebSecurityManager(StatelessRealm statelessRealm) {
		DefaultWebSecurityManager defaultWebSecurityManager = new DefaultWebSecurityManager();
		List<Realm> realms = new ArrayList<>();
		realms.add(statelessRealm);
		defaultWebSecurityManager.setRealms(realms);
		defaultWebSecurityManager.setSubjectFactory(getStatelessDefaultSubjectFactory());
		defaultWebSecurityManager.setSessionManager(getDefaultSessionManager());
		((DefaultSessionStorageEvaluator) ((DefaultSubjectDAO) defaultWebSecurityManager.getSubjectDAO())
				.getSessionStorageEvaluator()).setSessionStorageEnabled(false);
		return defaultWebSecurityManager;
	}

	/**
	 * 实现bean的静态注入and定义
	 */
	@Bean
	public MethodInvokingBean getMethodInvokingFactoryBean(DefaultWebSecurityManager securityManager) {
		MethodInvokingBean methodInvokingFactoryBean = new MethodInvokingBean();
		// Runs once when the bean initialises, setting the static manager that SecurityUtils falls
		// back to when no manager is bound to the current thread.
		methodInvokingFactoryBean.setStaticMethod("org.apache.shiro.SecurityUtils.setSecurityManager");
		methodInvokingFactoryBean.setArguments(securityManager);
		return methodInvokingFactoryBean;
	}

	/**
	 * Not a bean, so each call builds a new filter: the registration bean and the Shiro chain each
	 * hold their own instance.
	 */
	private StatelessAuthcFilter getStatelessAuthcFilter() {
		StatelessAuthcFilter statelessAuthcFilter = new StatelessAuthcFilter();
		statelessAuthcFilter.setSysid(sysid);
		statelessAuthcFilter.setMultiDomain(multiDomain);
		// The filter gets this configuration object itself, so it can read the bound plmc.shiro
		// properties.
		statelessAuthcFilter.setPLMCAuthConfiguration(this);
		// A configured CAS server is used as both the CAS address and the login URL.
		if (StringUtils.isNotBlank(portServerUrl)) {
			statelessAuthcFilter.setCasServer(portServerUrl);
			statelessAuthcFilter.setLoginUrl(portServerUrl);
		} else {
			// The string is joined as is, so baseHost needs its trailing slash. For example, "h/"
			// gives "h/portal/sso/login"; without a base host it is "/portal/sso/login".
			statelessAuthcFilter.setLoginUrl(StringUtils.defaultIfBlank(baseHost, "/") + "portal" + loginUrl);
		}
		// This returns the tokenFactory bean, so every filter instance shares the same processors.
		statelessAuthcFilter.setTokenFactory(getTokenFactory());
		return statelessAuthcFilter;
	}
	
	/**
	 * 把识别token 的filter 初始为enabled=false, 避免其被注册为全局过滤器。
	 * 但是可以通过filtermap手动指定
	 */
	@Bean("statelessAuthcFilter")
	public FilterRegistrationBean<StatelessAuthcFilter> registrationBean() {
		// Shiro invokes this filter through the chain's "statelessAuthc" name, so the servlet
		// container does not need to register it.
		FilterRegistrationBean<StatelessAuthcFilter> registration = new FilterRegistrationBean<>(getStatelessAuthcFilter());
		registration.setEnabled(false);
		return registration;
	}


	@Bean("shiroFilter")
	public ShiroFilterFactoryBean getShiroFilterFactoryBean(DefaultWebSecurityManager securityManager) {
		ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();
		shiroFilterFactoryBean.setSecurityManager(securityManager);
        // Gets the raw loginUrl, e.g. "/sso/login", not the portal-prefixed form given to the
        // token filter.
        shiroFilterFactoryBean.setLoginUrl(loginUrl);
        
        // 配置不会被拦截的链接 顺序判断
	    Map<String, String> filterChainDefinitionMap = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order, and Shiro uses the first pattern that matches, so
		// these fixed anonymous paths take precedence over the configured ones and the catch-all.
		filterChainDefinitionMap.put("/actuator/**", "anon");
		filterChainDefinitionMap.put("/no_auth/**", "anon");
		filterChainDefinitionMap.put("/sso/noauthlogout", "anon");
	 	filterChainDefinitionMap.put("/outer/sso/validate", "anon");
	 	filterChainDefinitionMap.put("/outer/sso/clearcache", "anon");
		filterChainDefinitionMap.put("/ddsso.html", "anon");

	 	// 过滤链定义，从上向下顺序执行，一般将/**放在最为下边
		// authc:所有url都必须认证通过才可以访问; anon:所有url都都可以匿名访问
		if (enableAuth) {
			if (filterChainDefinitionsConfig != null) {
				Map<String, String[]> anonMap = filterChainDefinitionsConfig.getFilterChainDefinitions();
				// Only the "anons" key is read; other keys under filter-chain-definitions have no
				// effect here.
				String[] anons = anonMap.get("anons");
				if (anons != null && anons.length > 0) {
					for (String anon:anons) {
				 		filterChainDefinitionMap.put(anon, "anon");
				 	}
				}
			}
			// Added last so it only catches paths that no earlier pattern matched.
			filterChainDefinitionMap.put("/**", "statelessAuthc");
		} else {
			filterChainDefinitionMap.put("/**", "anon");
		}
	 	shiroFilterFactoryBean.setFilterChainDefinitionMap(filterChainDefinitionMap);
		// 注意这里调用getStatelessAuthcFilter()
	 	Map<String, Filter> filterMap = new HashMap<>();
	 	// The key must equal the chain value "statelessAuthc" used above, or Shiro cannot resolve
	 	// that filter name.
	 	filterMap.put("statelessAuthc", getStatelessAuthcFilter());
	 	shiroFilterFactoryBean.setFilters(filterMap);
        return shiroFilterFactoryBean;
	}

	/**
	 * shiro bean 生命周期处理器
	 */
	@Bean("lifecycleBeanPostProcessor")
	public static LifecycleBeanPostProcessor getLifecycleBeanPostProcessor() {
		return new LifecycleBeanPostProcessor();
	}


	public int getExpr() {
		return expr;
	}

	public void setExpr(int expr) {
		this.expr = expr;
	}

	public String getSysid() {
		return sysid;
	}

	public void setSysid(String sysid) {
		this.sysid = sysid;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public boolean isEnableAuth() {
		return enableAuth;
	}

	public void setEnableAuth(boolean enableAuth) {
		this.enableAuth = enableAuth;
	}

	public boolean isSessionMutex() {
		return sessionMutex;
	}

	public void setSessionMutex(boolean sessionMutex) {
		this.sessionMutex = sessionMutex;
	}

	public String getFilterExcludes() {
		return filterExcludes;
	}

	public void setFilterExcludes(String filterExcludes) {
		this.filterExcludes = filterExcludes;
	}
}

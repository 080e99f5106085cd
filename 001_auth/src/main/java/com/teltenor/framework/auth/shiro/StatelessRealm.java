/*
 * Shiro realm that accepts only BearerToken logins. It parses the token through TokenFactory,
 * checks its signature against the session manager's seed, then confirms the token is still the
 * user's online session. Each failure becomes an AuthenticationException. Success yields TokenInfo
 * as principal and the raw token as credential, while authorization grants no roles or
 * permissions.
 */
package com.teltenor.framework.auth.shiro;

import com.teltenor.framework.auth.session.SessionManager;
import com.teltenor.framework.auth.token.TokenFactory;
import com.teltenor.framework.auth.token.TokenInfo;
import com.teltenor.framework.core.util.EnvironmentTools;
import com.teltenor.framework.idmclient.esapi.EncryptException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 无状态 realm：校验 token 签名与在线会话，principal 为 TokenInfo
 */
public class StatelessRealm extends AuthorizingRealm {

    private SessionManager sessionManager;

    private EnvironmentTools environmentTools;

    private RedisTemplate<String, Object> redisTemplate;

    public StatelessRealm() {
        // This limits supports() to BearerToken, so other token types are never handed to this
        // realm.
        setAuthenticationTokenClass(BearerToken.class);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
        String token = ((BearerToken) authcToken).getToken();
        TokenInfo tokenInfo = TokenFactory.getTokenInfo(token);
        if (tokenInfo == null) {
            throw new AuthenticationException("无效的token");
        }
        try {
            // The signature is checked before the session lookup, so a badly signed token is
            // rejected without querying online sessions; EncryptException is wrapped so callers
            // see only AuthenticationException.
            if (!tokenInfo.getProcessor().checkToken(tokenInfo, sessionManager.findSeed())) {
                throw new AuthenticationException("token签名无效");
            }
        } catch (EncryptException e) {
            throw new AuthenticationException("token签名校验失败", e);
        }
        if (!sessionManager.validateOnlineSession(tokenInfo.getUserId(), token)) {
            throw new AuthenticationException("会话已失效");
        }
        // The stored credential is the token itself, so the default equality matcher accepts it
        // against the submitted BearerToken.
        return new SimpleAuthenticationInfo(tokenInfo, token, getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Empty info means any role or permission check on these subjects fails.
        return new SimpleAuthorizationInfo();
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setEnvironmentTools(EnvironmentTools environmentTools) {
        this.environmentTools = environmentTools;
    }

    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}

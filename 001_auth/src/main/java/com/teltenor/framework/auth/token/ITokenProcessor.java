package com.teltenor.framework.auth.token;

import com.teltenor.framework.idmclient.esapi.EncryptException;

import java.util.Map;

/**
 * token 处理器：按 exacts 取值生成带签名的 token，并校验签名
 */
public interface ITokenProcessor {

    /**
     * 处理器标识，写入 token
     */
    String getId();

    /**
     * 会话空闲过期时间（秒），小于等于 0 表示不过期
     */
    int getExpr();

    /**
     * 以种子签名生成 token
     *
     * @param values exacts 对应的值
     * @param seed   会话种子
     * @return token
     * @throws EncryptException 签名失败
     */
    String generateToken(Map<String, ?> values, String seed) throws EncryptException;

    /**
     * 以种子校验 token 签名
     *
     * @param tokenInfo 解析出的 token 信息
     * @param seed      会话种子
     * @return 签名是否有效
     * @throws EncryptException 签名失败
     */
    boolean checkToken(TokenInfo tokenInfo, String seed) throws EncryptException;
}

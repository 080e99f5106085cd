/*
 * Static helpers for CAS tokens: genSeed hex-encodes a freshly generated HMAC key, and genToken
 * hex-encodes the HMAC of "userId:loginTs" keyed by the seed, so user u at time 1 signs "u:1".
 */
package com.teltenor.framework.idmclient.utils;

import com.teltenor.framework.idmclient.esapi.EncryptException;
import com.teltenor.framework.idmclient.esapi.IEOPESAPI;

/**
 * token 种子与 token 生成
 */
public class TokenGenerator {

	private TokenGenerator() {
	}

	/**
	 * 生成新的随机种子（十六进制）
	 */
	public static String genSeed() throws EncryptException {
		// Returns a new random value on each call; callers must store it in order to verify tokens
		// later.
		return IEOPESAPI.encoder().encodeForHex(IEOPESAPI.encryptor().generateKey());
	}

	/**
	 * 以种子对用户id与登录时间做 HMAC，返回十六进制 token；相同输入得到相同 token
	 */
	public static String genToken(String userId, long loginTs, String seed) throws EncryptException {
		// The colon joins the two parts, so different user ids or login times give different
		// signed text.
		return IEOPESAPI.encoder().encodeForHex(IEOPESAPI.encryptor().hmac(userId + ":" + loginTs, seed));
	}

}

package com.teltenor.framework.idmclient.esapi;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密钥生成与 HMAC-SHA256 签名
 */
public class IEOPEncryptor {

	private static final String ALGORITHM = "HmacSHA256";

	/**
	 * 生成一个新的随机密钥
	 *
	 * @return 密钥字节
	 * @throws EncryptException 算法不可用
	 */
	public byte[] generateKey() throws EncryptException {
		try {
			// The HmacSHA256 generator's default key is 32 bytes, which is 64 hex characters after
			// encoding.
			return KeyGenerator.getInstance(ALGORITHM).generateKey().getEncoded();
		} catch (GeneralSecurityException e) {
			throw new EncryptException("Fail to generate key", e);
		}
	}

	/**
	 * 以 key 对 data 做 HMAC-SHA256
	 *
	 * @param data 数据
	 * @param key  密钥
	 * @return 摘要字节
	 * @throws EncryptException 算法不可用或密钥无效
	 */
	public byte[] hmac(String data, String key) throws EncryptException {
		try {
			// Mac instances are not thread-safe, so a new one is created for every call.
			Mac mac = Mac.getInstance(ALGORITHM);
			// The key is the UTF-8 bytes of the seed text itself, not its hex-decoded bytes. An
			// empty key makes SecretKeySpec throw IllegalArgumentException, which is why that
			// exception is caught too.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptException("Fail to sign data", e);
		}
	}

}

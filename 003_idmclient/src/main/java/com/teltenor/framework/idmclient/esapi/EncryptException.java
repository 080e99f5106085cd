/*
 * Checked exception for failed signing or key generation, carrying a message and the underlying
 * cause.
 */
package com.teltenor.framework.idmclient.esapi;

/**
 * 加解密、签名失败时抛出，包装底层 JCA 异常
 */
public class EncryptException extends Exception {

	private static final long serialVersionUID = 5166744861422853453L;

	public EncryptException(String message, Throwable cause) {
		super(message, cause);
	}

}

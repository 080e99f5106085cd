/*
 * Hex encoding and decoding through one shared, immutable HexFormat. Output is lowercase, so bytes
 * 0x0a, 0xff give "0aff". Parsing throws on odd-length or non-hex input.
 */
package com.teltenor.framework.idmclient.esapi;

import java.util.HexFormat;

/**
 * 十六进制编解码
 */
public class IEOPEncoder {

	private static final HexFormat HEX = HexFormat.of();

	/**
	 * 编码为小写十六进制
	 */
	public String encodeForHex(byte[] bytes) {
		return HEX.formatHex(bytes);
	}

	/**
	 * 十六进制解码，非法输入抛出 IllegalArgumentException
	 */
	public byte[] decodeFromHex(String hex) {
		return HEX.parseHex(hex);
	}

}

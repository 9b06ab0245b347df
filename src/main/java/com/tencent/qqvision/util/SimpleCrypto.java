/*
 * AES-encrypts bytes under a raw key, using the provider's default mode and padding for plain
 * "AES"; failures surface as exceptions.
 */
package com.tencent.qqvision.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
public class SimpleCrypto {

	public static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(clear);
	}
}

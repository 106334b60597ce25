/*
 * Encrypts and decrypts short ASCII strings with the JCE Blowfish cipher, using the ASCII bytes of
 * a string as the key.
 */
package net.calromex.ipcamera.core;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Blowfish ECB：明文为 C 字符串，以 NUL 结尾并补零到 8 字节的倍数
public class BlowFish {

	public static byte[] encipher(String text, String key) {
		byte[] plain = text.getBytes(StandardCharsets.US_ASCII);
		// Makes room for the text plus one NUL, rounded up to a multiple of 8: 8 characters give
		// (8+1+7)/8*8 = 16 bytes.
		byte[] block = new byte[(plain.length + 1 + 7) / 8 * 8];
		System.arraycopy(plain, 0, block, 0, plain.length);
		return run(Cipher.ENCRYPT_MODE, block, block.length, key);
	}

	public static byte[] decipher(byte[] data, int len, String key) {
		// Bytes beyond the last whole 8-byte block are ignored, and the text ends at the first NUL
		// or at len, whichever comes first.
		byte[] plain = run(Cipher.DECRYPT_MODE, data, data.length / 8 * 8, key);
		int end = 0;
		while (end < Math.min(len, plain.length) && plain[end] != 0) {
			end++;
		}
		byte[] text = new byte[end];
		System.arraycopy(plain, 0, text, 0, end);
		return text;
	}

	private static byte[] run(int mode, byte[] data, int len, String key) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "Blowfish"));
			return cipher.doFinal(data, 0, len);
		} catch (Exception e) {
			// Cipher failures, such as an unusable key length, are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Computes an MD5 hex digest of a string, preferring UTF-8 bytes.
 */
package com.allebex.forum.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes.
	 */
	public static String getMD5(String content) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes;
		try {
			bytes = digest.digest(content.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if UTF-8 is unsupported.
			bytes = digest.digest(content.getBytes());
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// & 0xff makes the byte unsigned, so -1 prints as "ff" and every byte gives two
			// digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

package com.allebex.forum.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtils {

	/** 中国大陆手机号：1 开头的 11 位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 文件大小的可读形式，如 512B、1.5K、2.3M
	 */
	public static String generateFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1fK", size / 1024f);
		}
		return String.format("%.1fM", size / 1024f / 1024f);
	}

	public static boolean isMobile(String mobile) {
		return !TextUtils.isEmpty(mobile) && MOBILE.matcher(mobile).matches();
	}
}

package com.allebex.forum.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtils {

	/** 中国大陆手机号：1 开头的 11 位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isMobile(String mobile) {
		return !TextUtils.isEmpty(mobile) && MOBILE.matcher(mobile).matches();
	}
}

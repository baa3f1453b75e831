/*
 * Formats file sizes and elapsed time for display, and checks mobile numbers against a fixed
 * pattern.
 */
package com.allebex.forum.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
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
			// Example: 1536 gives 1.5K; exactly 1024 already falls here as 1.0K.
			return String.format("%.1fK", size / 1024f);
		}
		return String.format("%.1fM", size / 1024f / 1024f);
	}

	public static boolean isMobile(String mobile) {
		return !TextUtils.isEmpty(mobile) && MOBILE.matcher(mobile).matches();
	}

	/**
	 * 距今多久的可读形式：刚刚、N分钟前、N小时前、N天前；30 天及以上显示日期 yyyy-MM-dd。
	 * 参数为毫秒时间戳；晚于当前时间的也显示“刚刚”。
	 */
	public static String getTimeDiff(long millis) {
		long diff = System.currentTimeMillis() - millis;
		long minute = 60 * 1000L;
		long hour = 60 * minute;
		long day = 24 * hour;
		if (diff < minute) {
			return "刚刚";
		} else if (diff < hour) {
			// Integer division rounds down. Example: 90 minutes gives 1小时前 in the next branch, and
			// 59 minutes gives 59分钟前.
			return diff / minute + "分钟前";
		} else if (diff < day) {
			return diff / hour + "小时前";
		} else if (diff < 30 * day) {
			return diff / day + "天前";
		}
		// Formatted in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
	}
}

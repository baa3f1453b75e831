/*
 * Formats millisecond timestamps given as digit strings into "yyyy-MM-dd HH:mm" text, and compares
 * two timestamps to the minute. Strings shorter than 13 characters are right-padded with zeros, so
 * values in seconds become milliseconds.
 */
package com.allebex.forum.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    public static String getTimestampString(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        } else {
            // A 10-digit value in seconds such as "1500000000" becomes "1500000000000" before
            // parsing.
            if (time.length() < 13) {
                time = fillRight(time, 13, "0");
            }
            return df.format(new Date(Long.valueOf(time)));
        }
    }
    
    public static String getTimestampNoYearString(String time) {
        if (time.length() < 13)
            time = fillRight(time, 13, "0");
        // substring(5) drops the "yyyy-" part, leaving "MM-dd HH:mm".
        return df.format(new Date(Long.valueOf(time))).substring(5);
    }

    public static boolean isCloseEnough(String d1, String d2) {
        if (d1.length() < 13) {
            d1 = fillRight(d1, 13, "0");
        }
        d1 = df.format(new Date(Long.valueOf(d1)));
        if (d2.length() < 13) {
            d2 = fillRight(d2, 13, "0");
        }
        d2 = df.format(new Date(Long.valueOf(d2)));
        // Equal when both fall in the same minute of the default time zone; seconds are ignored.
        return d1.equals(d2);
    }

    /**
     * Appends strCLen once per missing character; strings already at len or longer, and null, come
     * back unchanged.
     */
    public static String fillRight(String temp, int len, String strCLen) {
        StringBuffer sb = new StringBuffer();
        if (temp != null) {
            for (int i = 0; i < len - temp.length(); i++) {
                sb.append(strCLen);
            }
            temp += sb.toString();
        }
        return temp;
    }
    
}

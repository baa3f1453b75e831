/*
 * Checks under Robolectric that DateUtils formats a server timestamp the same whether it comes in
 * seconds or milliseconds, returns an empty string for empty or null input, and treats two
 * timestamps as close enough only when they fall in the same minute.
 */
package com.allebex.forum.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	/** Seconds since the epoch of a local time, as the server sends them (10 digits). */
	private static String seconds(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// Clearing first zeroes the milliseconds, so the result is whole seconds. The month given
		// here is 1-based and Calendar's is 0-based, so March is passed as 3 and set as 2.
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return String.valueOf(c.getTimeInMillis() / 1000);
	}

	@Test
	public void secondsAndMillisecondsFormatAlike() {
		String secs = seconds(2015, 3, 4, 5, 6, 7);
		assertEquals("2015-03-04 05:06", DateUtils.getTimestampString(secs));
		// Appending "000" gives the same instant in milliseconds (13 digits).
		assertEquals("2015-03-04 05:06", DateUtils.getTimestampString(secs + "000"));
		assertEquals("03-04 05:06", DateUtils.getTimestampNoYearString(secs));
		assertEquals("", DateUtils.getTimestampString(""));
		assertEquals("", DateUtils.getTimestampString(null));
	}

	@Test
	public void closeEnoughMeansSameMinute() {
		assertTrue(DateUtils.isCloseEnough(seconds(2015, 3, 4, 5, 6, 1), seconds(2015, 3, 4, 5, 6, 59) + "000"));
		assertFalse(DateUtils.isCloseEnough(seconds(2015, 3, 4, 5, 6, 59), seconds(2015, 3, 4, 5, 7, 0)));
	}
}

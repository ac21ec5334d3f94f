/*
 * Formats byte counts with binary units and turns millisecond values into date or clock strings
 * with SimpleDateFormat. Each method builds a new formatter on every call.
 */
package com.dortarex.mixin.clound.Util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class UnitConversion {

	/**
	 * 整数、小数单位换算
	 * 
	 * @param size
	 *            单位为B
	 * @return 转换后的单位
	 */
	public static String getConverValue(double size) {
		// Divides by 1024 until the value is below 1024 or the TB unit is reached, then rounds
		// down to two decimals. For example 1536 gives "1.50KB", 1023 gives "1023.00B" and 1048575
		// gives "1023.99KB". Negative sizes fall into the byte branch.
		String value = null;
		DecimalFormat df = new DecimalFormat("0.00");
		// 向下取整
		df.setRoundingMode(RoundingMode.FLOOR);
		double kb = size / 1024;
		if (kb < 1) {
			value = df.format(size) + "B";
		} else {
			double mb = kb / 1024;
			if (mb < 1) {
				value = df.format(kb) + "KB";
			} else {
				double gb = mb / 1024;
				if (gb < 1) {
					value = df.format(mb) + "MB";
				} else {
					double tb = gb / 1024;
					if (tb < 1) {
						value = df.format(gb) + "GB";
					} else {
						value = df.format(tb) + "TB";
					}
				}
			}
		}
		return value;
	}
	
	/***
	 * 将时间戳转换为对应时间
	 * @param seconds
	 * @return
	 */
	public static String dateCurrentToDate(long seconds, String format) {
		// The value is read as milliseconds since the epoch in the default time zone, and
		// negatives give "". A null or empty format falls back to "yyyy-MM-dd HH:mm:ss".
		String date = "";
		if (seconds < 0) {
			return date;
		}
		if (format == null || format.isEmpty()) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat formats = new SimpleDateFormat(format);
		date = formats.format(seconds);
		return date;
	}
	
	/***
	 * 将时间戳转换为对应时间
	 * @param seconds
	 * @return
	 */
	public static String msCurrentToTime(long seconds) {
		// Formatting in GMT makes the millisecond value read as a duration, so 3725000 gives
		// "01:02:05". Hours wrap at 24.
		String times = "";
		if (seconds < 0) {
			return times;
		}
		SimpleDateFormat formats = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		formats.setTimeZone(TimeZone.getTimeZone("GMT"));
		times = formats.format(seconds);
		return times;
	}
	
	/***
	 * 将时间戳转换为对应时间
	 * @param seconds
	 * @return
	 */
	public static String msCurrentToTimeMmSs(long seconds) {
		// Works like msCurrentToTime but without hours, so 3725000 gives "02:05".
		String times = "";
		if (seconds < 0) {
			return times;
		}
		SimpleDateFormat formats = new SimpleDateFormat("mm:ss", Locale.getDefault());
		formats.setTimeZone(TimeZone.getTimeZone("GMT"));
		times = formats.format(seconds);
		return times;
	}
}

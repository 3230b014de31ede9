/*
 * Formats a date with a new SimpleDateFormat for the given pattern, using the default time zone.
 */
package com.pelronor.xmpp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 按给定格式把日期转成字符串
	 */
	public static String datetimeToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}

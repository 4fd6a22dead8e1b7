/*
 * Parsing tries each pattern in turn and returns the first one that succeeds. Formatting uses the
 * last pattern, so stamps written by getCurrentDateString parse back through parseDate.
 */
package com.mivorio.dev137436.app312524;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings of feeds and playlists: parses RFC 822 (RSS) and the app's own
 * "yyyy-MM-dd HH:mm:ss" stamps; writes the current time as such a stamp.
 */
public final class DateUtils2 {
	private static final String STAMP = "yyyy-MM-dd HH:mm:ss";
	private static final String[] FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		STAMP,
	};

	private DateUtils2() {
	}

	public static String getCurrentDateString() {
		return new SimpleDateFormat(STAMP, Locale.US).format(new Date());
	}

	/** The date, or null when no known format matches. */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		for (String format : FORMATS) {
			// A new parser is made for each attempt because SimpleDateFormat instances are not
			// thread-safe. Strict mode rejects values such as month 13 instead of rolling them
			// over into the next year.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try {
				return parser.parse(s);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	/** A relative span such as "5 minutes ago". */
	public static String getRelativeDate(Date date, Date now) {
		// Minute resolution is the finest unit used, so the span is never given in seconds.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}

/*
 * Static helpers that turn byte counts, ratios, timestamps and second counts into display text.
 * The size formatters scale through ratio, which rounds to two decimals. formatDate and
 * formatDateTime fill fixed character templates from one shared static calendar, and formatClock
 * fills a buffer from its end. Several methods return a StringBuilder rather than a String.
 */
package com.selmevan.finder.util;

import android.content.Context;

import com.selmevan.finder.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class FormatUtils {
	/**
	 * Only indices 0 to 9 are read, because every index is a remainder by 10 or 6, or a quotient
	 * below 10.
	 */
	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final int[] unitStrings = { R.string.bc, R.string.dc, R.string.gc, R.string.ec, R.string.fc, R.string.sc };
	/**
	 * formatDate and formatDateTime set this calendar's time and then read its fields, so a result
	 * holds only if no other thread sets it in between. It uses the default time zone.
	 */
	private static final GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Computes a / b in hundredths, adds 5 and drops one digit to round to two decimals. For a =
	 * 1536 and b = 1024: 1536000 / 1024 = 1500, then (1500 + 5) / 10 = 150, giving 1.50. A b of
	 * zero gives 0.
	 */
	public static float ratio(long a, long b) {
		float percent = b == 0L ? 0.000000f: (float) ((a * 1000L / b + 5L) / 10L);
		return percent / 100.0f;
	}

	/**
	 * Averages ratios over count, adds offset and prints two decimals in the default locale. For
	 * example, 150 over 4 with an offset of 0 gives "37.50 %".
	 */
	public static CharSequence formatPercent(float ratios, long count, float offset) {
		float percent = count == 0L ? 0.0f : ratios / (float) count;
		String s = String.format("%.2f", Float.valueOf(percent + offset));
		return new StringBuilder().append(s).append(" %");
	}

	/**
	 * Produces "YYYY-MM-DD", keeping only the last four digits of the year. A negative value or an
	 * out-of-range field gives an empty string.
	 */
	public static CharSequence formatDate(long value) {
		if (value < 0L) return "";
		char[] digits = new char[] { '0', '0', '0', '0', '-', '0', '0', '-', '0', '0' };
		GregorianCalendar cal = calendar;
		cal.setTimeInMillis(value);

		int n = cal.get(Calendar.YEAR);
		if (n < 0) return "";
		digits[0] = hexDigits[n % 10000 / 1000];
		digits[1] = hexDigits[n % 1000 / 100];
		digits[2] = hexDigits[n % 100 / 10];
		digits[3] = hexDigits[n % 10];

		n = cal.get(Calendar.MONTH) + 1;
		if (n < 1 || n > 12) return "";
		digits[5] = hexDigits[n % 100 / 10];
		digits[6] = hexDigits[n % 10];

		n = cal.get(Calendar.DAY_OF_MONTH);
		if (n < 1 || n > 31) return "";
		digits[8] = hexDigits[n % 100 / 10];
		digits[9] = hexDigits[n % 10];
		return new String(digits, 0, digits.length);
	}

	public static CharSequence formatDateWithStyle(long value, boolean isFull) {
		int style = isFull ? DateFormat.FULL : DateFormat.LONG;
		return DateFormat.getDateInstance(style).format(Long.valueOf(value));
	}

	/**
	 * For example, 3725 splits into 1 hour, 2 minutes and 5 seconds. Each count below 2 uses the
	 * first unit string of its pair, otherwise the second. Zero seconds are dropped when hours or
	 * minutes are shown, which leaves a trailing space; a total of 0 still prints "0".
	 */
	public static CharSequence formatDuration(Context context, long seconds) {
		if (seconds < 0L) seconds = 0L;
		long s = seconds % 60L;
		seconds /= 60L;
		long min = seconds % 60L;
		seconds /= 60L;
		long h = seconds;

		StringBuilder b = new StringBuilder();

		if (h > 0L) {
			b.append(h).append(' ');
			b.append(context.getString(h < 2L ? unitStrings[0] : unitStrings[1])).append(' ');
		}
		if (min > 0L) {
			b.append(min).append(' ');
			b.append(context.getString(min < 2L ? unitStrings[2] : unitStrings[3])).append(' ');
		}
		if ((h > 0L || min > 0L) && s < 1L) {
			return b.toString();
		}

		b.append(s).append(' ').append(context.getString(s < 2L ? unitStrings[4] : unitStrings[5]));
		return b;
	}

	public static CharSequence formatRange(CharSequence prefix, int from, int to, CharSequence divider) {
		StringBuilder b = new StringBuilder();
		if (prefix != null) b.append(prefix).append(' ');
		b.append(from < 1 ? 0 : from);
		b.append(divider == null ? " " : divider);
		return b.append(to < 1 ? 0 : to);
	}

	public static CharSequence joinNonNull(CharSequence left, CharSequence right, CharSequence divider) {
		StringBuilder b = new StringBuilder();
		if (left != null) b.append(left);
		// The divider is always written, so two null sides still give a lone divider.
		if (divider == null) b.append(' ');
		else b.append(divider);
		if (right != null) b.append(right);
		return b;
	}

	/**
	 * Blank lines are skipped, and a newline follows each kept line except the one at the last
	 * index, so {"a", "b", ""} gives "a\nb\n".
	 */
	public static CharSequence joinLines(CharSequence... lines) {
		if (lines == null) return "";
		StringBuilder b = new StringBuilder();
		int n = lines.length, m = n - 1;

		for (int i = 0; i < n; i++) {
			if (StringUtils.isBlank(lines[i]) == false)
				b.append(lines[i]).append(i < m ? "\n" : "");
		}
		return b;
	}

	/**
	 * Any exception from String.format, such as one from a null or malformed format, yields an
	 * empty string.
	 */
	public static String formatSafe(String format, Object... args) {
		try {
			return String.format(format, args);
		}
		catch (Exception e) { }
		return "";
	}

	public static CharSequence formatDateTime(long value) {
		if (value < 0L) return "";
		char[] digits = new char[] { '0', '0', '0', '0', '-', '0', '0', '-', '0', '0', ' ', '0', '0', ':', '0', '0', ':', '0', '0' };
		GregorianCalendar cal = calendar;
		cal.setTimeInMillis(value);

		int n = cal.get(Calendar.YEAR);
		if (n < 0) return "";
		digits[0] = hexDigits[n % 10000 / 1000];
		digits[1] = hexDigits[n % 1000 / 100];
		digits[2] = hexDigits[n % 100 / 10];
		digits[3] = hexDigits[n % 10];

		n = cal.get(Calendar.MONTH) + 1;
		if (n < 1 || n > 12) return "";
		digits[5] = hexDigits[n % 100 / 10];
		digits[6] = hexDigits[n % 10];

		n = cal.get(Calendar.DAY_OF_MONTH);
		if (n < 1 || n > 31) return "";
		digits[8] = hexDigits[n % 100 / 10];
		digits[9] = hexDigits[n % 10];

		n = cal.get(Calendar.HOUR_OF_DAY);
		if (n < 0 || n > 24) return "";
		digits[11] = hexDigits[n % 100 / 10];
		digits[12] = hexDigits[n % 10];

		n = cal.get(Calendar.MINUTE);
		if (n < 0 || n > 60) return "";
		digits[14] = hexDigits[n % 100 / 10];
		digits[15] = hexDigits[n % 10];

		n = cal.get(Calendar.SECOND);
		if (n < 0 || n > 60) return "";
		digits[17] = hexDigits[n % 100 / 10];
		digits[18] = hexDigits[n % 10];
		return new String(digits, 0, digits.length);
	}

	/**
	 * Below 1024 it prints the raw count with " B". Otherwise it prints the grouped byte count and
	 * the scaled value separated by three spaces, in the order showSizeFirst picks; with false,
	 * 1536 gives "1.50 KB   1,536 B".
	 */
	public static CharSequence formatSize(long value, boolean showSizeFirst) {
		if (value < 1024L) return new StringBuilder().append(value).append(" B");

		if (showSizeFirst)
			if (value < 1048576L) return String.format("%1$,d B   %2$.2f KB", Long.valueOf(value), Float.valueOf(ratio(value, 1024L)));
			else if (value < 1073741824L) return String.format("%1$,d B   %2$.2f MB", Long.valueOf(value), Float.valueOf(ratio(value, 1048576L)));
			else if (value < 1099511627776L) return String.format("%1$,d B   %2$.2f GB", Long.valueOf(value), Float.valueOf(ratio(value, 1073741824L)));
			else return String.format("%1$,d B   %2$.2f TB", Long.valueOf(value), Float.valueOf(ratio(value, 1099511627776L)));
		if (value < 1048576L) return String.format("%1$.2f KB   %2$,d B", Float.valueOf(ratio(value, 1024L)), Long.valueOf(value));
		else if (value < 1073741824L) return String.format("%1$.2f MB   %2$,d B", Float.valueOf(ratio(value, 1048576L)), Long.valueOf(value));
		else if (value < 1099511627776L) return String.format("%1$.2f GB   %2$,d B", Float.valueOf(ratio(value, 1073741824L)), Long.valueOf(value));
		else return String.format("%1$.2f TB   %2$,d B", Float.valueOf(ratio(value, 1099511627776L)), Long.valueOf(value));
	}

	/**
	 * Treats value as seconds and writes digits right to left, alternating remainders by 10 and 6.
	 * For example, 3725 gives "01:02:05". Values below 1 give all zeros, and values above 3599999
	 * are capped at the "999:59:59" that 3599999 itself produces.
	 */
	public static CharSequence formatClock(long value) {
		if (value < 1L) return "00:00:00";
		else if (value > 3599999L) return "999:59:59";

		char[] digits = new char[32];

		digits[31] = hexDigits[(int) (value % 10L)];
		value /= 10L;

		digits[30] = hexDigits[(int) (value % 6L)];
		value /= 6L;

		digits[29] = ':';
		digits[28] = hexDigits[(int) (value % 10L)];
		value /= 10L;

		digits[27] = hexDigits[(int) (value % 6L)];
		value /= 6L;

		digits[26] = ':';
		digits[25] = hexDigits[(int) (value % 10L)];
		value /= 10L;
		digits[24] = hexDigits[(int) (value % 10L)];

		// Hour digits beyond the first two are prepended from index 23 downwards while value stays
		// above zero.
		int i = 23;
		value /= 10L;

		while (value > 0L) {
			digits[i] = hexDigits[(int) (value % 10L)];

			value /= 10L;
			i--;
		}
		i++;

		final int length = digits.length;
		return new String(digits, i, length - i);
	}

	public static CharSequence formatBytes(long value) {
		return String.format("%,d B", Long.valueOf(value));
	}

	/**
	 * Uses the same thresholds as formatSize but shows only the scaled value.
	 */
	public static CharSequence formatSizeSimple(long value) {
		if (value < 1024L) return new StringBuilder().append(value).append(" B");
		if (value < 1048576L) return String.format("%.2f KB", Float.valueOf(ratio(value, 1024L)));
		else if (value < 1073741824L) return String.format("%.2f MB", Float.valueOf(ratio(value, 1048576L)));
		else if (value < 1099511627776L) return String.format("%.2f GB", Float.valueOf(ratio(value, 1073741824L)));
		else return String.format("%.2f TB", Float.valueOf(ratio(value, 1099511627776L)));
	}
}

package com.selmevan.finder.util;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers: emptiness tests, number and date parsing, XML attribute escaping, hex
 * conversion, keyword patterns and file-name checks; every method tolerates null input.
 */
public final class StringUtils {
	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final int patternFlags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

	/**
	 * Device names that Windows and FAT volumes do not allow as a file name, with or without an
	 * extension.
	 */
	public static final String[] reservedNames = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5",
			"COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };

	// emptiness

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(CharSequence s) {
		if (s == null) return true;
		for (int i = 0, n = s.length(); i < n; i++) {
			if (!Character.isWhitespace(s.charAt(i))) return false;
		}
		return true;
	}

	public static boolean isBlankText(CharSequence s) {
		return isBlank(s);
	}

	// numbers

	public static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		}
		catch (Exception e) { }
		return defaultValue;
	}

	public static int parseIntOr(String s, int defaultValue) {
		return parseInt(s, defaultValue);
	}

	public static int parseIntOrDefault(String s, int defaultValue) {
		return parseInt(s, defaultValue);
	}

	public static int toInt(String s, int defaultValue) {
		return parseInt(s, defaultValue);
	}

	public static long parseLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s.trim());
		}
		catch (Exception e) { }
		return defaultValue;
	}

	public static long parseLongOr(String s, long defaultValue) {
		return parseLong(s, defaultValue);
	}

	public static long parseLongOrDefault(String s, long defaultValue) {
		return parseLong(s, defaultValue);
	}

	/**
	 * Reads a date written by FormatUtils.formatDate ("yyyy-MM-dd") back to the millis of that
	 * day's start in the default time zone; empty or malformed text gives defaultValue.
	 */
	public static long parseSize(String s, long defaultValue) {
		if (s == null) return defaultValue;
		String[] parts = s.trim().split("-");
		if (parts.length != 3) return defaultValue;
		int year = parseInt(parts[0], -1), month = parseInt(parts[1], -1), day = parseInt(parts[2], -1);
		if (month < 1 || month > 12 || day < 1 || day > 31) return defaultValue;
		return toMillis(year, month - 1, day, defaultValue);
	}

	/**
	 * Same date text as parseSize, as stored by the search options dialog.
	 */
	public static long parseTimeOr(String s, long defaultValue) {
		return parseSize(s, defaultValue);
	}

	/**
	 * Millis of the start of the given day (month is 0-based, as DatePicker reports it) in the
	 * default time zone; a negative year gives defaultValue.
	 */
	public static long toMillis(int year, int month, int day, long defaultValue) {
		if (year < 0) return defaultValue;
		return new GregorianCalendar(year, month, day).getTimeInMillis();
	}

	// xml attribute values

	public static String escapeXml(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	public static String unescapeXml(String s) {
		if (s == null || s.indexOf('&') < 0) return s;
		// &amp; goes last so that an escaped entity such as "&amp;lt;" stays "&lt;".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	// hex and bytes

	public static String toHex(byte[] data) {
		if (data == null) return "";
		char[] chars = new char[data.length * 2];
		for (int i = 0, j = 0; i < data.length; i++) {
			chars[j++] = hexDigits[(data[i] >> 4) & 15];
			chars[j++] = hexDigits[data[i] & 15];
		}
		return new String(chars);
	}

	public static String bytesToHex(byte[] data) {
		return toHex(data);
	}

	public static CharSequence formatDigest(byte[] data) {
		return toHex(data);
	}

	/**
	 * Reverses toHex; null, odd-length or non-hex text gives null.
	 */
	public static byte[] fromHex(String s) {
		if (s == null || s.length() % 2 != 0) return null;
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) return null;
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}

	/**
	 * Eight hex digits at least, as a CRC32 value is usually shown.
	 */
	public static String longToHex(long value) {
		String s = Long.toHexString(value).toUpperCase();
		return s.length() >= 8 ? s : "00000000".substring(s.length()) + s;
	}

	/**
	 * One line of a hex dump: count bytes from offset, each as two digits followed by a space.
	 */
	public static String toHexLine(byte[] data, int offset, int count) {
		if (data == null || count <= 0) return "";
		StringBuilder b = new StringBuilder(count * 3);
		for (int i = offset, e = Math.min(data.length, offset + count); i < e; i++) {
			b.append(hexDigits[(data[i] >> 4) & 15]).append(hexDigits[data[i] & 15]).append(' ');
		}
		return b.toString();
	}

	/**
	 * Writes each byte as three chars, two upper-case hex digits and a space ("FF D8 FF "), the
	 * form of the signatures MediaFilter compares with.
	 */
	public static char[] bytesToChars(byte[] data, int offset, int count) {
		char[] chars = new char[count * 3];
		for (int i = 0, j = 0; i < count; i++) {
			byte v = data[offset + i];
			chars[j++] = hexDigits[(v >> 4) & 15];
			chars[j++] = hexDigits[v & 15];
			chars[j++] = ' ';
		}
		return chars;
	}

	/**
	 * Printable ASCII bytes as they are; every other byte shows as '.'.
	 */
	public static String decodeAscii(byte[] data, int offset, int count) {
		if (data == null || count <= 0) return "";
		char[] chars = new char[count];
		for (int i = 0; i < count; i++) {
			int v = data[offset + i] & 255;
			chars[i] = v >= 32 && v < 127 ? (char) v : '.';
		}
		return new String(chars);
	}

	/**
	 * 0 to 9 for a decimal digit, 0 for any other char.
	 */
	public static int digitValue(char c) {
		return c >= '0' && c <= '9' ? c - '0' : 0;
	}

	// keyword patterns

	/**
	 * Compiles a regex; null text or a bad regex gives null.
	 */
	public static Pattern compilePattern(String regex, boolean caseSensitive) {
		if (regex == null) return null;
		try {
			return Pattern.compile(regex, caseSensitive ? 0 : patternFlags);
		}
		catch (Exception e) { }
		return null;
	}

	/**
	 * The text as a regex (quoted first when literal), case-insensitive unless caseSensitive; null
	 * when it is empty or does not compile.
	 */
	public static Pattern compilePattern(String text, boolean caseSensitive, boolean literal) {
		return isEmpty(text) ? null : compilePattern(literal ? Pattern.quote(text) : text, caseSensitive);
	}

	/**
	 * The keyword as literal text, case-insensitive unless caseSensitive: the plain search.
	 */
	public static Pattern compilePartialPattern(String keyword, boolean caseSensitive) {
		return compilePattern(keyword, caseSensitive, true);
	}

	/**
	 * The keyword as a regex, or null when it is not a regex search.
	 */
	public static Pattern compileWholePattern(String keyword, boolean regex, boolean caseSensitive) {
		return regex ? compilePattern(keyword, caseSensitive, false) : null;
	}

	/**
	 * Tests the file name, or its whole path when filePath is set, against the keyword: the regex
	 * in a regex search, else the literal text. An empty keyword accepts everything.
	 */
	public static boolean matches(String dirName, String fileName, String keyword, String keywordLower, Pattern partial,
			Pattern whole, boolean filePath, boolean regex, boolean caseSensitive) {
		if (isEmpty(keyword)) return true;
		if (fileName == null) return false;
		String text = filePath && dirName != null ? (dirName.endsWith("/") ? dirName : dirName + "/") + fileName : fileName;
		Pattern pattern = regex ? whole : partial;
		return pattern != null && pattern.matcher(text).find();
	}

	/**
	 * Records the first match of the keyword in content as spans[0] (start) and spans[1] (end);
	 * both are -1 when nothing matches.
	 */
	public static void findMatches(String content, int[] spans, String keyword, String keywordLower, Pattern partial,
			Pattern whole, boolean regex, boolean caseSensitive) {
		spans[0] = -1;
		spans[1] = -1;
		if (content == null || isEmpty(keyword)) return;
		Pattern pattern = regex ? whole : partial;
		Matcher m = pattern == null ? null : pattern.matcher(content);
		if (m != null && m.find()) {
			spans[0] = m.start();
			spans[1] = m.end();
		}
	}

	/**
	 * Turns a name segment with '*' and '?' wildcards into a regex; anchored makes it match the
	 * whole text. Null or empty keys give null.
	 */
	public static CharSequence normalizeKey(CharSequence key, boolean anchored) {
		if (isEmpty(key)) return null;
		StringBuilder b = new StringBuilder(key.length() + 8);
		if (anchored) b.append('^');
		for (int i = 0, n = key.length(); i < n; i++) {
			char c = key.charAt(i);
			if (c == '*') b.append(".*");
			else if (c == '?') b.append('.');
			else if (Character.isLetterOrDigit(c) || c == '_') b.append(c);
			else b.append('\\').append(c);
		}
		if (anchored) b.append('$');
		return b;
	}

	/**
	 * Collapses runs of '*' in a name segment, so "**" counts as "*"; empty segments give null.
	 */
	public static CharSequence cleanSegment(CharSequence input) {
		if (isEmpty(input)) return null;
		StringBuilder b = new StringBuilder(input.length());
		for (int i = 0, n = input.length(); i < n; i++) {
			char c = input.charAt(i);
			if (c == '*' && b.length() > 0 && b.charAt(b.length() - 1) == '*') continue;
			b.append(c);
		}
		return b;
	}

	// names and paths

	public static int lastIndexOf(String s, char c) {
		return s == null ? -1 : s.lastIndexOf(c);
	}

	public static int lastIndexOfChar(String s, char c) {
		return lastIndexOf(s, c);
	}

	/**
	 * Removes every occurrence of c.
	 */
	public static String replaceChar(String s, char c) {
		if (s == null || s.indexOf(c) < 0) return s;
		return s.replace(String.valueOf(c), "");
	}

	/**
	 * A path read back from a saved file: control characters removed, surrounding spaces trimmed.
	 */
	public static String clean(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			if (!Character.isISOControl(c)) b.append(c);
		}
		return b.toString().trim();
	}

	/**
	 * True when the name, or its part before the first dot, is a reserved device name (any case).
	 */
	public static boolean isReservedName(String name) {
		if (name == null) return false;
		int dot = name.indexOf('.');
		String base = (dot < 0 ? name : name.substring(0, dot)).trim();
		for (String reserved : reservedNames) {
			if (reserved.equalsIgnoreCase(base)) return true;
		}
		return false;
	}

	/**
	 * Characters a file name may not hold on FAT and Windows volumes: control characters and
	 * \ / : * ? " < > |.
	 */
	public static boolean isInvalidNameChar(char c) {
		return c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0;
	}
}

package com.selmevan.finder.util;

/**
 * Base-name helpers for the numbered-series scan (MediaTypeSearchTask).
 */
public final class Names {

	/** Case-insensitive equality of two base names; a null is never equal to anything. */
	public static boolean same(String name1, String name2) {
		return name1 != null && name2 != null && name1.equalsIgnoreCase(name2);
	}

	/** The label of a group, taken from the base name its files share. */
	public static String title(String baseName) {
		return baseName == null ? null : baseName.trim();
	}
}

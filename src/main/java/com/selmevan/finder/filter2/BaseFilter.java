/*
 * Abstract base for the filters that carry an int category in the public type field, which
 * TypeFilter sets from its constructor argument.
 */
package com.selmevan.finder.filter2;

public abstract class BaseFilter {
	public int type;

	public abstract void findSpans(String content, int[] spans);

	public abstract boolean isTextSearch();

	public abstract boolean acceptsGroup(long offset, String family, int totalMatches);

	public abstract boolean accepts(String lowerName, String pathCheck, long fileSize, long fileDate, boolean isDirectory);

	public abstract boolean checksMatches();

	public abstract boolean matchesFilePath();
}

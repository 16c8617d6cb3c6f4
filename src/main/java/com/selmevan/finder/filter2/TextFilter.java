/*
 * Matches entries by a trimmed keyword against the name, or the path when filePath is set,
 * delegating to StringUtils with patterns compiled once in the constructor; it reports type 6 and
 * a text search.
 */
package com.selmevan.finder.filter2;

import com.selmevan.finder.util.StringUtils;

import java.util.regex.Pattern;

public final class TextFilter extends TypeFilter {
	private final String keyword;
	private final boolean filePath;
	private final boolean regex;
	private final boolean caseSensitive;
	private final boolean checkMatches;
	private final String keywordLower;
	private final Pattern kpatternPartial;
	private final Pattern kpatternWhole;

	public TextFilter(String searchText, boolean filePath, boolean regexMode, boolean caseSensitive, boolean checkMatches) {
		super(6);

		// The keyword is trimmed before the lowercase copy and both patterns are built from it, so
		// surrounding spaces in searchText never take part in matching.
		this.keyword = searchText == null ? null : searchText.trim();
		this.filePath = filePath;
		this.regex = regexMode;
		this.caseSensitive = caseSensitive;
		this.checkMatches = checkMatches;
		this.keywordLower = this.keyword != null ? this.keyword.toLowerCase() : null;
		this.kpatternPartial = StringUtils.compilePartialPattern(this.keyword, caseSensitive);
		this.kpatternWhole = StringUtils.compileWholePattern(this.keyword, regexMode, caseSensitive);
	}

	@Override
	public final boolean accepts(String pathCheck, String fileName, long fileSize, long fileDate, boolean isDirectory) {
		// Size, date and the directory flag are ignored; only the text match decides.
		return StringUtils.matches(pathCheck, fileName, this.keyword, this.keywordLower, this.kpatternPartial,
				this.kpatternWhole, this.filePath, this.regex, this.caseSensitive);
	}

	@Override
	public final void findSpans(String content, int[] spans) {
		if (StringUtils.isEmpty(content))
			return;
		// Content that is empty, or a spans array that is null or shorter than two slots, leaves
		// spans untouched.
		if (spans == null || spans.length < 2)
			return;
		StringUtils.findMatches(content, spans, this.keyword, this.keywordLower, this.kpatternPartial, this.kpatternWhole,
				this.regex, this.caseSensitive);
	}

	@Override
	public final boolean matchesFilePath() {
		return this.filePath;
	}

	@Override
	public final boolean checksMatches() {
		return this.checkMatches;
	}

	@Override
	public final boolean isTextSearch() {
		return true;
	}
}

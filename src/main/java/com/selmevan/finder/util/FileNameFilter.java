/*
 * Decides whether a file name passes an include list and an exclude list of extensions. configure
 * clears all state, then runs parsePattern over the include string and then the exclude string,
 * and buildPatterns merges the two segment maps into regexes. parsePattern also fills hashedNames
 * with one hash per plain segment. accepts tests a name by regex on its extension when any
 * wildcard was seen, and by hash lookup otherwise. Both paths fall back to the caller's typeHashes
 * rules when the lists say nothing about the name.
 */
package com.selmevan.finder.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class FileNameFilter {
	public Pattern includePattern;
	public Pattern excludePattern;
	/**
	 * Set by any '*' or '?' in either list; it switches accepts to the regex path.
	 */
	public boolean hasWildcards;
	/**
	 * Set only when '*' was the sole include key (see buildPatterns); it lets names pass that no
	 * rule covers.
	 */
	public boolean acceptAll;
	public boolean matchAllNames;

	/**
	 * Maps an extension hash to TRUE for include or FALSE for exclude. Excludes are parsed after
	 * includes, so a hash found in both lists ends up FALSE.
	 */
	public final HashMap<Integer, Boolean> hashedNames = new HashMap<Integer, Boolean>();

	/**
	 * A segment is a run of letters, digits, '_', '-', '*' or '?', and any other character
	 * separates segments. For example, "txt, JPG" gives the segments txt and jpg: their hashes go
	 * to hashedNames and their lower-cased text goes to wildcards.
	 */
	private final void parsePattern(String pattern, boolean isInclude, HashMap<String, Boolean> wildcards) {
		if (pattern == null) return;
		int ic = 0;
		boolean seg = false, name = false;

		// Hash each segment while scanning backwards; wildcards are only flagged here.
		for (int i = pattern.length() - 1; i > -1; --i) {
			char c = pattern.charAt(i);

			if (('a' <= c && c <= 'z') || ('0' <= c && c <= '9') || c == '_' || c == '-') {
				// The hash is built from the last character to the first, so it only matches
				// FileTypes.extensionHash if that also hashes in reverse; upper case is folded into the
				// same value.
				ic = (ic * 31) + c;
				name = true;
			}
			else if ('A' <= c && c <= 'Z') {
				ic = (ic * 31) + Character.toLowerCase(c);
				name = true;
			}
			else if (c == '*' || c == '?') {
				hasWildcards = true;
				name = false;
			}
			else {
				if (seg) {
					if (name) hashedNames.put(Integer.valueOf(ic), isInclude ? Boolean.TRUE : Boolean.FALSE);
					ic = 0;
					name = false;
					seg = false;
				}
				continue;
			}

			seg = true;
		}

		if (name) hashedNames.put(Integer.valueOf(ic), isInclude ? Boolean.TRUE : Boolean.FALSE);

		// The second pass rebuilds each segment forwards and keeps its wildcards, for the regex
		// path.
		StringBuilder b = new StringBuilder();

		for (int i = 0, e = pattern.length(); i < e; ++i) {
			char c = pattern.charAt(i);

			if (('a' <= c && c <= 'z') || ('0' <= c && c <= '9') || c == '_' || c == '-') {
				b.append(c);
			}
			else if ('A' <= c && c <= 'Z') {
				b.append(Character.toLowerCase(c));
			}
			else if (c == '*' || c == '?') {
				hasWildcards = true;
				b.append(c);
			}
			else {
				if (seg) {
					addSegment(isInclude, wildcards, b);
					b.setLength(0);
					seg = false;
				}
				continue;
			}

			seg = true;
		}

		// The last segment has no separator after it, so it is flushed here.
		if (seg) addSegment(isInclude, wildcards, b);
	}

	private final void buildPatterns(HashMap<String, Boolean> includes, HashMap<String, Boolean> excludes) {
		if (includes == null || excludes == null) return;

		// '*' never goes into a regex; when it is the only include key it sets acceptAll instead.
		if (includes.containsKey("*")) {
			includes.remove("*");
			if (includes.isEmpty()) acceptAll = true;
		}
		if (excludes.containsKey("*"))
			excludes.remove("*");

		for (Map.Entry<String, Boolean> entry: excludes.entrySet()) {
			if (entry == null) continue;
			String key = entry.getKey();
			if (StringUtils.isEmpty(key)) continue;
			Boolean value = entry.getValue();
			if (value == null) continue;
			// If put returns an old value, the key was in both lists, and it is then removed so
			// that neither regex carries it.
			if (includes.put(key, value) instanceof Boolean) {
				includes.remove(key);
			}
		}

		StringBuilder m = new StringBuilder();
		StringBuilder mm = new StringBuilder();
		boolean hasM = false, hasMM = false;

		for (Map.Entry<String, Boolean> entry: includes.entrySet()) {
			if (entry == null) continue;
			String key = entry.getKey();
			if (StringUtils.isEmpty(key)) continue;
			Boolean value = entry.getValue();
			if (value == null) continue;
			if (value.booleanValue() == true) {
				CharSequence n = StringUtils.normalizeKey(key, true);
				if (n == null) continue;
				m.append(n).append('|');
				hasM = true;
			}
			else {
				CharSequence n = StringUtils.normalizeKey(key, true);
				if (n == null) continue;
				mm.append(n).append('|');
				hasMM = true;
			}
		}

		// Drops the '|' left after the last key, so "txt|jpg|" becomes "txt|jpg".
		int len = m.length() - 1;
		if (len > 0 && m.charAt(len) == '|') m.deleteCharAt(len);
		len = mm.length() - 1;
		if (len > 0 && mm.charAt(len) == '|') mm.deleteCharAt(len);

		includePattern = hasM ? StringUtils.compilePattern(m.toString(), false) : null;
		excludePattern = hasMM ? StringUtils.compilePattern(mm.toString(), false) : null;
	}

	private final void addSegment(boolean include, HashMap<String, Boolean> map, CharSequence input) {
		if (map == null || input == null) return;
		CharSequence c = StringUtils.cleanSegment(input);

		if (c == null) return;
		map.put(c.toString(), include ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Must run before accepts, because it resets every field that accepts reads. mixedMode means
	 * no type restriction, matchAllNames set, no includes and some excludes; the include list then
	 * becomes "*", so the excludes alone narrow the result.
	 */
	public final void configure(boolean onlyFolders, boolean onlyFiles, boolean onlyImages, boolean onlyVideos, boolean onlyAudio, boolean matchAllNames, String includes, String excludes) {
		this.matchAllNames = matchAllNames;
		acceptAll = false;
		hasWildcards = false;
		includePattern = null;
		excludePattern = null;
		hashedNames.clear();

		boolean isMisc = onlyFolders == false && onlyFiles == false && onlyImages == false && onlyVideos == false && onlyAudio == false;
		boolean mixedMode = isMisc && matchAllNames == true && StringUtils.isEmpty(includes) == true && StringUtils.isEmpty(excludes) == false;
		String in = mixedMode ? "*" : includes;
		HashMap<String, Boolean> wildcards = new HashMap<String, Boolean>();
		HashMap<String, Boolean> excludeWildcards = new HashMap<String, Boolean>();

		parsePattern(in, true, wildcards);
		parsePattern(excludes, false, excludeWildcards);
		buildPatterns(wildcards, excludeWildcards);
	}

	/**
	 * With wildcards, the exclude regex is tested first, so an exclude beats acceptAll and the
	 * includes. Without wildcards, an explicit hashedNames verdict wins. Failing both, acceptAll
	 * and then the typeHashes rule under the same hash decide, and a missing rule or map rejects
	 * the name.
	 */
	public final boolean accepts(String name, HashMap<Integer, HashedRule> typeHashes) {
		if (hasWildcards) {
			String ext = StorageUtils.getExtension(name, false);
			if (ext == null) return acceptAll;
			if (excludePattern != null && excludePattern.matcher(ext).find()) return false;
			if (acceptAll) return true;
			if (includePattern != null && includePattern.matcher(ext).find()) return true;

			Integer typeId = FileTypes.extensionHash(name);
			if (typeId == null) return acceptAll;
			if (typeHashes == null) return false;
			HashedRule rule = typeHashes.get(typeId);
			return rule == null ? false : rule.enabled;
		}

		Integer nameId = FileTypes.extensionHash(name);
		if (nameId == null) return acceptAll;
		Boolean match = hashedNames.get(nameId);

		if (match == null) {
			if (acceptAll) return true;
			if (typeHashes == null) return false;
			HashedRule rule = typeHashes.get(nameId);
			return rule == null ? false : rule.enabled;
		}
		return match.booleanValue();
	}
}

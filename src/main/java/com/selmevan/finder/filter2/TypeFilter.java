/*
 * Gives BaseFilter default answers for a category filter: no group acceptance, no text search, no
 * spans and no path matching, while accepts tests the file name against the category held in type.
 */
package com.selmevan.finder.filter2;

import com.selmevan.finder.util.FileTypes;

/**
 * Matches files by category type. Files of size zero never match
 * categories 1, 2, 3 and 5.
 */
public class TypeFilter extends BaseFilter {
	public TypeFilter(int categoryId) {
		this.type = categoryId;
	}

	@Override
	public boolean acceptsGroup(long offset, String family, int totalMatches) {
		return false;
	}

	@Override
	public boolean isTextSearch() {
		return false;
	}

	@Override
	public boolean checksMatches() {
		return false;
	}

	@Override
	public boolean accepts(String dirName, String fileName, long fileSize, long fileDate, boolean isDirectory) {
		// A nonzero size skips the category exclusion below; sizes of zero reach it only for the
		// other categories.
		if (fileSize != 0) {
			return FileTypes.isTypeOf(fileName, type);
		}
		if (type == 1 || type == 2 || type == 3 || type == 5) {
			return false;
		}
		return FileTypes.isTypeOf(fileName, type);
	}

	@Override
	public void findSpans(String content, int[] spans) {
		return;
	}

	@Override
	public boolean matchesFilePath() {
		return false;
	}
}

/*
 * Accepts a file only when FileTypes.isTypeOf reports its name as belonging to the category id
 * fixed at construction; size, date and directory are ignored, and no path counts as no-media.
 */
package com.selmevan.finder.filter2;

import com.selmevan.finder.util.FileTypes;

import java.io.File;

/**
 * Filters files by a simple category match with minimal overhead.
 * Accepts every directory.
 */
public final class CategoryFilter implements EntryFilter {
	private final int categoryId;

	public CategoryFilter(int categoryId) {
		this.categoryId = categoryId;
	}

	@Override
	public final boolean acceptsFile(File file, String dirName, String fileName, long fileLength, long fileModified) {
		return FileTypes.isTypeOf(fileName, this.categoryId);
	}

	@Override
	public final boolean acceptsDirectory(String dirPath) {
		return true;
	}

	@Override
	public final boolean isNoMediaPath(String dirPath) {
		return false;
	}
}

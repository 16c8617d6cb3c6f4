/*
 * Applies the hidden-name, size-range and media-extension tests to each file as the constructor
 * flags enable them, rejecting on the first test that fails, and answers the directory and
 * no-media questions from two further flags.
 */
package com.selmevan.finder.filter2;

import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.StorageUtils;

import java.io.File;

/**
 * Evaluates files against simple criteria: media extension,
 * size range, hidden file, and .nomedia directory rules.
 */
public final class FileAttributeFilter implements EntryFilter {
	private final boolean validForMedia;
	private final boolean isInFileSize;
	private final long smallerSize;
	private final long largerSize;
	private final boolean acceptHidden;
	private final boolean noHiddenDir;
	private final boolean acceptNoMedia;

	public FileAttributeFilter(boolean mediaExtensionOnly, boolean sizeFilterEnabled, long sizeStart, long sizeEnd,
			boolean allowHidden, boolean excludeHiddenDirectories, boolean excludeNoMediaDirectories) {
		this.validForMedia = mediaExtensionOnly;
		this.isInFileSize = sizeFilterEnabled;
		// The two bounds are ordered here so callers may pass them either way: sizeStart 500 and
		// sizeEnd 100 give the range 100 to 500, both ends inclusive.
		this.smallerSize = sizeStart > sizeEnd ? sizeEnd : sizeStart;
		this.largerSize = sizeStart > sizeEnd ? sizeStart : sizeEnd;
		this.acceptHidden = allowHidden;
		this.noHiddenDir = excludeHiddenDirectories;
		this.acceptNoMedia = excludeNoMediaDirectories;
	}

	@Override
	public final boolean acceptsFile(File file, String dirName, String fileName, long fileLength, long fileModified) {
		if (!this.acceptHidden && StorageUtils.isHidden(fileName)) {
			return false;
		}

		if (this.isInFileSize && (fileLength < this.smallerSize || fileLength > this.largerSize)) {
			return false;
		}

		if (this.validForMedia && !FileTypes.isEnabledForFile(fileName)) {
			return false;
		}

		return true;
	}

	@Override
	public final boolean acceptsDirectory(String dirPath) {
		if (this.noHiddenDir)
			return true;
		// Reached only when noHiddenDir is false; the directory passes unless
		// StorageUtils.isHidden reports its path as hidden.
		return !StorageUtils.isHidden(dirPath);
	}

	@Override
	public final boolean isNoMediaPath(String dirPath) {
		if (this.acceptNoMedia)
			return false;
		if (dirPath == null)
			return false;
		// Compares the last nine characters with "/.nomedia"; a path shorter than nine gives a
		// negative offset, for which String.regionMatches returns false.
		return dirPath.regionMatches(dirPath.length() - 9, "/.nomedia", 0, 9);
	}
}

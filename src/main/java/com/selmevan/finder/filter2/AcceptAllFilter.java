/*
 * Implements EntryFilter with constant answers: every file and directory is accepted, and no
 * directory path is ever reported as a no-media path.
 */
package com.selmevan.finder.filter2;

import java.io.File;

/**
 * No-op filter that accepts all files and directories.
 */
public final class AcceptAllFilter implements EntryFilter {
	@Override
	public final boolean acceptsFile(File file, String dirName, String fileName, long fileLength, long fileModified) {
		return true;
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

package com.selmevan.finder.filter2;

import java.io.File;

/**
 * Evaluates whether a file or directory passes search criteria.
 */
public interface EntryFilter {
	boolean acceptsFile(File file, String dirName, String fileName, long fileLength, long fileModified);

	/**
	 * Returning false skips the directory.
	 */
	boolean acceptsDirectory(String dirPath);

	boolean isNoMediaPath(String dirPath);
}

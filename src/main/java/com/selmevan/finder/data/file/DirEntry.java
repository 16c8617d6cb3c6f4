/*
 * Describes a directory as a SizedFile with its modified time, file and sub-directory counts, and
 * a list of child DirEntry nodes that can form a tree.
 */
package com.selmevan.finder.data.file;

import java.util.ArrayList;

public final class DirEntry extends SizedFile {

	public final long modifiedTime;
	public final int fileCount;
	public final int subDirCount;
	/**
	 * The constructor leaves this null; callers assign it.
	 */
	public ArrayList<DirEntry> children;
	
	public DirEntry(String pathName, int dirHeight, 
		long modifiedTime, int fileCount, int subDirCount) {
		super(pathName, dirHeight);
		this.modifiedTime = modifiedTime;
		this.fileCount = fileCount;
		this.subDirCount = subDirCount;
	}
}

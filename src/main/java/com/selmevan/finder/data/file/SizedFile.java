/*
 * Extends java.io.File with a digest, a size and a fixed depth. Ordering, equality and hashing all
 * use only the size, so two different paths with the same size compare as equal.
 */
package com.selmevan.finder.data.file;

import java.io.File;

public class SizedFile extends File {

	public byte[] digest;
	public long size;

	/**
	 * Set once from the constructor's dirHeight argument.
	 */
	public final int depth;
	
	public SizedFile(String pathName, int dirHeight) {
		super(pathName);
		this.depth = dirHeight;
	}
	
	public SizedFile(String parent, String child, int dirHeight) {
		super(parent, child);
		this.depth = dirHeight;
	}

	@Override
    public final int compareTo(File file) {
		// Any File that is not a SizedFile sorts before this one (the result is 1).
		if (!(file instanceof SizedFile)) return 1;
		long data = ((SizedFile) file).size;
		return (this.size > data) ? 1 : ((this.size < data) ? -1 : 0);
    }
	
	@Override
	public final boolean equals(Object obj) {
		return (obj instanceof SizedFile) && (this.size == ((SizedFile) obj).size);
	}

	@Override
	public final int hashCode() {
		// Folds the high 32 bits of size into the low 32, consistent with equals comparing size
		// alone.
		return (int) (this.size ^ (this.size >>> 32));
	}
}

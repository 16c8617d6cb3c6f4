/*
 * Orders FolderEntry objects by totalSize, smallest first; compare casts both arguments to
 * FolderEntry and passes them to compareSize.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;

import java.util.Comparator;

public final class SizeAscComparator implements Comparator {
	
	public final int compareSize(FolderEntry entry1, FolderEntry entry2) {
		if (entry1 == null || entry2 == null) return 0;
		// Uses explicit comparisons rather than subtracting, so large long sizes cannot overflow
		// an int result.
		if (entry1.totalSize > entry2.totalSize) return 1;
		if (entry1.totalSize < entry2.totalSize) return -1;
		return 0;
	}

	@Override
	public int compare(Object data1, Object data2) {
		return compareSize((FolderEntry) data1, (FolderEntry) data2);
	}
}

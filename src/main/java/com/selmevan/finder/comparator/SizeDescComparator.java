/*
 * Orders FolderEntry objects by totalSize, largest first; compare casts both arguments to
 * FolderEntry and passes them to compareSize.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;

import java.util.Comparator;

public final class SizeDescComparator implements Comparator {
	
	public final int compareSize(FolderEntry entry1, FolderEntry entry2) {
		if (entry1 == null || entry2 == null) return 0;
		// The operands are swapped relative to the ascending comparator: sizes 10 and 20 return 1,
		// putting the 20-byte entry first.
		if (entry2.totalSize > entry1.totalSize) return 1;
		if (entry2.totalSize < entry1.totalSize) return -1;
		return 0;
	}

	@Override
	public int compare(Object data1, Object data2) {
		return compareSize((FolderEntry) data1, (FolderEntry) data2);
	}
}

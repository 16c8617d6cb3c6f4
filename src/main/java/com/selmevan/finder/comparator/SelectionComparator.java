/*
 * Orders FolderEntry objects so that those with the most checked items come first. Ties are broken
 * by modified time or by name, both descending, as chosen once by the constructor flag. compare
 * casts both arguments to FolderEntry and passes them to compareItems.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;

import java.text.Collator;
import java.util.Comparator;

public final class SelectionComparator implements Comparator {

	private final boolean byModified;
	private final Collator collator;
	
	public SelectionComparator(boolean byModified) {
		this.byModified = byModified;
		this.collator = Collator.getInstance();
		this.collator.setStrength(Collator.PRIMARY);
	}
	
	public final int compareItems(FolderEntry folder1, FolderEntry folder2) {
		if (folder1 == null || folder2 == null) return 0;
		// Counts are swapped to sort descending: with checked counts 3 and 5, diff is 5 - 3 = 2,
		// so folder2 sorts before folder1.
		int diff = folder2.getCheckedCount() - folder1.getCheckedCount();
		if (diff != 0) return diff;
		// The flag is fixed at construction, so one instance always uses the same tie-breaker.
		if (this.byModified) {
			// By modified time, descending.
			if (folder2.modified > folder1.modified) return 1;
			if (folder2.modified < folder1.modified) return -1;
			return 0;
		}
		// Sort by name, descending.
		if (folder1.name == null || folder2.name == null) return 0;
		return (this.collator == null) ? 
			folder2.name.compareToIgnoreCase(folder1.name) : this.collator.compare(folder2.name, folder1.name);
	}
	
	@Override
	public int compare(Object data1, Object data2) {
		return compareItems((FolderEntry) data1, (FolderEntry) data2);
	}
}

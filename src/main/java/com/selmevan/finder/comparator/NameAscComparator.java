/*
 * Orders FolderEntry objects by name, ascending, using the default-locale Collator at PRIMARY
 * strength, so names that differ only in case or accents compare equal; compare casts both
 * arguments to FolderEntry and passes them to compareNames.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;

import java.text.Collator;
import java.util.Comparator;

public final class NameAscComparator implements Comparator {
	
	private final Collator collator;
	
	public NameAscComparator() {
		this.collator = Collator.getInstance();
		this.collator.setStrength(Collator.PRIMARY);
	}
	
	public final int compareNames(FolderEntry entry1, FolderEntry entry2) {
		// A null entry or a null name compares as equal (0) to the other side.
		if (entry1 == null || entry2 == null || 
			entry1.name == null || entry2.name == null) return 0;
		return (this.collator == null) ? 
					entry1.name.compareToIgnoreCase(entry2.name) : this.collator.compare(entry1.name, entry2.name);
	}
	
	@Override
	public int compare(Object data1, Object data2) {
		return compareNames((FolderEntry) data1, (FolderEntry) data2);
	}
}

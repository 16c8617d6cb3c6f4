/*
 * Orders FolderEntry objects by name, descending, with the same PRIMARY-strength default-locale
 * Collator and the same null handling as the ascending comparator; compare casts both arguments
 * and passes them to compareNames.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;

import java.text.Collator;
import java.util.Comparator;

public final class NameDescComparator implements Comparator {

	private final Collator collator;

	public NameDescComparator() {
		this.collator = Collator.getInstance();
		this.collator.setStrength(Collator.PRIMARY);
	}

	public final int compareNames(FolderEntry entry1, FolderEntry entry2) {
		if (entry1 == null || entry2 == null || 
			entry1.name == null || entry2.name == null) return 0;
		// The arguments are swapped to reverse the order: for names "a" and "b", the collator
		// compares "b" with "a" and returns a positive value, so "b" sorts first.
		return (this.collator == null) ? 
				entry2.name.compareToIgnoreCase(entry1.name) : this.collator.compare(entry2.name, entry1.name);
	}

	@Override
	public int compare(Object data1, Object data2) {
		return compareNames((FolderEntry) data1, (FolderEntry) data2);
	}
}

/*
 * Represents a folder as a checkable list of file entries with a name, a total size and a modified
 * value. The size comparators read totalSize, and the name and selection comparators read name,
 * modified and the checked count. The three selection hooks do nothing for this type.
 */
package com.selmevan.finder.data.file;

import com.selmevan.finder.util.FormatUtils;

public final class FolderEntry extends CheckableList {

	public String name;
	public long totalSize;
	public long modified;

	public FolderEntry(int initialCapacity, long modified, String name) {
		super(initialCapacity);
		this.modified = modified;
		this.name = name;
	}

	public final CharSequence formatLabel(boolean sharedLabelMode, boolean numericSizeMode, boolean numericPercentMode) {
		// In shared-label mode, the label is built from the modified field, formatted by
		// FormatUtils: formatBytes when numericSizeMode is set, otherwise formatSize(modified,
		// true) or formatSizeSimple, depending on numericPercentMode. Otherwise the label is the
		// name.
		if (sharedLabelMode) {
			if (numericSizeMode) return FormatUtils.formatBytes(this.modified);
			return numericPercentMode ? FormatUtils.formatSize(this.modified, true) : FormatUtils.formatSizeSimple(this.modified);
		}
		return this.name;
	}
	@Override
	public final void onItemUnchecked(FileEntry fileEntry) {}
	@Override
	public final void clearPath() {}

	@Override
	public final void saveSelection() {}
}

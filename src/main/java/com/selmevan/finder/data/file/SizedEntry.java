/*
 * Extends FileEntry with a raw size and a digest byte array. It builds a label from the size
 * field, formatted as a date-time, with the raw size put in front when it is known. Subclasses
 * pass a fixed kind through the constructors.
 */
package com.selmevan.finder.data.file;

import com.selmevan.finder.util.FormatUtils;

public class SizedEntry extends FileEntry {

	public long rawSize;
	public byte[] digest;

	/**
	 * Leaves size at its default of 0, so buildLabel returns null until size is set.
	 */
	public SizedEntry(String parentPath, int position, long rawSize, byte[] content, int kind) {
		super(parentPath, position);
		this.rawSize = rawSize;
		this.digest = content;
		this.kind = kind;
	}

	public SizedEntry(String parentPath, int position, long rawSize, byte[] content, long size, int kind) {
		super(parentPath, position);
		this.rawSize = rawSize;
		this.digest = content;
		this.size = size;
		this.kind = kind;
	}

	public CharSequence buildLabel(boolean numericMode, int color) {
		// Without a positive size value there is no label.
		if (this.size < 1L) return null;
		// Show the raw size too, when it is known.
		return (!numericMode && this.rawSize >= 0L) ? 
			new StringBuilder().append(FormatUtils.formatSizeSimple(this.rawSize)).append("  ·  ").append(FormatUtils.formatDateTime(this.size))
			: FormatUtils.formatDateTime(this.size);
	}
}

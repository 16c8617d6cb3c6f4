/*
 * Represents a search match as a SizedEntry with kind 5, carrying a package name, start and end
 * offsets, a second name, a score and a highlight flag. buildLabel is overridden to show the
 * second name and the size value formatted as a date-time.
 */
package com.selmevan.finder.data.file;

import android.text.style.ForegroundColorSpan;

import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.UiUtils;

public final class MatchEntry extends SizedEntry {

	public String packageName;
	public int startOffset;
	public int endOffset;
	public String name2;
	public int score;
	public boolean highlighted;
	
	public MatchEntry(
		String parentPath, int position, 
		long rawSize, byte[] content, long size, 
		String packageName, int startOffset, int endOffset, String name2, int score, boolean highlighted) {
		super(parentPath, position, rawSize, content, size, 5);
		this.packageName = packageName;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.name2 = name2;
		this.score = score;
		this.highlighted = highlighted;
	}

	@Override
	public final CharSequence buildLabel(boolean numericMode, int color) {
		// No label when size is below 1.
		if (this.size < 1L) return null;
		StringBuilder sb = new StringBuilder();
		// For name2 "1.2", the label reads "v1.2  ·  " followed by
		// FormatUtils.formatDateTime(size).
		sb.append('v').append(this.name2).append("  ·  ").append(FormatUtils.formatDateTime(this.size));
		// Highlighted matches are wrapped in a ForegroundColorSpan of the given color through
		// UiUtils.appendSpan.
		return this.highlighted ? 
			UiUtils.appendSpan(null, sb, new ForegroundColorSpan(color)) : sb;
	}
}

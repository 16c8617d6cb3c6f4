package com.selmevan.finder.data.entry;

/**
 * Represents a selectable range item with an optional title and summary.
 */
public final class RangeItem extends MenuItem {
	/**
	 * The minimum value of the range.
	 */
	public final long start;
	
	/**
	 * The maximum value of the range.
	 */
	public final long end;
	
	/**
	 * Creates a new range item with the specified title, summary, and range values.
	 */
	public RangeItem(CharSequence title, CharSequence summary, long start, long end) {
		// A range item has no key, icons or action, so execute() does nothing for it.
		super(0, 0, 0, title, summary, null);
		
		// Swaps reversed bounds so start <= end always holds; for example (10, 3) is stored as
		// start 3, end 10.
		if (start > end) {
			long temp = end;
			end = start;
			start = temp;
		}
		
		this.start = start;
		this.end = end;
	}
}

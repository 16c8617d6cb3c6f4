/*
 * Provides a list of FileEntry items that can be checked as a whole. The list keeps a cached
 * checked count and a partial flag. refreshState rebuilds both from the items, and setChecked and
 * toggle rebuild them while pushing a state down to every item. Subclasses supply hooks for
 * unchecking one item, clearing a path and saving the selection.
 */
package com.selmevan.finder.data.file;

import android.widget.Checkable;

import java.util.ArrayList;

public abstract class CheckableList extends ArrayList<FileEntry> implements Checkable {

	/**
	 * Cached value; it is only correct after refreshState, setChecked or toggle, and item changes
	 * made elsewhere do not update it.
	 */
	private int checkedCount = 0;
	/**
	 * Set when any item is dirty, meaning it is in an in-between state; setChecked and toggle
	 * clear it.
	 */
	public boolean partial;

	public CheckableList(int initialCapacity) {
		super(initialCapacity);
	}
	
	public abstract void onItemUnchecked(FileEntry fileEntry);
	public abstract void clearPath();
	public abstract void saveSelection();
	
	public final synchronized void refreshState() {
		int size = size();
		this.partial = false;
		this.checkedCount = 0;
		for (int i = 0; i < size; i++) {
			FileEntry fileEntry = get(i);
			// Null slots are skipped but still count in size(), so a list holding a null is never
			// fully checked.
			if (fileEntry == null) continue;
			if (fileEntry.isChecked()) this.checkedCount++;
			if (fileEntry.dirty) this.partial = true;
		}
	}

	public final synchronized int getCheckedCount() {
		return this.checkedCount;
	}
	
	@Override
	public final synchronized boolean isChecked() {
		// An empty list counts as checked, since 0 == 0.
		return this.checkedCount == size();
	}

	@Override
	public final synchronized void setChecked(boolean checked) {
		int size = size();
		this.partial = false;
		this.checkedCount = 0;
		for (int i = 0; i < size; i++) {
			FileEntry fileEntry = get(i);
			if (fileEntry == null) continue;
			fileEntry.setChecked(checked);
			if (fileEntry.isChecked()) this.checkedCount++;
		}
		if (!checked) this.checkedCount = 0;
	}

	@Override
	public final synchronized void toggle() {
		int size = size();
		// Checks every item unless all are already checked: with 2 of 5 checked, all 5 become
		// checked; with 5 of 5 checked, all are unchecked.
		boolean checked = (this.checkedCount != size);
		this.partial = false;
		this.checkedCount = 0;
		for (int i = 0; i < size; i++) {
			FileEntry fileEntry = get(i);
			if (fileEntry == null) continue;
			fileEntry.setChecked(checked);
			if (fileEntry.isChecked()) this.checkedCount++;
		}
		if (!checked) this.checkedCount = 0;
	}
}

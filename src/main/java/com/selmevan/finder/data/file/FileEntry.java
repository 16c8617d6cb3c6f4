/*
 * Represents one file by its parent path and name, with a position, kind, size and a check state.
 * The constructor splits a full path at the index StringUtils.lastIndexOf returns for '/'. Parent
 * path strings are shared through a static pool, so entries in the same folder hold one String
 * instance. Entries sort by parent path, then name, ignoring case.
 */
package com.selmevan.finder.data.file;

import android.widget.Checkable;

import com.selmevan.finder.util.StringUtils;

import java.util.HashMap;

public class FileEntry implements Checkable, Comparable {

	public String name;
	public String parentPath;
	public int position;
	/**
	 * Callers and subclasses set this; SizedEntry subclasses pass a fixed value.
	 */
	public int kind;
	public long size;
	/**
	 * Marks an in-between check state; CheckableList.refreshState reports it as partial, and
	 * setChecked and toggle clear it.
	 */
	public boolean dirty;
	
	private boolean checked;
	// Shares one String instance per parent path.
	private static final HashMap<String, String> parentPathPool = new HashMap<>();
	
	/**
	 * A null path, or one without a '/', leaves name and parentPath null and sets position to -1.
	 */
	public FileEntry(String filePath, int position) {
		if (filePath == null) {
			this.parentPath = null;
			this.name = null;
			this.position = -1;
			return;
		}
		int index = StringUtils.lastIndexOf(filePath, '/');
		if (index < 0) {
			this.parentPath = null;
			this.name = null;
			this.position = -1;
			return;
		}
		final char[] data = filePath.toCharArray();
		// The parent keeps its trailing slash: if the '/' in "/sdcard/a.txt" is at index 7,
		// parentPath is "/sdcard/" and name is "a.txt".
		final String parentPath = String.copyValueOf(data, 0, index + 1);
		String parentPathInPool = parentPathPool.get(parentPath);
		// The first entry seen for a parent stores its own string; later entries reuse it. The
		// pool is static, so it keeps every distinct parent path for the life of the class.
		if (parentPathInPool == null) {
			this.parentPath = parentPath;
			parentPathPool.put(parentPath, this.parentPath);
		} else {
			this.parentPath = parentPathInPool;
		}
		this.name = String.copyValueOf(data, index + 1, data.length - index - 1);
		this.position = position;
	}

	public final int compareByPath(FileEntry data2) {
		// Null sorts before any entry, and entries with a null parent path or name sort before
		// those without.
		if (data2 == null) return 1;
		if (this.parentPath == null) return (data2.parentPath == null) ? 0 : -1;
		if (data2.parentPath == null) return 1;
		if (this.name == null) return (data2.name == null) ? 0 : -1;
		if (data2.name == null) return 1;
		int diff = this.parentPath.compareToIgnoreCase(data2.parentPath);
		return (diff == 0) ? this.name.compareToIgnoreCase(data2.name) : diff;
	}

	@Override
	public int compareTo(Object data2) {
		return compareByPath((FileEntry) data2);
	}

	@Override
	public final synchronized boolean isChecked() {
		return this.checked;
	}

	@Override
	public final synchronized void setChecked(boolean checked) {
		this.checked = checked;
		// An explicit check or uncheck settles any in-between state.
		this.dirty = false;
	}

	@Override
	public final synchronized void toggle() {
		this.checked = !this.checked;
		this.dirty = false;
	}
}

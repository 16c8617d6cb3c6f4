/*
 * Tracks which folders are checked across a directory tree rooted at rootDir while a user browses
 * it. The list holds the current folder's entries, and pathSegments holds the folder names from
 * the root down to that folder. selections maps a folder path, built by buildPath and ending in
 * '/', to the names of its checked sub-folders. A fully checked or fully unchecked folder has no
 * entry, so its sub-folders follow the nearest ancestor that has one, or rootChecked.
 * saveSelection stores the current folder's state and then walks upward, listing each ancestor on
 * disk to recompute its entry. onItemUnchecked and clearPath drop entries under a path.
 * updateStorageSpace fills the free and total byte counts, and only at root level.
 */
package com.selmevan.finder.data.file;

import android.os.StatFs;

import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FolderList extends CheckableList {

	// Names of checked sub-folders, each mapped to "C".
	public static class Selection2 extends HashMap<String, String> {}

	// Selection data keyed by the path of the parent folder.
	public final HashMap<String, Selection2> selections;
	public final SizedFile rootDir;
	public final int maxDepth;
	/**
	 * Index i is the name of the folder i + 1 levels below rootDir; its size is the current depth.
	 */
	public final ArrayList<String> pathSegments = new ArrayList<>(2);
	/**
	 * Starts true, so with no selection data every folder counts as checked.
	 */
	public boolean rootChecked;
	public long freeBytes;
	public long totalBytes;
	public boolean dirty;

	public FolderList(int initialCapacity, SizedFile rootDir, int maxDepth) {
		super(initialCapacity);
		this.selections = new HashMap<>();
		this.rootDir = rootDir;
		this.maxDepth = maxDepth;
		this.rootChecked = true;
	}

	/**
	 * Joins rootDir, the first segmentCount segments (all of them when segmentCount is negative)
	 * and lastSegment, each followed by '/'. With root "/sdcard", segments [A, B], a count of 1
	 * and a valid last segment x, the result is "/sdcard/A/x/". Any segment rejected by
	 * StorageUtils.isInvalidName makes the whole result null. The trailing '/' makes the
	 * startsWith tests elsewhere match only a path and its descendants, so "/sdcard/A/" does not
	 * match "/sdcard/AB/".
	 */
	public final String buildPath(int segmentCount, String lastSegment) {
		if (this.rootDir == null) return null;
		StringBuilder path = new StringBuilder().append(this.rootDir.getPath()).append('/');
		for (int j = 0, len = (segmentCount > -1) ? Math.min(segmentCount, this.pathSegments.size()) : this.pathSegments.size(); 
			j < len; j++) {
			String segment = this.pathSegments.get(j);
			if (StorageUtils.isInvalidName(segment)) return null;
			path.append(segment).append('/');
		}
		return StorageUtils.isInvalidName(lastSegment) ? 
				path.toString() : path.append(lastSegment).append('/').toString();
	}
	
	@Override
	public final void onItemUnchecked(FileEntry fileEntry) {
		if (fileEntry == null || StringUtils.isEmpty(fileEntry.parentPath) || StringUtils.isEmpty(fileEntry.name)) return;
		// selectionPath is the unchecked item's own folder path under the current folder.
		String selectionPath = buildPath(this.pathSegments.size(), fileEntry.name), key;
		if (StringUtils.isEmpty(selectionPath)) return;
		// Drop the selection data of the item and of its subdirectories.
		Iterator<Map.Entry<String, Selection2>> iterator = this.selections.entrySet().iterator();
		Map.Entry<String, Selection2> entry;
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (entry == null) continue;
			key = entry.getKey();
			// The prefix test matches the item's own entry as well as all entries below it.
			if (StringUtils.isEmpty(key) || !key.startsWith(selectionPath)) continue;
			iterator.remove();
		}
		if (!fileEntry.isChecked()) this.selections.remove(selectionPath);
	}

	/**
	 * Walks from level segmentCount - 1 up to the root. At each level, the key is the folder that
	 * holds segment i, and the nearest one with stored data decides whether that segment is
	 * checked. With segments [A, B] and segmentCount 2, it first looks for "B" in root/A/'s entry,
	 * then for "A" in root/'s entry, and falls back to rootChecked.
	 */
	public final boolean isParentChecked(int segmentCount) {
		String key;
		Selection2 selection;
		for (int i = segmentCount - 1; i > -1; i--) {
			key = buildPath(i, null); // Parent entry.
			if (StringUtils.isEmpty(key)) break;
			selection = this.selections.get(key);
			// No selection data at this level: look further up.
			if (selection == null) continue;
			// The nearest parent with selection data decides.
			return selection.containsKey(this.pathSegments.get(i));
		}
		return this.rootChecked;
	}

	/**
	 * Returns true when any folder at or below the item's path has a stored, non-empty selection.
	 * Fully checked folders store no entry, so only partial selections below the item are found.
	 */
	public final boolean hasCheckedChildren(FileEntry fileEntry) {
		if (fileEntry == null || StringUtils.isEmpty(fileEntry.parentPath) || StringUtils.isEmpty(fileEntry.name)) return false;
		String selectionPath = buildPath(this.pathSegments.size(), fileEntry.name), key;
		if (StringUtils.isEmpty(selectionPath)) return false;
		Selection2 selection2;
		for (Map.Entry<String, Selection2> entry : this.selections.entrySet()) {
			if (entry == null) continue;
			key = entry.getKey();
			if (StringUtils.isEmpty(key)) continue;
			selection2 = entry.getValue();
			if (selection2 != null && key.startsWith(selectionPath) && selection2.size() > 0) return true;
		}
		return false;
	}

	@Override
	public final void clearPath() {
		String key;
		// Delete selection data from the current path specified level.
		String deletePath = buildPath(this.pathSegments.size(), null);
		if (StringUtils.isEmpty(deletePath)) return;
		Iterator<Map.Entry<String, Selection2>> iterator = this.selections.entrySet().iterator();
		Map.Entry<String, Selection2> entry;
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (entry == null) continue;
			key = entry.getKey();
			if (StringUtils.isEmpty(key) || !key.startsWith(deletePath)) continue;
			iterator.remove();
		}
		// Also clear selection data of the current path.
		if (!isChecked()) this.selections.remove(deletePath);
	}

	/**
	 * Must be called while the list holds the current folder's entries and pathSegments points to
	 * that folder. It first stores or clears the current folder's entry from its checked items. It
	 * then recomputes each ancestor's entry from the directories listed on disk, carrying the
	 * child's checked state and name upward one level at a time.
	 */
	@Override
	public final void saveSelection() {
		int itemCount = size();
		int depth = this.pathSegments.size();
		String basePath = buildPath(depth, null);
		if (StringUtils.isEmpty(basePath)) return;
		Selection2 keyItem = new Selection2();
		for (int i = 0; i < itemCount; i++) {
			FileEntry fileEntry = get(i);
			if (fileEntry == null || !fileEntry.isChecked()) continue;
			keyItem.put(fileEntry.name, "C");
		}
		// The current folder's name, used to find it among its parent's sub-folders on the next
		// level up.
		String name = new File(basePath).getName();
		int keyItemSize = keyItem.size();
		boolean checked;
		// An empty folder (0 >= 0) counts as fully checked.
		if (keyItemSize >= itemCount) {
			// Fully checked: no selection data needed.
			this.selections.remove(basePath);
			checked = true;
		} else {
			// Partial selections store the checked names; a folder with nothing checked stores
			// nothing and reports unchecked upward.
			if (keyItemSize > 0) this.selections.put(basePath, keyItem);
			else this.selections.remove(basePath);
			checked = false;
		}
		// Save the checked status of the root path.
		if (StorageUtils.isSameOrNestedPath(this.rootDir.getPath(), basePath)) this.rootChecked = checked;
		// Save folder check status from subdirectory to parent directory(upward).
		for (int i = depth - 1; i > -1; i--) {
			String path = buildPath(i, null);
			if (StringUtils.isEmpty(path)) return;
			File file = new File(path);
			String[] parts = file.list();
			// An ancestor that cannot be listed, or is empty, is skipped.
			if (parts == null || parts.length < 1) continue;
			Selection2 selection2 = this.selections.get(path);
			Selection2 parentItem = new Selection2();
			int dirCount = 0;
			if (selection2 == null) {
				// Without selection data, sub folders follow the parent's status.
				boolean parentChecked = isParentChecked(i);
				for (int j = 0; j < parts.length; j++) {
					// Only directories are counted and stored, so plain files never change a
					// folder's checked state.
					if (parts[j] == null || !new File(file, parts[j]).isDirectory()) continue;
					dirCount++;
					if (parts[j].equals(name)) {
						if (checked) parentItem.put(parts[j], "C");
					} else if (parentChecked) {
						parentItem.put(parts[j], "C");
					}
				}
			} else {
				for (int j = 0; j < parts.length; j++) {
					if (parts[j] == null || !new File(file, parts[j]).isDirectory()) continue;
					dirCount++;
					if (parts[j].equals(name)) {
						if (checked) parentItem.put(parts[j], "C");
					} else if (selection2.containsKey(parts[j])) {
						parentItem.put(parts[j], "C");
					}
				}
			}
			name = file.getName();
			int parentItemSize = parentItem.size();
			// As with the current folder, all sub-folders checked means no entry is stored and the
			// status passed up is checked.
			if (parentItemSize >= dirCount) {
				this.selections.remove(path);
				checked = true;
			} else {
				if (parentItemSize > 0) this.selections.put(path, parentItem);
				else this.selections.remove(path);
				checked = false;
			}
			if (StorageUtils.isSameOrNestedPath(this.rootDir.getPath(), path)) this.rootChecked = checked;
		}
	}

	/**
	 * Runs only at root level, where pathSegments is empty, and only if StorageUtils.createStatFs
	 * returns a StatFs.
	 */
	public final void updateStorageSpace() {
		if (this.rootDir != null && this.pathSegments.size() <= 0) {
			StatFs statFs = StorageUtils.createStatFs(this.rootDir.getPath());
			if (statFs == null) return;
			long blockSize = statFs.getBlockSize();
			// blockSize is held in a long, so both products are computed in long arithmetic and do
			// not overflow int on large volumes.
			this.freeBytes = statFs.getAvailableBlocks() * blockSize;
			this.totalBytes = statFs.getBlockCount() * blockSize;
		}
	}

	/**
	 * Sums the stored sub-folder names across all entries. Fully checked folders store no entry,
	 * so they add nothing to the total.
	 */
	public final int countSelected() {
		final int selectionCount = this.selections.size();
		if (selectionCount < 1) return 0;
		int size, checkedCount = 0;
		Iterator<Map.Entry<String, Selection2>> iterator = this.selections.entrySet().iterator();
		Map.Entry<String, Selection2> entry;
		Selection2 selection2;
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (entry == null || 
				(selection2 = entry.getValue()) == null || 
				(size = selection2.size()) < 1) continue;
			checkedCount += size;
		}
		return checkedCount;
	}
}

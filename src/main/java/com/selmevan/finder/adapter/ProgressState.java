/*
 * Holds the progress counters and flags for one long file operation (delete, rename or copy into a
 * zip) run off the UI thread while a progress dialog reads them. Each operation takes the visible
 * groups from ResultAdapter, walks their SizedEntry children, and records each file into
 * pendingPaths or failedPaths while counting processed. Batch operations, and single deletes when
 * synchronous is true, start with the sleeping reset(int), which sets total. Loops check the
 * volatile cancelled flag between items so the UI can stop them. pendingPaths later feeds
 * scanMedia, and reset() on stop clears everything including the lists.
 */
package com.selmevan.finder.adapter;

import java.util.ArrayList;

public final class ProgressState {
	/**
	 * Eagerly created single instance; every caller shares these counters and lists.
	 */
	private static final ProgressState instance = new ProgressState();
	
	/**
	 * Volatile so a change made on one thread is seen by the worker and the dialog; the int
	 * counters below are not volatile.
	 */
	public volatile boolean cancelled, finished;
	/**
	 * total is the item count given to reset, processed counts successes and failures alike, and
	 * progress is the current file's share scaled to total by the zip listener.
	 */
	public int total, processed, progress;
	public String lastPath;

	private ProgressState() { }

	public final static ProgressState getInstance() { return instance; }
	
	/**
	 * Clears the counters and sets total to max, then blocks the calling thread for 500 ms; an
	 * interrupt is swallowed. finished is cleared here and set by the tasks when their work is done;
	 * the path lists are kept.
	 */
	private final void reset(final int max) {
		cancelled = false;
		finished = false;
		total = max;
		processed = 0;
		progress = 0;
		lastPath = null;
		try {
			java.lang.Thread.sleep(500L);
		} catch (java.lang.Exception e) { }
	}
	
	/**
	 * Called by ProgressDialog on the UI thread when it stops: clears the flags, counters and
	 * path lists without sleeping.
	 */
	public final void reset() {
		cancelled = false;
		finished = false;
		total = 0;
		processed = 0;
		progress = 0;
		lastPath = null;
		clearPaths();
	}
	
	/**
	 * Counts the item, resets the per-file progress for the next one, and stores the path both as
	 * lastPath and for the media scan.
	 */
	private final void recordSuccess(final java.io.File source, final long fileSize) {
		if (source == null) return;
		processed++;
		progress = 0;
		pendingPaths.add(lastPath = source.getPath());
	}
	
	/**
	 * Queues both the new and the old path for the media scan; processed is left unchanged, so a
	 * rename does not move the counters.
	 */
	private final void recordRename(final java.io.File source, final java.io.File destination) {
		if (source == null || destination == null) return;
		pendingPaths.add(destination.getPath());
		pendingPaths.add(source.getPath());
	}
	
	private final void recordFailure(final java.io.File source, final long fileSize) {
		if (source == null) return;
		processed++;
		progress = 0;
		failedPaths.add(lastPath = source.getPath());
	}
	
	/**
	 * Passes a snapshot array of pendingPaths to MediaScannerConnection.scanFile with no MIME
	 * types and no callback; any exception is ignored.
	 */
	public final void scanMedia(final android.content.Context context) {
		try {
			final String[] paths = new String[pendingPaths.size()];
			pendingPaths.toArray(paths);
			android.media.MediaScannerConnection.scanFile(context, paths, null, null);
		} catch (java.lang.Exception e) { }
	}
	
	/**
	 * Bridges ZipExporter callbacks into this state; the exporter reads cancellation straight from
	 * the shared flag.
	 */
	final private class Listener implements com.selmevan.finder.util.ZipExporter.ExportListener {
		final public void onProgress(final long totalBytes, final long processedBytes) {
			// Multiplies before dividing so the long math keeps precision: total 10, 512 of 2048
			// bytes done gives 10*512/2048 = 2.
			progress = (int)(total * processedBytes / totalBytes);
		}
		final public void onFileDone(final java.io.File file) { }
		final public void onFileFailed(final java.io.File file) { }
		final public boolean isCancelled() { return cancelled; }
	}

	/**
	 * Returns false only when moveFile fails; a null list, bad positions, a non-SizedEntry child
	 * or an empty parent path or name all return true. No reset happens here.
	 */
	public final boolean renameItem(final int groupPos, final int childPos, final String name) {
		final java.util.ArrayList<com.selmevan.finder.data.file.FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
		if (groups == null) return true;

		if (-1 < groupPos && groupPos < groups.size()) {
			final com.selmevan.finder.data.file.FolderEntry group = groups.get(groupPos);
			if (group == null) return true;

			if (-1 < childPos && childPos < group.size()) {
				final Object obj = group.get(childPos);
				if (obj instanceof com.selmevan.finder.data.file.SizedEntry) {
					final com.selmevan.finder.data.file.SizedEntry child = (com.selmevan.finder.data.file.SizedEntry)obj;
					if (com.selmevan.finder.util.StringUtils.isEmpty(child.parentPath)
					|| com.selmevan.finder.util.StringUtils.isEmpty(child.name))
						return true;

					final java.io.File sourceFile = new java.io.File(child.parentPath, child.name);
					final java.io.File targetFile = new java.io.File(child.parentPath, name);
					final RootDocumentManager manager = RootDocumentManager.getInstance();
					if (manager.moveFile(sourceFile, targetFile)) {
						// The entry takes the target's name, so the list shows the renamed file
						// without a reload.
						child.name = targetFile.getName();
						child.size = targetFile.lastModified();
						recordRename(sourceFile, targetFile);
					} else
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * total is the group's checked count or its full child count, depending on selectedOnly. Files
	 * go through scheduleRemoval and are not removed from the group here. The result is false if
	 * any file failed; a cancel stops the loop and returns whatever was gathered so far.
	 */
	public final boolean deleteGroup(final int groupPos, final boolean selectedOnly) {
		final int total;
		final ResultAdapter adapter = ResultAdapter.getInstance();
		if (selectedOnly)
			total = adapter.getCheckedCount(groupPos);
		else
			total = adapter.getChildrenCount(groupPos);
		reset(total);
		final java.util.ArrayList<com.selmevan.finder.data.file.FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
		if (groups == null) return true;

		if (-1 < groupPos && groupPos < groups.size()) {
			final com.selmevan.finder.data.file.FolderEntry group = groups.get(groupPos);
			if (group == null) return true;

			boolean allOk = true;
			for (int x = group.size() - 1; x > -1; x--) {
				if (cancelled) break;
				final Object obj = group.get(x);
				if (obj instanceof com.selmevan.finder.data.file.SizedEntry) {
					final com.selmevan.finder.data.file.SizedEntry child = (com.selmevan.finder.data.file.SizedEntry)obj;
					if (com.selmevan.finder.util.StringUtils.isEmpty(child.parentPath)
					|| com.selmevan.finder.util.StringUtils.isEmpty(child.name))
						continue;

					if (selectedOnly && !child.isChecked()) continue;

					final java.io.File file = new java.io.File(child.parentPath, child.name);
					final RootDocumentManager manager = RootDocumentManager.getInstance();
					if (manager.scheduleRemoval(file))
						recordSuccess(file, child.rawSize);
					else {
						allOk = false;
						recordFailure(file, child.rawSize);
					}
				}
			}
			return allOk;
		} else
			return true;
	}
	
	/**
	 * total comes from the adapter's checked or total file count. Each child that passes the
	 * filters is added to one ZipExporter, and finish closes it on every exit path. Byte progress
	 * arrives through Listener.
	 */
	public final boolean copyFiles(final java.io.File target, final boolean selectedOnly, final boolean skipFailures, final boolean keepPath, final long quota) {
		final int total;
		final ResultAdapter adapter = ResultAdapter.getInstance();
		if (selectedOnly)
			total = adapter.checkedFiles;
		else
			total = adapter.totalFiles;
		reset(total);
		final java.util.ArrayList<com.selmevan.finder.data.file.FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
		if (groups == null) return true;

		// 1600 MiB, which is 1,677,721,600 bytes.
		final long kMaxShare = 1024l * 1024l * 1600l;
		final Listener listener = new Listener();
		final com.selmevan.finder.util.ZipExporter exporter = new com.selmevan.finder.util.ZipExporter(listener, target, true, true, skipFailures, keepPath);
		long remaining;
		// Clamps the byte budget to 16 MiB..1600 MiB: a quota of 0 becomes 16777216, and 4 GiB
		// becomes kMaxShare.
		if (quota < 16777216l)
			remaining = 16777216l;
		else if (quota > kMaxShare)
			remaining = kMaxShare;
		else
			remaining = quota;
		final int groupCount = groups.size();
		for (int x = 0; x < groupCount; ++x) {
			if (cancelled) {
				exporter.finish();
				return false;
			}
			final com.selmevan.finder.data.file.FolderEntry group = groups.get(x);
			if (group == null) continue;

			final int childCount = group.size();
			for (int y = 0; y < childCount; ++y) {
				if (cancelled) {
					exporter.finish();
					return false;
				}
				final Object obj = group.get(y);
				if (obj instanceof com.selmevan.finder.data.file.SizedEntry) {
					final com.selmevan.finder.data.file.SizedEntry child = (com.selmevan.finder.data.file.SizedEntry)obj;
					if (com.selmevan.finder.util.StringUtils.isEmpty(child.parentPath)
					|| com.selmevan.finder.util.StringUtils.isEmpty(child.name))
						continue;

					if (selectedOnly && !child.isChecked()) continue;

					final java.io.File file = new java.io.File(child.parentPath, child.name);

					// The size is charged only after the file was added; the file that takes the
					// budget below zero is not recorded as a success, and the break ends only the
					// current group's loop.
					if (exporter.addFile(file, child.parentPath, child.name)) {
						remaining -= child.rawSize;
						if (remaining < 0l) break;
						recordSuccess(file, child.rawSize);
					} else {
						recordFailure(file, child.rawSize);
						// Without skipFailures the first failed add finishes the exporter and
						// returns false.
						if (!skipFailures) {
							exporter.finish();
							return false;
						}
					}
				}
			}
		}
		// The overall result is whatever finish reports.
		return exporter.finish();
	}
	
	/**
	 * pendingPaths collects successful and renamed paths for scanMedia; failedPaths collects paths
	 * that could not be handled.
	 */
	public final ArrayList<String> pendingPaths = new ArrayList<String>(2), failedPaths = new ArrayList<String>(2);
	
	//for delete
	
	public final void clearPaths() {
		pendingPaths.clear();
		failedPaths.clear();
	}
	
	/**
	 * When synchronous, each checked file is renamed to a backup, deleted with deleteFileOfSize,
	 * and removed from its group only on success. Otherwise checked entries are only dropped from
	 * the list and no file is touched. A cancel breaks the outer loop but returns at once from the
	 * inner one; both give the allOk gathered so far.
	 */
	public final boolean removeItems(final boolean synchronous) {
		final int total;
		
		if (synchronous) {
			total = ResultAdapter.getInstance().checkedFiles;
			reset(total);
		}
		
		final java.util.ArrayList<com.selmevan.finder.data.file.FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
		if (groups == null) return true;

		boolean allOk = true;
		final int groupCount = groups.size();
		for (int x = 0; x < groupCount; ++x) {
			if (synchronous && cancelled) break;
			final com.selmevan.finder.data.file.FolderEntry group = groups.get(x);
			if (group == null) continue;

			// Walks downward so remove(y) shifts only entries that were already visited, and the
			// remaining indices stay valid.
			for (int y = group.size() - 1; y > -1; --y) {
				if (synchronous && cancelled) return allOk;
				final Object obj = group.get(y);
				if (obj instanceof com.selmevan.finder.data.file.SizedEntry) {
					final com.selmevan.finder.data.file.SizedEntry child = (com.selmevan.finder.data.file.SizedEntry)obj;
					if (com.selmevan.finder.util.StringUtils.isEmpty(child.parentPath)
					|| com.selmevan.finder.util.StringUtils.isEmpty(child.name))
						continue;

					if (!child.isChecked()) continue;
					
					if (synchronous) {
						final java.io.File file = new java.io.File(child.parentPath, child.name);
						final FolderBookmarks bookmarks = FolderBookmarks.getInstance();
						// Entries whose parent path has a bookmarked prefix are kept in the list
						// and not counted as processed.
						if (bookmarks.containsPrefix(child.parentPath)) continue;
						
						// The file is renamed first, and then the renamed backup is what
						// deleteFileOfSize removes, using the entry's rawSize.
						final java.io.File backup = RootDocumentManager.getInstance().renameBackup(file, child.parentPath, child.name);
						if (RootDocumentManager.getInstance().deleteFileOfSize(backup, child.rawSize)) {
							group.remove(y);
							recordSuccess(file, child.rawSize);
						} else {
							allOk = false;
							recordFailure(file, child.rawSize);
						}
					} else
						group.remove(y);
				}
			}
		}
		
		return allOk;
	}
	
	/**
	 * Single-entry form of removeItems that ignores check state. reset(1) makes total one item. It
	 * returns false only when the delete fails; cancellation, bad positions, empty names and
	 * bookmarked folders all return true with nothing changed.
	 */
	public final boolean deleteItem(final boolean synchronous, final int groupPos, final int childPos) {
		boolean allOk = true;
		if (synchronous)
			reset(1);
		
		final java.util.ArrayList<com.selmevan.finder.data.file.FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
		if (groups == null) return true;

		if (-1 < groupPos && groupPos < groups.size()) {
			final com.selmevan.finder.data.file.FolderEntry group = groups.get(groupPos);
			if (group == null) return true;

			if (-1 < childPos && childPos < group.size()) {
				if (synchronous && cancelled) return true;
				final Object obj = group.get(childPos);
				if (obj instanceof com.selmevan.finder.data.file.SizedEntry) {
					final com.selmevan.finder.data.file.SizedEntry child = (com.selmevan.finder.data.file.SizedEntry)obj;
					if (com.selmevan.finder.util.StringUtils.isEmpty(child.parentPath)
					|| com.selmevan.finder.util.StringUtils.isEmpty(child.name))
						return true;
				
					if (synchronous) {
						final java.io.File file = new java.io.File(child.parentPath, child.name);
						final FolderBookmarks bookmarks = FolderBookmarks.getInstance();
						if (!bookmarks.containsPrefix(child.parentPath)) {
							final java.io.File backup = RootDocumentManager.getInstance().renameBackup(file, child.parentPath, child.name);
							if (RootDocumentManager.getInstance().deleteFileOfSize(backup, child.rawSize)) {
								group.remove(childPos);
								recordSuccess(file, child.rawSize);
							} else {
								allOk = false;
								recordFailure(file, child.rawSize);
							}
						}
					} else
						group.remove(childPos);
				}
			}
		}
		return allOk;
	}
	
	/**
	 * Same as removeItems restricted to one group, with selectedOnly choosing between checked
	 * children and all of them. Bookmarked parents are skipped only in the synchronous pass, and
	 * backward iteration keeps indices valid across remove(x).
	 */
	public final boolean deleteChildren(final boolean synchronous, final int groupPos, final boolean selectedOnly) {
		final int total;
		
		if (synchronous) {
			final ResultAdapter adapter = ResultAdapter.getInstance();
			if (selectedOnly)
				total = adapter.getCheckedCount(groupPos);
			else
				total = adapter.getChildrenCount(groupPos);
			reset(total);
		}
		
		final java.util.ArrayList<com.selmevan.finder.data.file.FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
		if (groups == null) return true;

		boolean allOk = true;
		if (-1 < groupPos && groupPos < groups.size()) {
			final com.selmevan.finder.data.file.FolderEntry group = groups.get(groupPos);
			if (group == null) return true;

			for (int x = group.size() - 1; x > -1; x--) {
				if (synchronous && cancelled) break;
				final Object obj = group.get(x);
				if (obj instanceof com.selmevan.finder.data.file.SizedEntry) {
					final com.selmevan.finder.data.file.SizedEntry child = (com.selmevan.finder.data.file.SizedEntry)obj;
					if (com.selmevan.finder.util.StringUtils.isEmpty(child.parentPath)
					|| com.selmevan.finder.util.StringUtils.isEmpty(child.name))
						continue;

					if (selectedOnly && !child.isChecked()) continue;
					
					if (synchronous) {
						final java.io.File file = new java.io.File(child.parentPath, child.name);
						final FolderBookmarks bookmarks = FolderBookmarks.getInstance();
						if (bookmarks.containsPrefix(child.parentPath))
							continue;

						final java.io.File backup = RootDocumentManager.getInstance().renameBackup(file, child.parentPath, child.name);
						if (RootDocumentManager.getInstance().deleteFileOfSize(backup, child.rawSize)) {
							group.remove(x);
							recordSuccess(file, child.rawSize);
						} else {
							allOk = false;
							recordFailure(file, child.rawSize);
						}
					} else
						group.remove(x);
				}
			}
		}
		return allOk;
	}
	
}

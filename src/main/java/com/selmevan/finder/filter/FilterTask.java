/*
 * Base scanning task that collects matching files and groups them by folder for display. onFile
 * keeps each file the EntryFilter accepts as a SizedEntry in matches. finish sorts matches with
 * TitleArtistComparator, packs consecutive entries into FolderEntry groups and clears matches, and
 * onFinished passes groups to the activity. Subclasses replace onFile and onFinished but reuse
 * matches, groups and finish.
 */
package com.selmevan.finder.filter;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.comparator.TitleArtistComparator;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.export.FileScanner;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FilterTask extends FileScanner {

	/**
	 * Filled by onFile and emptied at the end of finish, after its entries have been moved into
	 * groups.
	 */
	protected final ArrayList<SizedEntry> matches = new ArrayList<>(2);
	protected final ArrayList<FolderEntry> groups = new ArrayList<>(128);

	/**
	 * Scratch values for the file currently in onFile, read once and passed both to the filter and
	 * to the new entry.
	 */
	private long matchLength, lastModified;

	public FilterTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters) {
		super(list, filters, false);
	}

	public FilterTask(
		final SizedFile[] roots, final EntryFilter filters, final boolean nested
	) {
		super(roots, filters, false, nested);
	}

	@Override
	protected void onFinished(final MainActivity activity, final Exception e) {
		final ViewOptions vopts =
			new ViewOptions(1, false, true, -1);

		if (activity == null)
			return;

		activity.onScanFinished(e, groups, vopts);
	}

	@Override
	protected void onFile(
		final HashMap<SizedFile,SizedFile> filter, final EntryFilter filters,
	    final SizedFile file, final String parent, final String name
	) {
		if (file == null)
			return;

		matchLength   = file.length();
		lastModified  = file.lastModified();

		if (!filters.acceptsFile(file, parent, name, matchLength, lastModified))
			return;

		matches.add(new SizedEntry(file.getPath(), file.depth, matchLength, null,
			lastModified, -1));
		AppConfig.matchCount++;
	}

	@Override
	protected void finish() {
		Collections.sort(matches, new TitleArtistComparator());

		String parent = null;
		// This starting group is never added to groups; it only gives the first size() call
		// something to count.
		FolderEntry group = new FolderEntry(1, -1L, null);
		// consecutive entries that share a parent folder form one group
		for (int i = 0, size = matches.size(); i < size; i++) {
			if (cancelled)
				return;

			final SizedEntry e = matches.get(i);
			if (e == null || StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name))
				continue;

			final String p = e.parentPath;
			// parent is null at the start, so the first valid entry opens a group. Later entries
			// join the current group unless isSameOrNestedPath rejects their parent path against
			// the one that opened it. Each group is labelled with the parent of the opening
			// entry's folder.
			if (!StorageUtils.isSameOrNestedPath(p, parent)) {
				// The group being closed is added to the scanned count; the last group is added
				// after the loop.
				AppConfig.processedCount += group.size();
				group = new FolderEntry(2, -1L, StorageUtils.getParentPath(p));
				group.add(e);
				groups.add(group);
				parent = p;
				continue;
			}

			group.add(e);
		} // for

		AppConfig.processedCount += group.size();

		// matches is cleared so the entries live on only in groups; a cancelled run returns before
		// this point and keeps them.
		matches.clear();
		System.gc();
	} // finish

}

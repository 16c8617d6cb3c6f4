/*
 * Finds files of at least 256 bytes for which ExifReader reports tags, and collects each one as a
 * SizedEntry in the inherited matches list. The finish step inherited from FilterTask turns these
 * into groups, and onFinished hands the groups to the activity.
 */
package com.selmevan.finder.filter;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.exif.ExifReader;

import java.util.ArrayList;
import java.util.HashMap;

public final class ArchiveTask extends FilterTask {

	public ArchiveTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters) {
		super(list, filters);
	}

	@Override
	protected final void onFinished(final MainActivity activity, final Exception e) {
		final ViewOptions vopts =
			new ViewOptions(1, false, false, 1);

		if (activity == null)
			return;

		activity.onScanFinished(e, groups, vopts);
	}

	@Override
	protected final void onFile(
		final HashMap<SizedFile,SizedFile> filter, final EntryFilter filters,
	    final SizedFile file, final String parent, final String name
	) {
        if (file == null)
            return;

		final long len = file.length();
        // Files under 256 bytes are skipped before anything is read from them.
        if (len < 256)
        	return;

        final String path = file.getPath();
        final ExifReader exif = new ExifReader(file, false);
        // A file counts only when hasTags returns true; files without tags add nothing to matches
        // or matchCount.
        if (!exif.hasTags())
            return;

		matches.add(new SizedEntry(path, file.depth, len,
			null, file.lastModified(), 1));
		AppConfig.matchCount++;
	}

}

/*
 * Lists files whose content FileSignature.isStaticImage does not accept, and falls back to the
 * file name when the content cannot be read. onFile adds each such file to the inherited matches
 * list, FilterTask.finish groups them, and onFinished hands the groups to the activity.
 */
package com.selmevan.finder.filter;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.FileTypes;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public final class DamagedFileTask extends FilterTask {

	public DamagedFileTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters) {
		super(list, filters);
	}

	/**
	 * Returns true for a readable file whose content isStaticImage rejects. If opening or checking
	 * throws, it returns whether FileTypes.isKnownExtension accepts the name. try-with-resources
	 * closes the RandomAccessFile in both cases.
	 */
	private final boolean isDamaged(final SizedFile file, final String name) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return !FileSignature.isStaticImage(raf);
        } catch (final Exception e) {
            // the content could not be checked, judge by the name
            return FileTypes.isKnownExtension(name);
        }
	}

	//--------------------------------------------------------------------------------------------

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

		// Only the isDamaged result decides; size is not checked.
		if (!isDamaged(file, name))
			return;

		matches.add(new SizedEntry(file.getPath(), file.depth, file.length(),
			null, file.lastModified(), 1));
		AppConfig.matchCount++;
	}

}

/*
 * Lists files whose names mix several runs of letters and digits, using a backward scan in
 * hasMixedName. Each accepted file is added to the inherited matches list, FilterTask.finish
 * groups them, and onFinished passes the groups to the activity.
 */
package com.selmevan.finder.filter;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;

import java.util.ArrayList;
import java.util.HashMap;

public final class MixedNameTask extends FilterTask {

	public MixedNameTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters) {
		super(list, filters);
	}

	/**
	 * Only name is examined; file is checked for null and nothing else. Letters are ASCII a-z and
	 * A-Z only, so any other letter acts like a separator.
	 */
	private final boolean hasMixedName(final SizedFile file, final String name) {
		if (file == null || name == null)
			return false;

		// scans backwards, counting runs of letters and runs of digits
        int i = name.length() - 1;
        char c, prev = 0;

        // alpha1 to alpha3 and digit1 to digit3 mark the first, second and third run of each kind
        // met while scanning right to left.
        boolean alpha1, alpha2, alpha3, digit1, digit2, digit3;
        alpha1 = alpha2 = alpha3 = digit1 = digit2 = digit3 = false;
        for (; i > -1; i--) {
            c = name.charAt(i);

            if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
            	// A letter in prev means this run was already counted; continue skips the prev
            	// update, so prev stays inside the run.
            	if ('a' <= prev && prev <= 'z' || 'A' <= prev && prev <= 'Z')
            		continue;

            	if (!alpha1) {
            		alpha1 = true;
            	} else {
                	if (!alpha2) {
                		alpha2 = true;
                	} else {
                		// Once three letter runs are marked, any further letter run returns true
                		// at once if two digit runs have been seen; digits follow the same rule
                		// with letters.
                		if (!alpha3) {
                			alpha3 = true;
                		} else
                			if (digit1 && digit2)
                    			return true;
                	}
                }
            } else if ('0' <= c && c <= '9') {
            	if ('0' <= prev && prev <= '9')
            		continue;

            	if (!digit1) {
            		digit1 = true;
            	} else {
                	if (!digit2) {
                		digit2 = true;
                	} else {
                		 if (!digit3) {
                			 digit3 = true;
                		 } else
                			 if (alpha1 && alpha2)
                			     return true;
                	}
                }
            } else {
            	// Any other character, such as '.', '_' or '-', clears all counts; the scan runs
            	// backwards, so (short of an early match) only the part before the first separator
            	// decides. "ab12cd34" passes, while "ab12.cd34" is judged only on "ab12" and fails.
            	alpha1 = alpha2 = alpha3 = digit1 = digit2 = digit3 = false;
            }

            prev = c;
        } // for

        // Needs two runs of each kind plus a third run of either kind. Example: ab12cd34 has two
        // letter runs and two digit runs and returns false; ab12cd34ef adds a third letter run and
        // returns true; in a1b2c3.jpg the '.' clears only the counts from jpg, so it returns true.
        return (alpha1 && alpha2 && digit1 && digit2 && (digit3 || alpha3));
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

        if (!hasMixedName(file, name))
        	return;

		matches.add(new SizedEntry(file.getPath(), file.depth, file.length(),
			null, file.lastModified(), 1));
		AppConfig.matchCount++;
	}

}

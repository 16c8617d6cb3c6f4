/*
 * Collects files whose first bytes pass FileSignature.isImageData into fileEntries, for
 * GroupingScanner to group by folder, then reports dirGroups with view code 1. Files shorter than
 * 64 bytes, or whose names FileTypes.isTypeOf matches for code 1, are dropped before any read. A
 * single 16-byte buffer is reused for every header.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.FileTypes;

import java.util.ArrayList;
import java.util.HashMap;

public final class SignatureScanner extends GroupingScanner {

    private final byte[] buffer = new byte[16];

    public SignatureScanner(ArrayList<? extends CheckableList> items,
                            EntryFilter filter) {
        super(items, filter);
    }

    @Override
    protected final void onFinished(MainActivity activity, Exception e) {
        ViewOptions viewOptions = new ViewOptions(1, false, false, 1);
        if (activity == null) return;
        activity.onScanFinished(e, dirGroups, viewOptions);
    }

    @Override
    protected final void onFile(HashMap<SizedFile, SizedFile> uniqueFilterMap,
                                EntryFilter filter, SizedFile file, String dirPath, String name) {
        if (file == null) {
            return;
        }
        long length = file.length();
        if (length < 64L) {
            return;
        } else if (FileTypes.isTypeOf(name, 1)) {
            return;
        }
        // read is the number of bytes actually filled, so the header test looks only at what was
        // read.
        int read = FileSignature.readFileInto(file, buffer);
        if (!FileSignature.isImageData(buffer, read)) {
            return;
        }
        // Type code 1 here matches the code in the isTypeOf check and in the ViewOptions.
        SizedEntry entry = new SizedEntry(file.getPath(), file.depth,
                length, null, file.lastModified(), 1);
        fileEntries.add(entry);
        AppConfig.matchCount++;
    }
}

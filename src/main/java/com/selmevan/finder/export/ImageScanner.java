/*
 * A GroupingScanner subclass that fills fileEntries from onFile and reports dirGroups with view
 * code 5 when done. Each file passes the cheap checks first: its length and the FileTypes.isTypeOf
 * test. Then comes a 16-byte header read, and only after that the costlier
 * FileSignature.loadResourceImage call using the context's resources.
 */
package com.selmevan.finder.export;

import android.content.Context;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ApkInfo;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects files of at least 8 KiB whose header passes isZipData and for which loadResourceImage
 * returns a non-empty package name.
 */
public final class ImageScanner extends GroupingScanner {

    private final byte[] buffer = new byte[16];
    /**
     * Used only to reach resources for loadResourceImage, so it must be non-null whenever a file
     * gets as far as that call.
     */
    private final Context context;

    public ImageScanner(ArrayList<? extends CheckableList> items,
                        EntryFilter filter, Context context) {
        super(items, filter);
        this.context = context;
    }

    @Override
    protected final void onFinished(MainActivity activity, Exception e) {
        ViewOptions viewOptions = new ViewOptions(1, false, false, 5);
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
        if (length < 8192L) {
            return;
        } else if (FileTypes.isTypeOf(name, 5)) {
            return;
        }
        // The shared buffer is refilled for each file, and read limits isZipData to the bytes
        // actually filled.
        int read = FileSignature.readFileInto(file, buffer);
        if (!FileSignature.isZipData(buffer, read)) {
            return;
        }
        String path = file.getPath();
        ApkInfo info = FileSignature.loadResourceImage(context.getResources(), path);
        if (info == null || StringUtils.isEmpty(info.packageName)) {
            return;
        }
        // The entry keeps the length taken before the checks, along with the file's modification
        // time.
        SizedEntry entry = new SizedEntry(path, file.depth, length, null,
                file.lastModified(), 5);
        fileEntries.add(entry);
        AppConfig.matchCount++;
    }
}

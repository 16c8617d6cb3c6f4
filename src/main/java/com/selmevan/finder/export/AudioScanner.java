/*
 * Collects files that pass two checks into the fileEntries list inherited from GroupingScanner: a
 * header test by FileSignature.isAudioData, and a MIME type starting with "audio/" as reported by
 * MediaMetadataRetriever. The base scan calls onFile once per listed file. GroupingScanner.finish
 * then groups the entries by folder, and onFinished hands dirGroups to the activity. One retriever
 * and one 16-byte header buffer are reused for every file, since onFile is only called from this
 * scanner's own scan.
 */
package com.selmevan.finder.export;

import android.media.MediaMetadataRetriever;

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

public final class AudioScanner extends GroupingScanner {

    private final byte[] buffer = new byte[16];
    private final MediaMetadataRetriever retriever =
            new MediaMetadataRetriever();

    public AudioScanner(ArrayList<? extends CheckableList> items,
                        EntryFilter filter) {
        super(items, filter);
    }

    @Override
    protected final void onFinished(MainActivity activity, Exception e) {
        ViewOptions viewOptions = new ViewOptions(1, false, false, 2);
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
        // The cheap checks come first. Files under 256 bytes, and names that FileTypes.isTypeOf
        // matches for code 2, are dropped before any bytes are read.
        if (length < 256L) {
            return;
        } else if (FileTypes.isTypeOf(name, 2)) {
            return;
        }
        // read is passed along so that isAudioData judges only the filled part of the shared
        // buffer.
        int read = FileSignature.readFileInto(file, buffer);
        if (!FileSignature.isAudioData(buffer, read)) {
            return;
        }
        String path = file.getPath();
        try {
            // Any failure here lands in the catch and skips the file instead of aborting the scan.
            // This includes a null MIME value, which makes trim throw.
            retriever.setDataSource(path);
            String mime = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (!mime.trim().startsWith("audio/")) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Type code 2 here matches the code in the isTypeOf check and in the ViewOptions built by
        // onFinished.
        SizedEntry entry = new SizedEntry(path, file.depth, length, null,
                file.lastModified(), 2);
        fileEntries.add(entry);
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        // Grouping runs first, so the retriever is released only after every onFile call is over.
        // A failing release is ignored.
        super.finish();
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }
}

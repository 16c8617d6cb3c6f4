/*
 * Finds video files and lists them through the grouping base class. onFile keeps files of at least
 * 8192 bytes that FileTypes.isTypeOf does not match for type 3, whose header passes the video
 * check and whose reported MIME type starts with video/, and adds them to fileEntries. A single
 * MediaMetadataRetriever serves every file and is released after super.finish, so no file can be
 * probed after finish.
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

/**
 * Video format finder
 */
public final class VideoFinder extends GroupingScanner {
    private final byte[] header = new byte[16];
    /**
     * Reused for each file by setting a new data source, so onFile calls must run one at a time.
     */
    private final MediaMetadataRetriever ret = new MediaMetadataRetriever();

    public VideoFinder(ArrayList<? extends CheckableList> dirs, EntryFilter filter) {
        super(dirs, filter);
    }

    @Override
    protected final void onFinished(MainActivity act, Exception ex) {
        ViewOptions opt=new ViewOptions(
            1,
            false,
            false,
            3
        );
        if(act==null) {
            return;
        }
        act.onScanFinished(ex,dirGroups,opt);
    }

    @Override
    protected final void onFile(HashMap<SizedFile,SizedFile> repeated, EntryFilter filter, SizedFile f, String dir, String name) {
        if(f==null) {
            return;
        }
        long len=f.length();
        if(len<8192) {
            return;
        }
        if(FileTypes.isTypeOf(name,3)) {
            return;
        }
        int actual=FileSignature.readFileInto(f,header);
        if(!FileSignature.isVideoData(header,actual)) {
            return;
        }
        String fs=f.getPath();
        try {
            ret.setDataSource(fs);
            // extractMetadata returns null when no MIME type is known; trim then throws, and the
            // catch below skips the file, as it does for sources that cannot be opened.
            String mime=ret.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE
            ).trim();
            if(!mime.startsWith("video/")) {
                return;
            }
        } catch(Exception e) {
            return;
        }
        SizedEntry ent=new SizedEntry(
            fs,
            f.depth,
            len,
            null,
            f.lastModified(),
            3
        );
        fileEntries.add(ent);
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        super.finish();
        try {
            // A failed release is ignored, since the results are already complete.
            ret.release();
        } catch(Exception e) {
            // empty
        }
    }
}

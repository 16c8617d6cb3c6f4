/*
 * Sorts visible result files into kinds by reading the first bytes of each file and testing them
 * with FileSignature, writing the kind into each SizedEntry. It runs as RegisteredTask 101, so
 * starting a new one cancels the one registered under that id. cancel and abort both set a flag
 * that the loops poll between files. It relies on rawSize already being filled in, for example by
 * FileSizeTask; the -1 that task gives a missing file falls below the 64-byte floor and is
 * skipped.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class FileHashTask extends RegisteredTask {
    private final ViewOptions searchParams;
    /**
     * Volatile because cancel or abort is called from another thread while hashFiles polls it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public FileHashTask(ViewOptions pagination) {
        super(101);
        searchParams = pagination;
    }

    protected final Boolean runHash(Object... paramsObj) {
        // When pagination carries a limit of zero or more, no file is read and the result is null.
        if (searchParams != null && searchParams.limit >= 0) {
            return null;
        }
        return hashFiles();
    }

    // Classifies files by their header bytes; larger files are checked against more kinds.
    public final boolean hashFiles() {
        ArrayList<FolderEntry> visibles = ResultAdapter.getInstance().getVisibleGroups();
        if (visibles == null) {
            return false;
        }
        // One buffer is reused for every file; bytesRead tells each check how much of it is valid
        // for the current file.
        byte[] header = new byte[16];
        int groupCount = visibles.size();
        boolean found = false;
        for (int i = 0; i < groupCount; ++i) {
            if (cancelled) {
                // A cancelled run still reports whether any file was classified before it stopped.
                return found;
            }
            FolderEntry entry = visibles.get(i);
            if (entry == null) {
                continue;
            }
            int groupSize = entry.size();
            for (int j = 0; j < groupSize; ++j) {
                if (cancelled) {
                    return found;
                }
                Object obj = entry.get(j);
                if (!(obj instanceof SizedEntry)) {
                    continue;
                }
                SizedEntry file = (SizedEntry) obj;
                // Files under 64 bytes are never opened.
                if (file.rawSize < 64) {
                    continue;
                }
                if (StringUtils.isBlank(file.parentPath) || StringUtils.isBlank(file.name)) {
                    continue;
                }
                File local = new File(file.parentPath, file.name);
                int bytesRead = FileSignature.readFileInto(local, header);
                // Size tiers: 64 to 255 bytes may only become kind 1, 256 to 8191 may become 1 or
                // 2, and 8192 or more may also become 3 or 5. For example, a 5000-byte file that
                // fails the image test but passes the audio test gets kind 2.
                if (file.rawSize < 256) {
                    if (FileSignature.isImageData(header, bytesRead)) {
                        file.kind = 1;
                        found = true;
                    }
                    continue;
                }
                // The image test comes first in every tier, so a header that passes several tests
                // gets kind 1.
                boolean isKind1 = FileSignature.isImageData(header, bytesRead);
                if (file.rawSize < 8192) {
                    if (isKind1) {
                        file.kind = 1;
                        found = true;
                    } else if (FileSignature.isAudioData(header, bytesRead)) {
                        file.kind = 2;
                        found = true;
                    }
                    continue;
                }
                // kind is written only on a match, so a file that matches nothing keeps whatever
                // kind it had before.
                if (isKind1) {
                    file.kind = 1;
                    found = true;
                } else if (FileSignature.isAudioData(header, bytesRead)) {
                    file.kind = 2;
                    found = true;
                } else if (FileSignature.isVideoData(header, bytesRead)) {
                    file.kind = 3;
                    found = true;
                } else if (FileSignature.isZipData(header, bytesRead)) {
                    file.kind = 5;
                    found = true;
                }
            }
        }
        return found;
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final void abort() {
        cancelled = true;
    }

    @Override
    protected final Object doInBackground(Object... paramsObj) {
        return runHash(paramsObj);
    }
}

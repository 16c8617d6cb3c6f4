/*
 * Builds thumbnails for the files in the folder group currently selected in the shared
 * ResultAdapter. Each image that decodes is reduced to 480, its pixels are copied out, and it is
 * handed to the submitter with a running sequence number. The task finishes by reporting how many
 * thumbnails were produced.
 */
package com.selmevan.finder.image.png;

import android.graphics.Bitmap;

import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.ThumbnailHelper;

import java.io.File;
import java.io.InputStream;

public final class ThumbnailTask extends FrameFilter {

    /**
     * When set, only entries that are checked are processed.
     */
    private final boolean onlyChecked;

    public ThumbnailTask(FrameListener listener, boolean onlyChecked) {
        super(listener);
        this.onlyChecked = onlyChecked;
    }

    /**
     * Works from the adapter's selection rather than from the stream. It sets error to 1 and
     * returns 1 when nothing is selected or the group is missing.
     */
    @Override
    public final int decode(final InputStream is) {
        ResultAdapter resultAdapter = ResultAdapter.getInstance();
        IndexedItem itemTag = resultAdapter.selectedChildTag;
        if(itemTag == null) {
            error = 1;
            return 1;
        }

        final FolderEntry folderEntry = resultAdapter.getGroupAt(itemTag.start);
        if(folderEntry == null) {
            error = 1;
            return 1;
        }

        final int sz = folderEntry.size();
        final int THUMB_SIZE = 480;
        int thumbs = 0;
        // The loop ends early once waitWhilePaused returns false.
        for(int i = 0; i < sz && waitWhilePaused(); i++) {
            final Object obj = folderEntry.get(i);
            if(!(obj instanceof SizedEntry)) continue;

            final SizedEntry se = (SizedEntry)obj;
            if(StringUtils.isEmpty(se.parentPath) || StringUtils.isEmpty(se.name)) continue;
            if(onlyChecked && !se.isChecked()) continue;

            try {
                Bitmap bitmap = ThumbnailHelper.decodeImageToSize(new File(se.parentPath, se.name).getPath(), THUMB_SIZE);

                final int width = bitmap.getWidth(), height = bitmap.getHeight();
                // getPixels fills one packed ARGB int per pixel, row by row. The bitmap is
                // recycled right after the copy, so only the array is kept.
                int[] pixels = new int[width * height];

                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                bitmap.recycle();
                // thumbs counts only images that decoded, so the numbers stay consecutive even
                // when files are skipped.
                if(submitter != null)
                    submitter.submit(++thumbs, pixels, width, height, 100);
            } catch(Throwable t) {
                // Skip pictures that cannot be decoded
            }
        }

        if(submitter != null)
            submitter.finish(thumbs);
        // When no image decoded, the result is 1. Otherwise the method returns whatever error
        // already held.
        if(thumbs < 1)
            error = 1;
        return error;
    }

}

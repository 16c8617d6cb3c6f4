/*
 * Selects video files by duration and frame size. onFile skips files under 8 KiB and checks a
 * 16-byte header with FileSignature.isVideoData. It then reads MIME type, duration, width and
 * height through one MediaMetadataRetriever kept for the whole scan, rejecting the file at the
 * first failed check or exception. onFinished releases that retriever and passes the grouped
 * results to the activity, so no onFile call may follow it.
 */
package com.selmevan.finder.filter;

import android.media.MediaMetadataRetriever;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class VideoTask extends FilterTask {

	private final byte[] header = new byte[16];
	private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	/**
	 * Inclusive bounds, in seconds for duration and in pixels for width and height; the
	 * constructor takes them as min, max, w, W, h, H in that order.
	 */
	private final int
		minSeconds,
		maxSeconds,
		minWidth,
		maxWidth,
		minHeight,
		maxHeight;

	public VideoTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters,
		final int min, final int max,
		final int w, final int W, final int h, final int H
	) {
		super(list, filters);

        minSeconds = min;  maxSeconds = max;

        minWidth  = w;     maxWidth  = W;
        minHeight = h;     maxHeight = H;
	}

	@Override
	protected final void onFinished(final MainActivity activity, final Exception e) {
		try {
			retriever.release();
		} catch (final Exception e0) {
		}

		final ViewOptions vopts =
			new ViewOptions(1, false, false, 3);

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
        // 8 * 1024 = 8192 bytes; smaller files are skipped without being opened.
        if (len < 8 * 1024)
        	return;

        final String path = file.getPath();
        final int read = FileSignature.readFileInto(file, header);
        if (!FileSignature.isVideoData(header, read))
            return;

        String val;
        int seconds = -1, width = -1, height = -1;
        try {
            retriever.setDataSource(path);
            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // After trimming, the MIME type must start with video/; a null value throws and the
            // catch rejects the file.
            if (!val.trim().startsWith("video/"))
            	return;

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration arrives in milliseconds. Example: 90500 becomes 90 seconds by integer
            // division, which falls outside a 0 to 60 range.
            seconds = StringUtils.parseIntOrDefault(val, -1);
            if (seconds == 0)
                seconds = 0;
            else
                seconds = seconds / 1000;
            if (seconds < 0 || seconds < minSeconds || seconds > maxSeconds)
            	return;

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            width = StringUtils.parseIntOrDefault(val, -1);
            // A width or height that cannot be parsed gives -1 and is rejected. Example: a width
            // of 1920 fails when maxWidth is 1280.
            if (width < 0 || width < minWidth || width > maxWidth)
            	return;

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            height = StringUtils.parseIntOrDefault(val, -1);
            if (height < 0 || height < minHeight || height > maxHeight)
            	return;
        } catch (final Exception e) {
        	// Any exception from setDataSource or from reading metadata drops the file.
        	return;
        }

        matches.add(new SizedEntry(path, file.depth, len, null,
        	file.lastModified(), 3));
        AppConfig.matchCount++;
	}

}

/*
 * Selects audio files by duration range and by artist, album and title text. onFile skips files
 * under 256 bytes and checks a 16-byte header with FileSignature.isAudioData. It then reads
 * metadata through one MediaMetadataRetriever shared by all calls, rejecting the file at the first
 * failed check or exception. onFinished releases that retriever, so it must follow the last onFile
 * call, and then passes the grouped results to the activity.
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
import java.util.regex.Pattern;

public final class AudioTask extends FilterTask {

	/**
	 * Reused for each file; readFileInto fills it and read says how many bytes arrived.
	 */
	private final byte[] header = new byte[16];
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * Inclusive bounds in whole seconds.
     */
    private final int minSeconds, maxSeconds;
    private final String artistFilter, albumFilter, titleFilter;
    private final Pattern artistPattern, albumPattern, titlePattern;

	public AudioTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters,
		final int min, final int max, final String artist, final String album, final String title
	) {
		super(list, filters);

        this.minSeconds = min;
        this.maxSeconds = max;

        // Lower-cased copies used for plain substring matching when no Pattern was compiled; a
        // null text leaves the field null, which accepts any value.
        artistFilter = (artist == null) ? null : artist.toLowerCase();
        albumFilter = (album == null) ? null : album.toLowerCase();
        titleFilter = (title == null) ? null : title.toLowerCase();

        // When compilePattern returns a Pattern, it is matched with find() against the metadata
        // text as returned, and the lower-cased substring check is not used.
        artistPattern = StringUtils.compilePattern(artist, false, false);
        albumPattern = StringUtils.compilePattern(album, false, false);
        titlePattern = StringUtils.compilePattern(title, false, false);
	}

	@Override
	protected final void onFinished(final MainActivity activity, final Exception e) {
		try {
			// Errors from release are ignored so that the results are still delivered.
			retriever.release();
		} catch (final Exception e0) {
		}

		final ViewOptions vopts =
			new ViewOptions(1, false, false, 2);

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
        if (len < 256)
        	return;

        final String path = file.getPath();
        final int read = FileSignature.readFileInto(file, header);
        if (!FileSignature.isAudioData(header, read))
            return;

        String val;
        int milliSeconds = -1, seconds = -1;
        try {
            retriever.setDataSource(path);
            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // A null MIME value makes trim throw, and the catch below then rejects the file, as it
            // does for any other exception.
            if (!val.trim().startsWith("audio/"))
            	return;

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Unparsable text gives -1. Integer division truncates: 125999 ms becomes 125 seconds,
            // which passes a range of 60 to 125.
            milliSeconds = StringUtils.parseIntOrDefault(val, -1);
            if (milliSeconds == 0)
                milliSeconds = 0;
            else
                milliSeconds = milliSeconds / 1000;
            seconds = milliSeconds;
            if (seconds < 0 || seconds < minSeconds || seconds > maxSeconds)
            	return;

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Blank metadata rejects the file even when no artist filter is set; the same holds
            // for album and title.
            if (StringUtils.isBlank(val))
            	return;
            if (artistPattern == null) {
            	val = val.toLowerCase();
        		// A null filter text accepts any value.
        		if (artistFilter != null && val.indexOf(artistFilter) == -1)
        			return;
        	} else {
        		if (!artistPattern.matcher(val).find())
                	return;
        	}

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (StringUtils.isBlank(val))
            	return;
            if (albumPattern == null) {
            	val = val.toLowerCase();
            	if (albumFilter != null && val.indexOf(albumFilter) == -1)
            		return;
            } else {
	            if (!albumPattern.matcher(val).find())
	        		return;
            }

            val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (StringUtils.isBlank(val))
            	return;
            if (titlePattern == null) {
            	val = val.toLowerCase();
            	if (titleFilter != null && val.indexOf(titleFilter) == -1)
            		return;
            } else {
	            if (!titlePattern.matcher(val).find())
	        		return;
            }
        } catch (final Exception e) {
        	// Any failure while setting the data source or reading metadata rejects the file.
        	return;
        }

        matches.add(new SizedEntry(path, file.depth, len, null,
        	file.lastModified(), 2));
        AppConfig.matchCount++;
	}

}

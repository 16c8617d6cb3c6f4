/*
 * Selects images by pixel size, by format and, for PNG, GIF and WebP, by whether they are
 * animated. onFile skips files under 64 bytes and reads a 16-byte header.
 * FileSignature.parseImageInfo then works out the type and dimensions from the file, the open
 * stream and that header. The result must pass the size bounds and match an allowed format before
 * it is added to matches.
 */
package com.selmevan.finder.filter;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ImageInfo;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileSignature;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class ImageTask extends FilterTask {

    /**
     * Has a capacity of 10240 bytes, though onFile itself reads only 16 into it.
     */
    private final byte[] header = new byte[10240];

    /**
     * Inclusive pixel bounds; both width and height must fall within them.
     */
    private final int
        minWidth,
        maxWidth,
        minHeight,
        maxHeight;

    /**
     * Per-format switches; each NeedsAnimation flag is passed to parseImageInfo and also limits
     * its format to animated files.
     */
    private final boolean
        allowJpeg,
        allowPng,
        pngNeedsAnimation,
        allowGif,
        gifNeedsAnimation,
        allowWebp,
        webpNeedsAnimation,
        allowBmp;

	public ImageTask(final ArrayList<? extends CheckableList> list, final EntryFilter filters,
		final int minWidth, final int maxWidth, final int minHeight, final int maxHeight,
		final boolean allowJpeg,
		final boolean allowPng, final boolean pngNeedsAnimation,
		final boolean allowGif, final boolean gifNeedsAnimation,
		final boolean allowWebp,final boolean webpNeedsAnimation,
		final boolean allowBmp
	) {
		super(list, filters);

        this.minWidth  = minWidth;   this.maxWidth  = maxWidth;
        this.minHeight = minHeight;  this.maxHeight = maxHeight;

        this.allowJpeg         = allowJpeg;
        this.allowPng          = allowPng;         this.pngNeedsAnimation = pngNeedsAnimation;
        this.allowGif          = allowGif;         this.gifNeedsAnimation = gifNeedsAnimation;
        this.allowWebp         = allowWebp;        this.webpNeedsAnimation = webpNeedsAnimation;
        this.allowBmp          = allowBmp;
	}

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

		final long len = file.length();
        if (len < 64)
        	return;

        final String path = file.getPath();
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
        } catch (final Exception e) {
        }

        // Reads at most 16 bytes from offset 0; parseImageInfo receives both the count that
        // arrived and the stream.
        final int read = FileSignature.readStreamFully(in, header, 0, 16);

        final ImageInfo info = FileSignature.parseImageInfo(file, in, header, read,
            pngNeedsAnimation, gifNeedsAnimation, webpNeedsAnimation);
        if (info == null)
            return;

        // Negative dimensions are rejected before the bounds, so an unknown size never passes a
        // minimum of 0 or below.
        if (info.width < 0 || info.height < 0)
        	return;

        if (info.width < minWidth || info.width > maxWidth)
            return;

        if (info.height < minHeight || info.height > maxHeight)
            return;

        boolean ok = false;
        // The format is matched against the MIME-style name in info. Example: with allowPng and
        // pngNeedsAnimation set, a static PNG has apngAnimated false, so ok stays false and the
        // file is dropped; a JPEG or BMP needs only its allow flag.
        if (allowJpeg && "image/jpeg".equals(info.name))
            ok = true;
        else if (allowPng && "image/png".equals(info.name)
            && (!pngNeedsAnimation || info.apngAnimated))
            ok = true;
        else if (allowGif && "image/gif".equals(info.name)
            && (!gifNeedsAnimation || info.gifAnimated))
            ok = true;
        else if (allowWebp && "image/webp".equals(info.name)
            && (!webpNeedsAnimation || info.webpAnimated))
            ok = true;
        else if (allowBmp && "image/bmp".equals(info.name))
            ok = true;
        if (!ok)
        	return;

        matches.add(new SizedEntry(path, file.depth, len, null,
        	file.lastModified(), 1));
        AppConfig.matchCount++;
	}

}

/*
 * Writes a plain-text listing of folders and files to outputFile and then offers the file for
 * sharing. onListed and onFile only collect entries into results. finish then sorts them with
 * DirFirstComparator, writes one block per entry and a closing totals line, and records any I/O
 * error in writeFailed. onFinished reads writeFailed, together with the activity state, to decide
 * whether the finished file is handed to FileShareHelper.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.comparator.DirFirstComparator;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileShareHelper;
import com.selmevan.finder.util.FormatUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class ListingExporter extends FileScanner {

    /**
     * Holds every non-null folder and file handed to onListed and onFile; finish sorts it in place
     * before writing.
     */
    private final ArrayList<SizedFile> results = new ArrayList<>(2);

    private final File outputFile;

    /**
     * Set by finish when opening, writing, flushing or closing throws, and read by onFinished;
     * volatile makes the write visible to whichever thread reads it.
     */
    private volatile boolean writeFailed;

    /**
     * Output switches: showSize and showDate add a bracketed detail line under each file,
     * showDirCount adds the child count under each folder, foldersOnly drops file lines, and
     * nameOnly writes indented names instead of full paths.
     */
    private final boolean
        showSize,
        showDate,
        showDirCount,
        foldersOnly,
        nameOnly;

    public ListingExporter(
        final SizedFile[] roots, final File outputFile,
        final boolean showSize, final boolean showDate, final boolean showDirCount,
        final boolean recursive, final boolean foldersOnly, final boolean nameOnly
    ) {
        // No EntryFilter is passed to the scanner here.
        super(roots, null, true, recursive);
        this.outputFile = outputFile;

        this. showSize = showSize;
        this. showDate = showDate;
        this.showDirCount = showDirCount;

        this.foldersOnly = foldersOnly;
        this.nameOnly = nameOnly;
    }

    @Override
    protected final void onFinished(final MainActivity activity, final Exception e) {
        // With no activity, no output file, a directory in its place, or a failed write, there is
        // nothing to share, so the result is dropped.
        if (activity == null || outputFile == null || outputFile.isDirectory() || writeFailed)
            return;

        // Notifications are dismissed even when the activity is paused; only the share prompt is
        // skipped then.
        activity.dismissNotificationsDelayed();
        if (activity.isPaused())
            return;

        // The share-or-open prompt is posted to the UI thread with request code 101 and the
        // text/plain type.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                FileShareHelper.showShareOrOpen(
                    activity, 101,
                    outputFile, "text/plain", null
                );
            }
        });
    }

    @Override
    protected final void onListed(final SizedFile folder, final String[] names) {
        if (folder == null)
            return;

        // The folder's size field is reused to hold its number of listed names, which finish
        // prints as [n] when showDirCount is set; a null or empty array gives 0.
        folder.size = (names == null || names.length < 1) ? 0 : names.length;
        results.add(folder);
        AppConfig.matchCount++;
    }

    @Override
    protected final void onFile(final HashMap<SizedFile,SizedFile> filter, final EntryFilter filters,
        final SizedFile folder, final String parent, final String name
    ) {
        if (folder == null)
            return;

        // Every non-null file is kept; the filter arguments are not consulted here.
        results.add(folder);
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        final StringBuilder sb = new StringBuilder();

        // indentation base: the path length of the first sorted entry
        int sub = -1;

        BufferedWriter out = null;

        try {
            // Sorting must come first because the indentation base sub is taken from whichever
            // entry ends up first.
            Collections.sort(results, new DirFirstComparator());
            // Lines are written as UTF-8 and each ends with \r\n, including the closing totals
            // line.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF8"));

            int appat = 0, files = 0, folders = 0;
            for (final int size = results.size(); appat < size; appat++) {
                // On cancel the method returns, but the finally block still flushes and closes, so
                // the file keeps the lines written so far and writeFailed stays false.
                if (cancelled)
                    return;

                final SizedFile node = results.get(appat);
                if (node == null)
                    continue;

                final String path = node.getPath();
                // currentPath and processedCount are progress values updated once per non-null
                // entry visited.
                AppConfig.currentPath = path;
                AppConfig.processedCount++;

                final int len = path.length();
                // Example: if the first entry is /sdcard/Music (13 characters), then
                // /sdcard/Music/Rock/a.mp3 has slashes at indexes 13 and 18, both at or past that
                // base, so with nameOnly it gets two four-space indents.
                if (sub < 0)
                    sub = len;

                sb.setLength(0);
                // Indentation is built only for nameOnly; with full paths sb stays empty and every
                // line starts at column zero.
                if (nameOnly) {
                    for (int i = sub < 0 ? 0 : sub; i < len; i++) {
                        if (path.charAt(i) == '/')
                            sb.append("    ");
                    }
                }

                // A folder block is its name or path plus '/', an optional [count] line and a
                // blank line; folders are written whatever the flags.
                if (node.isDirectory()) {
                	folders++;

                    out.write(sb.toString());
                    out.write(nameOnly ? node.getName() : node.getPath());
                    out.write('/');
                    out.write("\r\n");

                    if (showDirCount) {
                    	out.write(sb.toString());
                        out.write('[');
                        out.write(Long.toString(node.size));
                        out.write(']');
                    	out.write("\r\n");
                    }
                    out.write("\r\n");
                	continue;
                }

                files++;

                // When foldersOnly is true, files are counted in the totals but no line is
                // written for them.
                if (foldersOnly)
                	continue;

                out.write(sb.toString());
                out.write(nameOnly ? node.getName() : node.getPath());
                out.write("\r\n");

                // The detail line is [date][size], [date] or [size] depending on showDate and
                // showSize, and it is left out when both are off.
                if (showDate) {
                    out.write(sb.toString());
                    out.write('[');
                    CharSequence cs;
                    if (showSize) {
                        cs = FormatUtils.formatDateTime(node.lastModified());
                        out.write(cs.toString());
                        out.write(']');

                        out.write('[');
                        cs = FormatUtils.formatSize(node.length(), true);
                        out.write(cs.toString());
                        out.write(']');
                        out.write("\r\n");
                    } else {
                        cs = FormatUtils.formatDateTime(node.lastModified());
                        out.write(cs.toString());
                        out.write(']');
                        out.write("\r\n");
                    }
                } else if (showSize) {
                    out.write(sb.toString());
                    out.write('[');
                    CharSequence cs = FormatUtils.formatSize(node.length(), true);
                    out.write(cs.toString());
                    out.write(']');
                    out.write("\r\n");
                }

                out.write("\r\n");
            } // for

            // The totals count every non-null entry reached, so with foldersOnly the Files figure
            // still includes files that got no line.
            out.write("Folders: ");
            out.write(Integer.toString(folders));
            out.write("    ");
            out.write("Files: ");
            out.write(Integer.toString(files));
            out.write("\r\n");
        } catch (final Exception e) {
            // Failures are recorded rather than thrown, so onFinished can skip sharing the
            // listing.
            writeFailed = true;
        } finally {
        	try {
                out.flush();
            } catch (final Exception e) {
                writeFailed = true;
            }

            try {
                out.close();
            } catch (final Exception e) {
                writeFailed = true;
            }
        }
    } // finish

}

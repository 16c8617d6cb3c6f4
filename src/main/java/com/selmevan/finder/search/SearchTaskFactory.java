/*
 * Builds the background job for the current search mode. createSearchTask reads the mode number
 * from the shared AppConfig.searchType, picks one task class for that mode, and returns it as a
 * CancelableThread without starting it. Most modes scan the folder list held by the FolderAdapter
 * singleton, while the recents, bookmarks, selected-file and clicked-file modes build their own
 * input. Settings come from two private SharedPreferences files: "perferences_fast" for the fast
 * and report modes, and "perferences" for the default duplicate search. Missing or negative
 * numeric settings are widened to open bounds before they are passed on, and callers must set the
 * search type first and handle a null result.
 */
package com.selmevan.finder.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.FolderBookmarks;
import com.selmevan.finder.adapter.FolderRecents;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.CategoryFilter;
import com.selmevan.finder.filter2.FileAttributeFilter;
import com.selmevan.finder.filter2.MediaFilter;
import com.selmevan.finder.export.AppFinder;
import com.selmevan.finder.export.AudioScanner;
import com.selmevan.finder.export.DuplicateScanner;
import com.selmevan.finder.export.FolderPruneScanner;
import com.selmevan.finder.export.ImageFinder;
import com.selmevan.finder.export.ImageScanner;
import com.selmevan.finder.export.ListingExporter;
import com.selmevan.finder.export.NameFinder;
import com.selmevan.finder.export.ReportWriter;
import com.selmevan.finder.export.SignatureScanner;
import com.selmevan.finder.export.VideoFinder;
import com.selmevan.finder.filter.ArchiveTask;
import com.selmevan.finder.filter.AudioTask;
import com.selmevan.finder.filter.DamagedFileTask;
import com.selmevan.finder.filter.FilterTask;
import com.selmevan.finder.filter.ImageTask;
import com.selmevan.finder.filter.MediaTypeSearchTask;
import com.selmevan.finder.filter.MixedNameTask;
import com.selmevan.finder.filter.VideoTask;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The class is final and has no fields, so each call depends only on its arguments and on the
 * shared singletons and static mode it reads.
 */
public final class SearchTaskFactory {

    /**
     * Returns null when context is null, before any preference or adapter access. Modes 502 and
     * 503 also return null when the clicked entry has no parent path or name. callIntent is never
     * read here, and each non-null result is a newly constructed task.
     */
    public static CancelableThread createSearchTask(Context context, Intent callIntent) {
        if (context == null) {
            return null;
        }

        // The folder list is read once here, before the mode is known, so modes that build their
        // own input (501 to 503, 511 and 512) fetch it without using it. Tasks built from it get
        // the adapter's list object as returned, with no copy made in this method.
        ArrayList<? extends CheckableList> list = FolderAdapter.getInstance().getFolders();
        // The mode is a static field rather than a parameter, so whichever code last set
        // AppConfig.searchType decides the task. Any number not listed below falls to the default
        // duplicate search configured from "perferences".
        switch (AppConfig.searchType) {
            // Modes 201 to 205 differ only in the integer given to CategoryFilter, which is the
            // mode minus 200; for example, 203 gives CategoryFilter(3). All five pass the fixed
            // shortest-path selector key instead of the saved selector that the default case
            // reads.
            case 201:
                return new DuplicateScanner(list, new CategoryFilter(1),
                        "PERFERENCES_CHECKED_SHORTEST");
            case 202:
                return new DuplicateScanner(list, new CategoryFilter(2),
                        "PERFERENCES_CHECKED_SHORTEST");
            case 203:
                return new DuplicateScanner(list, new CategoryFilter(3),
                        "PERFERENCES_CHECKED_SHORTEST");
            case 204:
                return new DuplicateScanner(list, new CategoryFilter(4),
                        "PERFERENCES_CHECKED_SHORTEST");
            case 205:
                return new DuplicateScanner(list, new CategoryFilter(5),
                        "PERFERENCES_CHECKED_SHORTEST");

            // Modes 301 to 303 pass a null filter, so these scanners get the folder list and
            // nothing else from this method.
            case 301:
                return new SignatureScanner(list, null);
            case 302:
                return new AudioScanner(list, null);
            case 303:
                return new VideoFinder(list, null);

            case 251:
                // Image similarity limits come from FinderPreferences helpers, which take the
                // context as well as the preferences file opened here. The other fast modes parse
                // their values inline instead.
                SharedPreferences perferencesFast = context.getSharedPreferences(
                        "perferences_fast", Context.MODE_PRIVATE);
                int maxDistance = FinderPreferences.getMaxDistance(context, perferencesFast);
                int minPixelsArea = FinderPreferences.getMinPixelsArea(context, perferencesFast);

                return new ImageFinder(list, null, maxDistance, minPixelsArea);
            case 255:
                // AppFinder here and ImageScanner in mode 305 are the list-based tasks that also
                // receive the context.
                return new AppFinder(list, null, context);
            case 256:
                return new NameFinder(list, null);
            case 305:
                return new ImageScanner(list, null, context);

            case 351:
                // The name search reads every field of its form from "perferences_fast". String
                // fields are null when never saved, and numeric fields carry a -1 fallback so the
                // clamping in the MediaFilter call can widen unset bounds.
                SharedPreferences perferences_fast = context.getSharedPreferences(
                        "perferences_fast", Context.MODE_PRIVATE);

                String patternString = perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_NAME_SEARCH_STRING"//输入以搜索的关键词
                        , null);
                boolean useFilePath = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_FILE_PATH"//文件名包含完整路径 或正则表达式、强制匹配大小写、仅搜索指定类型
                        , false);
                boolean useRegex = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_REGULAR_EXPRESSION"
                        , false);
                boolean caseSensitive = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_CASE_SENSITIVE"
                        , false);

                // The category flags below are read whether or not isTypeSpecify is set, and are
                // passed to MediaFilter alongside it.
                boolean isTypeSpecify = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_TYPE_SPECIFY"
                        , false);

                boolean isImageIncluded = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_IMAGE"
                        , false);
                boolean isAudioIncluded = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_AUDIO"
                        , false);
                boolean isVideoIncluded = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_VIDEO"
                        , false);
                boolean isDocumentIncluded = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_DOCUMENT"
                        , false);
                boolean isApkIncluded = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_APP"
                        , false);

                boolean isCustomIncluded = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_CUSTOM"
                        , false);

                String includedGroup = perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_TYPE_INCLUDE"
                        , null);
                String excludedGroup = perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_TYPE_EXCLUDE"
                        , null);

                boolean isSizeSpecify = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_SIZE_SPECIFY"
                        , false);
                // Sizes are stored as text and parsed here. The -1 argument is the value supplied
                // when the text gives none, and any negative result is widened in the MediaFilter
                // call.
                long size_min = StringUtils.parseLongOr(perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_SIZE_MIN"
                        , null), -1L);
                long size_max = StringUtils.parseLongOr(perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_SIZE_MAX"
                        , null), -1L);

                boolean isTimeSpecify = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_TIME_SPECIFY"
                        , false);
                // Times go through parseTimeOr rather than parseLongOr, so they are stored as text
                // in whatever form that helper accepts, with -1 marking an unset bound.
                long time_from = StringUtils.parseTimeOr(perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_TIME_FROM"
                        , null), -1L);
                long time_to = StringUtils.parseTimeOr(perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_TIME_TO"
                        , null), -1L);

                boolean isHeaderTrailerSpecify = perferences_fast.getBoolean(
                        "PERFERENCES_FAST_SEARCH_CHECK_CONTENT_SPECIFY"
                        , false);
                String fileHeader = perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_CONTENT_HEADER"
                        , null);

                String fileTrailer = perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_CONTENT_TRAILER"
                        , null);

                // Jump lengths are parsed as ints, and a negative result becomes 0 in the
                // MediaFilter call.
                int minHeaderJumpLength = StringUtils.parseIntOr(perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_CONTENT_HEADER_JUMP"
                        , null), -1);
                int minTrailerJumpLength = StringUtils.parseIntOr(perferences_fast.getString(
                        "PERFERENCES_FAST_SEARCH_ENTER_CONTENT_TRAILER_JUMP"
                        , null), -1);

                // negative values mean "not set" and fall back to the widest range
                MediaFilter filter = new MediaFilter(patternString, useFilePath, useRegex, caseSensitive, isTypeSpecify,
                        isImageIncluded, isAudioIncluded, isVideoIncluded, isDocumentIncluded, isApkIncluded, isCustomIncluded,
                        includedGroup, excludedGroup, isSizeSpecify, size_min < 0 ? 0 : size_min, size_max < 0 ? 999999999999L : size_max,
                        isTimeSpecify, time_from < 0 ? 0 : time_from, time_to < 0 ? 4133951999999L : time_to,
                        isHeaderTrailerSpecify, fileHeader, fileTrailer, minHeaderJumpLength < 0 ? 0 : minHeaderJumpLength, minTrailerJumpLength < 0 ? 0 : minTrailerJumpLength
                );

                // With the minimum size blank and the maximum "500", the filter receives 0 and
                // 500. With both blank it receives 0 and 999999999999, and a blank time range
                // becomes 0 to 4133951999999, so both bounds take their widest values.
                return new FilterTask(list, filter);
            case 352:
                // Modes 352 to 354, 357 and 358 take only the folder list with a null filter, like
                // the 30x scanners.
                return new FolderPruneScanner(list, null);

            case 353:
                return new MediaTypeSearchTask(list, null);
            case 354:
                return new MixedNameTask(list, null);
            case 355:
                // Audio durations have string defaults "10" and "10800", so an unsaved field
                // yields those numbers. A saved entry that gives a negative number widens that
                // bound to 0 or Integer.MAX_VALUE; for example, a stored maximum of "-1" leaves no
                // upper limit.
                SharedPreferences perferences_audio = context.getSharedPreferences(
                        "perferences_fast", Context.MODE_PRIVATE);

                int duration_min = StringUtils.parseIntOr(perferences_audio.getString(
                        "PERFERENCES_FAST_AUDIO_BY_DURATION_DURATION_MIN"
                        , "10"), -1);
                int duration_max = StringUtils.parseIntOr(perferences_audio.getString(
                        "PERFERENCES_FAST_AUDIO_BY_DURATION_DURATION_MAX"
                        , "10800"), -1);

                // Artist, album and title patterns are passed through unparsed and are null when
                // never saved.
                String artistPatternString = perferences_audio.getString(
                        "PERFERENCES_FAST_AUDIO_BY_DURATION_ARTIST"
                        , null);
                String albumPatternString = perferences_audio.getString(
                        "PERFERENCES_FAST_AUDIO_BY_DURATION_ALBUM"
                        , null);
                String titlePatternString = perferences_audio.getString(
                        "PERFERENCES_FAST_AUDIO_BY_DURATION_TITLE"
                        , null);

                // The minimum test here is written as >= 0 while the other clamps test < 0, but
                // both keep a value of 0 and map any negative to 0.
                return new AudioTask(list, null, duration_min >= 0 ? duration_min : 0,
                        duration_max < 0 ? Integer.MAX_VALUE : duration_max,
                        artistPatternString, albumPatternString, titlePatternString);
            case 356:
                // Video limits follow the same scheme with six bounds. Unsaved fields use the
                // string defaults, 10 to 10800 for duration and 128 to 4096 for each side, and
                // negative results open the bound. For example, width_min "-1" becomes 0 and
                // height_max "-1" becomes Integer.MAX_VALUE.
                SharedPreferences perferences_video = context.getSharedPreferences(
                        "perferences_fast", Context.MODE_PRIVATE);

                int duration2_min = StringUtils.parseIntOr(perferences_video.getString(
                        "PERFERENCES_FAST_VIDEO_BY_DURATION_DURATION_MIN"
                        , "10"), -1);
                int duration2_max = StringUtils.parseIntOr(perferences_video.getString(
                        "PERFERENCES_FAST_VIDEO_BY_DURATION_DURATION_MAX"
                        , "10800"), -1);
                int width_min = StringUtils.parseIntOr(perferences_video.getString(
                        "PERFERENCES_FAST_VIDEO_BY_DURATION_WIDTH_MIN"
                        , "128"), -1);
                int width_max = StringUtils.parseIntOr(perferences_video.getString(
                        "PERFERENCES_FAST_VIDEO_BY_DURATION_WIDTH_MAX"
                        , "4096"), -1);
                int height_min = StringUtils.parseIntOr(perferences_video.getString(
                        "PERFERENCES_FAST_VIDEO_BY_DURATION_HEIGHT_MIN"
                        , "128"), -1);
                int height_max = StringUtils.parseIntOr(perferences_video.getString(
                        "PERFERENCES_FAST_VIDEO_BY_DURATION_HEIGHT_MAX"
                        , "4096"), -1);

                return new VideoTask(list, null, duration2_min < 0 ? 0 : duration2_min,
                        duration2_max < 0 ? Integer.MAX_VALUE : duration2_max,
                        width_min < 0 ? 0 : width_min, width_max < 0 ? Integer.MAX_VALUE : width_max,
                        height_min < 0 ? 0 : height_min, height_max < 0 ? Integer.MAX_VALUE : height_max);
            case 357:
                return new ArchiveTask(list, null);
            case 358:
                return new DamagedFileTask(list, null);

            case 359:
                // Resolution bounds default to 768 through 5120 on each side when nothing is
                // saved. They are clamped below in the same way as the video mode.
                SharedPreferences perferences_image = context.getSharedPreferences(
                        "perferences_fast", Context.MODE_PRIVATE);

                int widthMin = StringUtils.parseIntOr(perferences_image.getString(
                        "PERFERENCES_FAST_BY_RESOLUTION_WIDTH_MIN"
                        , "768"), -1);
                int widthMax = StringUtils.parseIntOr(perferences_image.getString(
                        "PERFERENCES_FAST_BY_RESOLUTION_WIDTH_MAX"
                        , "5120"), -1);
                int heightMin = StringUtils.parseIntOr(perferences_image.getString(
                        "PERFERENCES_FAST_BY_RESOLUTION_HEIGHT_MIN"
                        , "768"), -1);
                int heightMax = StringUtils.parseIntOr(perferences_image.getString(
                        "PERFERENCES_FAST_BY_RESOLUTION_HEIGHT_MAX"
                        , "5120"), -1);

                // The five static formats default to true and the three animated ones to false, so
                // with nothing saved the task is told to include JPEG, PNG, GIF, WebP and BMP
                // only.
                boolean isJpegIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_BY_RESOLUTION_CHECK_JPEG"
                        , true);
                boolean isPngIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_BY_RESOLUTION_CHECK_PNG"
                        , true);
                // The animated-format keys contain an extra IMAGE segment that the static-format
                // keys lack, so each key string must be kept exactly as written to match the
                // stored value.
                boolean isApngIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_APNG"
                        , false);
                boolean isGifIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_BY_RESOLUTION_CHECK_GIF"
                        , true);
                boolean isAnimatedGifIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_AGIF"
                        , false);
                boolean isWebpIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_BY_RESOLUTION_CHECK_WEBP"
                        , true);
                boolean isAnimatedWebpIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_AWEBP"
                        , false);
                boolean isBmpIncluded = perferences_image.getBoolean(
                        "PERFERENCES_FAST_BY_RESOLUTION_CHECK_BMP"
                        , true);

                // Bounds are passed as width min and max, then height min and max, followed by the
                // eight format flags in the order they were read.
                return new ImageTask(list, null, widthMin < 0 ? 0 : widthMin, widthMax < 0 ? Integer.MAX_VALUE : widthMax,
                        heightMin < 0 ? 0 : heightMin, heightMax < 0 ? Integer.MAX_VALUE : heightMax,
                        isJpegIncluded, isPngIncluded, isApngIncluded, isGifIncluded, isAnimatedGifIncluded,
                        isWebpIncluded, isAnimatedWebpIncluded, isBmpIncluded);

            // Recents and bookmarks ignore the adapter folder list and hand their own singleton's
            // entries to FilterTask with no filter. The trailing true is shared with mode 501 and
            // is the only three-argument FilterTask form used here.
            case 511:
                return new FilterTask(FolderRecents.getInstance().getFolderEntries(), null, true);
            case 512:
                return new FilterTask(FolderBookmarks.getInstance().getFolderEntries(), null, true);

            case 501:
                // Mode 501 wraps the adapter's currently selected entry in a one-element SizedFile
                // array built from its parent path, name and position. When nothing is selected,
                // the array is null and FilterTask receives null as its input.
                FileEntry selectedChild = FolderAdapter.getInstance().selectedChild;
                SizedFile[] files = (selectedChild == null) ? null :
                        new SizedFile[]{new SizedFile(selectedChild.parentPath, selectedChild.name, selectedChild.position)};
                return new FilterTask(files, null, true);
            case 502://校验和报告文件生成
                // The checksum report targets the entry at the adapter's last click position, not
                // the selected child used by mode 501. A missing entry or an empty parent path or
                // name ends the call with null before any file or preference is touched.
                FileEntry sourceClick = FolderAdapter.getInstance().getChildItem(FolderAdapter.getInstance().clickPosition);
                if ((sourceClick == null || StringUtils.isEmpty(sourceClick.parentPath)) || StringUtils.isEmpty(sourceClick.name)) {
                    return null;
                }
                SizedFile[] sourceFile = new SizedFile[]{new SizedFile(sourceClick.parentPath, sourceClick.name, sourceClick.position)};
                // Output goes to a fixed name in the app's external cache directory, so every
                // checksum run is given the same path. The file tree mode uses its own fixed name
                // in the same directory.
                File tempFile = new File(context.getExternalCacheDir(), "checksum.txt");

                SharedPreferences perferences_fast_checksum = context.getSharedPreferences(
                        "perferences_fast"
                        , Context.MODE_PRIVATE);
                // With nothing saved, only SHA-1 is enabled; CRC32, MD5, header-only and subfolder
                // options all default to false.
                boolean enableCrc32 = perferences_fast_checksum.getBoolean(
                        "PERFERENCES_FAST_CHECKSUM_CRC32"//复选框的选中
                        , false);
                boolean enableMd5 = perferences_fast_checksum.getBoolean(
                        "PERFERENCES_FAST_CHECKSUM_MD5"
                        , false);
                boolean enableSha1 = perferences_fast_checksum.getBoolean(
                        "PERFERENCES_FAST_CHECKSUM_SHA1"
                        , true);
                boolean useHeaderOnly = perferences_fast_checksum.getBoolean(
                        "PERFERENCES_FAST_CHECKSUM_HEADER32"
                        , false);
                boolean includeSubfolders = perferences_fast_checksum.getBoolean(
                        "PERFERENCES_FAST_CHECKSUM_SUBFOLDER"
                        , false);

                return new ReportWriter(sourceFile, tempFile, enableCrc32, enableMd5, enableSha1, useHeaderOnly, includeSubfolders);
            case 503://文件树报告生成
                // The file tree report repeats the checksum mode's click lookup and checks, so
                // both modes act on the same clicked entry and return null under the same
                // conditions.
                FileEntry sourceClick2 = FolderAdapter.getInstance().getChildItem(FolderAdapter.getInstance().clickPosition);
                if ((sourceClick2 == null || StringUtils.isEmpty(sourceClick2.parentPath)) || StringUtils.isEmpty(sourceClick2.name)) {
                    return null;
                }
                SizedFile[] sourceFile2 = new SizedFile[]{new SizedFile(sourceClick2.parentPath, sourceClick2.name, sourceClick2.position)};
                File tempFile2 = new File(context.getExternalCacheDir(), "filetree.txt");

                SharedPreferences perferences_fast_file_tree = context.getSharedPreferences(
                        "perferences_fast"
                        , Context.MODE_PRIVATE);
                // With nothing saved, subfolders and names-only are on, while size, date, count
                // and directories-only are off.
                boolean includeSize = perferences_fast_file_tree.getBoolean(
                        "PERFERENCES_FAST_FILE_TREE_SIZE"//复选框的选中
                        , false);
                boolean includeDate = perferences_fast_file_tree.getBoolean(
                        "PERFERENCES_FAST_FILE_TREE_DATE"
                        , false);
                boolean includeCount = perferences_fast_file_tree.getBoolean(
                        "PERFERENCES_FAST_FILE_TREE_NUMBER"
                        , false);
                boolean includeSubfolders2 = perferences_fast_file_tree.getBoolean(
                        "PERFERENCES_FAST_FILE_TREE_SUBFOLDER"
                        , true);
                boolean isDirectoryOnly = perferences_fast_file_tree.getBoolean(
                        "PERFERENCES_FAST_FILE_TREE_FOLDER"
                        , false);
                boolean isNameOnly = perferences_fast_file_tree.getBoolean(
                        "PERFERENCES_FAST_FILE_TREE_NAME"
                        , true);

                return new ListingExporter(sourceFile2, tempFile2, includeSize, includeDate, includeCount, includeSubfolders2, isDirectoryOnly, isNameOnly);

            default:
                // Any unlisted mode runs the configurable duplicate search from the separate
                // "perferences" file, so its keys stay apart from the fast-mode keys above.
                SharedPreferences perferences = context.getSharedPreferences(
                        "perferences", Context.MODE_PRIVATE);

                boolean isTypeSpecified = perferences.getBoolean(//仅搜索指定类型
                        "PERFERENCES_CHECKED_SEARCH_TYPE_SPECIFY", false);

                boolean isSizeSpecified = perferences.getBoolean(
                        "PERFERENCES_CHECKED_SEARCH_SIZE_SPECIFY", false);

                // Sizes use the same -1 fallback as the name search and are widened in the
                // FileAttributeFilter call. For example, "1024" as the lower field with a blank
                // upper field gives 1024 to 999999999999.
                long sizeFrom = StringUtils.parseLongOr(perferences.getString(
                        "PERFERENCES_FILE_SIZE_FROM", null
                ), -1L);
                long sizeTo = StringUtils.parseLongOr(perferences.getString(
                        "PERFERENCES_FILE_SIZE_TO", null
                ), -1L);

                // Hidden files and hidden folders are skipped unless turned off, while skipping
                // folders with nomedia is opt-in.
                boolean skipHidden = perferences.getBoolean(
                        "PERFERENCES_CHECKED_SEARCH_HIDDEN_FILE", true);
                boolean skipHiddenFolder = perferences.getBoolean(
                        "PERFERENCES_CHECKED_SEARCH_HIDDEN_FOLDER", true);
                boolean skipNomedia = perferences.getBoolean(
                        "PERFERENCES_CHECKED_SEARCH_NOMEDIA", false);
                FileAttributeFilter fileFilter = new FileAttributeFilter(isTypeSpecified, isSizeSpecified,
                        sizeFrom < 0 ? 0 : sizeFrom, sizeTo < 0 ? 999999999999L : sizeTo, skipHidden,
                        skipHiddenFolder, skipNomedia);

                // The stored selector is passed on as a plain string. Its default is the same
                // shortest-path key that modes 201 to 205 always use, so with nothing saved the
                // default mode and those modes share a selector.
                String selector = perferences.getString("PERFERENCES_CHECKED_SELECTOR_ITEM"
                        , "PERFERENCES_CHECKED_SHORTEST");

                return new DuplicateScanner(list, fileFilter, selector);
        }
    }

}

/*
 * Persists the app's search and tool settings in two private SharedPreferences files and copies
 * them into widgets or static state. Values in "perferences" feed searching: loadSearchSettings
 * pushes type flags and include/exclude patterns into FileTypes, and loadGlobalSettings copies
 * switches into static AppConfig fields, so other code sees them only after these run. Values in
 * "perferences_fast" back dialog forms through matched load and save methods that must use
 * identical key strings. The numeric helpers at the end turn the two stored similar-image settings
 * into a distance limit, a minimum pixel area and a score.
 */
package com.selmevan.finder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.StringUtils;

/**
 * All members are static and the class holds no fields, so nothing is cached between calls; every
 * read goes back to SharedPreferences and every write commits at once.
 */
public final class FinderPreferences {
	/**
	 * When the stored search-all flag is false, turns type filtering on and resets search-all to
	 * true in one commit. A missing key counts as true, so a fresh install changes nothing, and a
	 * second call does nothing because the flag is now true. A null context returns the given
	 * preferences unchanged, possibly null; otherwise the returned object is the one read or
	 * written, for the caller to reuse.
	 */
	public static SharedPreferences ensureSearchTypeDefaults(Context context, SharedPreferences preferences) {
		if (context == null) return preferences;
		// Falls back to the "perferences" file, the one loadSearchSettings and loadGlobalSettings
		// read, not the "perferences_fast" file the form methods use; a caller passing its own
		// object should pass this same file.
		if (preferences == null) preferences = context.getSharedPreferences("perferences", Context.MODE_PRIVATE);
		// If search-all is off, switch type filtering on and set search-all back on.
		if (!preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_ALL", true)) {
			Editor editor = preferences.edit();
			editor.putBoolean("PERFERENCES_CHECKED_SEARCH_TYPE_SPECIFY", true);
			editor.putBoolean("PERFERENCES_CHECKED_SEARCH_ALL", true);
			// commit writes to storage on the calling thread before returning.
			editor.commit();
		}
		return preferences;
	}

	/**
	 * Reads the search-type flags and the include and exclude pattern strings and pushes them into
	 * static state in FileTypes, so it must run before any search that consults FileTypes. It
	 * writes nothing back to storage. With no saved keys, only image search is enabled and both
	 * patterns are null.
	 */
	public static SharedPreferences loadSearchSettings(Context context, SharedPreferences preferences) {
		if (context == null) return preferences;
		if (preferences == null) preferences = context.getSharedPreferences("perferences", Context.MODE_PRIVATE);
		boolean checkedSearchImage = preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_IMAGE", true);
		boolean checkedSearchAudio = preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_AUDIO", false);
		boolean checkedSearchVideo = preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_VIDEO", false);
		boolean checkedSearchDocument = preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_DOCUMENT", false);
		boolean checkedSearchApp = preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_APP", false);
		boolean checkedSearchCustom = preferences.getBoolean("PERFERENCES_CHECKED_SEARCH_CUSTOM", false);
		// Absent keys yield null, and that null reaches configureMatcher unchanged.
		String fileTypeInclude = preferences.getString("PERFERENCES_FILE_TYPE_INCLUDE", null);
		String fileTypeExclude = preferences.getString("PERFERENCES_FILE_TYPE_EXCLUDE", null);
		// The five per-category setters run before configureMatcher, and each gets the same value
		// that is passed to configureMatcher. Custom has no setter of its own and reaches FileTypes
		// only through configureMatcher.
		FileTypes.setImageEnabled(checkedSearchImage);
		FileTypes.setAudioEnabled(checkedSearchAudio);
		FileTypes.setVideoEnabled(checkedSearchVideo);
		FileTypes.setDocumentEnabled(checkedSearchDocument);
		FileTypes.setApkEnabled(checkedSearchApp);
		FileTypes.configureMatcher(checkedSearchImage, checkedSearchAudio, checkedSearchVideo, checkedSearchDocument, checkedSearchApp, checkedSearchCustom, fileTypeInclude, fileTypeExclude);
		return preferences;
	}

	/**
	 * Copies six global switches into static AppConfig fields, overwriting whatever they held in
	 * memory with the stored value or the default shown. With nothing saved, auto-collapse and
	 * auto-scroll are on and the other four are off.
	 */
	public static SharedPreferences loadGlobalSettings(Context context, SharedPreferences preferences) {
		if (context == null) return preferences;
		if (preferences == null) preferences = context.getSharedPreferences("perferences", Context.MODE_PRIVATE);
		AppConfig.autoRestoreFolder = preferences.getBoolean("PERFERENCES_CHECKED_AUTO_RESTORE_FOLDER", false);
		AppConfig.ignoreInaccessible = preferences.getBoolean("PERFERENCES_CHECKED_IGNORE_INACCESSIBLE", false);
		AppConfig.autoCollapse = preferences.getBoolean("PERFERENCES_CHECKED_AUTO_COLLAPSE", true);
		AppConfig.autoScroll = preferences.getBoolean("PERFERENCES_CHECKED_AUTO_SCROLL", true);
		AppConfig.showVerbose = preferences.getBoolean("PERFERENCES_CHECKED_SHOW_VERBOSE", false);
		// The stored key is the night-theme key; its value drives AppConfig.darkTheme.
		AppConfig.darkTheme = preferences.getBoolean("PERFERENCES_CHECKED_NIGHT_THEME", false);
		return preferences;
	}

	/**
	 * Generic reader for any named preferences file. When the context or file name is null, or
	 * StringUtils.isEmpty reports the key empty, the default comes back without opening a file. If
	 * the key holds a value of another type, getInt throws ClassCastException instead of returning
	 * the default.
	 */
	public static int getSharedInt(Context context, String fileName, String key, int defaultValue) {
		if (context == null || fileName == null || StringUtils.isEmpty((CharSequence) key)) return defaultValue;
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultValue);
	}

	/**
	 * Same guards as getSharedInt; getString likewise throws ClassCastException when the key holds
	 * a non-string value, and a null default can come back as null.
	 */
	public static String getSharedString(Context context, String fileName, String key, String defaultValue) {
		if (context == null || fileName == null || StringUtils.isEmpty((CharSequence) key)) return defaultValue;
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	/**
	 * Same guards as getSharedInt, but a rejected call simply writes nothing and returns, so the
	 * caller cannot tell a skipped write from a done one.
	 */
	public static void putSharedInt(Context context, String fileName, String key, int value) {
		if (context == null || fileName == null || StringUtils.isEmpty((CharSequence) key)) return;
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * A null value removes the key, because Editor.putString treats null as remove, so a later
	 * getSharedString with the same key returns its default.
	 */
	public static void putSharedString(Context context, String fileName, String key, String value) {
		if (context == null || fileName == null || StringUtils.isEmpty((CharSequence) key)) return;
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Fills the two similar-image bars from "perferences_fast"; if any argument is null, neither
	 * bar is touched. The ranges come from getSimilarityMax (13) and getMinPixelsMax (7), and the
	 * stored defaults 7 and 5 match the defaults getMaxDistance and getMinPixelsArea use.
	 */
	public static void loadSimilarityBars(Context context, SeekBar similarityBar, SeekBar minPixelsBar) {
		if (context == null || similarityBar == null || minPixelsBar == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		// The max is set before the progress because ProgressBar clamps progress to the current
		// range; a stored similarity of 20 would show as 13.
		similarityBar.setMax(getSimilarityMax());
		similarityBar.setProgress(preferences.getInt("PERFERENCES_FAST_SIMILAR_IMAGE_SIMILARITY", 7));
		minPixelsBar.setMax(getMinPixelsMax());
		minPixelsBar.setProgress(preferences.getInt("PERFERENCES_FAST_SIMILAR_IMAGE_MIN_PIXELS", 5));
	}

	/**
	 * Fills five audio filter fields, or none if any argument is null. Numbers are kept as strings
	 * exactly as typed; nothing here parses or range-checks them.
	 */
	public static void loadAudioDurationFilter(Context context, EditText audioDurationMin, EditText audioDurationMax, EditText artist, EditText album, EditText title) {
		if (context == null || audioDurationMin == null || audioDurationMax == null || artist == null || album == null || title == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		audioDurationMin.setText(preferences.getString("PERFERENCES_FAST_AUDIO_BY_DURATION_DURATION_MIN", "10"));
		audioDurationMax.setText(preferences.getString("PERFERENCES_FAST_AUDIO_BY_DURATION_DURATION_MAX", "10800"));
		// A missing key gives null, which TextView.setText shows as an empty field.
		artist.setText(preferences.getString("PERFERENCES_FAST_AUDIO_BY_DURATION_ARTIST", null));
		album.setText(preferences.getString("PERFERENCES_FAST_AUDIO_BY_DURATION_ALBUM", null));
		title.setText(preferences.getString("PERFERENCES_FAST_AUDIO_BY_DURATION_TITLE", null));
	}

	/**
	 * Same pattern for six video fields, or none if any is null; the duration defaults match the
	 * audio ones, "10" and "10800", and width and height both default to "128" through "4096".
	 */
	public static void loadVideoDurationFilter(Context context, EditText videoDurationMin, EditText videoDurationMax, EditText videoWidthMin, EditText videoWidthMax, EditText videoHeightMin, EditText videoHeightMax) {
		if (context == null || videoDurationMin == null || videoDurationMax == null || videoWidthMin == null || videoWidthMax == null || videoHeightMin == null || videoHeightMax == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		videoDurationMin.setText(preferences.getString("PERFERENCES_FAST_VIDEO_BY_DURATION_DURATION_MIN", "10"));
		videoDurationMax.setText(preferences.getString("PERFERENCES_FAST_VIDEO_BY_DURATION_DURATION_MAX", "10800"));
		videoWidthMin.setText(preferences.getString("PERFERENCES_FAST_VIDEO_BY_DURATION_WIDTH_MIN", "128"));
		videoWidthMax.setText(preferences.getString("PERFERENCES_FAST_VIDEO_BY_DURATION_WIDTH_MAX", "4096"));
		videoHeightMin.setText(preferences.getString("PERFERENCES_FAST_VIDEO_BY_DURATION_HEIGHT_MIN", "128"));
		videoHeightMax.setText(preferences.getString("PERFERENCES_FAST_VIDEO_BY_DURATION_HEIGHT_MAX", "4096"));
	}

	/**
	 * Fills four resolution fields and eight format boxes, or nothing if any argument is null.
	 * With nothing saved, the APNG, Agif and Awebp boxes start unchecked and the other five
	 * checked, and both dimensions range from "768" to "5120".
	 */
	public static void loadResolutionFilter(Context context, EditText widthMin, EditText widthMax, EditText heightMin, EditText heightMax, CheckBox checkJpeg, CheckBox checkPng, CheckBox checkApng, CheckBox checkGif, CheckBox checkAgif, CheckBox checkWebp, CheckBox checkAwebp, CheckBox checkBmp) {
		if (context == null || widthMin == null || widthMax == null || heightMin == null || heightMax == null || checkJpeg == null || checkPng == null
				|| checkApng == null || checkGif == null || checkAgif == null || checkWebp == null || checkAwebp == null || checkBmp == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		widthMin.setText(preferences.getString("PERFERENCES_FAST_BY_RESOLUTION_WIDTH_MIN", "768"));
		widthMax.setText(preferences.getString("PERFERENCES_FAST_BY_RESOLUTION_WIDTH_MAX", "5120"));
		heightMin.setText(preferences.getString("PERFERENCES_FAST_BY_RESOLUTION_HEIGHT_MIN", "768"));
		heightMax.setText(preferences.getString("PERFERENCES_FAST_BY_RESOLUTION_HEIGHT_MAX", "5120"));
		checkJpeg.setChecked(preferences.getBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_JPEG", true));
		checkPng.setChecked(preferences.getBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_PNG", true));
		// Three keys here use the "PERFERENCES_FAST_IMAGE_BY_RESOLUTION_" prefix while the rest
		// use "PERFERENCES_FAST_BY_RESOLUTION_"; saveResolutionFilter writes the same strings, so
		// a rename must change both methods or the saved value stops being found.
		checkApng.setChecked(preferences.getBoolean("PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_APNG", false));
		checkGif.setChecked(preferences.getBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_GIF", true));
		checkAgif.setChecked(preferences.getBoolean("PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_AGIF", false));
		checkWebp.setChecked(preferences.getBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_WEBP", true));
		checkAwebp.setChecked(preferences.getBoolean("PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_AWEBP", false));
		checkBmp.setChecked(preferences.getBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_BMP", true));
	}

	/**
	 * Stores the two bar positions later read by loadSimilarityBars, getMaxDistance and
	 * getMinPixelsArea. Values are written as given with no range check, and the readers use them
	 * as stored; a saved similarity of 10 makes getMaxDistance return 4.
	 */
	public static void saveSimilarImageSettings(Context context, int similarity, int minPixels) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("PERFERENCES_FAST_SIMILAR_IMAGE_SIMILARITY", similarity);
		editor.putInt("PERFERENCES_FAST_SIMILAR_IMAGE_MIN_PIXELS", minPixels);
		editor.commit();
	}

	/**
	 * Writes all five audio fields in one commit, so they persist together. A null argument
	 * removes its key, and the next loadAudioDurationFilter then shows that key's default, "10"
	 * for a null minimum.
	 */
	public static void saveAudioDurationFilter(Context context, String durationMin, String durationMax, String artist, String album, String title) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("PERFERENCES_FAST_AUDIO_BY_DURATION_DURATION_MIN", durationMin);
		editor.putString("PERFERENCES_FAST_AUDIO_BY_DURATION_DURATION_MAX", durationMax);
		editor.putString("PERFERENCES_FAST_AUDIO_BY_DURATION_ARTIST", artist);
		editor.putString("PERFERENCES_FAST_AUDIO_BY_DURATION_ALBUM", album);
		editor.putString("PERFERENCES_FAST_AUDIO_BY_DURATION_TITLE", title);
		editor.commit();
	}

	/**
	 * Video counterpart of saveAudioDurationFilter, under the keys loadVideoDurationFilter reads;
	 * a null argument removes its key and restores the default, such as "4096" for a null width
	 * maximum.
	 */
	public static void saveVideoDurationFilter(Context context, String durationMin, String durationMax, String widthMin, String widthMax, String heightMin, String heightMax) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("PERFERENCES_FAST_VIDEO_BY_DURATION_DURATION_MIN", durationMin);
		editor.putString("PERFERENCES_FAST_VIDEO_BY_DURATION_DURATION_MAX", durationMax);
		editor.putString("PERFERENCES_FAST_VIDEO_BY_DURATION_WIDTH_MIN", widthMin);
		editor.putString("PERFERENCES_FAST_VIDEO_BY_DURATION_WIDTH_MAX", widthMax);
		editor.putString("PERFERENCES_FAST_VIDEO_BY_DURATION_HEIGHT_MIN", heightMin);
		editor.putString("PERFERENCES_FAST_VIDEO_BY_DURATION_HEIGHT_MAX", heightMax);
		editor.commit();
	}

	/**
	 * Writes the four dimension strings and eight format flags in one commit under the exact keys
	 * loadResolutionFilter reads, mixed prefixes included.
	 */
	public static void saveResolutionFilter(Context context, String widthMin, String widthMax, String heightMin, String heightMax, boolean checkJpeg, boolean checkPng, boolean checkApng, boolean checkGif, boolean checkAgif, boolean checkWebp, boolean checkAwebp, boolean checkBmp) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("PERFERENCES_FAST_BY_RESOLUTION_WIDTH_MIN", widthMin);
		editor.putString("PERFERENCES_FAST_BY_RESOLUTION_WIDTH_MAX", widthMax);
		editor.putString("PERFERENCES_FAST_BY_RESOLUTION_HEIGHT_MIN", heightMin);
		editor.putString("PERFERENCES_FAST_BY_RESOLUTION_HEIGHT_MAX", heightMax);
		editor.putBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_JPEG", checkJpeg);
		editor.putBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_PNG", checkPng);
		editor.putBoolean("PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_APNG", checkApng);
		editor.putBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_GIF", checkGif);
		editor.putBoolean("PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_AGIF", checkAgif);
		editor.putBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_WEBP", checkWebp);
		editor.putBoolean("PERFERENCES_FAST_IMAGE_BY_RESOLUTION_CHECK_AWEBP", checkAwebp);
		editor.putBoolean("PERFERENCES_FAST_BY_RESOLUTION_CHECK_BMP", checkBmp);
		editor.commit();
	}

	/**
	 * Fills the keyword field and its three option boxes, with all boxes off and the text empty
	 * when nothing is saved. Its keys differ from the path, regex and case keys of
	 * loadSearchOptions, so the two forms keep independent settings.
	 */
	public static void loadKeywordFilter(Context context, EditText keyword, CheckBox checkFilePath, CheckBox checkRegex, CheckBox checkCaseSensitive) {
		if (context == null || keyword == null || checkFilePath == null || checkRegex == null || checkCaseSensitive == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		keyword.setText(preferences.getString("PERFERENCES_FAST_FILTER_KEYWORD_TEXT", null));
		checkFilePath.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_KEYWORD_FILE_PATH", false));
		checkRegex.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_KEYWORD_REGULAR_EXPRESSION", false));
		checkCaseSensitive.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_KEYWORD_CASE_SENSITIVE", false));
	}

	/**
	 * Fills the whole search form, or nothing if any of its 24 widgets is null. These keys live in
	 * "perferences_fast" and differ from the "perferences" keys loadSearchSettings feeds to
	 * FileTypes, so filling this form leaves the active type filter as it was.
	 */
	public static void loadSearchOptions(Context context, EditText nameSearch, CheckBox checkFilePath, CheckBox checkRegex, CheckBox checkCaseSensitive, CheckBox checkTypeSpecify, CheckBox checkImage, CheckBox checkAudio, CheckBox checkVideo, CheckBox checkDocument, CheckBox checkApp, CheckBox checkCustom, EditText typeInclude, EditText typeExclude, CheckBox checkSizeSpecify, EditText sizeMin, EditText sizeMax, CheckBox checkTimeSpecify, EditText timeFrom, EditText timeTo, CheckBox checkContentSpecify, EditText contentHeader, EditText contentTrailer, EditText contentHeaderJump, EditText contentTrailerJump) {
		if (context == null || nameSearch == null || checkFilePath == null || checkRegex == null || checkCaseSensitive == null || checkTypeSpecify == null
				|| checkImage == null || checkAudio == null || checkVideo == null || checkDocument == null || checkApp == null || checkCustom == null
				|| typeInclude == null || typeExclude == null || checkSizeSpecify == null || sizeMin == null || sizeMax == null || checkTimeSpecify == null
				|| timeFrom == null || timeTo == null || checkContentSpecify == null || contentHeader == null || contentTrailer == null
				|| contentHeaderJump == null || contentTrailerJump == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		// With nothing saved, the name field starts as "*cache*", type filtering is off, and among
		// the type boxes only image is checked.
		nameSearch.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_NAME_SEARCH_STRING", "*cache*"));
		checkFilePath.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_FILE_PATH", false));
		checkRegex.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_REGULAR_EXPRESSION", false));
		checkCaseSensitive.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_CASE_SENSITIVE", false));
		checkTypeSpecify.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_TYPE_SPECIFY", false));
		checkImage.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_IMAGE", true));
		checkAudio.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_AUDIO", false));
		checkVideo.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_VIDEO", false));
		checkDocument.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_DOCUMENT", false));
		checkApp.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_APP", false));
		checkCustom.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_CUSTOM", false));
		typeInclude.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_TYPE_INCLUDE", null));
		typeExclude.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_TYPE_EXCLUDE", null));
		checkSizeSpecify.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_SIZE_SPECIFY", false));
		sizeMin.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_SIZE_MIN", null));
		sizeMax.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_SIZE_MAX", null));
		checkTimeSpecify.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_TIME_SPECIFY", false));
		timeFrom.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_TIME_FROM", null));
		timeTo.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_TIME_TO", null));
		checkContentSpecify.setChecked(preferences.getBoolean("PERFERENCES_FAST_SEARCH_CHECK_CONTENT_SPECIFY", false));
		contentHeader.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_HEADER", null));
		contentTrailer.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_TRAILER", null));
		contentHeaderJump.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_HEADER_JUMP", null));
		contentTrailerJump.setText(preferences.getString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_TRAILER_JUMP", null));
	}

	/**
	 * Saves the keyword form under the keys loadKeywordFilter reads; a null keyword removes its
	 * key, so the field reloads empty.
	 */
	public static void saveKeywordFilter(Context context, String keyword, boolean checkFilePath, boolean checkRegex, boolean checkCaseSensitive) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("PERFERENCES_FAST_FILTER_KEYWORD_TEXT", keyword);
		editor.putBoolean("PERFERENCES_FAST_FILTER_KEYWORD_FILE_PATH", checkFilePath);
		editor.putBoolean("PERFERENCES_FAST_FILTER_KEYWORD_REGULAR_EXPRESSION", checkRegex);
		editor.putBoolean("PERFERENCES_FAST_FILTER_KEYWORD_CASE_SENSITIVE", checkCaseSensitive);
		editor.commit();
	}

	/**
	 * Saves every search-form value in one commit under the keys loadSearchOptions reads. A null
	 * string removes its key, so for the name that field reloads as "*cache*" rather than empty,
	 * and the other text fields reload empty.
	 */
	public static void saveSearchOptions(Context context, String nameSearch, boolean checkFilePath, boolean checkRegex, boolean checkCaseSensitive, boolean checkTypeSpecify, boolean checkImage, boolean checkAudio, boolean checkVideo, boolean checkDocument, boolean checkApp, boolean checkCustom, String typeInclude, String typeExclude, boolean checkSizeSpecify, String sizeMin, String sizeMax, boolean checkTimeSpecify, String timeFrom, String timeTo, boolean checkContentSpecify, String contentHeader, String contentTrailer, String contentHeaderJump, String contentTrailerJump) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_NAME_SEARCH_STRING", nameSearch);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_FILE_PATH", checkFilePath);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_REGULAR_EXPRESSION", checkRegex);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_CASE_SENSITIVE", checkCaseSensitive);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_TYPE_SPECIFY", checkTypeSpecify);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_IMAGE", checkImage);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_AUDIO", checkAudio);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_VIDEO", checkVideo);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_DOCUMENT", checkDocument);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_APP", checkApp);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_CUSTOM", checkCustom);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_TYPE_INCLUDE", typeInclude);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_TYPE_EXCLUDE", typeExclude);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_SIZE_SPECIFY", checkSizeSpecify);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_SIZE_MIN", sizeMin);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_SIZE_MAX", sizeMax);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_TIME_SPECIFY", checkTimeSpecify);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_TIME_FROM", timeFrom);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_TIME_TO", timeTo);
		editor.putBoolean("PERFERENCES_FAST_SEARCH_CHECK_CONTENT_SPECIFY", checkContentSpecify);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_HEADER", contentHeader);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_TRAILER", contentTrailer);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_HEADER_JUMP", contentHeaderJump);
		editor.putString("PERFERENCES_FAST_SEARCH_ENTER_CONTENT_TRAILER_JUMP", contentTrailerJump);
		editor.commit();
	}

	/**
	 * Fills the three compress boxes, or none if any is null; only-selected defaults to checked,
	 * the other two to unchecked.
	 */
	public static void loadCompressOptions(Context context, CheckBox onlySelected, CheckBox ignoreError, CheckBox overwrite) {
		if (context == null || onlySelected == null || ignoreError == null || overwrite == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		onlySelected.setChecked(preferences.getBoolean("PERFERENCES_FAST_COMPRESS_ONLY_SELECTED", true));
		ignoreError.setChecked(preferences.getBoolean("PERFERENCES_FAST_COMPRESS_IGNORE_ERROR", false));
		overwrite.setChecked(preferences.getBoolean("PERFERENCES_FAST_COMPRESS_OVERWRITE", false));
	}

	/**
	 * Writes the three compress flags loadCompressOptions reads, in one commit.
	 */
	public static void saveCompressOptions(Context context, boolean onlySelected, boolean ignoreError, boolean overwrite) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("PERFERENCES_FAST_COMPRESS_ONLY_SELECTED", onlySelected);
		editor.putBoolean("PERFERENCES_FAST_COMPRESS_IGNORE_ERROR", ignoreError);
		editor.putBoolean("PERFERENCES_FAST_COMPRESS_OVERWRITE", overwrite);
		editor.commit();
	}

	/**
	 * Fills four selection boxes and four range fields, or nothing if any is null. With nothing
	 * saved only the fully-selected box is checked and all four range fields are empty.
	 */
	public static void loadFilterSelection(Context context, CheckBox fullySelected, CheckBox nonSelected, CheckBox selected, CheckBox unselected, EditText selectedEntryMin, EditText selectedEntryMax, EditText unselectedEntryMin, EditText unselectedEntryMax) {
		if (context == null || fullySelected == null || nonSelected == null || selected == null || unselected == null
				|| selectedEntryMin == null || selectedEntryMax == null || unselectedEntryMin == null || unselectedEntryMax == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		fullySelected.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_SELECTION_FULLY_SELECTED", true));
		nonSelected.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_SELECTION_NON_SELECTED", false));
		selected.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_SELECTION_SELECTED", false));
		unselected.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILTER_SELECTION_UNSELECTED", false));
		selectedEntryMin.setText(preferences.getString("PERFERENCES_FAST_FILTER_SELECTION_SELECTED_MIN", null));
		selectedEntryMax.setText(preferences.getString("PERFERENCES_FAST_FILTER_SELECTION_SELECTED_MAX", null));
		unselectedEntryMin.setText(preferences.getString("PERFERENCES_FAST_FILTER_SELECTION_UNSELECTED_MIN", null));
		unselectedEntryMax.setText(preferences.getString("PERFERENCES_FAST_FILTER_SELECTION_UNSELECTED_MAX", null));
	}

	/**
	 * Writes the values loadFilterSelection reads; a null range string removes its key, so that
	 * field reloads empty.
	 */
	public static void saveFilterSelection(Context context, boolean fullySelected, boolean nonSelected, boolean selected, boolean unselected, String selectedEntryMin, String selectedEntryMax, String unselectedEntryMin, String unselectedEntryMax) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("PERFERENCES_FAST_FILTER_SELECTION_FULLY_SELECTED", fullySelected);
		editor.putBoolean("PERFERENCES_FAST_FILTER_SELECTION_NON_SELECTED", nonSelected);
		editor.putBoolean("PERFERENCES_FAST_FILTER_SELECTION_SELECTED", selected);
		editor.putBoolean("PERFERENCES_FAST_FILTER_SELECTION_UNSELECTED", unselected);
		editor.putString("PERFERENCES_FAST_FILTER_SELECTION_SELECTED_MIN", selectedEntryMin);
		editor.putString("PERFERENCES_FAST_FILTER_SELECTION_SELECTED_MAX", selectedEntryMax);
		editor.putString("PERFERENCES_FAST_FILTER_SELECTION_UNSELECTED_MIN", unselectedEntryMin);
		editor.putString("PERFERENCES_FAST_FILTER_SELECTION_UNSELECTED_MAX", unselectedEntryMax);
		editor.commit();
	}

	/**
	 * Fills five checksum boxes, or none if any is null; with nothing saved only the SHA1 box is
	 * checked.
	 */
	public static void loadChecksumOptions(Context context, CheckBox crc32, CheckBox md5, CheckBox sha1, CheckBox header32, CheckBox subfolder) {
		if (context == null || crc32 == null || md5 == null || sha1 == null || header32 == null || subfolder == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		crc32.setChecked(preferences.getBoolean("PERFERENCES_FAST_CHECKSUM_CRC32", false));
		md5.setChecked(preferences.getBoolean("PERFERENCES_FAST_CHECKSUM_MD5", false));
		sha1.setChecked(preferences.getBoolean("PERFERENCES_FAST_CHECKSUM_SHA1", true));
		header32.setChecked(preferences.getBoolean("PERFERENCES_FAST_CHECKSUM_HEADER32", false));
		subfolder.setChecked(preferences.getBoolean("PERFERENCES_FAST_CHECKSUM_SUBFOLDER", false));
	}

	/**
	 * Writes the five checksum flags loadChecksumOptions reads, in one commit.
	 */
	public static void saveChecksumOptions(Context context, boolean crc32, boolean md5, boolean sha1, boolean header32, boolean subfolder) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("PERFERENCES_FAST_CHECKSUM_CRC32", crc32);
		editor.putBoolean("PERFERENCES_FAST_CHECKSUM_MD5", md5);
		editor.putBoolean("PERFERENCES_FAST_CHECKSUM_SHA1", sha1);
		editor.putBoolean("PERFERENCES_FAST_CHECKSUM_HEADER32", header32);
		editor.putBoolean("PERFERENCES_FAST_CHECKSUM_SUBFOLDER", subfolder);
		editor.commit();
	}

	/**
	 * Fills six file-tree boxes, or none if any is null; subfolder and name default to checked,
	 * the other four to unchecked.
	 */
	public static void loadFileTreeOptions(Context context, CheckBox size, CheckBox date, CheckBox number, CheckBox subfolder, CheckBox folder, CheckBox name) {
		if (context == null || size == null || date == null || number == null || subfolder == null || folder == null || name == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		size.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILE_TREE_SIZE", false));
		date.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILE_TREE_DATE", false));
		number.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILE_TREE_NUMBER", false));
		subfolder.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILE_TREE_SUBFOLDER", true));
		folder.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILE_TREE_FOLDER", false));
		name.setChecked(preferences.getBoolean("PERFERENCES_FAST_FILE_TREE_NAME", true));
	}

	/**
	 * Writes the six file-tree flags loadFileTreeOptions reads, in one commit.
	 */
	public static void saveFileTreeOptions(Context context, boolean size, boolean date, boolean number, boolean subfolder, boolean folder, boolean name) {
		if (context == null) return;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("PERFERENCES_FAST_FILE_TREE_SIZE", size);
		editor.putBoolean("PERFERENCES_FAST_FILE_TREE_DATE", date);
		editor.putBoolean("PERFERENCES_FAST_FILE_TREE_NUMBER", number);
		editor.putBoolean("PERFERENCES_FAST_FILE_TREE_SUBFOLDER", subfolder);
		editor.putBoolean("PERFERENCES_FAST_FILE_TREE_FOLDER", folder);
		editor.putBoolean("PERFERENCES_FAST_FILE_TREE_NAME", name);
		editor.commit();
	}

	/**
	 * Works as a one-shot flag: a call with show true stores checked and returns it unchanged, and
	 * a later call with show false reads the stored value and clears it. A null context returns
	 * false and writes nothing. Example: (true, true) stores true; a following (false, any)
	 * returns true and stores false, and another such call then returns false.
	 */
	public static boolean toggleResultPage(Context context, boolean show, boolean checked) {
		if (context == null) return false;
		SharedPreferences preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Without show, the stored value is returned and the stored flag is cleared.
		if (!show) checked = preferences.getBoolean("PERFERENCES_FAST_SHOW_RESULT_PAGE", false);
		editor.putBoolean("PERFERENCES_FAST_SHOW_RESULT_PAGE", show && checked);
		editor.commit();
		return checked;
	}

	/**
	 * The loop runs n + 1 times, doubling 10 each time, so for n >= 0 the result is 10 * 2^(n+1):
	 * n = 0 gives 20, n = 5 gives 640, n = 7 gives 2560. Any negative n skips the loop and returns
	 * 10. The shift keeps only 32 bits, so from n = 27 on the result no longer equals that
	 * product.
	 */
	public static int tenTimesPowerOfTwo(int n) {
		int result = 10;
		while (n > -1) {
			result <<= 1;
			n--;
		}
		return result;
	}

	/**
	 * Each unit of maxDistance costs 2 and each unit of minPixelsLog adds 2. With distance 7 and
	 * 5, it gives 100 - 14 + 10 = 96. Called with distances 1 to 14 and values 0 to 7, it spans 72
	 * to 112, so it can exceed 100.
	 */
	public static int computeResultScore(int maxDistance, int minPixelsLog) {
		return 100 - maxDistance * 2 + minPixelsLog * 2;
	}

	/**
	 * Counts halvings of 256 until 2 is reached: 128, 64, 32, 16, 8, 4, 2 is seven steps, so it
	 * always returns 7, the top of the min-pixels bar. Bar position 7 then gives
	 * tenTimesPowerOfTwo(7) = 2560.
	 */
	public static int getMinPixelsMax() {
		int i = 0;
		int p = 256;
		while (p > 2) {
			i++;
			p >>= 1;
		}
		return i;
	}

	// A higher saved similarity gives a smaller allowed distance.
	public static int getMaxDistance(Context context, SharedPreferences preferences) {
		// Without a context it returns 7, which is what the stored default 7 would give, 14 - 7.
		if (context == null) return 7;
		// A null preferences argument opens "perferences_fast", the file saveSimilarImageSettings
		// writes; a caller passing its own object must pass that file's preferences.
		if (preferences == null) preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
		// Similarity bar positions 0 to 13 map to distances 14 down to 1; a saved 10 gives 4.
		return 14 - preferences.getInt("PERFERENCES_FAST_SIMILAR_IMAGE_SIMILARITY", 7);
	}

	/**
	 * Squares the side length that tenTimesPowerOfTwo gives for the saved min-pixels position,
	 * using position 5 both without a context and without a saved key: 640 * 640 = 409600.
	 * Positions 0 and 7 give 400 and 6553600.
	 */
	public static int getMinPixelsArea(Context context, SharedPreferences preferences) {
		int exp;
		if (context == null) exp = tenTimesPowerOfTwo(5);
		else {
			// A null preferences argument opens "perferences_fast", as in getMaxDistance.
			if (preferences == null) preferences = context.getSharedPreferences("perferences_fast", Context.MODE_PRIVATE);
			exp = tenTimesPowerOfTwo(preferences.getInt("PERFERENCES_FAST_SIMILAR_IMAGE_MIN_PIXELS", 5));
		}
		// The product overflows int once exp passes 46340, which first happens at position 12
		// (side 81920); bar positions up to 7 stay far below that.
		return exp * exp;
	}

	/**
	 * Top of the similarity bar; through getMaxDistance it makes the smallest distance 14 - 13 =
	 * 1.
	 */
	public static int getSimilarityMax() {
		return 13;
	}
}

/*
 * Sorts files into image, audio, video, document and APK categories using only the text after the
 * last dot. It then answers questions about a file name: its category id, MIME type, whether it is
 * enabled and whether it has a thumbnail. The static block fills TYPES_BY_EXTENSION and the two
 * thumbnail maps once, when the class loads. Every map is keyed by extensionHash, so each lookup
 * hashes the queried name the same way registration hashed the literal ".ext" strings. Each
 * category is one shared HashedRule object, so the setXEnabled calls flip a flag that every
 * extension of that category sees at once. getMimeType asks the platform MimeTypeMap first and
 * falls back to these category wildcards.
 */
package com.selmevan.finder.util;

import android.webkit.MimeTypeMap;

import com.selmevan.finder.R;

import java.util.HashMap;

/**
 Helper class for determining the type of a file via its file extension.
 */
public final class FileTypes {
	private static final HashedRule ANY_TYPE=new HashedRule(-1, "*/*", false);
	/**
	 * Rules 1, 2, 3 and 5 carry the same id and MIME string that mimeTypeForType hard-codes for
	 * those ids, so a change here must be mirrored there.
	 */
	private static final HashedRule IMAGE_TYPE=new HashedRule(1, "image/*", false);
	private static final HashedRule AUDIO_TYPE=new HashedRule(2, "audio/*", false);
	private static final HashedRule VIDEO_TYPE=new HashedRule(3, "video/*", false);
	private static final HashedRule NO_MIME_TYPE=new HashedRule(4, null, false);
	private static final HashedRule APK_TYPE=new HashedRule(5, "application/vnd.android.package-archive", false);
	/**
	 * isEnabledForFile consults this matcher only through its matchAllNames field;
	 * configureMatcher is the only method in this class that reconfigures it.
	 */
	private static final FileNameFilter EXTENSION_MATCHER=new FileNameFilter();
	/**
	 * Both thumbnail maps use the same extensionHash keys as TYPES_BY_EXTENSION. Lookups only test
	 * whether the value is a String; the "THUMBNAIL" text itself is never read.
	 */
	private static final HashMap<Integer, String> THUMBNAIL_EXTENSIONS=new HashMap<>();
	/**
	 * Kept apart from THUMBNAIL_EXTENSIONS so hasApkThumbnail and hasThumbnail answer
	 * independently, even though .apk is also registered as a type.
	 */
	private static final HashMap<Integer, String> APK_THUMBNAILS=new HashMap<>();
	/**
	 * Many keys point at one rule object, so a rule's enabled flag belongs to the whole category,
	 * not to a single extension.
	 */
	private static final HashMap<Integer, HashedRule> TYPES_BY_EXTENSION=new HashMap<>();

	static {
		// Static initializers run top to bottom, so this block relies on the rules and maps
		// declared above already being assigned. A later put for the same key replaces an earlier
		// one, so if an extension sat in two lists, the category registered later in this sequence
		// would win.
		registerImages(TYPES_BY_EXTENSION, IMAGE_TYPE);
		registerAudio(TYPES_BY_EXTENSION, AUDIO_TYPE);
		registerVideos(TYPES_BY_EXTENSION, VIDEO_TYPE);
		registerDocuments(TYPES_BY_EXTENSION, NO_MIME_TYPE);
		registerApk(TYPES_BY_EXTENSION, APK_TYPE);
		// The thumbnail maps do not depend on the type map, so their position after the type
		// registrations is not significant.
		registerThumbnails();
		registerApkThumbnails();
	}


	/**
	 * Computes the map key for a name's extension without building a substring. It scans backwards
	 * from the last character, folding each lower-cased char in as key = key * 31 + ch, and stops
	 * at the first '.' met, which is the last dot in the name. Because characters are taken from
	 * the end, this is not String.hashCode of the extension; every map in the class relies on this
	 * exact function, so replacing it means re-keying all of them.
	 */
	public static Integer extensionHash(String fileName) {
		if (fileName == null) return null;
		// Starting at length - 1 means an empty string skips the loop and falls through to null.
		int index = fileName.length() - 1;
		int key = 0;
		char ch;
		while (index > -1) {
			ch = fileName.charAt(index);
			// Stopping at the rightmost dot means "a.tar.gz" is keyed only by "gz", and a name
			// ending in '.' yields key 0.
			if (ch == '.') {
				return new Integer(key);
			}
			// Lower-casing before hashing makes lookups case-insensitive: for "x.Png", 'g' gives
			// 103, 'n' gives 103*31+110 = 3303, and 'P' lowered to 'p' gives 3303*31+112 = 102505,
			// the same key ".png" produced at registration. Long extensions wrap around in int
			// arithmetic, but the same wrapped value arises at registration and lookup.
			key = key * 31 + Character.toLowerCase(ch);
			index -= 1;
		}
		// A name with no dot at all, such as "README", returns null; the lookup methods check for
		// null before touching a map.
		return null;
	}

	/**
	 * Maps a category id back to its MIME string. Ids 4 and -1, and any id not listed, return
	 * null, so callers must handle null.
	 */
	public static String mimeTypeForType(int type) {
		switch (type) {
			case 1:
				return "image/*";
			case 2:
				return "audio/*";
			case 3:
				return "video/*";
			case 5:
				return "application/vnd.android.package-archive";
			case 6:
				return "text/plain";
		}
		return null;
	}

	/**
	 * Marks a subset of the image extensions as having thumbnails; each of them is also registered
	 * as an image type. Calling this again only re-puts identical entries.
	 */
	public static void registerThumbnails() {
		THUMBNAIL_EXTENSIONS.put(extensionHash(".apng"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".bmp"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".gif"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".jfif"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".jpe"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".jpeg"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".jpg"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".png"), "THUMBNAIL");
		THUMBNAIL_EXTENSIONS.put(extensionHash(".webp"), "THUMBNAIL");
	}

	/**
	 * Points each listed extension at the given rule in target. A null map or null rule turns the
	 * call into a silent no-op. Because the map and rule are parameters, the same list can fill
	 * any map, not only TYPES_BY_EXTENSION.
	 */
	public static void registerImages(HashMap<Integer, HashedRule> target, HashedRule imageType) {
		if (target == null || imageType == null) {
			return;
		}
		target.put(extensionHash(".ai"), imageType);
		target.put(extensionHash(".ani"), imageType);
		target.put(extensionHash(".apng"), imageType);
		target.put(extensionHash(".art"), imageType);
		target.put(extensionHash(".awg"), imageType);
		target.put(extensionHash(".bmp"), imageType);
		target.put(extensionHash(".cdr"), imageType);
		target.put(extensionHash(".cdt"), imageType);
		target.put(extensionHash(".cgm"), imageType);
		target.put(extensionHash(".cpt"), imageType);
		target.put(extensionHash(".cr2"), imageType);
		target.put(extensionHash(".cur"), imageType);
		target.put(extensionHash(".dib"), imageType);
		target.put(extensionHash(".djv"), imageType);
		target.put(extensionHash(".djvu"), imageType);
		target.put(extensionHash(".dwg"), imageType);
		target.put(extensionHash(".dxf"), imageType);
		target.put(extensionHash(".emf"), imageType);
		target.put(extensionHash(".eps"), imageType);
		target.put(extensionHash(".gif"), imageType);
		target.put(extensionHash(".ico"), imageType);
		target.put(extensionHash(".ief"), imageType);
		target.put(extensionHash(".ithmb"), imageType);
		target.put(extensionHash(".j2c"), imageType);
		target.put(extensionHash(".j2k"), imageType);
		target.put(extensionHash(".jfif"), imageType);
		target.put(extensionHash(".jng"), imageType);
		target.put(extensionHash(".jp2"), imageType);
		target.put(extensionHash(".jpc"), imageType);
		target.put(extensionHash(".jpe"), imageType);
		target.put(extensionHash(".jpeg"), imageType);
		target.put(extensionHash(".jpg"), imageType);
		target.put(extensionHash(".jpx"), imageType);
		target.put(extensionHash(".nef"), imageType);
		target.put(extensionHash(".pat"), imageType);
		target.put(extensionHash(".pbm"), imageType);
		target.put(extensionHash(".pcx"), imageType);
		target.put(extensionHash(".pdd"), imageType);
		target.put(extensionHash(".pgm"), imageType);
		target.put(extensionHash(".png"), imageType);
		target.put(extensionHash(".pnm"), imageType);
		target.put(extensionHash(".ppm"), imageType);
		target.put(extensionHash(".psd"), imageType);
		target.put(extensionHash(".ras"), imageType);
		target.put(extensionHash(".raw"), imageType);
		target.put(extensionHash(".rgb"), imageType);
		target.put(extensionHash(".rle"), imageType);
		target.put(extensionHash(".svg"), imageType);
		target.put(extensionHash(".svgz"), imageType);
		target.put(extensionHash(".tif"), imageType);
		target.put(extensionHash(".tiff"), imageType);
		target.put(extensionHash(".wbmp"), imageType);
		target.put(extensionHash(".webp"), imageType);
		target.put(extensionHash(".wmf"), imageType);
		target.put(extensionHash(".xbm"), imageType);
		target.put(extensionHash(".xpm"), imageType);
		target.put(extensionHash(".xwd"), imageType);
	}

	/**
	 * Switches every image extension together, because they all share IMAGE_TYPE. isEnabledForFile
	 * reads this flag only on its per-category path.
	 */
	public static void setImageEnabled(boolean enabled) {
		IMAGE_TYPE.enabled = enabled;
	}

	/**
	 * Passes every setting straight to the matcher. Whether isEnabledForFile then uses the matcher
	 * depends on the matcher's matchAllNames field, not on anything stored in this class.
	 */
	public static void configureMatcher(boolean matchAllNames, boolean matchAllTypes, boolean withSupportedFormats, boolean blacklisting, boolean hasIncludeFilter, boolean hasRecursiveFilter, String supportedFileNameFilter, String unsupportedFileFilter) {
		EXTENSION_MATCHER.configure(matchAllNames, matchAllTypes, withSupportedFormats, blacklisting, hasIncludeFilter, hasRecursiveFilter, supportedFileNameFilter, unsupportedFileFilter);
	}


	/**
	 * True only when the name has an extension, that extension is registered, and its rule's id
	 * equals typeId. For example, ("song.MP3", 2) is true and ("song.mp3", 1) is false. The
	 * enabled flags play no part here.
	 */
	public static boolean isTypeOf(String fileName, int typeId) {
		final Integer extensionKey = extensionHash(fileName);
		if (extensionKey == null) {
			return false;
		}
		final HashedRule type = TYPES_BY_EXTENSION.get(extensionKey);
		// An unregistered extension gives false rather than comparing against -1, so
		// isTypeOf(name, -1) is false even for unknown files.
		return type == null ? false : type.type == typeId;
	}

	/**
	 * Chooses a drawable resource id from a category id. Ids 1 to 5 each have their own resource.
	 */
	public static int thumbnailIconForType(int typeId) {
		switch (typeId) {
			case 1:
				return R.drawable.ph;
			case 2:
				return R.drawable.sh;
			case 3:
				return R.drawable.ny;
			case 4:
				return R.drawable.ch;
			case 5:
				return R.drawable.vh;
		}
		// Any other id, including the -1 that typeIdForFile gives unknown files, falls through to
		// this default.
		return R.drawable.qh;
	}

	/**
	 * Returns the category id of the name's extension, or ANY_TYPE's -1 when there is no dot or
	 * the extension is unregistered. For example, "notes.txt" gives 4 and "README" gives -1. The
	 * result is meant to be fed to thumbnailIconForType or mimeTypeForType.
	 */
	public static int typeIdForFile(String fileName) {
		final Integer extensionKey = extensionHash(fileName);
		if (extensionKey == null) {
			return ANY_TYPE.type;
		}
		HashedRule type = TYPES_BY_EXTENSION.get(extensionKey);
		return type == null ? ANY_TYPE.type : type.type;
	}

	/**
	 * Fills the APK-only thumbnail map that hasApkThumbnail reads; it is separate from the image
	 * thumbnail map.
	 */
	public static void registerApkThumbnails() {
		APK_THUMBNAILS.put(extensionHash(".apk"), "THUMBNAIL");
	}
	/**
	 * Same contract as registerImages, applied to audio extensions and the rule passed in.
	 */
	public static void registerAudio(HashMap<Integer, HashedRule> target, HashedRule audioType) {
		if (target == null || audioType == null) {
			return;
		}
		target.put(extensionHash(".aac"), audioType);
		target.put(extensionHash(".acc"), audioType);
		target.put(extensionHash(".ac3"), audioType);
		target.put(extensionHash(".aif"), audioType);
		target.put(extensionHash(".aifc"), audioType);
		target.put(extensionHash(".aiff"), audioType);
		target.put(extensionHash(".amr"), audioType);
		target.put(extensionHash(".ape"), audioType);
		target.put(extensionHash(".au"), audioType);
		target.put(extensionHash(".cda"), audioType);
		target.put(extensionHash(".dts"), audioType);
		target.put(extensionHash(".flac"), audioType);
		target.put(extensionHash(".gsm"), audioType);
		target.put(extensionHash(".imy"), audioType);
		target.put(extensionHash(".kar"), audioType);
		target.put(extensionHash(".m3u"), audioType);
		target.put(extensionHash(".m4a"), audioType);
		target.put(extensionHash(".m4b"), audioType);
		target.put(extensionHash(".m4p"), audioType);
		target.put(extensionHash(".m4r"), audioType);
		target.put(extensionHash(".mid"), audioType);
		target.put(extensionHash(".midi"), audioType);
		target.put(extensionHash(".mka"), audioType);
		target.put(extensionHash(".mp1"), audioType);
		target.put(extensionHash(".mp2"), audioType);
		target.put(extensionHash(".mp3"), audioType);
		target.put(extensionHash(".mpega"), audioType);
		target.put(extensionHash(".mpga"), audioType);
		target.put(extensionHash(".mpv2"), audioType);
		target.put(extensionHash(".mxmf"), audioType);
		target.put(extensionHash(".oga"), audioType);
		target.put(extensionHash(".ogg"), audioType);
		target.put(extensionHash(".opus"), audioType);
		target.put(extensionHash(".ota"), audioType);
		target.put(extensionHash(".pcm"), audioType);
		target.put(extensionHash(".pls"), audioType);
		target.put(extensionHash(".ra"), audioType);
		target.put(extensionHash(".ram"), audioType);
		target.put(extensionHash(".rtttl"), audioType);
		target.put(extensionHash(".rtx"), audioType);
		target.put(extensionHash(".sd2"), audioType);
		target.put(extensionHash(".sid"), audioType);
		target.put(extensionHash(".snd"), audioType);
		target.put(extensionHash(".spx"), audioType);
		target.put(extensionHash(".wav"), audioType);
		target.put(extensionHash(".wax"), audioType);
		target.put(extensionHash(".wma"), audioType);
		target.put(extensionHash(".xmf"), audioType);
	}

	/**
	 * Switches every audio extension at once through the shared AUDIO_TYPE rule.
	 */
	public static void setAudioEnabled(boolean enabled) {
		AUDIO_TYPE.enabled = enabled;
	}

	public static String mimeTypeForFile(String fileName) {
		final Integer extensionKey = extensionHash(fileName);
		if (extensionKey == null) {
			return ANY_TYPE.mimeType;
		}
		final HashedRule type = TYPES_BY_EXTENSION.get(extensionKey);
		return type == null || type.mimeType == null ? ANY_TYPE.mimeType : type.mimeType;
	}

	/**
	 * Same contract as registerImages, applied to video extensions and the rule passed in.
	 */
	public static void registerVideos(HashMap<Integer, HashedRule> target, HashedRule videoType) {
		if (target == null || videoType == null) {
			return;
		}
		target.put(extensionHash(".3g2"), videoType);
		target.put(extensionHash(".3gp"), videoType);
		target.put(extensionHash(".3gpp"), videoType);
		target.put(extensionHash(".3gpp2"), videoType);
		target.put(extensionHash(".asf"), videoType);
		target.put(extensionHash(".asx"), videoType);
		target.put(extensionHash(".avi"), videoType);
		target.put(extensionHash(".dl"), videoType);
		target.put(extensionHash(".dv"), videoType);
		target.put(extensionHash(".dvi"), videoType);
		target.put(extensionHash(".fla"), videoType);
		target.put(extensionHash(".fli"), videoType);
		target.put(extensionHash(".flv"), videoType);
		target.put(extensionHash(".hlv"), videoType);
		target.put(extensionHash(".lsf"), videoType);
		target.put(extensionHash(".lsx"), videoType);
		target.put(extensionHash(".m1v"), videoType);
		target.put(extensionHash(".m2t"), videoType);
		target.put(extensionHash(".m4v"), videoType);
		target.put(extensionHash(".mkv"), videoType);
		target.put(extensionHash(".mlv"), videoType);
		target.put(extensionHash(".mng"), videoType);
		target.put(extensionHash(".mov"), videoType);
		target.put(extensionHash(".movie"), videoType);
		target.put(extensionHash(".mp4"), videoType);
		target.put(extensionHash(".mpa"), videoType);
		target.put(extensionHash(".mpe"), videoType);
		target.put(extensionHash(".mpeg"), videoType);
		target.put(extensionHash(".mpg"), videoType);
		target.put(extensionHash(".mts"), videoType);
		target.put(extensionHash(".mxu"), videoType);
		target.put(extensionHash(".ogv"), videoType);
		target.put(extensionHash(".ogx"), videoType);
		target.put(extensionHash(".qt"), videoType);
		target.put(extensionHash(".rm"), videoType);
		target.put(extensionHash(".rmvb"), videoType);
		target.put(extensionHash(".rv"), videoType);
		target.put(extensionHash(".swf"), videoType);
		target.put(extensionHash(".ts"), videoType);
		target.put(extensionHash(".vob"), videoType);
		target.put(extensionHash(".webm"), videoType);
		target.put(extensionHash(".wm"), videoType);
		target.put(extensionHash(".wmv"), videoType);
		target.put(extensionHash(".wmx"), videoType);
		target.put(extensionHash(".wvx"), videoType);
	}

	/**
	 * VIDEO_TYPE is shared, so every video extension switches together.
	 */
	public static void setVideoEnabled(boolean enabled) {
		VIDEO_TYPE.enabled = enabled;
	}

	/**
	 * Same contract as registerImages. Every document extension points at the rule passed in,
	 * which the static block gives as NO_MIME_TYPE, so they all report id 4.
	 */
	public static void registerDocuments(HashMap<Integer, HashedRule> target, HashedRule documentType) {
		if (target == null || documentType == null) {
			return;
		}
		target.put(extensionHash(".acsm"), documentType);
		target.put(extensionHash(".ade"), documentType);
		target.put(extensionHash(".adp"), documentType);
		target.put(extensionHash(".aeh"), documentType);
		target.put(extensionHash(".applescript"), documentType);
		target.put(extensionHash(".as"), documentType);
		target.put(extensionHash(".as3"), documentType);
		target.put(extensionHash(".asp"), documentType);
		target.put(extensionHash(".azw"), documentType);
		target.put(extensionHash(".c"), documentType);
		target.put(extensionHash(".cb7"), documentType);
		target.put(extensionHash(".cba"), documentType);
		target.put(extensionHash(".cbr"), documentType);
		target.put(extensionHash(".cbt"), documentType);
		target.put(extensionHash(".cbz"), documentType);
		target.put(extensionHash(".cc"), documentType);
		target.put(extensionHash(".ceb"), documentType);
		target.put(extensionHash(".chm"), documentType);
		target.put(extensionHash(".clisp"), documentType);
		target.put(extensionHash(".coffee"), documentType);
		target.put(extensionHash(".cpp"), documentType);
		target.put(extensionHash(".cs"), documentType);
		target.put(extensionHash(".css"), documentType);
		target.put(extensionHash(".csv"), documentType);
		target.put(extensionHash(".cxx"), documentType);
		target.put(extensionHash(".def"), documentType);
		target.put(extensionHash(".diff"), documentType);
		target.put(extensionHash(".doc"), documentType);
		target.put(extensionHash(".dochtml"), documentType);
		target.put(extensionHash(".docm"), documentType);
		target.put(extensionHash(".docx"), documentType);
		target.put(extensionHash(".docxml"), documentType);
		target.put(extensionHash(".dot"), documentType);
		target.put(extensionHash(".dothtml"), documentType);
		target.put(extensionHash(".dotm"), documentType);
		target.put(extensionHash(".dotx"), documentType);
		target.put(extensionHash(".epub"), documentType);
		target.put(extensionHash(".erl"), documentType);
		target.put(extensionHash(".fb2"), documentType);
		target.put(extensionHash(".fdf"), documentType);
		target.put(extensionHash(".fountain"), documentType);
		target.put(extensionHash(".ft"), documentType);
		target.put(extensionHash(".h"), documentType);
		target.put(extensionHash(".hpp"), documentType);
		target.put(extensionHash(".htm"), documentType);
		target.put(extensionHash(".html"), documentType);
		target.put(extensionHash(".hxx"), documentType);
		target.put(extensionHash(".ibooks"), documentType);
		target.put(extensionHash(".inc"), documentType);
		target.put(extensionHash(".ini"), documentType);
		target.put(extensionHash(".java"), documentType);
		target.put(extensionHash(".js"), documentType);
		target.put(extensionHash(".json"), documentType);
		target.put(extensionHash(".jsp"), documentType);
		target.put(extensionHash(".key"), documentType);
		target.put(extensionHash(".keynote"), documentType);
		target.put(extensionHash(".kf8"), documentType);
		target.put(extensionHash(".kth"), documentType);
		target.put(extensionHash(".less"), documentType);
		target.put(extensionHash(".lit"), documentType);
		target.put(extensionHash(".log"), documentType);
		target.put(extensionHash(".lrf"), documentType);
		target.put(extensionHash(".lrx"), documentType);
		target.put(extensionHash(".lua"), documentType);
		target.put(extensionHash(".m"), documentType);
		target.put(extensionHash(".markdown"), documentType);
		target.put(extensionHash(".mat"), documentType);
		target.put(extensionHash(".md"), documentType);
		target.put(extensionHash(".mda"), documentType);
		target.put(extensionHash(".mdb"), documentType);
		target.put(extensionHash(".mde"), documentType);
		target.put(extensionHash(".mdown"), documentType);
		target.put(extensionHash(".mkdn"), documentType);
		target.put(extensionHash(".mm"), documentType);
		target.put(extensionHash(".mobi"), documentType);
		target.put(extensionHash(".mpd"), documentType);
		target.put(extensionHash(".mpp"), documentType);
		target.put(extensionHash(".mpt"), documentType);
		target.put(extensionHash(".mpx"), documentType);
		target.put(extensionHash(".mustache"), documentType);
		target.put(extensionHash(".mxml"), documentType);
		target.put(extensionHash(".nmbtemplate"), documentType);
		target.put(extensionHash(".numbers"), documentType);
		target.put(extensionHash(".odc"), documentType);
		target.put(extensionHash(".odf"), documentType);
		target.put(extensionHash(".odg"), documentType);
		target.put(extensionHash(".odm"), documentType);
		target.put(extensionHash(".odp"), documentType);
		target.put(extensionHash(".ods"), documentType);
		target.put(extensionHash(".odt"), documentType);
		target.put(extensionHash(".opf"), documentType);
		target.put(extensionHash(".oxps"), documentType);
		target.put(extensionHash(".pages"), documentType);
		target.put(extensionHash(".patch"), documentType);
		target.put(extensionHash(".pdf"), documentType);
		target.put(extensionHash(".pdfxml"), documentType);
		target.put(extensionHash(".pdg"), documentType);
		target.put(extensionHash(".php"), documentType);
		target.put(extensionHash(".phtml"), documentType);
		target.put(extensionHash(".pl"), documentType);
		target.put(extensionHash(".plist"), documentType);
		target.put(extensionHash(".pot"), documentType);
		target.put(extensionHash(".pothtml"), documentType);
		target.put(extensionHash(".potm"), documentType);
		target.put(extensionHash(".potx"), documentType);
		target.put(extensionHash(".ppa"), documentType);
		target.put(extensionHash(".ppam"), documentType);
		target.put(extensionHash(".pps"), documentType);
		target.put(extensionHash(".ppsm"), documentType);
		target.put(extensionHash(".ppsx"), documentType);
		target.put(extensionHash(".ppt"), documentType);
		target.put(extensionHash(".ppthtml"), documentType);
		target.put(extensionHash(".pptm"), documentType);
		target.put(extensionHash(".pptx"), documentType);
		target.put(extensionHash(".pptxml"), documentType);
		target.put(extensionHash(".prc"), documentType);
		target.put(extensionHash(".prn"), documentType);
		target.put(extensionHash(".properties"), documentType);
		target.put(extensionHash(".ps"), documentType);
		target.put(extensionHash(".pwz"), documentType);
		target.put(extensionHash(".py"), documentType);
		target.put(extensionHash(".rb"), documentType);
		target.put(extensionHash(".rtf"), documentType);
		target.put(extensionHash(".sass"), documentType);
		target.put(extensionHash(".scss"), documentType);
		target.put(extensionHash(".sh"), documentType);
		target.put(extensionHash(".shtml"), documentType);
		target.put(extensionHash(".sql"), documentType);
		target.put(extensionHash(".tab"), documentType);
		target.put(extensionHash(".taskpaper"), documentType);
		target.put(extensionHash(".tebr"), documentType);
		target.put(extensionHash(".template"), documentType);
		target.put(extensionHash(".tex"), documentType);
		target.put(extensionHash(".text"), documentType);
		target.put(extensionHash(".tmpl"), documentType);
		target.put(extensionHash(".tr2"), documentType);
		target.put(extensionHash(".tr3"), documentType);
		target.put(extensionHash(".tsv"), documentType);
		target.put(extensionHash(".txt"), documentType);
		target.put(extensionHash(".url"), documentType);
		target.put(extensionHash(".vb"), documentType);
		target.put(extensionHash(".vdx"), documentType);
		target.put(extensionHash(".vsd"), documentType);
		target.put(extensionHash(".vss"), documentType);
		target.put(extensionHash(".vst"), documentType);
		target.put(extensionHash(".vsx"), documentType);
		target.put(extensionHash(".vtx"), documentType);
		target.put(extensionHash(".wbk"), documentType);
		target.put(extensionHash(".wiz"), documentType);
		target.put(extensionHash(".wpd"), documentType);
		target.put(extensionHash(".wps"), documentType);
		target.put(extensionHash(".wri"), documentType);
		target.put(extensionHash(".xdf"), documentType);
		target.put(extensionHash(".xdp"), documentType);
		target.put(extensionHash(".xeb"), documentType);
		target.put(extensionHash(".xhtml"), documentType);
		target.put(extensionHash(".xl"), documentType);
		target.put(extensionHash(".xla"), documentType);
		target.put(extensionHash(".xlam"), documentType);
		target.put(extensionHash(".xlc"), documentType);
		target.put(extensionHash(".xll"), documentType);
		target.put(extensionHash(".xlm"), documentType);
		target.put(extensionHash(".xlr"), documentType);
		target.put(extensionHash(".xls"), documentType);
		target.put(extensionHash(".xlsb"), documentType);
		target.put(extensionHash(".xlsm"), documentType);
		target.put(extensionHash(".xlsx"), documentType);
		target.put(extensionHash(".xlt"), documentType);
		target.put(extensionHash(".xltm"), documentType);
		target.put(extensionHash(".xltx"), documentType);
		target.put(extensionHash(".xlw"), documentType);
		target.put(extensionHash(".xml"), documentType);
		target.put(extensionHash(".xps"), documentType);
		target.put(extensionHash(".yaml"), documentType);
		target.put(extensionHash(".yml"), documentType);
	}

	/**
	 * Document extensions use NO_MIME_TYPE, so this one flag covers all of them.
	 */
	public static void setDocumentEnabled(boolean enabled) {
		NO_MIME_TYPE.enabled = enabled;
	}

	/**
	 * Works in one of two modes. When the matcher's matchAllNames field is set, the whole decision
	 * goes to the matcher along with the type map, and this method does not itself read any
	 * enabled flag. Otherwise, a file counts as enabled only if its extension is registered and
	 * that category's rule is enabled.
	 */
	public static boolean isEnabledForFile(String fileName) {
		if (EXTENSION_MATCHER.matchAllNames) {
			return EXTENSION_MATCHER.accepts(fileName, TYPES_BY_EXTENSION);
		}
		final Integer extensionKey = extensionHash(fileName);
		// In the per-category mode, a name without a dot is never enabled.
		if (extensionKey == null) return false;
		HashedRule type = TYPES_BY_EXTENSION.get(extensionKey);
		// An unregistered extension counts as disabled, even when every category is enabled.
		return type != null ? type.enabled : false;
	}

	/**
	 * Same contract as registerImages; .apk is the only extension added.
	 */
	public static void registerApk(HashMap<Integer, HashedRule> target, HashedRule apkType) {
		if (target == null || apkType == null) {
			return;
		}
		target.put(extensionHash(".apk"), apkType);
	}

	/**
	 * Governs only the type rule; hasApkThumbnail does not look at this flag.
	 */
	public static void setApkEnabled(boolean enabled) {
		APK_TYPE.enabled = enabled;
	}

	/**
	 * An extension registered in any category counts, whatever its rule's enabled flag says.
	 */
	public static boolean isKnownExtension(String fileName) {
		Integer extensionKey = extensionHash(fileName);
		if (extensionKey == null) {
			return false;
		}
		HashedRule rule = TYPES_BY_EXTENSION.get(extensionKey);
		// True even for document extensions, whose rule has no MIME type.
		return rule != null;
	}

	/**
	 * Ignores the enabled flags and the type map; only THUMBNAIL_EXTENSIONS decides.
	 */
	public static boolean hasThumbnail(String fileName) {
		Integer extensionKey = extensionHash(fileName);
		if (extensionKey == null) {
			return false;
		}
		Object thumbAction = THUMBNAIL_EXTENSIONS.get(extensionKey);
		// instanceof String is false for a null lookup result, so a missing key gives false
		// without a separate containsKey check.
		return thumbAction instanceof String;
	}

	/**
	 * Same check as hasThumbnail, made against the APK-only map. "app.APK" is true because hashing
	 * lower-cases.
	 */
	public static boolean hasApkThumbnail(String fileName) {
		Integer extensionKey = extensionHash(fileName);
		if (extensionKey == null) {
			return false;
		}
		Object thumbAction = APK_THUMBNAILS.get(extensionKey);
		return thumbAction instanceof String;
	}

	/**
	 * Prefers the platform's specific MIME type and falls back to this class's category wildcard
	 * only when the platform has none.
	 */
	public static String getMimeType(String fileName) {
		// When StorageUtils.getExtension yields null, the platform is skipped and the class's own
		// hash lookup is used instead.
		String extension = StorageUtils.getExtension(fileName, true);
		if (extension == null) {
			return mimeTypeForFile(fileName);
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType == null ? mimeTypeForFile(fileName) : mimeType;
	}
}

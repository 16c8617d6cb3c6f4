/*
 * Helpers for file paths, storage volumes and Storage Access Framework documents, all static and
 * stateless. Volume discovery merges mount points parsed from raw '/proc/mounts' bytes, paths from
 * the storage service and the external storage directory, then sorts and prunes them into a list
 * of top-level roots. readMountInfo turns '/proc/self/mountinfo' into field rows and links bind
 * mounts of one device to an earlier mount point. getDocumentUri checks that a granted tree and a
 * local folder have the same name, then maps a file under that folder to a document URI, which
 * deleteDocument and renameDocument use before checking the result on the real file system.
 */
package com.selmevan.finder.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StorageUtils {

  // permission

  // Returns true when an existing file cannot be opened for writing; false otherwise.
  public static boolean cannotWriteFile(final File file) {
    if (file == null) {
      return false;
    }

    RandomAccessFile raf = null;
    try {
      // Only an existing regular file is probed, so a missing path or a directory returns false.
      if (file.isFile() && file.exists()) {
        // Opening in "rw" mode is the whole test: if it throws, the catch returns true.
        raf = new RandomAccessFile(file, "rw");
      }
    } catch (final Exception e) {
      return true;
    } finally {
      try {
        raf.close();
      } catch (final Exception ignored) {
      }
    }
    return false;
  }

  // storage path and storage space

  public static long getTotalMemory(final Context ctx) {
    // Returns total device RAM in bytes from ActivityManager.MemoryInfo, or -1 when there is no
    // context or no activity service.
    if (ctx == null) {
      return -1L;
    }
    final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) {
      return -1L;
    }
    final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    return mi.totalMem;
  }

  /**
   * Returns null instead of throwing when StatFs cannot be built for the path.
   */
  public static StatFs createStatFs(final String path) {
    try {
      return new StatFs(path);
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Only absolute paths are accepted: null, empty or relative input gives null. For example "/a"
   * gives "/a/", and "/a/" is returned as it is.
   */
  public static String ensureTrailingSlash(final String path) {
    if (path == null) {
      return null;
    }
    final int len = path.length() - 1;
    if (len < 0) {
      return null;
    }
    if (path.charAt(0) == '/') {
      if (path.charAt(len) != '/') {
        return path + '/';
      }
    } else {
      return null;
    }
    return path;
  }

  /**
   * Has the same null rules as ensureTrailingSlash. "/a/" gives "/a", and the root "/" gives the
   * empty string.
   */
  public static String removeTrailingSlash(final String path) {
    if (path == null) {
      return null;
    }
    final int len = path.length() - 1;
    if (len < 0) {
      return null;
    }
    if (path.charAt(0) == '/') {
      if (path.charAt(len) == '/') {
        return path.substring(0, len);
      }
    } else {
      return null;
    }
    return path;
  }

  // storage path

  public static String[] getExternalVolumePaths(final Context ctx) {
    // The map keys are File objects, so a path reported by several sources is kept once; the value
    // only marks presence.
    final HashMap<File, String> paths = new HashMap<File, String>();

    // read mount info from '/proc/mounts' file
    final byte[] buf = new byte[12911];
    int len;
    FileInputStream in = null;
    try {
      in = new FileInputStream("/proc/mounts");
      // The file is read with a single call into a fixed buffer, so only the bytes that call
      // returns are parsed; a failed read leaves len at 0 and skips parsing.
      len = in.read(buf);
    } catch (final Exception e) {
      len = 0;
    } finally {
      try {
        in.close();
      } catch (final Exception ignored) {
      }
    }
    // Each pass tries to match a line start at off; parseMountEntry and the inner while then move
    // off to the line's end, and the loop increment steps past the line break.
    for (int off = 0; off < len; off++) {
      int i = matchPattern(buf, volumeMountPattern, off, true);
      if (i > -1 || (i = matchPattern(buf, fuseMountPattern, off, false)) > -1) {
        // Depth 1 selects the second whitespace-separated field of the line, the mount point.
        off = parseMountEntry(buf, len, i, 1, paths);
      }
      while (off < len && buf[off] != '\r' && buf[off] != '\n') {
        off++;
      }
    }

    // ask the storage service for its hidden getVolumePaths through reflection
    final Object sm = ctx == null ? null : ctx.getSystemService(Context.STORAGE_SERVICE);
    final Class<?> sc = sm == null ? null : sm.getClass();
    Object o = null;
    Method m;
    try {
      // If there is no storage service, sc is null and the call throws; the catch leaves o null
      // and only the other sources are used.
      m = sc.getDeclaredMethod("getVolumePaths");
      m.setAccessible(true);
      o = m.invoke(sm);
    } catch (final Exception ignored) {
    }
    if (o instanceof String[]) {
      for (final String p : (String[]) o) {
        if (p != null) {
          paths.put(new File(p), "EXIST");
        }
      }
    }

    // add sdcard by force
    final File d = Environment.getExternalStorageDirectory();
    // sp is used only to drop its ancestors below; the map receives the directory itself.
    String sp = d == null ? "" : d.getPath();
    if (StringUtils.isEmpty(sp)) {
      sp = "/sdcard/";
    }
    paths.put(d, "EXIST");

    // The array is sized by the map, but only entries that exist on disk are filled, so the slots
    // from len onward stay null.
    len = paths.size();
    final String[] ps = new String[len];
    len = 0;
    for (final Map.Entry<File, String> e : paths.entrySet()) {
      if (e == null || len == ps.length) {
        continue;
      }
      final File k = e.getKey();
      // A canonical path that cannot be resolved is stored as "" and removed by the length check
      // below.
      if (k != null && k.exists()) {
        ps[len++] = getCanonicalPathOrEmpty(k);
      }
    }

    // standardize, deduplicate and filter paths; ancestors of the sdcard path are dropped
    Arrays.sort(ps, 0, len);
    // After sorting, a parent such as "/storage/" comes before "/storage/X/", so checking only
    // earlier entries is enough to find ancestors.
    for (int i = 0; i < ps.length; i++) {
      if (ps[i] == null) {
        continue;
      }
      final int last = ps[i].length() - 1;
      // Drops "" and the root "/", which would otherwise count as a prefix of every path.
      if (last < 1) {
        ps[i] = null;
        continue;
      }
      if (ps[i].charAt(last) != '/') {
        ps[i] += '/';
      }
      // Paths ending in "/legacy" or "/obb" are removed outright, whether or not they sit under
      // another path.
      if (ps[i].endsWith("/legacy/") || ps[i].endsWith("/obb/")) {
        ps[i] = null;
        continue;
      }
      // Drops any path that prefixes sp. For sp "/storage/emulated/0", the entry "/storage/" is
      // removed; with the default "/sdcard/", "/sdcard/" itself is removed.
      if (sp.startsWith(ps[i])) {
        ps[i] = null;
        continue;
      }
      for (int j = i - 1; j > -1; j--) {
        if (ps[j] != null && ps[i].startsWith(ps[j])) {
          ps[i] = null;
          break;
        }
      }
    }
    // The result keeps its full length, with null in every dropped or unfilled slot, so callers
    // must skip nulls.
    return ps;
  }

  // If a line starts at `off` with `ptn`, returns the offset just past the pattern and the following
  // character, else -1. Unless `strict` is set, the pattern must be followed by a space or tab.
  private static int matchPattern(final byte[] buf, final byte[] ptn, int off, final boolean strict) {
    // The pattern counts only at a line start: offset 0 or just after '\r' or '\n'.
    if (buf[off] != ptn[0] || (off != 0 && buf[off - 1] != '\n' && buf[off - 1] != '\r')) {
      return -1;
    }
    int i = 0;
    while (i < ptn.length && buf[off] == ptn[i]) {
      off++;
      i++;
    }
    // With strict set, any character may follow the pattern and is skipped. For example, after
    // "/dev/block/vold/" in "/dev/block/vold/179:1 /mnt/x", the returned offset points just past
    // the '1'.
    if (i != ptn.length || (!strict && buf[off] != ' ' && buf[off] != '\t')) {
      return -1;
    }
    // When not strict, the skipped character is the space or tab, so the result points at the
    // start of the next field.
    return off + 1;
  }

  // Stores the field at `depth` of one mount line (cut at a ':' inside it) as `path -> EXIST`,
  // and returns the offset where parsing stopped.
  private static int parseMountEntry(final byte[] buf, final int len, int off, final int depth, final HashMap<File, String> paths) {
    // level counts the field starts seen from off, markp marks where the wanted field begins, and
    // mounts holds the first ':' seen on the line.
    int level = 0, markp = 0, mounts = 0;
    while (off < len && buf[off] != '\r' && buf[off] != '\n') {
      if (buf[off] == ' ' || buf[off] == '\t') {
        if (level == depth) {
          // The field is cut at mounts only when that ':' lies inside it. A ':' in the device
          // name, like "179:1", is before markp, so the whole field up to the whitespace is kept.
          // A field that ends the line without trailing whitespace is never stored.
          paths.put(new File(new String(buf, markp, (markp >= mounts || mounts >= off ? off : mounts) - markp)), "EXIST");
          break;
        }
      } else {
        if (buf[off] == ':') {
          if (mounts == 0) {
            mounts = off;
          }
        } else if (buf[off - 1] == ' ' || buf[off - 1] == '\t') {
          // A field starts at a non-blank character that follows a space or tab; when the count
          // reaches depth, its start is recorded.
          if (++level == depth) {
            markp = off;
          }
        }
      }
      off++;
    }
    return off;
  }

  /**
   * The patterns are kept as byte arrays so they can be compared directly with raw file bytes
   * without decoding text.
   */
  private static final byte[] volumeMountPattern, fuseMountPattern, devMountNameBytes, fuseMountNameBytes, suBinaryPathBytes, suXbinPathBytes, mountInfoPathBytes, escapedSpaceBytes, androidSecureSuffixBytes;

  static {
    devMountNameBytes = new byte[]{'d', 'e', 'v', '_', 'm', 'o', 'u', 'n', 't'};
    fuseMountNameBytes = new byte[]{'f', 'u', 's', 'e', '_', 'm', 'o', 'u', 'n', 't'};
    volumeMountPattern = new byte[]{'/', 'd', 'e', 'v', '/', 'b', 'l', 'o', 'c', 'k', '/', 'v', 'o', 'l', 'd', '/'};
    fuseMountPattern = new byte[]{'/', 'd', 'e', 'v', '/', 'f', 'u', 's', 'e'};
    suBinaryPathBytes = new byte[]{'/', 's', 'y', 's', 't', 'e', 'm', '/', 'b', 'i', 'n', '/', 's', 'u'};
    suXbinPathBytes = new byte[]{'/', 's', 'y', 's', 't', 'e', 'm', '/', 'x', 'b', 'i', 'n', '/', 's', 'u'};
    mountInfoPathBytes = new byte[]{'/', 'p', 'r', 'o', 'c', '/', 's', 'e', 'l', 'f', '/', 'm', 'o', 'u', 'n', 't', 'i', 'n', 'f', 'o'};
    escapedSpaceBytes = new byte[]{'\\', '0', '4', '0'};
    androidSecureSuffixBytes = new byte[]{'/', '.', 'a', 'n', 'd', 'r', 'o', 'i', 'd', '_', 's', 'e', 'c', 'u', 'r', 'e'};
  }

  // Returns rows of '/proc/self/mountinfo' in file order, each holding the first fields:
  //   0 mount id, 1 parent id, 2 major:minor, 3 root, 4 mount point,
  //   5 mount point of an earlier mount of the same device joined with this root (if any).
  // Only rows whose root and mount point start with '/' are kept, and '/.android_secure' roots are skipped.
  public static final ArrayList<String[]> readMountInfo() {
    // As in getExternalVolumePaths, the file is read with one call into a fixed buffer, and any
    // failure gives zero bytes and an empty list.
    final byte[] buf = new byte[12911];
    int count;
    try {
      final FileInputStream input = new FileInputStream(new String(mountInfoPathBytes, 0, mountInfoPathBytes.length));
      try {
        count = input.read(buf);
      } catch (final Exception ignored) {
        count = 0;
      } finally {
        try {
          input.close();
        } catch (final Exception ignored) {
        }
      }
    } catch (final Exception ignored) {
      count = 0;
    }

    final ArrayList<String[]> infos = new ArrayList<String[]>(2);
    final String space = new String(escapedSpaceBytes, 0, escapedSpaceBytes.length);
    final String secureSuffix = new String(androidSecureSuffixBytes, 0, androidSecureSuffixBytes.length);
    String[] info = new String[8];
    // mark is where the current field starts and at is the next slot to fill. A row is judged only
    // when a line break arrives, so a final line without one is ignored.
    for (int off = 0, mark = 0, at = 0; off < count; off++) {
      if (buf[off] == '\r' || buf[off] == '\n') {
        boolean valid = true;
        // Each of fields 0 to 4 must be present; a short line is dropped.
        for (int i = 4; i > -1; i--) {
          if (StringUtils.isEmpty(info[i])) {
            valid = false;
            break;
          }
        }
        if (valid && info[3].charAt(0) == '/' && info[4].charAt(0) == '/' && !info[3].endsWith(secureSuffix)) {
          infos.add(info);
        }
        info = new String[8];
        mark = off + 1;
        at = 0;
      } else if (buf[off] == ' ' || buf[off] == '\t') {
        // Only the first five fields are stored, and consecutive blanks give no empty field
        // because off must be past mark.
        if (-1 < at && at < 5 && off > mark) {
          // The octal escape "\040" that mountinfo uses for spaces in paths is turned back into a
          // space.
          info[at++] = new String(buf, mark, off - mark).replace(space, " ");
        }
        mark = off + 1;
      }
    }

    // For a mount whose device also appears in an earlier row, store that row's mount point
    // joined with this root; each mount point is handled only once.
    final HashMap<String, String> names = new HashMap<String, String>();
    // Each later row is compared only with rows before it, and the first earlier row with the same
    // major:minor is the one used.
    for (int i = infos.size() - 1; i > -1; i--) {
      info = infos.get(i);
      if (info == null) {
        continue;
      }
      for (int j = 0; j < i; j++) {
        final String[] prev = infos.get(j);
        // names.put returns non-null once a mount point has been handled, so a mount point that
        // appears on several rows gets field 5 only once.
        if (prev == null || !info[2].equals(prev[2]) || names.put(info[4], "EXIST") != null) {
          continue;
        }
        final StringBuilder builder = new StringBuilder();
        // A lone "/" adds nothing to the join. For example, mount point "/data" with root
        // "/media/0" gives "/data/media/0", and mount point "/mnt/x" with root "/" gives "/mnt/x".
        if (prev[4].length() >= 2 || prev[4].charAt(0) != '/') {
          builder.append(prev[4]);
        }
        if (info[3].length() >= 2 || info[3].charAt(0) != '/') {
          builder.append(info[3]);
        }
        info[5] = builder.toString();
        break;
      }
    }
    return infos;
  }

  /**
   * Returns the external storage directory path, or "/sdcard/" when it is null or empty.
   */
  public static String getExternalStoragePath() {
    final File d = Environment.getExternalStorageDirectory();
    String sp = d == null ? "" : d.getPath();
    return StringUtils.isEmpty(sp) ? "/sdcard/" : sp;
  }

  /**
   * Resolves symbolic links and "." and ".." segments; on an I/O error it returns "" rather than
   * throwing.
   */
  public static String getCanonicalPathOrEmpty(final File path) {
    try {
      return path.getCanonicalPath();
    } catch (final Exception ignored) {
      return "";
    }
  }

  // path tree

  public static boolean isEmptyDirectory(final File dir) {
    if (dir == null) {
      return false;
    }
    // list() gives null for a non-directory or an unreadable one, so false does not mean the
    // directory has entries.
    final String[] names = dir.list();
    if (names == null) {
      return false;
    }
    return names.length < 1;
  }

  /**
   * Rejects null, "", "." and "..", the names that cannot name a new file.
   */
  public static boolean isInvalidName(final String name) {
    if (name == null) {
      return true;
    }
    final int len = name.length();
    return len == 0 || (len == 1 && name.charAt(0) == '.') || (len == 2 && name.charAt(0) == '.' && name.charAt(1) == '.');
  }

  public static boolean hasSubdirectory(final File dir) {
    if (dir == null) {
      return false;
    }
    final String[] names = dir.list();
    if (names == null) {
      return false;
    }
    // Each child is checked with its own isDirectory call, stopping at the first directory found.
    for (int i = names.length - 1; i > -1; i--) {
      if (names[i] != null && new File(dir, names[i]).isDirectory()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when any character just before a '/' or at the very end is '.'. So "/a/../b" and
   * "/a/." are caught, and so is "/a./b"; null also counts as true.
   */
  public static boolean hasDotSegment(final String path) {
    if (path == null) {
      return true;
    }
    boolean dot = false;
    for (int i = 0, len = path.length(); i < len; i++) {
      final char ch = path.charAt(i);
      if (ch == '/') {
        if (dot) {
          return true;
        }
        else {
          dot = false;
        }
      }
      else if (ch == '.') {
        dot = true;
      }
      else {
        dot = false;
      }
    }
    return dot;
  }

  /**
   * Paths of equal length must match exactly; otherwise the longer one may only add a single
   * trailing '/'. So "/x" and "/x/" match, while "/x" and "/x/y" differ by more than one character
   * and do not.
   */
  public static boolean isSameOrNestedPath(final String a, final String b) {
    if (a == null || b == null) {
      return false;
    }
    final int aLen = a.length();
    final int bLen = b.length();
    if (aLen < 1 || bLen < 1) {
      return false;
    }
    if (aLen > bLen) {
      if (aLen - bLen > 1) {
        return false;
      }
      return a.charAt(bLen) == '/' && a.regionMatches(0, b, 0, bLen);
    }
    if (bLen > aLen) {
      if (bLen - aLen > 1) {
        return false;
      }
      return b.charAt(aLen) == '/' && b.regionMatches(0, a, 0, aLen);
    }
    return a.regionMatches(0, b, 0, bLen);
  }

  public static boolean isSubPath(final String parentPath, final String storagePath) {
    if (parentPath == null || storagePath == null) {
      return false;
    }
    final int parentLen = parentPath.length();
    final int targetLen = storagePath.length();
    if (parentLen < 1 || targetLen < 1) {
      return false;
    }
    // When parentPath ends in '/', a target equal to it without that slash counts, and longer
    // targets must start with the whole parent. For example, parent "/a/" matches "/a" and "/a/b".
    final int at = parentLen - 1;
    if (parentPath.charAt(at) == '/') {
      if (targetLen == at) {
        return storagePath.regionMatches(0, parentPath, 0, targetLen);
      }
      if (targetLen < parentLen) {
        return false;
      }
      return storagePath.charAt(at) == '/' && storagePath.regionMatches(0, parentPath, 0, parentLen);
    }
    if (targetLen == parentLen) {
      return storagePath.regionMatches(0, parentPath, 0, targetLen);
    }
    if (targetLen < parentLen) {
      return false;
    }
    // Without a trailing slash, the next target character must be '/', so "/a/b" covers "/a/b/c"
    // but not "/a/bc".
    return storagePath.charAt(parentLen) == '/' && storagePath.regionMatches(0, parentPath, 0, parentLen);
  }

  public static boolean isStrictParentPath(final String parentPath, final String childPath) {
    if (parentPath == null || childPath == null) {
      return false;
    }
    final int parentLen = parentPath.length();
    final int targetLen = childPath.length();
    if (parentLen < 1 || targetLen < 1) {
      return false;
    }
    final int at = parentLen - 1;
    // The child must be longer than the parent and have at least one character after the
    // separating slash. So "/a" is a strict parent of "/a/x", but not of "/a" or "/a/"; "/a/" is a
    // strict parent of "/a/x".
    return parentPath.charAt(at) == '/'
        ? parentLen < targetLen && childPath.charAt(at) == '/' && childPath.regionMatches(0, parentPath, 0, parentLen)
        : parentLen < targetLen - 1 && childPath.charAt(parentLen) == '/' && childPath.regionMatches(0, parentPath, 0, parentLen);
  }

  // Returns the last name of the path, ignoring trailing slashes.
  public static String getParentPath(final String path) {
    if (path == null) {
      return "";
    }
    int len = path.length();
    int slash = 0;
    // Trailing slashes shrink len; the first slash found after a non-slash character ends the
    // name. For "/a/b//" the result is "b". A path without inner slashes, like "b/", returns "b",
    // and "///" returns "".
    for (int i = len - 1; i > -1; i--) {
      if (path.charAt(i) == '/') {
        if (slash != 0) {
          return path.substring(i + 1, len);
        }
        --len;
      } else {
        slash = 1;
      }
    }
    return len > 0 ? path.substring(0, len) : "";
  }

  public static boolean isHidden(final String name) {
    return name != null && name.length() != 0 && name.charAt(0) == '.';
  }

  public static String getExtension(final String fileName, final boolean ignoreCase) {
    if (fileName == null) {
      return null;
    }
    final int index = StringUtils.lastIndexOf(fileName, '.');
    // The dot must not be first or last, so ".bashrc" and "a." give null. "A.TXT" with ignoreCase
    // gives "txt".
    return 0 < index && index < fileName.length() - 1 ? (ignoreCase ? fileName.substring(1 + index).toLowerCase(Locale.ROOT) : fileName.substring(1 + index)) : null;
  }

  /**
   * Uses the same dot rules as getExtension but keeps the dot, so "A.TXT" with ignoreCase gives
   * ".txt".
   */
  public static String getExtensionWithDot(final String fileName, final boolean ignoreCase) {
    if (fileName == null) {
      return null;
    }
    final int index = StringUtils.lastIndexOf(fileName, '.');
    return 0 < index && index < fileName.length() - 1 ? (ignoreCase ? fileName.substring(index).toLowerCase(Locale.ROOT) : fileName.substring(index)) : null;
  }

  /**
   * Appends the non-empty '/'-separated names of path from off onward to dirs. For example,
   * "/a//b/" from 0 adds "a" and "b"; a negative off adds nothing.
   */
  public static void splitPath(final ArrayList<String> dirs, final String path, int off) {
    if (dirs == null || path == null || off < 0) {
      return;
    }
    final StringBuilder buf = new StringBuilder();
    for (int len = path.length(); off < len; off++) {
      final char ch = path.charAt(off);
      if (ch == '/') {
        if (buf.length() > 0) {
          dirs.add(buf.toString());
        }
        buf.setLength(0);
      } else {
        buf.append(ch);
      }
    }
    if (buf.length() > 0) {
      dirs.add(buf.toString());
    }
  }

  // android storage

  public static boolean isExternalStorageMounted() {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Checks a name in the app's private files directory; getFileStreamPath rejects names that
   * contain a path separator, and any exception returns fallback.
   */
  public static boolean fileExists(final Context ctx, final String path, final boolean fallback) {
    try {
      return ctx.getFileStreamPath(path).exists();
    } catch (final Exception e) {
      return fallback;
    }
  }

  // Android documents provider

  public static boolean deleteDocument(final Context ctx, final DocumentFile tree, final File parent, final File target) {
    if (ctx == null || target == null) {
      return false;
    }
    try {
      final Uri docUri = getDocumentUri(tree, parent, target);
      if (docUri == null) {
        return false;
      }
      DocumentsContract.deleteDocument(ctx.getContentResolver(), docUri);
      // Success is judged by whether the file still exists on disk, even when the provider call
      // threw.
      return !target.exists();
    } catch (final Exception e) {
      return !target.exists();
    }
  }

  public static boolean renameDocument(final Context ctx, final DocumentFile tree, final File parent, final File origin, final File name) {
    if (ctx == null || origin == null || name == null) {
      return false;
    }
    try {
      // Only the last name of name is sent to the provider, so the rename stays in origin's
      // folder.
      final String fileName = name.getName();
      if (StringUtils.isBlank(fileName)) {
        return false;
      }
      final Uri docUri = getDocumentUri(tree, parent, origin);
      if (docUri == null) {
        return false;
      }
      if (DocumentsContract.renameDocument(ctx.getContentResolver(), docUri, fileName) == null) {
        return false;
      }
      // Success requires the new path to exist and the old one to be gone on the real file system.
      return name.exists() && !origin.exists();
    } catch (final Exception e) {
      return name.exists() && !origin.exists();
    }
  }

  /**
   * treeParent is the local folder that corresponds to the granted tree root, checked by name
   * only. The target must lie strictly below it.
   */
  public static Uri getDocumentUri(final DocumentFile tree, final File treeParent, final File target) {
    if (tree == null || treeParent == null || target == null || !matchesRootName(tree, treeParent)) {
      return null;
    }
    final String base = treeParent.getPath();
    final String path = target.getPath();
    if (!isStrictParentPath(base, path)) {
      return null;
    }
    final Uri rootUri = tree.getUri();
    if (rootUri == null) {
      return null;
    }
    final String volumeId = getTreeVolumeId(rootUri);
    if (StringUtils.isBlank(volumeId)) {
      return null;
    }
    // The document ID is the volume ID plus the path relative to treeParent. For example,
    // treeParent "/storage/V", target "/storage/V/Music/a.mp3" and volume "V:" give
    // "V:Music/a.mp3".
    return DocumentsContract.buildDocumentUriUsingTree(rootUri, volumeId + path.substring(base.length() + 1));
  }

  /**
   * Compares only the display name of the tree with the folder's last name, so two folders with
   * the same name on different paths both match.
   */
  public static boolean matchesRootName(final DocumentFile tree, final File target) {
    if (tree == null || target == null) {
      return false;
    }
    final String treeName = tree.getName();
    if (StringUtils.isBlank(treeName)) {
      return false;
    }
    final String targetName = target.getName();
    if (StringUtils.isBlank(targetName)) {
      return false;
    }
    return treeName.equals(targetName);
  }

  // Accept only a volume/root combination, such as:
  // content://authority/tree/VOLUME_ID%3A/document/VOLUME_ID%3A
  public static String getTreeVolumeId(final Uri uri) {
    if (uri == null) {
      return null;
    }
    final String path = uri.getPath();
    // The raw path must end with ':', meaning the document is the volume root, not a folder inside
    // it.
    if (StringUtils.isBlank(path) || !path.endsWith(":")) {
      return null;
    }
    final List<String> tokens = uri.getPathSegments();
    // Segments arrive decoded, so "%3A" reads as ':'. The expected form is "tree", volume,
    // "document", volume.
    if (tokens == null || tokens.size() < 4 || !"tree".equals(tokens.get(0)) || !"document".equals(tokens.get(2))) {
      return null;
    }
    final String treeVolume = tokens.get(1);
    if (StringUtils.isBlank(treeVolume)) {
      return null;
    }
    final String docVolume = tokens.get(3);
    // The tree and document volume IDs must be identical and end with ':'. The returned value
    // keeps that ':' so a relative path can be appended to it directly.
    if (StringUtils.isBlank(docVolume) || !treeVolume.endsWith(":") || !treeVolume.equals(docVolume)) {
      return null;
    }
    return treeVolume;
  }

}

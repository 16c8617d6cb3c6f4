/*
 * Backs a two-level list of file groups and their entries as one shared adapter instance, and
 * holds the check state, totals and saved form of those groups. Two lists drive it. groups holds
 * everything loaded, and visibleGroups is what the list shows and what every position argument
 * indexes; it is either the same list or another one set through setVisibleGroups, such as a
 * filterGroups result. readXml and writeXml turn the groups to and from an XML document, and
 * writeScript lists them as text. Most check and range methods change entries, call refreshState
 * on the group and then refresh the list, and updateStats recounts the totals. setActionListeners
 * has to run before rows are drawn.
 */
package com.selmevan.finder.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.MatchEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.HashUtil;
import com.selmevan.finder.util.ImageLoader;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ResultAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Pairs the groups read by readXml with the view options taken from the result element.
	 * options is null when the document had no result element with attributes, and setGroups turns
	 * that into ViewOptions.DEFAULT.
	 */
	public static final class ParsedResult {
		
		public final ArrayList<FolderEntry> groups;
		
		public final ViewOptions options;
		
		public ParsedResult(final ArrayList<FolderEntry> groups, final ViewOptions options) {
			
			this.groups = groups;
			this.options = options;
		}
	}
	
	/**
	 * Caches the child views of one inflated group row so a recycled row skips the findViewById
	 * lookups; getGroupView stores it as the row's tag.
	 */
	private static final class GroupHolder {

		private View rootView;
		private ImageView iconView;
		private ImageView checkView;
		private TextView countView;
		private TextView totalView;
		private TextView labelView;
		private TextView sizeView;
		private ImageView actionView;
		private View dividerView;
	}
	
	/**
	 * Same caching for file rows, stored as the row's tag by getChildView.
	 */
	private static final class ChildHolder {
		
		private View rootView;
		private ImageView iconView;
		private ImageView checkView;
		private ImageView deleteView;
		private TextView nameView;
		private TextView pathView;
		private ImageView thumbView;
		private ImageView starView;
		private TextView sizeView;
	}
	
	/**
	 * Shared empty list put in place of a null argument, so the two list fields never hold null.
	 */
	private static final ArrayList<FolderEntry> EMPTY_GROUPS = new ArrayList<FolderEntry>(0);
	/**
	 * The single adapter instance. The private constructor leaves getInstance as the only way to
	 * reach it, so every caller shares the same groups, options and check state.
	 */
	private static final ResultAdapter INSTANCE = new ResultAdapter();
	/**
	 * Every loaded group; filterGroups, removeSmallGroups, writeXml and writeScript work on this
	 * list rather than on the visible one.
	 */
	private ArrayList<FolderEntry> groups = EMPTY_GROUPS;
	/**
	 * Groups the list view shows. Every position passed to this adapter indexes into this list,
	 * not into groups.
	 */
	private ArrayList<FolderEntry> visibleGroups = groups;
	/**
	 * Its mode doubles as the minimum group size, and its fields are saved to and restored from
	 * the XML result element.
	 */
	public ViewOptions options = ViewOptions.DEFAULT;
	/**
	 * Set by filterGroups when it matches something and cleared by setGroups and
	 * removeSmallGroups. While it is a text search, getChildView highlights matches in the name or
	 * path.
	 */
	public BaseFilter activeFilter;
	private int highlightColor;
	private View.OnClickListener childCheckListener;
	private View.OnClickListener groupCheckListener;
	private View.OnClickListener childDeleteListener;
	private View.OnClickListener groupActionListener;
	/**
	 * Passed to SizedEntry.buildLabel when child rows are drawn.
	 */
	private int sizeMode;
	/**
	 * When its start equals a group's position, that group row shows the action button and passes
	 * the selected flag to formatLabel. It is cleared whenever group positions can change.
	 */
	public IndexedItem selectedGroupTag;
	public IndexedItem selectedChildTag;
	public boolean hasSelection;
	/**
	 * Totals written only by updateStats over the visible groups; they stay stale until it is
	 * called again.
	 */
	public int fullyCheckedGroups, checkedGroups, checkedFiles, totalFiles;
	public long checkedSize, totalSize;
	
	private ResultAdapter() {
	}
	
	public static ResultAdapter getInstance() {
		
		return INSTANCE;
	}
	
	public final ArrayList<FolderEntry> getVisibleGroups() {
		
		return visibleGroups;
	}
	
	/**
	 * Replaces only the shown list and keeps groups and activeFilter. The selected group tag is
	 * dropped because its position refers to the old list, and a null list shows nothing.
	 */
	public final ResultAdapter setVisibleGroups(final ArrayList<FolderEntry> groups) {
		
		selectedGroupTag = null;
		visibleGroups = groups != null ? groups : EMPTY_GROUPS;
		return this;
	}
	
	/**
	 * Starts a new result set: clears the filter, both selection tags and hasSelection, and shows
	 * all groups. It does not call notifyDataSetChanged itself.
	 */
	public final ResultAdapter setGroups(final ArrayList<FolderEntry> groups,
			final ViewOptions viewOpt) {
		
		activeFilter = null;
		selectedGroupTag = null;
		selectedChildTag = null;
		hasSelection = false;
		this.groups = groups != null ? groups : EMPTY_GROUPS;
		visibleGroups = this.groups;
		options = viewOpt != null ? viewOpt : ViewOptions.DEFAULT;
		return this;
	}
	
	/**
	 * Must run before rows are drawn, since getGroupView and getChildView attach these listeners
	 * and use highlightColor and sizeMode as they are.
	 */
	public final ResultAdapter setActionListeners(
			final View.OnClickListener childCheckListener,
			final View.OnClickListener groupCheckListener,
			final View.OnClickListener childDeleteListener,
			final View.OnClickListener groupActionListener,
			final int highlightColor, final int sizeMode) {
		
		this.childCheckListener = childCheckListener;
		this.groupCheckListener = groupCheckListener;
		this.childDeleteListener = childDeleteListener;
		this.groupActionListener = groupActionListener;
		this.highlightColor = highlightColor;
		this.sizeMode = sizeMode;
		return this;
	}
	
	/**
	 * Streams the XML written by writeXml back into groups. The result element has to come before
	 * the g elements, because its gm and tt values set the minimum group size and the limit used
	 * by later groups and entries. Each g start tag reads the group's size and digest. Each f
	 * start tag builds one entry, which is added to the current group on its end tag, and a group
	 * is kept on its end tag only if it has at least gm entries.
	 */
	public final ParsedResult readXml(final InputStream in) throws IOException, XmlPullParserException {
		
		// Files under this path get position 0 and all others get 1; getChildView picks the thumb
		// drawable from that value.
		final String storageRoot = StorageUtils.getExternalStoragePath();
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		
		factory.setNamespaceAware(false);
		
		final XmlPullParser parser = factory.newPullParser();
		
		parser.setInput(in, "UTF-8");
		
		final ArrayList<FolderEntry> groups = new ArrayList<FolderEntry>(2);
		int eventType = parser.getEventType();
		long fileSize = -1L;
		ViewOptions viewOpt = null;
		FolderEntry group = null;
		SizedEntry entry = null;
		// Digest of the current group, given to each existing file in it.
		byte[] digest = null;
		// Defaults used when no result element precedes the groups; with a minimum of 1, only
		// groups with no entries are dropped.
		int minSize = 1;
		int limit = -1;
		
		for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			
			if (eventType == XmlPullParser.START_TAG) {
				
				final String name = parser.getName();
				
				if ("g".equals(name)) {
					
					// A missing or unparsable l gives -1, meaning the size is unknown and each
					// file's own length is read instead.
					fileSize = StringUtils.parseLong(parser.getAttributeValue(null, "l"), -1L);
					
					final String title = StringUtils.unescapeXml(parser.getAttributeValue(null, "t"));
					
					group = new FolderEntry(2, fileSize, title);
					// No digest for an unknown size, HashUtil.expectedDigest for size 0, and
					// otherwise the hex in the m attribute.
					digest = fileSize < 0L ? null : (fileSize == 0L ? HashUtil.expectedDigest
						: StringUtils.fromHex(parser.getAttributeValue(null, "m")));
				}
				else if ("f".equals(name)) {
					
					// Reset first so that an f element skipped below is not added at its end tag
					// as the previous entry a second time.
					entry = null;
					
					// The "e" flag marks path and name as escaped; writeXml sets it and escapes
					// both when neither one is null or empty.
					final boolean escaped = "1".equals(parser.getAttributeValue(null, "e"));
					String parentPath = parser.getAttributeValue(null, "p");
					
					if (escaped) {
						
						parentPath = StringUtils.unescapeXml(parentPath);
					}
					
					if (StringUtils.isBlank(parentPath)) continue;
					
					String fileName = parser.getAttributeValue(null, "n");
					
					if (escaped) {
						
						fileName = StringUtils.unescapeXml(fileName);
					}
					
					if (StringUtils.isBlank(fileName)) continue;
					
					final File file = new File(parentPath, fileName);
					// Checked once and reused for the skip test, the length and the digest.
					final boolean exists = file.exists();
					
					// Missing files are dropped only when the setting asks for it
					if (AppConfig.ignoreInaccessible && !exists) continue;
					
					final int position = StorageUtils.isSubPath(storageRoot, file.getPath()) ? 0 : 1;
					// The group's size wins when it is known; otherwise the file is measured on
					// disk. A missing file gets -1, which the getters, totals and child rows treat
					// as missing. Example: l="4096" gives 4096 for every existing file, and an
					// absent l gives file.length().
					final long length = exists ? (fileSize < 0L ? file.length() : fileSize) : -1L;
					final byte[] fileDigest = exists ? digest : null;
					
					// Any t value other than a builds a plain SizedEntry. The continue skips the
					// MatchEntry fields, and the entry is still added at the f end tag.
					if (!"a".equals(parser.getAttributeValue(null, "t"))) {
						
						entry = new SizedEntry(file.getPath(), position, length, fileDigest,
								file.lastModified(), limit);
						entry.setChecked("1".equals(parser.getAttributeValue(null, "c")));
						continue;
					}
					
					// A match entry without a package name is skipped, and since entry is already
					// null nothing is added for it.
					final String packageName = StringUtils.unescapeXml(parser.getAttributeValue(null, "pn"));
					
					if (StringUtils.isBlank(packageName)) continue;
					
					// Offsets fall back to 0 and the score to -1 through the parse defaults.
					final int startOffset = StringUtils.parseInt(parser.getAttributeValue(null, "ii"), 0);
					final int endOffset = StringUtils.parseInt(parser.getAttributeValue(null, "li"), 0);
					final String name2 = StringUtils.unescapeXml(parser.getAttributeValue(null, "vn"));
					final int score = StringUtils.parseInt(parser.getAttributeValue(null, "vc"), -1);
					final boolean highlighted = "1".equals(parser.getAttributeValue(null, "hi"));
					
					entry = new MatchEntry(file.getPath(), position, length, fileDigest,
							file.lastModified(), packageName, startOffset, endOffset, name2, score,
							highlighted);
					entry.setChecked("1".equals(parser.getAttributeValue(null, "c")));
				}
				else if ("result".equals(name) && (parser.getAttributeCount() > 0)) {
					
					// Only a result element that carries attributes replaces the defaults. gm
					// becomes both the minimum group size for this parse and the mode of the
					// returned options.
					minSize = StringUtils.parseInt(parser.getAttributeValue(null, "gm"), 1);
					
					final boolean reversed = "1".equals(parser.getAttributeValue(null, "id"));
					// Here ii is the folders-first flag; on f elements the same attribute name
					// holds the start offset.
					final boolean foldersFirst = "1".equals(parser.getAttributeValue(null, "ii"));
					
					limit = StringUtils.parseInt(parser.getAttributeValue(null, "tt"), -1);
					viewOpt = new ViewOptions(minSize, reversed, foldersFirst, limit);
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				
				final String name = parser.getName();
				
				if ("g".equals(name)) {
					
					// Groups below the minimum size are dropped, and a kept group gets
					// refreshState only after all its entries are in.
					if ((group != null) && (group.size() >= minSize)) {
						
						group.refreshState();
						groups.add(group);
					}
				}
				else if ("f".equals(name) && (group != null) && (entry != null)) {
					
					// The entry joins whichever group was opened last.
					group.add(entry);
				}
			}
		}
		
		return eventType == XmlPullParser.END_DOCUMENT ? new ParsedResult(groups, viewOpt) : null;
	}
	
	/**
	 * Bounds-checks both positions against the visible groups. Returns null for a bad position or
	 * for an entry that is not a SizedEntry.
	 */
	public final SizedEntry getFileEntry(final int groupPosition,
			final int childPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return null;
		if (-1 < childPosition && childPosition < group.size()) {
			
			final FileEntry file = group.get(childPosition);
			
			if (file instanceof SizedEntry) {
				
				return (SizedEntry) file;
			}
		}
		return null;
	}
	
	/**
	 * Returns null unless the entry has both a non-empty parent path and a non-empty name;
	 * getChildFile and getChildSize apply the same test.
	 */
	public final String getChildName(final int groupPosition, final int childPosition) {
		
		final SizedEntry file = getFileEntry(groupPosition, childPosition);
		
		return (file != null) && (!StringUtils.isEmpty(file.parentPath)) && (!StringUtils.isEmpty(file.name))
				? file.name : null;
	}
	
	public final File getChildFile(final int groupPosition, final int childPosition) {
		
		final SizedEntry file = getFileEntry(groupPosition, childPosition);
		
		return (file != null) && (!StringUtils.isEmpty(file.parentPath)) && (!StringUtils.isEmpty(file.name))
				? new File(file.parentPath, file.name) : null;
	}
	
	/**
	 * A missing file stores rawSize -1 and is reported as 0, the same as an invalid position.
	 */
	public final long getChildSize(final int groupPosition, final int childPosition) {
		
		final SizedEntry file = getFileEntry(groupPosition, childPosition);
		
		return (file != null) && (!StringUtils.isEmpty(file.parentPath)) && (!StringUtils.isEmpty(file.name))
				&& (file.rawSize >= 0L) ? file.rawSize : 0L;
	}
	
	/**
	 * Sums the sizes of the valid entries and counts missing files as 0; for sizes 100, -1 and 250
	 * it returns 350.
	 */
	public final long getGroupSize(final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return 0L;
		
		final int size = group.size();
		long dataSize = 0L;
		
		for (int i = 0; i < size; ++i) {
			
			final FileEntry file = group.get(i);
			
			if (file instanceof SizedEntry) {
				
				final SizedEntry itf = (SizedEntry) file;
				
				if ((!StringUtils.isEmpty(itf.parentPath)) && (!StringUtils.isEmpty(itf.name))) {
					
					dataSize += (itf.rawSize < 0L) ? 0L : itf.rawSize;
				}
			}
		}
		
		return dataSize;
	}

	/**
	 * Builds a candidate list from all groups, not only the visible ones, that reach the minimum
	 * size. A group is taken when one of its valid entries passes filter.accepts, and the scan of
	 * that group stops at the first match. The acceptsGroup test on the group's own fields is made
	 * separately after that scan. Returns null for a null filter or when nothing matches, and
	 * records the filter only for a non-empty result.
	 */
	public final ArrayList<FolderEntry> filterGroups(BaseFilter filter) {
		
		if (filter == null) return null;
		
		final ArrayList<FolderEntry> groups = this.groups;
		final int minSize = options.mode;
		final ArrayList<FolderEntry> tempGroups = new ArrayList<FolderEntry>(2);
		
		for (int i = 0, len1 = groups.size(); i < len1; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if ((group != null) && (group.size() >= minSize)) {
				
				for (int j = 0, len2 = group.size(); j < len2; ++j) {
					
					final FileEntry file = group.get(j);
					
					if (file instanceof SizedEntry) {
						
						final SizedEntry itf = (SizedEntry) file;
						
						if ((!StringUtils.isEmpty(itf.parentPath)) && (!StringUtils.isEmpty(itf.name))
								&& (filter.accepts(itf.parentPath, itf.name, itf.rawSize, itf.size, itf.isChecked()))) {
							
							tempGroups.add(group);
							break;
						}
					}
				}
				
				if (filter.acceptsGroup(group.modified, group.name, group.size())) {
					
					tempGroups.add(group);
				}
			}
		}
		
		if (tempGroups.size() > 0) {
			
			activeFilter = filter;
			return tempGroups;
		}
		return null;
	}
	
	/**
	 * Writes all groups, not just the visible ones, in the format readXml reads, with the options
	 * on the result element. Each group's opening tag is delayed until its first writable entry,
	 * so a group with none emits nothing, and the group's m digest is taken from that first entry.
	 */
	public final void writeXml(final OutputStream out) throws IOException {
		
		final ArrayList<FolderEntry> results = this.groups;
		final StringBuilder sb = new StringBuilder();
		
		out.write(sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result gm=\"")
			.append(options.mode).append("\" id=\"").append(options.reversed
			? "1" : "").append("\" ii=\"").append(!options.foldersFirst
			? "" : "1").append("\" tt=\"").append(options.limit).append("\">\n")
			.toString().getBytes("UTF-8"));
		
		for (int i = 0, len1 = results.size(); i < len1; ++i) {
			
			final FolderEntry folder = results.get(i);
			
			if (folder != null) {
				
				boolean writeMeta = true;
				
				for (int j = 0, len2 = folder.size(); j < len2; ++j) {
					
					final FileEntry file = folder.get(j);
					
					if (file instanceof SizedEntry) {
						
						final SizedEntry fileItf = (SizedEntry) file;
						// Path and name are escaped, and marked with e, only when both are
						// non-empty. An entry with a null path or name is skipped. An entry with
						// an empty one is written unescaped, and readXml later skips it as blank.
						final boolean escape = !StringUtils.isNullOrEmpty(fileItf.parentPath)
							&& !StringUtils.isNullOrEmpty(fileItf.name);
						String parentStr = fileItf.parentPath;
						String childStr = fileItf.name;
						
						if (escape) {
							
							parentStr = StringUtils.escapeXml(parentStr);
							childStr = StringUtils.escapeXml(childStr);
						}
						
						if ((parentStr == null) || (childStr == null)) continue;
						
						sb.setLength(0);
						
						if (writeMeta) {
							
							writeMeta = false;
							
							// l carries folder.modified, which readXml reads back as the group's
							// size value.
							sb.append("<g l=\"").append(folder.modified).append("\" t=\"")
								.append(StringUtils.escapeXml(folder.name)).append("\" m=\"")
								.append(StringUtils.toHex(fileItf.digest)).append("\">\n");
						}
						
						sb.append("<f p=\"").append(parentStr).append("\" n=\"")
							.append(childStr).append(fileItf.isChecked()
							? "\" c=\"1\"" : "\"").append(escape ? " e=\"1\"" : "");
						
						// Match entries add t="a" and the fields readXml needs to rebuild a
						// MatchEntry.
						if (file instanceof MatchEntry) {
							
							final MatchEntry matchItf = (MatchEntry) file;
							
							sb.append(" t=\"a\" pn=\"")
								.append(StringUtils.escapeXml(matchItf.packageName))
								.append("\" ii=\"").append(matchItf.startOffset).append("\" li=\"")
								.append(matchItf.endOffset).append("\" vn=\"")
								.append(StringUtils.escapeXml(matchItf.name2)).append("\" vc=\"")
								.append(matchItf.score).append(matchItf.highlighted
								? "\" hi=\"1\"" : "\"");
						}
						
						// Each element is encoded and written on its own, so the builder holds
						// only one element at a time.
						out.write(sb.append(" />\n").toString().getBytes("UTF-8"));
					}
				}
				
				// If writeMeta is still true, no g tag was opened, so none is closed.
				if (!writeMeta) {
					
					out.write("</g>\n".getBytes("UTF-8"));
				}
			}
		}
		
		out.write("</result>".getBytes("UTF-8"));
		out.flush();
	}
	
	/**
	 * Writes a plain-text listing of all groups, and writes nothing unless options.reversed is
	 * set. Each group with a valid entry gets a header of hash lines. Each valid entry gets a
	 * commented line marked [X] when checked and [ ] when not, all with CRLF line ends.
	 */
	public final void writeScript(final Writer out) throws IOException {
		
		if (!options.reversed) return;
		
		final ArrayList<FolderEntry> results = this.groups;
		final int gTotal = results.size();
		
		for (int i = 0; i < gTotal; ++i) {
			
			final FolderEntry folder = results.get(i);
			
			if (folder != null) {
				
				boolean writeMeta = true;
				final int total = folder.size();
				
				for (int j = 0; j < total; ++j) {
					
					final FileEntry file = folder.get(j);
					
					if (file instanceof SizedEntry) {
						
						final SizedEntry fileItf = (SizedEntry) file;
						
						if (StringUtils.isEmpty(fileItf.parentPath)
								|| StringUtils.isEmpty(fileItf.name))
							continue;
						
						if (writeMeta) {
							
							writeMeta = false;
							
							out.write("\r\n\r\n#############################\r\n# Group=");
							// Group numbers are 1-based over all groups, including groups that
							// write nothing, so the third of ten groups reads 3/10.
							out.write(Integer.toString(i + 1));
							out.write('/');
							out.write(Integer.toString(gTotal));
							out.write("  Size=");
							out.write(Long.toString(folder.modified));
							out.write("  Files=");
							// Counts every entry of the group, including any skipped as invalid.
							out.write(Integer.toString(total));
							out.write("\r\n# MD5=");
							out.write(StringUtils.toHex(fileItf.digest));
							out.write("\r\n#############################\r\n");
						}
						
						out.write(fileItf.isChecked() ? "\r\n#[X] " : "\r\n#[ ] ");
						out.write(fileItf.parentPath);
						// Adds a separator only when the parent path lacks a trailing slash:
						// /sdcard/a and b.jpg give /sdcard/a/b.jpg.
						out.write(fileItf.parentPath.endsWith("/") ? "" : "/");
						out.write(fileItf.name);
						out.write("\r\n");
					}
				}
			}
		}
		
		out.flush();
	}
	
	/**
	 * A group now below the minimum size leaves the visible list. If it is the last visible group,
	 * removeSmallGroups prunes the full list instead and its result becomes the shown list. A
	 * group that is still big enough just has its state refreshed.
	 */
	public final ResultAdapter removeGroup(final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return this;
		
		if (group.size() < options.mode) {
			
			if (getGroupCount() > 1) {
				
				// When visibleGroups is the same list as groups, this removes the group from both.
				visibleGroups.remove(groupPosition);
			}
			else {
				
				visibleGroups = removeSmallGroups();
			}
			
			super.notifyDataSetChanged();
			return this;
		}
		
		group.refreshState();
		super.notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Walks backwards so that removing a group does not shift positions still to be visited.
	 */
	public final ResultAdapter removeAllSmallGroups() {
		
		for (int i = getGroupCount() - 1; i > -1; --i) {
			
			removeGroup(i);
		}
		
		super.notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Removes the null groups and the groups smaller than the minimum group size,
	 * clears the active filter, then returns the remaining groups.
	 * 
	 * @return valid groups
	 */
	public final ArrayList<FolderEntry> removeSmallGroups() {
		
		final ArrayList<FolderEntry> groups = this.groups;
		final int minSize = options.mode;
		
		// Backwards for the same reason; the list is pruned in place, and removals only shift
		// entries already checked.
		for (int i = groups.size() - 1; i > -1; --i) {
			
			final FolderEntry group = groups.get(i);
			
			if ((group == null) || (group.size() < minSize)) {
				
				groups.remove(i);
			}
		}
		
		activeFilter = null;
		return groups;
	}
	
	/**
	 * Sorts the entries inside each visible group; groups with fewer than two entries are left
	 * alone.
	 */
	public final void sortFilesInGroups(final Comparator c) {
		
		final ArrayList<FolderEntry> groups = this.visibleGroups;
		
		for (int i = 0, len = groups.size(); i < len; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if ((group != null) && (group.size() > 1)) {
				
				Collections.sort(group, c);
			}
		}
	}
	
	public final void sortGroupFiles(final Comparator c,
			final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return;
		
		Collections.sort(group, c);
	}
	
	/**
	 * Clears the selected group because its position changes. With updateMeta, the totals are
	 * recomputed before sorting so that a comparator on totalSize sees current values. The visible
	 * list is sorted separately only when it is a different list from groups.
	 */
	public final void sortGroups(final Comparator c, final boolean updateMeta) {
		
		selectedGroupTag = null;
		
		if (updateMeta) {
			
			updateGroupSizes(groups);
		}
		
		Collections.sort(groups, c);
		
		if (groups != visibleGroups) {
			
			if (updateMeta) {
				
				updateGroupSizes(visibleGroups);
			}
			
			Collections.sort(visibleGroups, c);
		}
	}
	
	/**
	 * Counts all loaded groups, while getGroupCount counts only the visible ones.
	 */
	public final int getAllGroupCount() {
		
		return groups == null ? 0 : groups.size();
	}
	
	/**
	 * Stores in each group's totalSize the sum of its valid entries' sizes, counting missing files
	 * as 0.
	 */
	public final void updateGroupSizes(final ArrayList<FolderEntry> groups) {
		
		if (groups == null) return;
		
		for (int i = 0, len1 = groups.size(); i < len1; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if (group == null) continue;
			
			long totalSize = 0L;
			
			for (int j = 0, len2 = group.size(); j < len2; ++j) {
				
				final FileEntry file = group.get(j);
				
				if (file instanceof SizedEntry) {
					
					final SizedEntry fileItf = (SizedEntry) file;
					
					if ((!StringUtils.isEmpty(fileItf.parentPath)) && (!StringUtils.isEmpty(fileItf.name))) {
						
						totalSize += (fileItf.rawSize < 0L) ? 0L : fileItf.rawSize;
					}
				}
			}
			
			group.totalSize = totalSize;
		}
	}
	
	/**
	 * Flips each entry on its own, so a group checked as [yes, no, no] becomes [no, yes, yes].
	 * Returns the group's checked state after refreshState. remeasure decides whether the list is
	 * refreshed here or left to the caller.
	 */
	private final boolean toggleAll(final FolderEntry group, final boolean remeasure) {
		
		if (group == null) return false;
		
		final int total = group.size();
		
		for (int i = 0; i < total; ++i) {
			
			final FileEntry file = group.get(i);
			
			if (file instanceof SizedEntry) {
				
				final SizedEntry fileItf = (SizedEntry) file;
				
				fileItf.toggle();
			}
		}
		
		group.refreshState();
		
		if (remeasure) {
			
			super.notifyDataSetChanged();
		}
		
		return group.isChecked();
	}
	
	/**
	 * Gives every entry the same checked value, then refreshes and reports the same way as
	 * toggleAll.
	 */
	private final boolean setGroupChecked(final FolderEntry group, final boolean checked,
			final boolean remeasure) {
		
		if (group == null) return false;
		
		final int total = group.size();
		
		for (int i = 0; i < total; ++i) {
			
			final FileEntry file = group.get(i);
			
			if (file instanceof SizedEntry) {
				
				final SizedEntry fileItf = (SizedEntry) file;
				
				fileItf.setChecked(checked);
			}
		}
		
		group.refreshState();
		
		if (remeasure) {
			
			super.notifyDataSetChanged();
		}
		
		return group.isChecked();
	}
	
	/**
	 * Finds the first and last visible groups that report checked and fully checks every group
	 * between them. It needs at least two such groups, since to is set only by the second and
	 * later ones: with checked groups at 2 and 5, groups 2 to 5 get every entry checked. The list
	 * is refreshed once, and the result is true when any group in the range reports checked
	 * afterwards.
	 */
	public final boolean selectGroupRange() {
		
		int from = -1, to = -1;
		final ArrayList<FolderEntry> groups = visibleGroups;
		final int gTotal = groups.size();
		
		for (int i = 0; i < gTotal; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if ((group != null) && group.isChecked()) {
				
				if (from < 0) {
					
					from = i;
				} else to = i;
			}
		}
		
		if ((from >= 0) && (to >= 0)) {
			
			boolean changed = false;
			
			for (int i = from; i <= to; ++i) {
				
				final FolderEntry group = groups.get(i);
				
				if ((group != null) && (setGroupChecked(group, true, false))) {
					
					changed = true;
				}
			}
			
			super.notifyDataSetChanged();
			
			return changed;
		}
		
		return false;
	}
	
	/**
	 * Applies the same range rule inside one group: the first and last checked entries bound the
	 * span to check, and at least two checked entries are needed. Returns the group's checked
	 * state afterwards.
	 */
	public final boolean selectRange(final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return false;
		
		int from = -1, to = -1;
		
		for (int i = 0, len = group.size(); i < len; ++i) {
			
			final FileEntry file = group.get(i);
			
			if ((file instanceof SizedEntry) && ((SizedEntry) file).isChecked()) {
				
				if (from < 0) {
					
					from = i;
				} else to = i;
			}
		}
		
		if ((from >= 0) && (to >= 0)) {
			
			for (int i = from; i <= to; ++i) {
				
				final FileEntry file = group.get(i);
				
				if (file instanceof SizedEntry) {
					
					final SizedEntry itf = (SizedEntry) file;
					
					itf.setChecked(true);
				}
			}
			
			group.refreshState();
			
			super.notifyDataSetChanged();
			
			return group.isChecked();
		}
		
		return false;
	}
	
	/**
	 * Flips every entry of the group rather than setting one value.
	 */
	public final boolean selectGroup(final int groupPosition) {
		
		return toggleAll(getGroupAt(groupPosition), true);
	}
	
	public final boolean setGroupCheckedAt(final int groupPosition, final boolean value) {
		
		return setGroupChecked(getGroupAt(groupPosition), value, true);
	}
	
	public final boolean toggleGroupAt(final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return false;
		
		group.toggle();
		super.notifyDataSetChanged();
		return group.isChecked();
	}
	
	/**
	 * Returns the group's checked state after the flip, not the entry's; false also covers a bad
	 * position.
	 */
	public final boolean toggleChild(final int groupPosition, final int childPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return false;
		
		if ((-1 < childPosition) && (childPosition < group.size())) {
			
			final FileEntry file = group.get(childPosition);
			
			if (file instanceof SizedEntry) {
				
				((SizedEntry) file).toggle();
				group.refreshState();
				super.notifyDataSetChanged();
				return group.isChecked();
			}
		}
		return false;
	}
	
	/**
	 * Each group is set without its own refresh, and the list is refreshed once at the end. The
	 * result is true when any group reports checked afterwards.
	 */
	public final boolean setAllChecked(final boolean value) {
		
		final ArrayList<FolderEntry> groups = this.visibleGroups;
		final int total = groups.size();
		boolean changed = false;
		
		for (int i = 0; i < total; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if (setGroupChecked(group, value, false)) {
				
				changed = true;
			}
		}
		
		super.notifyDataSetChanged();
		
		return changed;
	}
	
	/**
	 * Recounts the totals over the visible groups and publishes them to the public fields only at
	 * the end. Missing files count as files of size 0. A group counts as checked once one entry is
	 * checked, and as fully checked when its checked count equals its size. So a group of 3 with 3
	 * checked counts in both, and one with 1 checked counts only in checkedGroups. Returns whether
	 * any group has a checked entry.
	 */
	public final boolean updateStats() {
		
		final ArrayList<FolderEntry> groups = this.visibleGroups;
		final int gTotal = groups.size();
		int fullyCheckedGroups = 0, checkedGroups = 0;
		int checkedFiles = 0, totalFiles = 0;
		long checkedSize = 0L, totalSize = 0L;
		
		for (int i = 0; i < gTotal; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if (group != null) {
				
				int checked = 0;
				
				for (int j = 0, len = group.size(); j < len; ++j) {
					
					final FileEntry file = group.get(j);
					
					if (file instanceof SizedEntry) {
						
						final SizedEntry itf = (SizedEntry) file;
						final long size = itf.rawSize < 0L ? 0L : itf.rawSize;
						
						++totalFiles;
						totalSize += size;
						
						if (itf.isChecked()) {
							
							++checked;
							++checkedFiles;
							checkedSize += size;
						}
					}
				}
				
				if (checked > 0) {
					
					++checkedGroups;
					
					if (checked == group.size()) {

						++fullyCheckedGroups;
					}
				}
			}
		}
		
		this.fullyCheckedGroups = fullyCheckedGroups;
		this.checkedGroups = checkedGroups;
		this.checkedFiles = checkedFiles;
		this.checkedSize = checkedSize;
		this.totalFiles = totalFiles;
		this.totalSize = totalSize;
		return checkedGroups > 0;
	}
	
	/**
	 * Sums only the checked valid entries, counting missing files as 0.
	 */
	public final long getCheckedSize(final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return 0L;
		
		final int size = group.size();
		long dataSize = 0L;
		
		for (int i = 0; i < size; ++i) {
			
			final FileEntry file = group.get(i);
			
			if (file instanceof SizedEntry) {
				
				final SizedEntry itf = (SizedEntry) file;
				
				if ((!StringUtils.isEmpty(itf.parentPath)) && (!StringUtils.isEmpty(itf.name))
						&& (itf.isChecked())) {
					
					dataSize += (itf.rawSize < 0L) ? 0L : itf.rawSize;
				}
			}
		}
		
		return dataSize;
	}
	
	/**
	 * Counts the checked entries that have a non-empty path and name.
	 */
	public final int getCheckedCount(final int groupPosition) {
		
		final FolderEntry group = getGroupAt(groupPosition);
		
		if (group == null) return 0;
		
		final int size = group.size();
		int total = 0;
		
		for (int i = 0; i < size; ++i) {
			
			final FileEntry file = group.get(i);
			
			if (file instanceof SizedEntry) {
				
				final SizedEntry itf = (SizedEntry) file;
				
				if ((!StringUtils.isEmpty(itf.parentPath)) && (!StringUtils.isEmpty(itf.name))
						&& (itf.isChecked())) {
					
					++total;
				}
			}
		}
		
		return total;
	}
	
	/**
	 * Runs toggleAll without a refresh on each visible group and refreshes the list once. The
	 * result is true when any group reports checked after its pass.
	 */
	public final boolean uncheckAll() {
		
		final ArrayList<FolderEntry> groups = this.visibleGroups;
		final int total = groups.size();
		boolean changed = false;
		
		for (int i = 0; i < total; ++i) {
			
			final FolderEntry group = groups.get(i);
			
			if (toggleAll(group, false)) {
				
				changed = true;
			}
		}
		
		super.notifyDataSetChanged();
		
		return changed;
	}

	/**
	 * Any exception, such as one from a stale position after groups were removed, gives null,
	 * which getChildView treats as nothing to bind.
	 */
	@Override
	public final Object getChild(final int groupPosition, final int childPosition) {
		
		try {
			
			return visibleGroups.get(groupPosition).get(childPosition);
		}
		catch (final Exception e) {
			
			return null;
		}
	}

	/**
	 * Ids are just positions, which is why hasStableIds returns false: sorting and removal move
	 * items to new positions.
	 */
	@Override
	public final long getChildId(final int groupPosition, final int childPosition) {
		
		return childPosition;
	}

	@Override
	public final int getChildrenCount(final int groupPosition) {
		
		try {
			
			return visibleGroups.get(groupPosition).size();
		}
		catch (final Exception e) {
			
			return 0;
		}
	}

	@Override
	public final Object getGroup(final int groupPosition) {
		
		try {
			
			return visibleGroups.get(groupPosition);
		}
		catch (final Exception e) {
			
			return null;
		}
	}

	@Override
	public final int getGroupCount() {
		
		try {
			
			return visibleGroups.size();
		}
		catch (final Exception e) {
			
			return 0;
		}
	}
	
	/**
	 * Returns null instead of throwing for a position outside the visible list; most
	 * position-based methods here start with it.
	 */
	public final FolderEntry getGroupAt(final int groupPosition) {
		
		return ((-1 < groupPosition) && (groupPosition < visibleGroups.size()))
			? visibleGroups.get(groupPosition) : null;
	}

	@Override
	public final long getGroupId(final int groupPosition) {
		
		return groupPosition;
	}

	@Override
	public final boolean hasStableIds() {
		
		return false;
	}

	/**
	 * Reuses the holder from a recycled row, or inflates and caches a new one. It then sets the
	 * check image, counts, label, size text, action button and icon from the group at this
	 * position.
	 */
	@Override
	public final View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		
		GroupHolder holder;
		
		if (convertView == null) {

			convertView = ((LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hj, parent, false);
			// The theme background is set only when the row is inflated, so recycled rows keep
			// theirs.
			convertView.setBackgroundResource(AppConfig.darkTheme
				? R.drawable.s : R.drawable.w);
			holder = new GroupHolder();
			convertView.setTag(holder);
			holder.rootView = convertView.findViewById(R.id.mp);
			holder.iconView = convertView.findViewById(R.id.gp);
			holder.checkView = convertView.findViewById(R.id.fp);
			holder.countView = convertView.findViewById(R.id.vd);
			holder.totalView = convertView.findViewById(R.id.md);
			holder.sizeView = convertView.findViewById(R.id.xd);
			holder.labelView = convertView.findViewById(R.id.ie);
			holder.actionView = convertView.findViewById(R.id.ed);
			holder.dividerView = convertView.findViewById(R.id.kd);
		}
		else {
			
			holder = (GroupHolder) convertView.getTag();
		}
		
		
		final Object item = getGroup(groupPosition);
		
		if (item instanceof FolderEntry) {
			
			final Resources res = parent.getResources();
			final FolderEntry group = (FolderEntry) item;
			final int total = group.size();
			final int checked = group.getCheckedCount();
			final boolean selected = selectedGroupTag != null &&
					selectedGroupTag.start == groupPosition;
			// The tag gives groupCheckListener and groupActionListener the group position and the
			// row view.
			final IndexedItem tag = new IndexedItem(groupPosition, 0, convertView);
			
			// Uses one drawable for none checked, one for some and one for all; a group with 2 of
			// 3 checked gets the middle one.
			holder.checkView.setImageResource(checked > 0 ? (checked == total
				? R.drawable.dg : R.drawable.tg) : R.drawable.ig);
			holder.rootView.setTag(tag);
			holder.rootView.setOnClickListener(groupCheckListener);
			holder.countView.setText(Integer.toString(checked));
			holder.totalView.setText(Integer.toString(total));
			// Passes the 1-based position and the visible count, so the third of ten groups gets 3
			// and 10.
			holder.labelView.setText(FormatUtils.formatRange(res.getString(R.string.gn),
				groupPosition + 1, getGroupCount(), " / "));
			holder.sizeView.setText(group.formatLabel(options.reversed,
					AppConfig.showVerbose, selected));
			
			// Only the selected group's action button is clickable. The others show an image
			// chosen by expansion state and lose their listener and tag, so a recycled row does
			// not keep them.
			if (selected) {
				
				holder.actionView.setTag(tag);
				holder.actionView.setOnClickListener(groupActionListener);
				holder.actionView.setClickable(true);
				holder.actionView.setImageResource(R.drawable.g);
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			else {
				
				holder.actionView.setTag(null);
				holder.actionView.setOnClickListener(null);
				holder.actionView.setClickable(false);
				holder.actionView.setImageResource(isExpanded ? R.drawable.tb :
					R.drawable.ub);
				holder.dividerView.setVisibility(View.INVISIBLE);
			}
			
			// Cleared first so that a recycled row does not keep the previous group's icon, above
			// all when the first entry is missing and no icon is loaded.
			holder.iconView.setImageDrawable(null);
			
			if (total > 0) {
				
				final FileEntry item0 = group.get(0);
				
				if (item0 instanceof SizedEntry) {
					
					final SizedEntry file = (SizedEntry) item0;
					
					if (file.rawSize >= 0L) {
						
						// A negative kind means no type was stored, so the type is worked out from
						// the file name.
						final int type = file.kind < 0
								? FileTypes.typeIdForFile(file.name) : file.kind;
						
						ImageLoader.getInstance().display(holder.iconView, null,
								new File(file.parentPath, file.name).getPath(), type, 0);
					}
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Binds one file row and tags both the row and its delete button with the group and child
	 * positions. This lets childCheckListener and childDeleteListener find the entry.
	 */
	@Override
	public final View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {
		
		ChildHolder holder;
		
		if (convertView == null) {

			convertView = ((LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zj, parent, false);
			holder = new ChildHolder();
			convertView.setTag(holder);
			holder.rootView = convertView.findViewById(R.id.mp);
			holder.iconView = convertView.findViewById(R.id.gp);
			holder.checkView = convertView.findViewById(R.id.fp);
			holder.deleteView = convertView.findViewById(R.id.dp);
			holder.nameView = convertView.findViewById(R.id.ep);
			holder.pathView = convertView.findViewById(R.id.id);
			holder.thumbView = convertView.findViewById(R.id.jd);
			holder.starView = convertView.findViewById(R.id.ap);
			holder.sizeView = convertView.findViewById(R.id.vp);
		}
		else {
			
			holder = (ChildHolder) convertView.getTag();
		}
		
		final Object item = getChild(groupPosition, childPosition);
		
		if (item instanceof SizedEntry) {
			
			final SizedEntry file = (SizedEntry) item;
			final IndexedItem tag = new IndexedItem(groupPosition, childPosition, convertView);
			
			holder.rootView.setTag(tag);
			holder.rootView.setOnClickListener(childCheckListener);
			holder.deleteView.setTag(tag);
			holder.deleteView.setOnClickListener(childDeleteListener);
			// Position 0 marks a file under the external storage root, as set by readXml.
			holder.thumbView.setImageResource(file.position == 0
				? R.drawable.yz : R.drawable.zz);
			holder.sizeView.setText(file.buildLabel(options.reversed, sizeMode));
			
			// A star is shown when FolderBookmarks.containsPrefix accepts the parent path, and is
			// cleared otherwise so recycled rows do not keep it.
			if (FolderBookmarks.getInstance().containsPrefix(file.parentPath)) {
				
				holder.starView.setImageResource(R.drawable.gz);
			}
			else {
				
				holder.starView.setImageDrawable(null);
			}
			
			// A filter on the full path highlights the path instead of the name.
			if ((activeFilter != null) && (activeFilter.isTextSearch())) {
				
				if (activeFilter.matchesFilePath()) {
					
					holder.nameView.setText(file.name);
					holder.pathView.setText(UiUtils.highlightText(file.parentPath,
							highlightColor, activeFilter));
				}
				else {
					
					holder.nameView.setText(UiUtils.highlightText(file.name,
							highlightColor, activeFilter));
					holder.pathView.setText(file.parentPath);
				}
			}
			else {
				
				holder.nameView.setText(file.name);
				holder.pathView.setText(file.parentPath);
			}
			
			if (file.isChecked()) {
				
				holder.checkView.setImageResource(R.drawable.dg);
			}
			else {
				
				holder.checkView.setImageDrawable(null);
			}
			
			final int type = file.kind < 0 ? FileTypes.typeIdForFile(file.name) : file.kind;
			
			// A missing file shows a fixed placeholder and the loader gets no path. An existing
			// file shows the type's icon first, and then the loader is given the full path.
			if (file.rawSize < 0L) {
				
				holder.iconView.setImageResource(R.drawable.xh);
				
				ImageLoader.getInstance().display(holder.iconView, null, null,
						type, 0);
			}
			else {
				
				holder.iconView.setImageResource(FileTypes.thumbnailIconForType(type));
			
				ImageLoader.getInstance().display(holder.iconView, null,
						new File(file.parentPath, file.name).getPath(), type, 0);
			}
		}
		
		return convertView;
	}

	/**
	 * Every child row can be selected, so clicks on file rows reach the list.
	 */
	@Override
	public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
		
		return true;
	}
}

package com.selmevan.finder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.comparator.CollatedNameComparator;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.TagScrollView;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Adapter used to show the selectable folders used by Finder.
public final class FolderAdapter extends BaseFolderAdapter {

    private static final ArrayList<? extends CheckableList> EMPTY_LIST = new ArrayList<>(0);
    /**
     * This is an eager singleton. The state below, such as groups, listeners and selectedPath, is
     * shared by every screen that uses the adapter.
     */
    private static final FolderAdapter INSTANCE = new FolderAdapter();

    // Click listeners bound to the row widgets.
    private View.OnClickListener childRowClickListener;
    private View.OnClickListener groupRowClickListener;
    private View.OnClickListener groupActionClickListener;
    private View.OnClickListener childNameClickListener;
    private View.OnClickListener childBadgeClickListener;

    // Public state used by the callers.
    public IndexedItem clickPosition;
    public FileEntry selectedChild;
    public String selectedPath;

    /** Singleton instance of FolderAdapter */
    public static FolderAdapter getInstance() {
        return INSTANCE;
    }

    /** Prevent constructing instances outside the singleton. */
    private FolderAdapter() {
        // Prevent external instantiation.
    }

    /** Set the click listeners used by this adapter. */
    public FolderAdapter setClickListeners(
            View.OnClickListener childRowListener,
            View.OnClickListener groupRowListener,
            View.OnClickListener groupActionListener,
            View.OnClickListener childNameListener,
            View.OnClickListener childBadgeListener) {
        this.childRowClickListener = childRowListener;
        this.groupRowClickListener = groupRowListener;
        this.groupActionClickListener = groupActionListener;
        this.childNameClickListener = childNameListener;
        this.childBadgeClickListener = childBadgeListener;
        return this;
    }

    /** Build the folder groups of the available storages. */
    public ArrayList<? extends CheckableList> buildFolders(
            Context context, boolean isFinding, boolean isLoadAll) {
        // Stop when the external storage isn't available.
        if (!StorageUtils.isExternalStorageMounted()) {
            // This is one shared empty list that is returned to every caller, so callers must not
            // add to it.
            return EMPTY_LIST;
        }

        // Read all available storage paths.
        String[] paths = StorageUtils.getExternalVolumePaths(context);
        if (paths == null) {
            return EMPTY_LIST;
        }

        // Load the saved data or reuse the current groups.
        ArrayList<? extends CheckableList> data3;
        if (isFinding) {
            // loadFolders returns null when the file is missing or cannot be parsed. findFolder
            // then returns null, and every storage is built with default selections.
            data3 = loadFolders(context, isLoadAll);
        } else {
            data3 = groups;
        }

        // Initiate the settings and variables.
        final String primaryPath = StorageUtils.getExternalStoragePath();
        final CollatedNameComparator comp = new CollatedNameComparator();
        final ArrayList<FolderList> data2 = new ArrayList<>(2);

        // Clear the paths saved in the system folder collector.
        final SystemFolderCollector collector = SystemFolderCollector.getInstance();
        // Paths from the previous build are cleared first, so the collector holds only the system
        // folders of the storages scanned in this pass.
        collector.clearPaths();

        // Scan and build the folder list using the available storage paths.
        File dst;
        FolderList folder;
        for (int i1 = 0; i1 < paths.length; ++i1) {
            if (paths[i1] == null) {
                continue;
            }

            // Place it at the top when it's the default storage path.
            boolean isTop = StorageUtils.isSameOrNestedPath(primaryPath, paths[i1]);
            // Type 0 marks the storage that contains the primary external path. Every other volume
            // gets 1.
            final int storageType = isTop ? 0 : 1;

            // Create the group of the storage root.
            final SizedFile root = new SizedFile(paths[i1], storageType);
            final String devicePath = root.getPath();
            // The new group starts from the defaults of FolderList. applySavedFolder then
            // overwrites them when a saved group covers this device path.
            folder = new FolderList(16, root, storageType);

            // Collect the system folders of the current storage.
            collector.collectSystemFolders(paths[i1]);

            // Apply the folder selections.
            dst = applySavedFolder(folder, findFolder(data3, devicePath));

            // Change it to the user specific root when the selected folder is available.
            final String rootPath;
            final boolean isValid;
            final String[] names;
            if (dst == null) {
                // The trailing slash makes this key match the mount paths that parseFolders stores
                // through ensureTrailingSlash, so the lookup in selections can hit.
                rootPath = StorageUtils.ensureTrailingSlash(root.getPath());
                isValid = true;
                names = root.list();
            } else {
                rootPath = StorageUtils.ensureTrailingSlash(dst.getPath());

                // Check if the restored folder still belongs to the device path.
                isValid = StorageUtils.isSameOrNestedPath(rootPath, devicePath);

                names = dst.list();
            }

            // Get the saved selection of the scanned path.
            FolderList.Selection2 selection;

            File subDst;
            FileEntry childFolder;
            // An empty folder adds no group at all, so a storage with nothing listed never reaches
            // the result list and its space is never refreshed.
            if (isValid && (names == null || names.length < 1)) {
                // Skip the empty folder.
                continue;
            } else if ((selection = folder.selections.get(rootPath)) == null) {
                // Check each subfolder by default when the parent is checked.
                if (folder.isParentChecked(folder.pathSegments.size())) {
                    for (int i2 = 0; i2 < names.length; ++i2) {
                        if (names[i2] == null) {
                            continue;
                        }

                        // Add it to the main data table.
                        subDst = new File(rootPath, names[i2]);
                        if (subDst.isDirectory()) {
                            childFolder = new FileEntry(subDst.getPath(), storageType);
                            childFolder.setChecked(true);
                            childFolder.size = subDst.lastModified();
                            childFolder.dirty = folder.hasCheckedChildren(childFolder);
                            folder.add(childFolder);
                        }
                    }
                } else {
                    // Leave each subfolder unchecked.
                    for (int i2 = 0; i2 < names.length; ++i2) {
                        if (names[i2] == null) {
                            continue;
                        }

                        // Add it to the main data table.
                        subDst = new File(rootPath, names[i2]);
                        if (subDst.isDirectory()) {
                            childFolder = new FileEntry(subDst.getPath(), storageType);
                            childFolder.setChecked(false);
                            childFolder.size = subDst.lastModified();
                            childFolder.dirty = folder.hasCheckedChildren(childFolder);
                            folder.add(childFolder);
                        }
                    }
                }
            } else {
                // Check the folder selection.
                for (int i2 = 0; i2 < names.length; ++i2) {
                    if (names[i2] == null) {
                        continue;
                    }

                    // Add it to the main data table.
                    subDst = new File(rootPath, names[i2]);
                    if (subDst.isDirectory()) {
                        childFolder = new FileEntry(subDst.getPath(), storageType);
                        // Selection keys are plain child names relative to rootPath, so only key
                        // presence decides the check state and the stored value is never read.
                        childFolder.setChecked(selection.containsKey(names[i2]));
                        childFolder.size = subDst.lastModified();
                        childFolder.dirty = folder.hasCheckedChildren(childFolder);
                        folder.add(childFolder);
                    }
                }
            }
            // Space is refreshed before the state and the sort. Empty storages never reach this
            // point because of the continue above.
            folder.updateStorageSpace();

            // Update the group state using the current child check states.
            folder.refreshState();

            // Sort all the items by the name.
            Collections.sort(folder, comp);

            // Place the default storage to the top.
            if (isTop) {
                // The default storage goes to index 0. If more than one path matches the primary
                // path, the last one scanned ends up first.
                data2.add(0, folder);
            } else {
                data2.add(folder);
            }
        }
        return data2;
    }

    /** Save the folder states silently or normally. */
    public void saveFolders(Context context, boolean isSilent) {
        // Use the normal or silent save based on the caller action.
        final String path = isSilent ? "silent_folder.xml" : "folder.xml";

        File tmp = null;
        OutputStream os = null;
        try {
            tmp = context.getFileStreamPath(path + ".tmp");
            // The data goes to a temp file that replaces the previous file only after a complete
            // write. Any failure is swallowed, so the caller gets no sign that the save did not
            // happen.
            os = new BufferedOutputStream(context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE));
            // The whole document is built in memory first and written in a single call, so an
            // exception thrown while the XML is being built leaves nothing written to the stream.
            writeFolders(os);
            os.close();
            tmp.renameTo(context.getFileStreamPath(path));
        } catch (Exception e2) {
        } finally {
            try {
                os.close();
            } catch (Exception e2) {
            }
            // After a successful rename the temp file is gone, so this only removes a failed one.
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /** Copy the saved states into the rebuilt folder list. */
    private File applySavedFolder(FolderList newFolder, FolderList oldFolder) {
        // Ignore invalid folders.
        if (null == newFolder || null == newFolder.rootDir
                || null == oldFolder || null == oldFolder.rootDir) {
            return null;
        }

        // Reset the current selection and saved checkbox states.
        newFolder.rootChecked = oldFolder.rootChecked;
        newFolder.selections.clear();
        Map.Entry<String, FolderList.Selection2> pair;
        Map.Entry<String, String> sub;
        for (Map.Entry<String, FolderList.Selection2> pair2 : oldFolder.selections.entrySet()) {
            // Ignore invalid selection pairs.
            if (null == (pair = pair2)) {
                continue;
            }

            // Skip invalid saved paths.
            final String path1 = pair.getKey();
            if (StringUtils.isBlank(path1)) {
                continue;
            }

            // Ignore missing selection maps.
            final FolderList.Selection2 value1 = pair.getValue();
            if (null == value1) {
                continue;
            }

            // Restore only directories checked inside the saved selection map.
            final FolderList.Selection2 value = new FolderList.Selection2();
            for (Map.Entry<String, String> pair3 : value1.entrySet()) {
                // Skip invalid checked-folder rows.
                if (null == (sub = pair3)) {
                    continue;
                }

                // Do not add it when the folder doesn't exist.
                final String path2 = sub.getKey();
                // Each saved child name is resolved against its own saved mount path on disk.
                // Names whose folders have gone are dropped, so stale selections do not survive a
                // rebuild.
                if (StringUtils.isBlank(path2) || !new File(path1, path2).isDirectory()) {
                    continue;
                }

                // Add it into the temp map.
                value.put(path2, "C");
            }

            // Save the data when they exist.
            if (value.size() > 0) {
                // A mount whose children have all disappeared is left out entirely instead of
                // being kept as an empty map.
                newFolder.selections.put(path1, value);
            }
        }

        // Restore the saved subfolder path names.
        final int dirs = oldFolder.pathSegments.size();
        // With no saved path names there is nothing to descend into. Returning null makes the
        // caller list the storage root, although the selections and rootChecked were already
        // copied.
        if (dirs < 1) {
            return null;
        } else {
            newFolder.pathSegments.clear();
            newFolder.dirty = false;
        }

        String name;
        File last = null;
        File lastPath = newFolder.rootDir;
        // Walk the saved names from the storage root one level at a time and keep each name only
        // while its folder still holds a subdirectory. For example, with saved names [A, B], when
        // A has subfolders but A/B has none, pathSegments ends as [A] and the method returns root/A
        // with dirty false.
        for (int i = 0; i < dirs; ++i) {
            // Stop on a name that can't be used as a folder name.
            name = oldFolder.pathSegments.get(i);
            // One unusable name drops the whole restored path, and the caller then scans the
            // storage root. The selections copied above stay in place.
            if (StorageUtils.isInvalidName(name)) {
                return null;
            }

            last = new File(lastPath, name);
            if (!StorageUtils.hasSubdirectory(last)) {
                newFolder.dirty = false;
                // Fall back to the last folder that passed the check, so the caller scans an
                // existing parent instead of the missing or leaf folder.
                last = lastPath;
                break;
            }
            newFolder.dirty = true;
            newFolder.pathSegments.add(name);
            lastPath = last;
        }

        // Return the deepest restored folder.
        return last;
    }

    /** Load the saved folder data into memory. */
    public ArrayList<FolderList> loadFolders(Context context, boolean isSilent) {
        // Load the data silently or normally.
        final String path = isSilent ? "silent_folder.xml" : "folder.xml";

        InputStream is = null;
        try {
            is = new BufferedInputStream(context.openFileInput(path));
            return parseFolders(is);
        } catch (Exception e2) {
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e2) {
            }
        }
    }

    /** Parse the saved XML data and rebuild the folder list. */
    private ArrayList<FolderList> parseFolders(InputStream is)
            throws IOException, XmlPullParserException {
        // Static strings and variables for the XmlPullParser.
        final String TAG_FOLDER = "s";
        final String TAG_MOUNT = "m";
        final String TAG_FILE = "f";
        final String ATTR_PATH = "p";
        final String ATTR_NAME = "n";
        final String ATTR_ADVANCED = "a";
        final String VALUE_TRUE = "1";

        ArrayList<FolderList> data = new ArrayList<>(2);

        // Load the folder list with the related selections.
        final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(false);
        final XmlPullParser myParser = xmlFactoryObject.newPullParser();
        myParser.setInput(is, "UTF-8");

        SizedFile folderPath, mountPath;
        FolderList folder = null;
        HashMap<String, FolderList.Selection2> selection2 = null;
        FolderList.Selection2 selection = null;
        String path2 = null, pathh;
        // This is a flat state machine. An s tag opens a group, an m tag opens a mount inside it,
        // and f tags add child names to the open mount. Any element outside a valid parent is
        // ignored.
        int eventType = myParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    pathh = myParser.getName();
                    switch (pathh) {
                        case TAG_FOLDER:
                            // Try to load the saved folder data by filtering invalid data.
                            pathh = StringUtils.clean(myParser.getAttributeValue(null, ATTR_PATH));
                            if (StringUtils.isBlank(pathh)) {
                                break;
                            }
                            // A saved group whose root no longer exists resets folder to null. Its
                            // m and f children are then parsed but dropped at the closing tags.
                            if ((folderPath = new SizedFile(pathh, -1)).isDirectory()) {
                                folder = new FolderList(16, folderPath, -1);
                                // Clear the default data from the folder list.
                                folder.selections.clear();
                                // Only the exact value "1" sets rootChecked, which matches what
                                // writeFolders emits: "1" or an empty string.
                                folder.rootChecked = VALUE_TRUE.equals(myParser.getAttributeValue(
                                        null, ATTR_ADVANCED));
                                selection2 = new HashMap<>();
                            } else {
                                folder = null;
                                selection2 = null;
                            }
                            break;
                        case TAG_MOUNT:
                            // Build the mount path and reset the temp data.
                            path2 = StringUtils.clean(myParser.getAttributeValue(null, ATTR_PATH));
                            if (StringUtils.isBlank(path2)) {
                                break;
                            }
                            if ((mountPath = new SizedFile(path2, -1)).isDirectory()) {
                                // Ensure each mounted folder path ends with a separator.
                                path2 = StorageUtils.ensureTrailingSlash(mountPath.getPath());
                                selection = new FolderList.Selection2();
                            } else {
                                path2 = null;
                                selection = null;
                            }
                            break;
                        case TAG_FILE:
                            // Save the related folder selection into the map.
                            pathh = StringUtils.clean(myParser.getAttributeValue(null, ATTR_NAME));
                            if (StringUtils.isBlank(path2) || StringUtils.isBlank(pathh)) {
                                break;
                            }

                            // Check the saved folder before adding it into the map.
                            if (selection != null && (new SizedFile(path2, pathh,
                                    -1)).isDirectory()) {
                                selection.put(pathh, "C");
                            }
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    pathh = myParser.getName();
                    switch (pathh) {
                        case TAG_FOLDER:
                            // Only add the folder when it's valid.
                            if (folder == null || selection2 == null) {
                                break;
                            }

                            // Add and clear the temp data after writing it into the list.
                            folder.selections.putAll(selection2);

                            data.add(folder);
                            folder = null;
                            selection2 = null;
                            break;
                        case TAG_MOUNT:
                            // Only add the saved mount folder into the selection table.
                            if (StringUtils.isBlank(path2) || selection2 == null
                                    || selection == null || selection.isEmpty()) {
                                break;
                            }

                            // Add the temp data into its state table.
                            selection2.put(path2, selection);

                            // Clear the temp data for the next mount path.
                            path2 = null;
                            selection = null;
                            break;
                    }
                    break;
            }
            eventType = myParser.next();
        }
        return data;
    }

    /** Write the current folder groups as XML into the stream. */
    private void writeFolders(OutputStream os) throws IOException {
        // Markup pieces of the saved XML.
        final String TAG_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        final String TAG_ROOT_START = "<folder>\n";
        final String TAG_ROOT_END = "</folder>";
        final String TAG_FOLDER_START = "<s p=\"";
        final String TAG_FOLDER_ATTR = "\" a=\"";
        final String TAG_FOLDER_END = "</s>\n";
        final String TAG_MOUNT_START = "<m p=\"";
        final String TAG_MOUNT_END = "</m>\n";
        final String TAG_FILE_START = "<f n=\"";
        final String TAG_FILE_END = "\"/>\n";

        final String TAG_CODE_END = "\">\n";

        // Prevent a null variable exception.
        if (groups == null) {
            return;
        }

        // Get the temp data.
        final ArrayList<? extends CheckableList> data3 = groups;

        // Build the XML of each folder group.
        FolderList folder;
        final StringBuilder sb = new StringBuilder();
        final int size3 = data3.size();
        sb.append(TAG_HEAD).append(TAG_ROOT_START);
        for (int i3 = 0; i3 < size3; ++i3) {
            // Ignore non-folder entries in the collection.
            if (!(data3.get(i3) instanceof FolderList)) {
                continue;
            }
            folder = (FolderList) data3.get(i3);
            if (folder == null || folder.rootDir == null) {
                continue;
            }

            // Save the parent folder after escaping its related strings.
            sb.append(TAG_FOLDER_START).append(StringUtils.escapeXml(folder.rootDir.getPath()))
                    .append(TAG_FOLDER_ATTR).append(folder.rootChecked ? "1" : "")
                    .append(TAG_CODE_END);

            // Save the related mount folder when it exists.
            String mountPath;
            FolderList.Selection2 selection;
            Map.Entry<String, FolderList.Selection2> pair;
            for (Map.Entry<String, FolderList.Selection2> pair2 : folder.selections.entrySet()) {
                // Ignore missing or blank path pairs while keeping later entries.
                if (null == (pair = pair2)) {
                    continue;
                }
                mountPath = pair.getKey();
                if (StringUtils.isBlank(mountPath)) {
                    continue;
                }

                // Ignore malformed selection pairs before reading checked rows.
                if (null == (selection = pair.getValue())) {
                    continue;
                }

                // Mounts are written even when their selection map is empty. parseFolders drops
                // such mounts on load.
                sb.append(TAG_MOUNT_START).append(StringUtils.escapeXml(mountPath))
                        .append(TAG_CODE_END);

                // Store each checked folder as a relative child name.
                Map.Entry<String, String> pair3;
                for (Map.Entry<String, String> pair4 : selection.entrySet()) {
                    // Skip invalid rows instead of writing empty XML nodes.
                    if (null == (pair3 = pair4)) {
                        continue;
                    }

                    // Only directory names need to be saved.
                    sb.append(TAG_FILE_START).append(StringUtils.escapeXml(pair3.getKey()))
                            .append(TAG_FILE_END);
                }
                sb.append(TAG_MOUNT_END);
            }
            sb.append(TAG_FOLDER_END);
        }

        // End the XML root tag after all groups are written.
        sb.append(TAG_ROOT_END);

        // Save the final data.
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
    }

    /** Find the folder list which contains the requested path. */
    public FolderList findFolder(ArrayList<? extends CheckableList> all, String path) {
        if (path == null || all == null) {
            return null;
        }
        final int itemSize = all.size();
        FolderList folder;
        for (int i1 = 0; i1 < itemSize; ++i1) {
            // Ignore non-folder entries in the collection.
            if (!(all.get(i1) instanceof FolderList)) {
                continue;
            }
            folder = (FolderList) all.get(i1);
            if (folder == null || folder.rootDir == null) {
                continue;
            }
            // The first group whose root contains the path wins, so nested roots depend on list
            // order.
            if (StorageUtils.isSameOrNestedPath(folder.rootDir.getPath(), path)) {
                return folder;
            }
        }
        return null;
    }

    /** Replace the visible folder groups. */
    public void setFolders(ArrayList<? extends CheckableList> f) {
        // Passing the same list or null does not notify the view, so content changed inside the
        // current list needs notifyDataSetChanged from the caller.
        if (groups == f || f == null) {
            return;
        }
        groups = f;

        super.notifyDataSetChanged();
    }

    /** Return the visible folder groups. */
    public ArrayList<? extends CheckableList> getFolders() {
        return groups;
    }

    /** Return true when the group at the position has restored subfolders. */
    public boolean isDirtyGroup(int groupPosition) {
        if (groups == null) {
            return false;
        }
        final ArrayList<? extends CheckableList> gs = groups;
        // An out-of-range position returns false instead of throwing, so stale positions from
        // click tags are handled quietly.
        if (groupPosition <= -1 || groupPosition >= gs.size()) {
            return false;
        }
        if (!(gs.get(groupPosition) instanceof FolderList)) {
            return false;
        }
        FolderList folder = (FolderList) gs.get(groupPosition);
        if (folder == null || folder.rootDir == null) {
            return false;
        }
        if (folder.dirty) {
            return true;
        }
        return false;
    }

    /** Return true when the position names one of the visible groups. */
    public boolean hasGroup(int groupPosition) {
        return groups != null && groupPosition > -1 && groupPosition < groups.size();
    }

    /** Return true when the root of any group is a strict parent of the path. */
    public boolean hasFolder(String folder) {
        if (groups == null || folder == null) {
            return false;
        }
        final ArrayList<? extends CheckableList> gs = groups;
        int size = gs.size();
        FolderList g;
        for (int i = 0; i < size; ++i) {
            // Ignore non-folder entries in the collection.
            if (!(gs.get(i) instanceof FolderList)) {
                continue;
            }
            g = (FolderList) gs.get(i);
            if (g == null || g.rootDir == null) {
                continue;
            }
            // The match is strict, so a path equal to a group root does not count as contained.
            if (StorageUtils.isStrictParentPath(g.rootDir.getPath(), folder)) {
                return true;
            }
        }
        return false;
    }

    /** Return true when any folder selection has been saved. */
    public boolean hasSavedSelections() {
        if (groups == null) {
            return false;
        }
        final ArrayList<? extends CheckableList> gs = groups;
        final int size = gs.size();
        FolderList folder;
        for (int i = 0; i < size; ++i) {
            // Ignore non-folder entries in the collection.
            if (!(gs.get(i) instanceof FolderList)) {
                continue;
            }
            folder = (FolderList) gs.get(i);
            if (folder == null || folder.rootDir == null) {
                continue;
            }
            // A group counts as saved when it has any mount selection or is marked rootChecked,
            // even if it has no checked children.
            if (folder.selections.size() > 0 || folder.rootChecked) {
                return true;
            }
        }
        return false;
    }

    /** Uncheck the child folders whose names are hidden. */
    public void uncheckMissing() {
        final ArrayList<? extends CheckableList> gs = groups;
        final int size = gs.size();

        FolderList folder;
        FileEntry child;
        int size2;
        for (int i = 0; i < size; ++i) {
            // Uncheck the hidden folders in each group.
            if (!(gs.get(i) instanceof FolderList)) {
                continue;
            }
            folder = (FolderList) gs.get(i);
            size2 = folder.size();
            for (int i2 = 0; i2 < size2; ++i2) {
                if (null == (child = folder.get(i2))
                        || StringUtils.isBlank(child.parentPath)
                        || StringUtils.isBlank(child.name)
                        || !StorageUtils.isHidden(child.name)) {
                    continue;
                }

                // Uncheck the child.
                child.setChecked(false);

                // Update the group for the unchecked child.
                folder.onItemUnchecked(child);
            }

            // Refresh the group state after changing its children.
            folder.refreshState();

            // Save the group selection.
            folder.saveSelection();
        }
    }

    /** Uncheck the empty folders. */
    public void uncheckEmpty() {
        final ArrayList<? extends CheckableList> gs = groups;
        final int size = gs.size();

        FolderList folder;
        FileEntry child;
        String[] list;
        int size2;
        for (int i = 0; i < size; ++i) {
            // Uncheck the empty folders in each group.
            if (!(gs.get(i) instanceof FolderList)) {
                continue;
            }
            folder = (FolderList) gs.get(i);
            size2 = folder.size();
            for (int i2 = 0; i2 < size2; ++i2) {
                if (null == (child = folder.get(i2))
                        || StringUtils.isBlank(child.parentPath) || StringUtils.isBlank(child.name)) {
                    continue;
                }

                // Ignore existing non-empty directories.
                list = new File(child.parentPath, child.name).list();
                if (list != null && list.length >= 1) {
                    continue;
                }

                // Uncheck the child.
                child.setChecked(false);

                // Update the group for the unchecked child.
                folder.onItemUnchecked(child);
            }

            // Refresh the group state after changing its children.
            folder.refreshState();

            // Save the group selection.
            folder.saveSelection();
        }
    }

    /**
     * Used to store the row widgets for better performance.
     *
     */
    private static class GroupHolder {
        // Store row widgets for easier access.
        private View rowView;
        private ImageView expandIcon, statusIcon;
        private TextView titleView, pathView, countView;
        private ProgressBar progressBar;
        private ImageView syncIcon, actionIcon;
        private LinearLayout emptyBox, contentBox;
        private TagScrollView childList;
    }

    /**
     * Used to store the row widgets for better performance.
     *
     */
    private static class ChildHolder {
        // Store row widgets for easier access.
        private View rowView;
        private ImageView iconView;
        private ImageView favoriteIcon;
        private ImageView starIcon;
        private ImageView checkIcon, menuIcon;
        private TextView nameView, sizeView;
        private View selectionMark;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder sh = null;

        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.qj, parent, false);
            sh = new ChildHolder();
            convertView.setTag(sh);

            sh.rowView = convertView.findViewById(R.id.mp);
            sh.iconView = convertView.findViewById(R.id.gp);
            sh.favoriteIcon = convertView.findViewById(R.id.ip);
            sh.starIcon = convertView.findViewById(R.id.ap);
            sh.checkIcon = convertView.findViewById(R.id.fp);
            sh.menuIcon = convertView.findViewById(R.id.dp);

            sh.nameView = convertView.findViewById(R.id.ep);
            sh.sizeView = convertView.findViewById(R.id.vp);
            sh.selectionMark = convertView.findViewById(R.id.kd);
        } else {
            sh = (ChildHolder) convertView.getTag();
        }

        // If the item is not a FileEntry, the reused view is returned unchanged and may still show
        // the previous row's content.
        final Object o = getChild(groupPosition, childPosition);
        if (!(o instanceof FileEntry)) {
            return convertView;
        }
        FileEntry item = (FileEntry) o;
        // The tag carries the group and child positions, so the shared listeners can find the row
        // that was clicked.
        IndexedItem tag = new IndexedItem(groupPosition, childPosition, null);
        File folder = new File(item.parentPath, item.name);
        String folderPath = folder.getPath();

        sh.iconView.setImageResource(R.drawable.mu);
        sh.rowView.setTag(tag);
        sh.rowView.setOnClickListener(childRowClickListener);

        sh.menuIcon.setTag(tag);
        sh.menuIcon.setOnClickListener(childBadgeClickListener);

        sh.nameView.setText(item.name);

        // Show the modified date of the folder.
        sh.sizeView.setText(FormatUtils.formatDate(item.size));

        // Show the mark when this is a subpath of the selected path.
        sh.selectionMark.setVisibility(
                StorageUtils.isSubPath(folderPath, selectedPath) ? View.VISIBLE : View.INVISIBLE);

        // Show a badge when this folder's path is saved in the folder recents.
        if (FolderRecents.getInstance().containsPath(folderPath)) {
            sh.favoriteIcon.setImageResource(R.drawable.fu);
            sh.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            // Clear the badge so reused convert views cannot keep an old record mark.
            sh.favoriteIcon.setImageDrawable(null);
            sh.favoriteIcon.setVisibility(View.GONE);
        }

        // Show a badge when this folder's path is saved in the folder bookmarks.
        if (FolderBookmarks.getInstance().containsPath(folderPath)) {
            sh.starIcon.setImageResource(R.drawable.gz);
            sh.starIcon.setVisibility(View.VISIBLE);
        } else {
            // Clear the badge so reused convert views cannot keep an old bookmark mark.
            sh.starIcon.setImageDrawable(null);
            sh.starIcon.setVisibility(View.GONE);
        }

        // When the checkbox is checked.
        if (item.isChecked()) {
            sh.checkIcon.setImageResource(R.drawable.sg);
        } else if (item.dirty) {
            sh.checkIcon.setImageResource(R.drawable.og);

        }
        else {
            sh.checkIcon.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder gh = null;

        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Don't attach it to the parent ExpandableListView.
            convertView = infalInflater.inflate(R.layout.rj, parent, false);
            // Use the background that matches the app setting.
            convertView.setBackgroundResource(
                    AppConfig.darkTheme ? R.drawable.s : R.drawable.w);

            gh = new GroupHolder();
            convertView.setTag(gh);

            gh.rowView = convertView.findViewById(R.id.mp);
            gh.expandIcon = convertView.findViewById(R.id.gp);
            gh.statusIcon = convertView.findViewById(R.id.fp);
            gh.titleView = convertView.findViewById(R.id.ep);
            gh.pathView = convertView.findViewById(R.id.ud);
            gh.countView = convertView.findViewById(R.id.ge);
            gh.progressBar = convertView.findViewById(R.id.od);
            gh.syncIcon = convertView.findViewById(R.id.ed);
            gh.actionIcon = convertView.findViewById(R.id.cd);
            gh.emptyBox = convertView.findViewById(R.id.bd);
            gh.contentBox = convertView.findViewById(R.id.hd);
            // Add the scroll view that shows the path tags.
            gh.contentBox.addView(gh.childList = new TagScrollView(parent.getContext()));
        } else {
            gh = (GroupHolder) convertView.getTag();
        }

        final Object o = getGroup(groupPosition);
        if (!(o instanceof FolderList)) {
            return convertView;
        }
        FolderList folder = (FolderList) o;
        IndexedItem tag = new IndexedItem(groupPosition, 0, null);
        // Shrunk mode picks the title text and the icon for the expand and action widgets.
        boolean isShrunk = folder.maxDepth == 0;
        boolean isEmpty = folder.pathSegments.isEmpty();
        int itemSize = folder.size();
        int checkedCount = folder.getCheckedCount();

        gh.rowView.setTag(tag);
        gh.rowView.setOnClickListener(groupRowClickListener);

        gh.titleView.setText(isShrunk ? R.string.d : R.string.e);
        gh.pathView.setText(folder.rootDir == null ? null : folder.rootDir.getPath());

        gh.countView.setText(FormatUtils.joinNonNull(FormatUtils.formatSizeSimple(folder.freeBytes),
                FormatUtils.formatSizeSimple(folder.totalBytes), " / "));
        // The bar shows used space as a percentage. For example, 25 free of 100 total gives 100 -
        // 25 = 75. A total of 0 gives 100.
        gh.progressBar.setProgress(100 - (folder.totalBytes == 0 ? 0
                : (int)(((double)folder.freeBytes / folder.totalBytes) * 100)));
        gh.progressBar.setMax(100);
        gh.syncIcon.setImageResource(isExpanded ? R.drawable.tb : R.drawable.ub);

        // With no restored path, the action icon is made unclickable, so a reused row cannot fire
        // a stale tag.
        if (isEmpty) {
            gh.expandIcon.setImageResource(isShrunk ? R.drawable.hz : R.drawable.az);

            // Disable the invisible clickable widget.
            gh.actionIcon.setTag(null);
            gh.actionIcon.setOnClickListener(null);
            gh.actionIcon.setClickable(false);
            gh.actionIcon.setImageDrawable(null);

            gh.emptyBox.setVisibility(View.VISIBLE);
            gh.contentBox.setVisibility(View.GONE);

            // Clear the path tags.
            gh.childList.clearTags();
        } else {
            // This shows a folder icon for an expandable group.
            gh.expandIcon.setImageResource(R.drawable.mu);

            gh.actionIcon.setTag(tag);
            gh.actionIcon.setOnClickListener(groupActionClickListener);
            gh.actionIcon.setClickable(true);
            gh.actionIcon.setImageResource(isShrunk ? R.drawable.hz : R.drawable.az);

            // Show the title and path as the tooltip of the action icon.
            TooltipBinder.bindTooltip(gh.actionIcon,
                    FormatUtils.joinNonNull(gh.titleView.getText(), gh.pathView.getText(), " "), true);

            gh.emptyBox.setVisibility(View.GONE);
            gh.contentBox.setVisibility(View.VISIBLE);

            // Show the restored subfolder path as tags.
            addTags(gh.childList, childNameClickListener, folder, groupPosition);
        }

        // When the folder has some selected items.
        if (checkedCount > 0) {
            if (checkedCount == itemSize) {
                gh.statusIcon.setImageResource(R.drawable.sg);
            } else {
                gh.statusIcon.setImageResource(R.drawable.og);
            }
        } else {
            if (folder.partial) {
                // Show the partial icon when some children are partly checked.
                gh.statusIcon.setImageResource(R.drawable.og);
            } else {
                gh.statusIcon.setImageDrawable(null);
            }
        }

        return convertView;
    }

    private void addTags(final TagScrollView view, View.OnClickListener listener,
                         FolderList folder, final int groupPosition) {
        if (null == view || null == folder) {
            return;
        }
        // Avoid restoring it when it's not necessary.
        if (view.matchesTags(folder.pathSegments)) {
            return;
        }

        final Context ctx = view.getContext();
        final LayoutInflater mInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TagScrollView scrollView = view;
        TextView tag;
        View child;
        String str;

        // The old tags are removed before the current path names are added, because the scroll
        // view is reused across groups.
        view.clearTags();

        for (int i = 0, size = folder.pathSegments.size(); i < size; ++i) {
            child = mInflater.inflate(R.layout.sj, null, false);
            tag = child.findViewById(R.id.ep);
            str = folder.pathSegments.get(i);
            tag.setText(str);
            // The tag index is the depth in pathSegments, so a click can trim the path back to that
            // level.
            tag.setTag(new IndexedItem(groupPosition, i, str));
            // Bind the click listener of the tag.
            tag.setOnClickListener(listener);
            // Show the name as the tooltip of the tag.
            TooltipBinder.bindTooltip(tag, str, true);
            // Add the tag view with its name.
            view.addTag(child, str);
        }

        // The scroll is posted so that it runs after the new tags are laid out. Scrolling right
        // away would use the old width.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView == null) {
                    return;
                }
                // Scroll to the last tag.
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 0);
    }

}

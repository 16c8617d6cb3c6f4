/*
 * Keeps a singleton list of well-known storage folders resolved under a given root. The list is
 * the inherited folder list, and every change is guarded by the inherited lock.
 */
package com.selmevan.finder.adapter;

import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.Collections;

public final class SystemFolderCollector extends FolderStore {
	
	private static final String[] systemFolders = {
        "/.android_secure/",
        "/LOST.DIR/",
        "/Download/",
        "/Movies/",
        "/Music/",
        "/Notifications/",
        "/Pictures/",
        "/Ringtones/",
        "/Android/",
        "/Android/data/",
        "/Android/obb/",
        "/DCIM/",
        "/DCIM/Camera/"
    };
    
    /**
     * Created eagerly when the class loads, so getInstance has an instance from the first call.
     */
    private static SystemFolderCollector instance = new SystemFolderCollector();
	
    public static SystemFolderCollector getInstance() {
		return instance;
	}

    public final void clearPaths() {
        synchronized (lock) {
            this.folders.clear();
		}
    }
	
	public final void collectSystemFolders(String rootPath) {
		if (StringUtils.isBlank(rootPath)) return;

		synchronized (lock) {
			for (int j=0, m=systemFolders.length; j < m; j++) {
				if (StringUtils.isBlank(systemFolders[j])) continue;
				// new File joins each name under rootPath. File's normalization drops the trailing
				// separator, so getPath yields the plain folder path.
				addSortedPath(folders, (new File(rootPath, systemFolders[j])).getPath(), 128, comparator);
			}
			// Re-sorts the whole list with the same comparator once all paths are inserted.
			Collections.sort(this.folders, comparator);
		}
	}
}

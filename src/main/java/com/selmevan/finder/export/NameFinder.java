/*
 * Finds files that share a name, ignoring letter case. onFile puts each named file into a group
 * keyed by its lower-cased name. finish keeps groups of two or more files, sorts each one and
 * orders the groups by name. onFinished hands the result list to the activity.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.comparator.NameAscComparator;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Duplicate file name finder
 */
public final class NameFinder extends FileScanner {
    private final HashMap<String, FolderEntry> nameGroups = new HashMap<>();
    private final ArrayList<FolderEntry> results = new ArrayList<>(128);

    public NameFinder(ArrayList<? extends CheckableList> dirs, EntryFilter filter) {
        super(dirs, filter, false);
    }

    @Override
    protected final void onFinished(MainActivity act, Exception ex) {
        ViewOptions opt=new ViewOptions(
            2,
            false,
            false,
            -1
        );
        if(act==null) {
            return;
        }
        act.onScanFinished(ex,results,opt);
    }

    @Override
    protected final void onFile(HashMap<SizedFile,SizedFile> repeated, EntryFilter filter, SizedFile f, String dir, String name) {
        // A file without a name has no key and is skipped.
        if(f==null || StringUtils.isEmpty(name)) {
            return;
        }
        // groups are keyed case-insensitively, but keep the original name for display
        String key=name.toLowerCase(Locale.ROOT);
        FolderEntry tmp=nameGroups.get(key);
        if(tmp==null) {
            // The group takes the casing of the first file under that key, e.g. Photo.JPG and
            // photo.jpg group under Photo.JPG when it was seen first.
            nameGroups.put(key,tmp=new FolderEntry(
                2,
                -1L,
                name
            ));
        }
        tmp.add(new SizedEntry(
            f.getPath(),
            f.depth,
            f.length(),
            null,
            f.lastModified(),
            -1
        ));
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        HashMap.Entry<String,FolderEntry> p;
        Iterator<HashMap.Entry<String,FolderEntry>> t=nameGroups.entrySet().iterator();
        FolderEntry tmp;
        while(t.hasNext()) {
            if(cancelled) {
                return;
            }
            p=t.next();
            if((tmp=p.getValue())==null) {
                continue;
            }
            int len=tmp.size();
            if(len<2) {
                continue;
            }
            // A null comparator sorts the entries by their natural ordering.
            Collections.sort(tmp,null);
            results.add(tmp);
            // Progress counts every file in a kept group.
            AppConfig.processedCount+=len;
        }
        Collections.sort(results,new NameAscComparator());
        // Clearing the map releases the single-file groups left out of results.
        nameGroups.clear();
        System.gc();
    }
}

/*
 * Finds APK files under the scanned folders and groups their copies by package name. onFile keeps
 * files of at least 8192 bytes whose 16-byte head passes the zip check and whose package info
 * loads, and adds a MatchEntry to that package's group. finish reads the map that onFile filled
 * and keeps groups of two or more files. It sorts each group, marks all entries but the first for
 * selection, renames the group by app label and orders the groups by name. onFinished hands the
 * result list to the activity.
 */
package com.selmevan.finder.export;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ApkInfo;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.comparator.NameAscComparator;
import com.selmevan.finder.comparator.ScoreComparator;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.MatchEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.ThumbnailHelper;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Android SDK installation package file finder
 */
public final class AppFinder extends FileScanner {
    /**
     * Package name to its group; filled by onFile, then read and cleared by finish.
     */
    private final HashMap<String, FolderEntry> appGroups = new HashMap<>();
    private final ArrayList<FolderEntry> results = new ArrayList<>(128);

    private final Context context;
    /**
     * One head buffer overwritten by every onFile call, so calls must run one at a time.
     */
    private final byte[] header = new byte[16];

    public AppFinder(ArrayList<? extends CheckableList> dirs, EntryFilter filter, Context ctx) {
        super(dirs, filter, false);
        this.context = ctx;
    }

    @Override
    protected final void onFinished(MainActivity act, Exception ex) {
        ViewOptions opt=new ViewOptions(
            2,
            false,
            false,
            5
        );
        if(act==null) {
            return;
        }
        act.onScanFinished(ex,results,opt);
    }

    @Override
    protected final void onFile(HashMap<SizedFile,SizedFile> repeated, EntryFilter filter, SizedFile f, String dir, String name) {
        // Without a context no package info can be loaded, so every file is skipped.
        if(context==null || f==null) {
            return;
        }
        long len=f.length();
        // Small files are rejected before any bytes are read.
        if(len<8192) {
            return;
        }
        int actual=FileSignature.readFileInto(f,header);
        if(!FileSignature.isZipData(header,actual)) {
            return;
        }
        String fs=f.getPath();
        ApkInfo apk = FileSignature.loadResourceImage(context.getResources(), fs);
        // The package name is the grouping key, so a file without package info or a name is
        // dropped.
        if (apk == null || StringUtils.isEmpty(apk.packageName)) {
            return;
        }
        FolderEntry tmp = appGroups.get(apk.packageName);
        if (tmp == null) {
            // The first file of a package creates its group, named by the package name until
            // finish can replace it with a label.
            appGroups.put(apk.packageName, tmp = new FolderEntry(2, -1L, apk.packageName));
        }
        tmp.add(new MatchEntry(fs, f.depth, len,
            null, f.lastModified(), apk.packageName, apk.icon, apk.labelRes, apk.versionName, apk.versionCode, false));
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        HashMap.Entry<String, FolderEntry> p;
        Iterator<HashMap.Entry<String, FolderEntry>> t=appGroups.entrySet().iterator();
        FolderEntry tmp;
        ScoreComparator tc=new ScoreComparator();
        Resources res = context.getResources();
        String name = null;
        Object item;
        int len;
        PackageInfo pi;
        // Cancelling returns at once, leaving results partly filled and appGroups uncleared.
        while(t.hasNext()) {
            if(cancelled) {
                return;
            }
            p=t.next();
            if((tmp=p.getValue())==null) {
                continue;
            }
            // A package seen once has no duplicate, so a group needs at least two files.
            if((len=tmp.size())<2) {
                continue;
            }
            // Looked up once per group; when the package is installed, entries whose score equals
            // its versionCode are highlighted.
            pi = IntentHelper.getPackageInfo2(context, tmp.name);
            Collections.sort(tmp, tc);
            for (int i = 0; i < len; ++i) {
                item = tmp.get(i);
                if (!(item instanceof MatchEntry)) {
                    continue;
                }
                MatchEntry tmp1 = (MatchEntry) item;
                if (StringUtils.isEmpty(tmp1.parentPath) || StringUtils.isEmpty(tmp1.name)) {
                    continue;
                }
                // After the sort, index 0 stays unchecked and each later entry that passes the
                // checks above is checked, e.g. with three copies only the last two are
                // preselected.
                tmp1.setChecked(i > 0);
                tmp1.highlighted = pi != null && pi.versionCode == tmp1.score;
                // The label is read from this entry's own APK with endOffset as the resource id;
                // an exception or empty text leaves the group name as it was, the package name or
                // a label from an earlier entry.
                if (StringUtils.isEmpty(name)) {
                    try {
                        Resources asr = ThumbnailHelper.loadApkResources(res,
                            new File(tmp1.parentPath, tmp1.name).getPath());
                        name = asr.getText(tmp1.endOffset).toString();
                    } catch (Exception ignored) {
                        // empty
                    }
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    tmp.name = name;
                    name = null;
                }
            }
            tmp.refreshState();
            results.add(tmp);
            // Progress grows by every file in the kept group, including entries skipped by the
            // loop.
            AppConfig.processedCount += len;
        }
        // Sorting after relabelling orders groups by their labels where labels were found.
        Collections.sort(results, new NameAscComparator());
        // Clearing the map drops the single-file groups that were not kept.
        appGroups.clear();
        System.gc();
    }
}

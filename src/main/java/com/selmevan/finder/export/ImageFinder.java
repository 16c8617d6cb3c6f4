/*
 * Finds groups of visually similar images. onFile keeps image files of at least 256 bytes, builds
 * a hash item for each from pixels loaded at the clamped sample size, and stores it in hashItems.
 * finish compares each pair of items by the Hamming distance of their modifiedTime values and
 * merges matches into shared group lists. It then turns each group of two or more into a
 * FolderEntry of SizedEntry rows sorted by path. onFinished hands similarGroups to the activity.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.comparator.PathComparator;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.DirEntry;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.phash.ImageHashUtils;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Similar image finder
 */
public final class ImageFinder extends FileScanner {
    private final byte[] header = new byte[16];

    /**
     * Hash items in scan order; finish pairs them by index and clears the list.
     */
    private final ArrayList<DirEntry> hashItems = new ArrayList<>(2);
    private final ArrayList<FolderEntry> similarGroups = new ArrayList<>(128);

    /**
     * Distance limit used only when both items have a fileCount in 15..49; otherwise
     * looseThreshold applies.
     */
    private final int strictThreshold;
    private final int looseThreshold;
    private final int sampleSize;

    public ImageFinder(ArrayList<? extends CheckableList> dirs, EntryFilter filter,
        int threshold, int sampleSize) {
        super(dirs, filter, false);

        if(threshold<1) {
            threshold=1;
        } else if(threshold>14) {
            threshold=14;
        }
        strictThreshold=threshold;
        // The loose limit is about a quarter of the strict one: threshold 1 gives 1, 5 gives 2, 14
        // gives 4.
        looseThreshold=(threshold-1)/4+1;
        // The sample size is clamped to 400..6553600 before it is passed to loadPixels.
        if(sampleSize<400) {
            sampleSize=400;
        } else if(sampleSize>6553600) {
            sampleSize=6553600;
        }
        this.sampleSize=sampleSize;
    }

    @Override
    protected final void onFinished(MainActivity act, Exception ex) {
        ViewOptions opt=new ViewOptions(
            2,
            false,
            false,
            1
        );
        if(act==null) {
            return;
        }
        act.onScanFinished(ex,similarGroups,opt);
    }

    @Override
    protected final void onFile(HashMap<SizedFile,SizedFile> repeated, EntryFilter filter, SizedFile f, String dir, String name) {
        if(f==null) {
            return;
        }
        if(f.length()<256) {
            return;
        }
        int actual=FileSignature.readFileInto(f,header);
        if(!FileSignature.isImageData(header,actual)) {
            return;
        }
        String fs=f.getPath();
        DirEntry hashItem=ImageHashUtils.computeHash(fs,f.depth,ImageHashUtils.loadPixels(fs,sampleSize));
        // keep only entries whose count lies in the accepted range
        if(hashItem==null || hashItem.fileCount<3 || hashItem.fileCount>61) {
            return;
        }
        hashItems.add(hashItem);
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        ArrayList<ArrayList<DirEntry>> groups=new ArrayList<>(2);  // 存放匹配图片组的集合
        DirEntry base,cursor,m;
        int i,j,s2,limit,cnt,k;
        ArrayList<DirEntry> group;
        // j is the last index and the outer loop stops before it, so the last item never starts a
        // group and enters one only by matching; a lone item is dropped later anyway.
        j=hashItems.size()-1;
        for(i=0;i<j;++i) {
            if(cancelled) {
                return;
            }
            base=hashItems.get(i);
            if(base==null) {
                continue;  // ignore holes
            }
            // An ungrouped item starts a group holding itself; only lists made here are added to
            // groups, and every merge reuses one of them.
            if(base.children==null) {
                base.children=new ArrayList<>(2);
                base.children.add(base);
                groups.add(base.children);
            }
            for(s2=j;s2>i;--s2) {
                if(cancelled) {
                    return;
                }
                cursor=hashItems.get(s2);
                if(cursor==null) {
                    continue;  // ignore holes
                }
                // Example: threshold 5 gives strict 5 and loose 2, so a distance of 3 joins items
                // with counts 20 and 30 but not items with counts 20 and 55, which fall back to 2.
                limit=base.fileCount>=15&&base.fileCount<=49
                   &&cursor.fileCount>=15&&cursor.fileCount<=49
                       ?strictThreshold:looseThreshold;
                cnt=ImageHashUtils.hammingDistance(base.modifiedTime, cursor.modifiedTime);
                // Only a distance strictly below the limit counts as a match.
                if(cnt>=limit) {
                    continue;
                }
                // The match shares base's list object, so later checks compare list references
                // rather than contents.
                if(cursor.children==null) {
                    base.children.add(cursor);
                    cursor.children=base.children;
                    continue;
                }
                // Both items are already in one group; merging again would list members twice.
                if(cursor.children==base.children) {
                    continue;
                }
                // Unite the sets to which the two points belong into one,
                // this set is the set of cursor.children
                for(k=0,cnt=base.children.size();k<cnt;++k) {
                    // The loop reads base.children, so base itself is repointed only after the
                    // loop ends.
                    m=base.children.get(k);
                    if(m==null) {
                        continue;
                    }
                    cursor.children.add(m);
                    if(m==base) {
                        continue;
                    }
                    // point to the same group
                    if(m.children==base.children) {
                        m.children=cursor.children;
                    }
                }
                //After merging, clear the old collection, and the old array can be garbage collected.
                base.children.clear();
                // The emptied list stays in groups, where the size check below skips it instead of
                // showing its members twice.
                base.children=cursor.children;
            }
            // Progress counts one step per base item, not per comparison.
            AppConfig.currentPath=base.getPath();
            ++AppConfig.processedCount;
        }
        // Free the old array and let it participate in garbage collection
        hashItems.clear();
        // Staging of matching image groups
        cnt=groups.size();
        SizedEntry sizedEntry;
        FolderEntry tmp1;
        String last=null;  // path of the last added file
        String dir;
        for(i=0;i<cnt;++i) {
            if(cancelled) {
                return;
            }
            group=groups.get(i);
            if(group==null || group.size()<2) {
                continue;  // ignore empty sets or sets of length 1
            }
            tmp1=new FolderEntry(
                2,
                -1L,
                null
            );
            // Sorting by path lets the nested-path check compare each entry with the one added
            // just before it.
            Collections.sort(group,new PathComparator());
            for(k=0,s2=group.size();k<s2;++k) {
                m=group.get(k);
                if(m==null) {
                    continue;
                }
                dir=m.getPath();
                // skip a path that was just added
                if(StorageUtils.isSameOrNestedPath(dir,last)) {
                    continue;
                }
                last=dir;
                sizedEntry = new SizedEntry(
                    dir,
                    m.depth,
                    m.length(),
                    null,
                    m.lastModified(),
                    1
                );
                tmp1.add(sizedEntry);
            }
            similarGroups.add(tmp1);
        }
        groups.clear();
        System.gc();
    }
}

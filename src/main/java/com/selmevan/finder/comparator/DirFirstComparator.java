/*
 * Groups SizedFile entries by directory, placing each directory ahead of the files whose parent
 * string equals its path. Within a group, siblings order by name. All path and name comparisons
 * use case-sensitive String.compareTo.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedFile;
import java.util.Comparator;

public final class DirFirstComparator implements Comparator<SizedFile> {
    public final int compareItems(SizedFile file1, SizedFile file2) {
        // Null files compare as equal.
        if (file1 == null || file2 == null) {
            return 0;
        }

        // Example: when a directory's path equals a file's parent string, the two tie here, and
        // the branch below places the directory first.
        boolean dir1 = file1.isDirectory(), dir2 = file2.isDirectory();
        // Directories are keyed by their own path, files by their parent's
        int result = (dir1 ? file1.getPath() : file1.getParent()).compareTo(
                dir2 ? file2.getPath() : file2.getParent());

        if (result == 0) {
            if (dir1) {	// Directories first, then by name
                return dir2 ? file1.getName().compareTo(file2.getName()) : -1;
            } else {
                return dir2 ? 1 : file1.getName().compareTo(file2.getName());
            }
        }

        return result;
    }

    @Override
    public int compare(SizedFile file1, SizedFile file2) {
        return compareItems(file1, file2);
    }
}

/*
 * Builds a comparator over LoadIconFileInfo that reads mSort at every comparison. Changing the
 * method through setSortMethog therefore also changes comparators already handed out. Directories
 * always come before files; within each group the chosen key decides, and a case-insensitive name
 * comparison breaks ties.
 */
package com.nornevik.wp.localfile;

import com.nornevik.lib.util.AndroidUtils;

import java.util.Comparator;

/**
 * Orders local file lists: folders first, then by the chosen method (name and type ascending,
 * size and date largest/newest first).
 */
public class FileSortHelper {
    private AndroidUtils.SortMethod mSort = AndroidUtils.SortMethod.name;

    public void setSortMethog(AndroidUtils.SortMethod sort) {
        mSort = sort;
    }

    public Comparator<LoadIconFileInfo> getComparator() {
        return new Comparator<LoadIconFileInfo>() {
            @Override
            public int compare(LoadIconFileInfo a, LoadIconFileInfo b) {
                if (a.IsDir != b.IsDir) {
                    return a.IsDir ? -1 : 1;
                }
                int r;
                switch (mSort) {
                case size:
                    // The arguments are swapped for descending order: sizes 10 and 20 compare as
                    // 20 against 10, so the 20-byte file sorts first.
                    r = compareLong(b.fileSize, a.fileSize);
                    break;
                case date:
                    r = compareLong(b.modifiedDate, a.modifiedDate);
                    break;
                case type:
                    r = AndroidUtils.getExtFromFilename(a.fileName).compareToIgnoreCase(
                            AndroidUtils.getExtFromFilename(b.fileName));
                    break;
                default:
                    r = 0;
                    break;
                }
                // For the name method the key result is 0, so this name comparison is the whole
                // ordering.
                return r != 0 ? r : a.fileName.compareToIgnoreCase(b.fileName);
            }
        };
    }

    private static int compareLong(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}

package com.android.tcplugins.FileSystem;

import java.util.Comparator;

/** Compares two TwoRowText rows by the chosen sort type. Folders always come before files and '..' always comes first. Unless foldersFirst is set, folders are compared by name only.*/
public class FileSortComparator implements Comparator {

    private int sortType=0;
    private boolean descending=false;
    private boolean foldersFirst = false; // false=folders sorted by name only

    public int compareRows(TwoRowText refEntry, TwoRowText entry) {
        boolean refIsFolder = refEntry.isDirectory();
        boolean isFolder = entry.isDirectory();
        int result;

        // Folders precede files even in descending order.
        if (refIsFolder != isFolder) {
            return refIsFolder ? -1 : 1; // dir always precedes non-dir
        }

        // ".." stays first in either direction.
        if(refIsFolder && refEntry.getName().equals("..")) {
            return -1;
        }
        if(isFolder && entry.getName().equals("..")) {
            return 1;
        }

        // Without foldersFirst, folders are always sorted by name ascending, ignoring sortType and
        // descending.
        if(foldersFirst==false && refIsFolder) {
            return refEntry.compareName(entry);
        }

        // 1 sorts by size, 2 by date, 3 by extension, any other value by name.
        switch (sortType) {
            case 1:
                result = refEntry.compareSize(entry);
                break;
            case 2:
                result = refEntry.compareDate(entry);
                break;
            case 3:
                result= refEntry.compareExtension(entry);
                break;
            default:
                result = refEntry.compareName(entry);
                break;
        }

        // Descending reverses the result of the chosen comparison.
        return descending?-result:result;
    }

    void setSortOrder(int sortType, boolean descending, boolean foldersFirst) {
        this.sortType=sortType;
        this.descending=descending;
        this.foldersFirst = foldersFirst;
    }

    @Override
    public int compare(Object entry1, Object entry2) {
        return compareRows((TwoRowText)entry1,(TwoRowText)entry2);
    }
}

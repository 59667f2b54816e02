package com.nornevik.lib.entity;

/** A search reply: the total number of matches and the files of this page. */
public class SearchFile extends BaseNornevikType {
    private int mTotalNumber;
    private Group<FileInfo> mSearchFile;

    public int getTotalNumber() {
        return mTotalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        mTotalNumber = totalNumber;
    }

    public Group<FileInfo> getSearchFile() {
        return mSearchFile;
    }

    public void setSearchFile(Group<FileInfo> searchFile) {
        mSearchFile = searchFile;
    }
}

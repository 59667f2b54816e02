/*
 * A process-wide holder. getInstances always returns the same object, so each setter overwrites
 * the values that every reader sees, and the last writer wins.
 */
package com.nornevik.lib.entity;

/** The account's space and the last folder listing; one shared object that the parsers fill. */
public class UserSpaceInfo extends BaseNornevikType {
    private static UserSpaceInfo sInstance;
    private long mTotal;
    private long mUsed;
    private int mStatus;
    private long mModiTime;
    private Group<FileInfo> mFileInfo;

    /**
     * Synchronized so that two first calls cannot create two instances; the setters themselves
     * take no lock.
     */
    public static synchronized UserSpaceInfo getInstances() {
        if (sInstance == null) {
            sInstance = new UserSpaceInfo();
        }
        return sInstance;
    }

    public long getTotal() {
        return mTotal;
    }

    public void setTotal(long total) {
        mTotal = total;
    }

    public long getUsed() {
        return mUsed;
    }

    public void setUsed(long used) {
        mUsed = used;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getModiTime() {
        return mModiTime;
    }

    public void setModiTime(long modiTime) {
        mModiTime = modiTime;
    }

    public Group<FileInfo> getFileInfo() {
        return mFileInfo;
    }

    /**
     * The listing is replaced as a whole, not merged with the previous one.
     */
    public void setFileInfo(Group<FileInfo> fileInfo) {
        mFileInfo = fileInfo;
    }
}

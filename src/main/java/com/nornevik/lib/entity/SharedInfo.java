/*
 * One class serves both as an item and as the reply that lists items. A reply fills the two Group
 * fields, each a list of further SharedInfo objects, while an item fills the scalar fields. Every
 * field is a plain value set through its setter with no checks.
 */
package com.nornevik.lib.entity;

/** A folder-share invitation or a sent file (express), and the reply that lists them. */
public class SharedInfo extends BaseNornevikType {
    /**
     * A Group keeps its own error number, so getErrno on this list is separate from this object's.
     */
    private Group<SharedInfo> mSharedInfo;
    /**
     * Like the list above, it is a Group of SharedInfo with its own error number.
     */
    private Group<SharedInfo> mSharedFileInfo;
    private String mServerPath;
    private String mnsid;
    private String mInviteName;
    private String mReceiver;
    private long mCreateTime;
    /**
     * A plain count with no range check.
     */
    private int mInviteNum;

    public Group<SharedInfo> getSharedInfo() {
        return mSharedInfo;
    }

    public void setSharedInfo(Group<SharedInfo> sharedInfo) {
        mSharedInfo = sharedInfo;
    }

    public Group<SharedInfo> getSharedFileInfo() {
        return mSharedFileInfo;
    }

    public void setSharedFileInfo(Group<SharedInfo> sharedFileInfo) {
        mSharedFileInfo = sharedFileInfo;
    }

    public String getServerPath() {
        return mServerPath;
    }

    public void setServerPath(String serverPath) {
        mServerPath = serverPath;
    }

    public String getnsid() {
        return mnsid;
    }

    public void setnsid(String nsid) {
        mnsid = nsid;
    }

    public String getInviteName() {
        return mInviteName;
    }

    public void setInviteName(String inviteName) {
        mInviteName = inviteName;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    public long getcreateTime() {
        return mCreateTime;
    }

    public void setcreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public int getInviteNum() {
        return mInviteNum;
    }

    public void setInviteNum(int inviteNum) {
        mInviteNum = inviteNum;
    }
}

/*
 * Holds one shared folder group, with its path, creator, member count, role and invite flag, and
 * copies it into a provider record for storage.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.provider.NornevikContent;

public class ShareGroupInfo extends BaseNornevikType {

    /**
     * 文件/目录的nsid
     */
    public String mNsid;
    /**
     * 文件/目录的路径，已base64 encode
     */
    public String mPath;
    /**
     * 邮箱或者手机号，base64 encode
     */
    public String mCreateAccount;
    /**
     *  创建共享组账号的id
     */
    public long mCreateAccountId;
    /**
     * 组成员数量
     */
    public int mMembersCount;
    /**
     * 预留字段
     */
    public String mSharedStatus;
    /**
     * 角色（1:origin,2:manageable,3:writable,4:readonly）
     */
    public String mRole;
    /**
     *  文件大小
     */
    public long mFolderSize;
    /**
     *  最后修改时间
     */
    public long mLastModifyTime;    
    /**
     * 0:不允许邀请新用户，1:允许邀请新用户
     */
    public int mInvite;
    /**
     * Leaves every field at its Java default, null strings and zero numbers, until the fields are
     * assigned.
     */
    public ShareGroupInfo() {
    }
    
    public NornevikContent.SharedGroup toSharedGroup() {
        // Each of the ten fields is copied to a new provider object as held, so mPath and
        // mCreateAccount are stored without decoding. The error code from the base type is not
        // copied.
        NornevikContent.SharedGroup sSharedGroup = new NornevikContent.SharedGroup();
        sSharedGroup.mNsid = mNsid;
        sSharedGroup.mPath = mPath;
        sSharedGroup.mCreateAccount = mCreateAccount;
        sSharedGroup.mCreateAccountId = mCreateAccountId;
        sSharedGroup.mMembersCount = mMembersCount;
        sSharedGroup.mSharedStatus = mSharedStatus;
        sSharedGroup.mRole = mRole;
        sSharedGroup.mFolderSize = mFolderSize;
        sSharedGroup.mLastModifyTime = mLastModifyTime;
        sSharedGroup.mInvite = mInvite;
        return sSharedGroup;
    }
    
}

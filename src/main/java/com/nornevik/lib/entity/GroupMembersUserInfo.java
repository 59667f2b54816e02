/*
 * Holds one member of a share group and copies it into a provider record for storage.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.provider.NornevikContent;

public class GroupMembersUserInfo extends BaseNornevikType {
    
    /**
     * 邮箱或者手机号
     */
    public String mUserName;
    /**
     *  预留字段
     */
    public String mShareStatus;
    /**
     * 角色（1:origin,2:manageable,3:writable,4:readonly）
     */
    public String mRole;
    /**
     *  最后修改时间
     */
    public long mLastModifyTime;
    
    /*
     * Switch between ProviderType and GroupMembersUserInfo
     */
    public NornevikContent.GroupMembersUserInfo toProviderGroupMembersUserInfo()
    {
        // Copies the four member fields into a new provider object; the inherited error code is
        // left behind.
        NornevikContent.GroupMembersUserInfo sInfo = new NornevikContent.GroupMembersUserInfo();
        sInfo.mUserName = mUserName;
        sInfo.mShareStatus = mShareStatus;
        sInfo.mRole = mRole;
        sInfo.mLastModifyTime = mLastModifyTime;
        return sInfo;
    }
}

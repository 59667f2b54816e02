package com.nornevik.lib.entity;

import com.nornevik.lib.provider.NornevikContent;

/**
 * @Description:好友信息
 */
public class FriendInfo extends BaseNornevikType
{
    // 账号id
    public long mFriendId;
    // 账号名称
    public String mNickName;
    // 邮箱
    public String mEmail;
    // 邮箱活跃状态
    public String mEmAct;
    // 手机
    public String mPhone;
    // 手机活跃状态
    public String mPhAct;
    // 头像
    public String mIcon;
    // 头像host
    public String mIconHost;
    // 备注
    public String mRemark;
    // 好友分组id
    public int mGroupId;

    /**
     * This copies all ten public fields into a new provider object for storage. The error code
     * from BaseNornevikType is not carried over.
     */
    public NornevikContent.FriendInfo toContentFriendInfo() {
        NornevikContent.FriendInfo sInfo = new NornevikContent.FriendInfo();
        sInfo.mFriendId = mFriendId;
        sInfo.mNickName = mNickName;
        sInfo.mEmail = mEmail;
        sInfo.mEmAct = mEmAct;
        sInfo.mPhone = mPhone;
        sInfo.mPhAct = mPhAct;
        sInfo.mIcon = mIcon;
        sInfo.mIconHost = mIconHost;
        sInfo.mGroupId = mGroupId;
        sInfo.mRemark = mRemark;
        return sInfo;

    }
}

package com.nornevik.lib.entity;

import com.nornevik.lib.provider.NornevikContent;

public class FriendGroupInfo extends BaseNornevikType {
    
    //groupId
    public int mGroupId;
    //groupName
    public String mGroupName;
    //groupProperty
    public int mGroupProperty;
    
    /*
     * switch between FriendGroupInfo and ContentFriendGroupInfo 
     * for store data into Database
     */
    public NornevikContent.FriendGroupInfo toContentFriendGroupInfo() {
        NornevikContent.FriendGroupInfo sInfo = new NornevikContent.FriendGroupInfo();
        sInfo.mGroupId = mGroupId;
        sInfo.mGroupName = mGroupName;
        sInfo.mGroupProperty = mGroupProperty;
        return sInfo;   
    }
}

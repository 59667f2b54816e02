package com.nornevik.lib.controller;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.GroupMembersUserInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.ShareGroupInfo;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.contact.ContactGroup;
import com.nornevik.lib.exception.MessagingException;

/**
 * Every callback is an empty method rather than abstract, so a caller overrides only the results
 * it waits for. Any callback left unoverridden is dropped silently. An override must match the
 * exact parameter types and order. A different signature compiles as a new overload and is never
 * called.
 */
public class NornevikListener {
    /**
     * Unlike the other callbacks, this one carries no exception and no server flag, only
     * loadCache.
     */
    public void controllerCommandCompleted(boolean loadCache){}
    /**
     * Takes only a FileInfo, with no exception or server flag.
     */
    public void newFileInfoCallback(FileInfo file){}
    //file list
    public void loadFileListCallback(MessagingException result, UserSpaceInfo fileList, int isServerInfo){}
    /**
     * The flag here is named isServerResult, but it holds the same position and type as isServer
     * in the other callbacks.
     */
    public void searchNetworkCallback(MessagingException e, SearchFile fileList, int isServerResult){}

    //login
    public void loginCallback(MessagingException result, int isServer){}
    //register
    public void registerCallback(MessagingException result, int isServer){}
    //register code
    public void sendRegisterCodeCallBack(MessagingException result, int isServer){}
    //register code
    public void checkRegisterCodeCallBack(MessagingException result, int isServer){}
    //user info
    public void getUserInfoCallBack(MessagingException result, int isServer){}
    // logout
    public void logoutCallback(MessagingException result, int isServer){}
    // account info
    public void accountInfoCallback(MessagingException result, int isServer){}

    //Auth code
    public void authCodeCallback(MessagingException result, String authCode, int isServer){}

    //Load thumbnail
    public void loadThumbnailCallBack(MessagingException result, int type, int state){}

    //Rename file
    public void renameFileCallBack(MessagingException e, int isServer){}

    //Delete file
    public void deleteFileCallBack(MessagingException e, int isServer){}

    //Move file
    public void moveFileCallBack(MessagingException e, int isServer){}

    //Copy file
    public void copyFileCallBack(MessagingException e, int isServer){}

    //Make directory
    public void makeDirCallBack(MessagingException e, int isServer){}

    // create share group
    public void createShareGroupCallback(MessagingException result, int isServer) {}

    //get shared info list
    public void getSharedInfoListCallback(MessagingException result, int isServer, SharedInfo shareInfo){}

    //accept group
    public void acceptShareGroupCallback(MessagingException result, int isServer, int type) {}

    /**
     * Carries only the exception and the int flag, with no payload.
     */
    public void expressFileCallback(MessagingException result, int isServer) {}

    //check shared folder
    public void checkSharedFolderCallback(MessagingException result, int isServer, boolean isShared) {}


    //get contact count
    public void getContactCountCallBack(MessagingException result, int isServer, ContactGroup localContentGroup){}
    //update contact call back
    public void updateContactCallBack(MessagingException result, int isServer, ContactGroup contactGroup){}

    //commit contact call back
    public void commitContactCallBack(MessagingException result, int isServer,ContactGroup contactGroup){}

    //set photo path
    public void setPhotoPathCallBack(MessagingException result, int isServer){}

    //get friend group
    public void getFriendGroupCallBack(MessagingException result, int isServer,Group<FriendGroupInfo> friendGroupInfoList){}

    //create a friend group
    public void addFriendGroupCallBack(MessagingException result, int isServer,FriendGroupInfo groupInfo){}

    //set user nick name call back
    public void setUserNickNameCallBack(MessagingException result, int isServer){}

    //kick member call back
    public void kickMemberCallBack(MessagingException result, int isServer){}

    //set role call back
    public void setRoleCallBack(MessagingException result, int isServer){}

    //Group management
    public void shareGroupOptCallBack(MessagingException result, int isServer){}

    /**
     * The member list arrives only through this argument, wrapped in the Group type.
     */
    public void getGroupMembersCallBack(MessagingException result, int isServer,Group<GroupMembersUserInfo> groupMembersList){}

    //invite group members
    public void inviteToShareGroupCallBack(MessagingException result, int isServer){}

    /**
     * shareGroupInfo is a Group of entries, not a single ShareGroupInfo, despite the singular
     * name.
     */
    public void getShareGroupInfoCallBack(MessagingException result, int isServer, Group<ShareGroupInfo> shareGroupInfo){}

    //set allow invite
    public void setAllowInviteCallBack(MessagingException result, int isServer, boolean isAllowInvite){}

    //cancel allow invite
    public void cancelAllowInviteCallBack(MessagingException result, int isServer, String oldShareId){}

    //open shared group url call back
    public void openSharedGroupUrlCallBack(MessagingException result, int isServer, String oldShareId, String newShareId){}

    //get friend list call back
    public void getFriendListCallBack(MessagingException result, int isServer, Group<FriendInfo> FriendList){}

    //set friend ramark info call back
    public void setFriendRamarkInfoCallBack(MessagingException result, int isServer){}

    //set friend group info call back
    public void setFriendGroupinfoCallBack(MessagingException result, int isServer){}

    //add friend call back
    public void addFriendInfoCallBack(MessagingException result, int isServer){}

    //delete friend call back
    public void delFriendCallBack(MessagingException result, int isServer){}

    //get friend user info call back
    public void getFriendUserInfoCallBack(MessagingException result, int isServer,FriendInfo friendInfo){}
}

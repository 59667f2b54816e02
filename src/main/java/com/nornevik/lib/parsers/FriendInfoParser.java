/*
 * Parses friend data into FriendInfo. mType 1 reads one friend-list entry from a seven-element
 * positional array into a new object. mType 2 reads a keyed friend-detail object into the shared
 * mFriendInfo. The default protocol version 0 sends parse straight to parseInner.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class FriendInfoParser extends AbstractParser<FriendInfo> {
    public static final int TYPE_FRIENDLIST = 0x01;
    public static final int TYPE_FRIENDINFO = 0x02;

    /**
     * Returned by getNornevikType and filled by getFriendInfo, so under protocol 1 the errno and
     * the details land on one object. Values persist between calls, so a key absent from a later
     * reply keeps its earlier value.
     */
    protected FriendInfo mFriendInfo = new FriendInfo();

    public FriendInfoParser() {
        mType = TYPE_FRIENDLIST;
    }

    @Override
    protected FriendInfo getNornevikType() {
        return mFriendInfo;
    }

    @Override
    protected FriendInfo parseInner(JsonParser jsonElement) throws IOException, NornevikErrorException, NornevikParseException, JSONException {
        switch (mType) {
            case TYPE_FRIENDLIST:
                return getFriendList(jsonElement);
            case TYPE_FRIENDINFO:
                return getFriendInfo(jsonElement);
        }
        return null;
    }

    /**
     * Order is id, nickname, email, remark, group id, icon, icon host. The first three text fields
     * after the id are Base64-decoded; icon and host are kept raw.
     */
    private FriendInfo getFriendList(JsonParser pParser) throws JsonParseException, IOException {
        FriendInfo sInfo = new FriendInfo();
        int flag = 0;
        while (true) {
            JsonToken n = pParser.nextToken();
            if (n == JsonToken.END_ARRAY || n == JsonToken.END_OBJECT || n == null) {
                break;
            }
            switch (flag++) {
                case 0://好友ID
                    // A non-numeric id throws NumberFormatException, which parse lets through.
                    sInfo.mFriendId = Long.parseLong(pParser.getText());
                    break;
                case 1://nickName,转码
                    sInfo.mNickName = new String(Base64.decode(pParser.getText()));
                    break;
                case 2://email,转码
                    sInfo.mEmail = new String(Base64.decode(pParser.getText()));
                    break;
                case 3://备注,转码
                    sInfo.mRemark = new String(Base64.decode(pParser.getText()));
                    break;
                case 4://分组Id
                    sInfo.mGroupId = Integer.parseInt(pParser.getText());
                    break;
                case 5:// 头像
                    sInfo.mIcon = pParser.getText();
                    break;
                case 6://头像服务器地址
                    sInfo.mIconHost = pParser.getText();
                    break;
            }
        }
        return sInfo;
    }

    private FriendInfo getFriendInfo(JsonParser pParser) throws JsonParseException, IOException {
        String skeyname;
        // Field names are matched exactly. Unknown keys have their value token read and dropped.
        while (pParser.nextToken() != JsonToken.END_OBJECT) {
            skeyname = pParser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            pParser.nextToken();//eat value
            if (skeyname.equals("email")) {//email
                // In the detail layout, email is stored as sent, while the list layout
                // Base64-decodes it. Nickname is decoded in both layouts.
                mFriendInfo.mEmail = pParser.getText();
            } else if (skeyname.equals("phone")) {//phone
                mFriendInfo.mPhone = pParser.getText();
            } else if (skeyname.equals("uid")) {//好友ID
                // Long.parseLong, so a non-numeric uid aborts the parse with
                // NumberFormatException.
                mFriendInfo.mFriendId = Long.parseLong(pParser.getText());
            } else if (skeyname.equals("emAct")) {
                mFriendInfo.mEmAct = pParser.getText();
            } else if (skeyname.equals("phAct")) {
                mFriendInfo.mPhAct = pParser.getText();
            } else if (skeyname.equals("nickName")) {//nickName,转码
                mFriendInfo.mNickName = new String(Base64.decode(pParser.getText()));
            } else if (skeyname.equals("icon")) {// 头像
                mFriendInfo.mIcon = pParser.getText();
            } else if (skeyname.equals("iconHost")) {
                mFriendInfo.mIconHost = pParser.getText();
            }
        }
        return mFriendInfo;
    }

}

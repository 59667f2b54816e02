/*
 * Parses friend-group data into FriendGroupInfo. mType 1 reads one list entry from a positional
 * array into a new object. mType 2 reads an add-group reply object into the shared
 * mFriendGroupInfo. With mProtocolV left at 0, parse goes straight to parseInner, and the S2C_RC
 * envelope is read only if a caller sets it to 1.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class FriendGroupInfoParser extends AbstractParser<FriendGroupInfo> {
    public static final int TYPE_GROUPLIST = 0x01;
    public static final int TYPE_ADDGROUP = 0x02;

    /**
     * Shared by getNornevikType and addGroup. Every addGroup result and every protocol-1 errno land
     * on this one object across calls.
     */
    protected FriendGroupInfo mFriendGroupInfo = new FriendGroupInfo();

    public FriendGroupInfoParser() {
        mType = TYPE_GROUPLIST;
    }

    @Override
    protected FriendGroupInfo getNornevikType() {
        return mFriendGroupInfo;
    }

    @Override
    protected FriendGroupInfo parseInner(JsonParser jsonElement) throws IOException, NornevikErrorException, NornevikParseException, JSONException {
        switch (mType) {
            case TYPE_GROUPLIST:
                return getGroupList(jsonElement);
            case TYPE_ADDGROUP:
                return addGroup(jsonElement);
        }
        return null;
    }

    /**
     * Returns a new object per entry, so list entries never share state with mFriendGroupInfo.
     */
    private FriendGroupInfo getGroupList(JsonParser pParser) throws JsonParseException, NumberFormatException, IOException {
        FriendGroupInfo sInfo = new FriendGroupInfo();
        int flag = 0;
        while (true) {
            JsonToken n = pParser.nextToken();
            if (n == JsonToken.END_ARRAY || n == JsonToken.END_OBJECT || n == null) break;

            switch (flag++) {
                case 0://分组ID
                    sInfo.mGroupId = Integer.parseInt(pParser.getText());
                    break;
                case 1://分组名称,转码
                    // Uses the one-argument Base64.decode, unlike FileInfoParser's two-argument
                    // call with flag 0.
                    sInfo.mGroupName = new String(Base64.decode(pParser.getText()));
                    break;
                case 2://分组属性
                    sInfo.mGroupProperty = Integer.parseInt(pParser.getText());
                    break;
            }
        }
        return sInfo;
    }

    private FriendGroupInfo addGroup(JsonParser pParser) throws JsonParseException, IOException {
        String skeyname;
        // Each pass reads a field name, then steps one token onto its value. Only GroupId is kept;
        // other scalar values are passed over.
        while (pParser.nextToken() != JsonToken.END_OBJECT) {
            skeyname = pParser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            pParser.nextToken();//eat value
            if (skeyname.equals("GroupId")) {//分组ID
                mFriendGroupInfo.mGroupId = Integer.parseInt(pParser.getText());
            }
        }
        // Returns the shared object, so a reply without GroupId keeps the ID from an earlier call.
        return mFriendGroupInfo;
    }

}

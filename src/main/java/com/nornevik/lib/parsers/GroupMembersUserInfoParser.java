/*
 * Reads one group member, sent as a positional array of name, share status, role and update time,
 * into a new GroupMembersUserInfo. getNornevikType gives null, so parse works only with mProtocolV
 * at its default 0, which calls parseInner directly.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.BaseNornevikType;
import com.nornevik.lib.entity.GroupMembersUserInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class GroupMembersUserInfoParser extends AbstractParser<BaseNornevikType> {

    @Override
    protected GroupMembersUserInfo getNornevikType() {
        return null;
    }

    @Override
    protected GroupMembersUserInfo parseInner(JsonParser jsonElement) throws IOException, NornevikErrorException, NornevikParseException, JSONException {
            GroupMembersUserInfo sUserInfo = new GroupMembersUserInfo();
            int flag = 0;
            while (true) {
                JsonToken n = jsonElement.nextToken();
                // Stops at a closing token or end of input. Elements past index 3 are read and
                // ignored.
                if (n == JsonToken.END_ARRAY || n == JsonToken.END_OBJECT || n == null) {
                    break;
                }
                switch (flag++) {
                    case 0://用户名
                        sUserInfo.mUserName = jsonElement.getText();
                        break;
                    case 1://共享状态
                        sUserInfo.mShareStatus = jsonElement.getText();
                        break;
                    case 2://角色
                        sUserInfo.mRole = jsonElement.getText();
                        break;
                    case 3://更新时间, 单位秒
                        // Seconds are scaled to milliseconds, e.g. 1500 becomes 1500000. A
                        // non-numeric value throws NumberFormatException.
                        sUserInfo.mLastModifyTime = Long.parseLong(jsonElement.getText()) * 1000;
                        break;
                }
            }
            return sUserInfo;
        }
}

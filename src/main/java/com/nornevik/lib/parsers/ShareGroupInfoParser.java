/*
 * Reads one share-group record laid out as a positional JSON array. Each value goes into a
 * ShareGroupInfo field chosen by its index, not by a name.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.ShareGroupInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class ShareGroupInfoParser extends AbstractParser<ShareGroupInfo> {

	@Override
	protected ShareGroupInfo getNornevikType() {
		return null;
	}

	@Override
	protected ShareGroupInfo parseInner(JsonParser jp) throws IOException,
			NornevikErrorException, NornevikParseException, JSONException {
		ShareGroupInfo mShareGroupInfo = new ShareGroupInfo();
		int count = 0;
		// Stops at a closing bracket or brace, or at null when input runs out. Values past index 9
		// are counted but ignored.
		while(true) {
			JsonToken sNextToken = jp.nextToken();
			if(sNextToken == JsonToken.END_ARRAY || sNextToken == JsonToken.END_OBJECT || sNextToken == null) {
				break;
			}
			// count++ is post-increment, so the first value is index 0 and maps to mNsid, and the
			// second maps to the Base64-decoded path.
			switch (count++) {
			case 0:
				mShareGroupInfo.mNsid = jp.getText();
				break;
			case 1:
				mShareGroupInfo.mPath = new String(Base64.decode(jp.getText(), 0));
				break;
			case 2:
				mShareGroupInfo.mCreateAccount = jp.getText();
				break;
			case 3:
				mShareGroupInfo.mCreateAccountId = Long.parseLong(jp.getText());
				break;
			case 4:
				mShareGroupInfo.mMembersCount = Integer.parseInt(jp.getText());
				break;
			case 5:
				mShareGroupInfo.mSharedStatus = jp.getText();
				break;
			case 6:
				mShareGroupInfo.mRole = jp.getText();
				break;
			case 7:
				mShareGroupInfo.mFolderSize = Long.parseLong(jp.getText());
				break;
			case 8:
				mShareGroupInfo.mInvite= Integer.parseInt(jp.getText());
				break;	
			case 9:
				// Scaled by 1000, so text "1700" is stored as 1700000. Non-numeric text throws
				// NumberFormatException.
				mShareGroupInfo.mLastModifyTime = Long.parseLong(jp.getText()) * 1000;
			}
		}
		return mShareGroupInfo;
	}

}

/*
 * Parses login and user-info responses into the UserInfo from the app's user preference, picking
 * the method by the inherited mType, which defaults to USERINFO_LOGIN. login walks the ERRNO/DATA
 * envelope and copies session ids, upload and download host lists, contact and profile fields, and
 * a nested upInfo upgrade block onto that object. It also writes an upload reward into the
 * auto-backup settings. loadUserInfo extracts only the error number.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UserInfoParser extends AbstractParser<UserInfo>{
	/**
	 * Key names read from the DATA object in login.
	 */
	private static final String JCP_UPLOAD_URL = "upList";
	private static final String JCP_UPGRADE_URL = "upgradeUrl";
	private static final String JCP_DOWNLOAD_LIST = "dlList";
	private static final String JCP_EMAIL = "email";
	private static final String JCP_EMACT = "emAct";
	private static final String JCP_PHONE = "phone";
	private static final String JCP_PHACT = "phAct";
	private static final String JCP_LOGINED = "logined";
	private static final String JCP_UPLOADRWD = "uploadRwd";
	private static final String JCP_UPINFO = "upInfo";
	public static final int USERINFO_LOADUSERINFO = 0;
	public static final int USERINFO_LOGIN = 1;
	private static final String TAG = UserInfoParser.class.getName();
	public UserInfoParser() {
		mType = USERINFO_LOGIN;
	}
	
	@Override
	protected UserInfo parseInner(JsonParser jp) throws IOException,
			NornevikErrorException, NornevikParseException {
		UserInfo userInfo = null;
		// An unknown mType leaves userInfo null, and null is returned.
		switch(mType) {
		case USERINFO_LOADUSERINFO:
			userInfo = loadUserInfo(jp);
			break;
		case USERINFO_LOGIN:
			userInfo = login(jp);
			break;
		default:
			break;
		}
		return userInfo;
	}

	/**
	 * Fields are set on the object from getUserInfo(), not on a new UserInfo. errno is preset to
	 * -1, so a response without ERRNO still yields -1.
	 */
	private UserInfo login(JsonParser jp) throws IOException {
		UserInfo userInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		userInfo.setErrno(-1);
		jp.nextToken();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = jp.getCurrentName();
			if(skeyname == null) {
				break;
			}
			jp.nextToken();
			if(skeyname.equals("ERRNO")) {
				userInfo.setErrno(Integer.parseInt(jp.getText()));
			}else if(skeyname.equals("DATA")) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String skeyData = jp.getCurrentName();
					if(skeyData == null) {
						break;
					}
					jp.nextToken();
					if(skeyData.equals("sid")) {
						userInfo.setSid(jp.getText());
					}else if(skeyData.equals("uid")) {
						userInfo.setUid(jp.getText());
					}else if(skeyData.equals(JCP_UPLOAD_URL)) {	
						ArrayList<String> uploadUrl = new ArrayList<String>();
						// Each outer pass lands on an inner array's opening bracket, which the
						// inner loop reads through to its closing bracket. count restarts at 0 for
						// every inner array.
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							int count = 0;
							while(jp.nextToken() != JsonToken.END_ARRAY) {
								switch (count++) {
								case 0:
									break;
								case 1:
									uploadUrl.add(jp.getText());
									break;
								default:
									break;
								}
							}
						}
						userInfo.setUploadUrlList(uploadUrl.toArray(new String[0]));
					}else if(skeyData.equals(JCP_UPGRADE_URL)) {
						userInfo.setUpgradeUrl(jp.getText());
					}else if(skeyData.equals(JCP_EMAIL)) {
						userInfo.setUsername(jp.getText());
					}else if(skeyData.equals(JCP_EMACT)) {
						userInfo.setEmailStatus(Integer.parseInt(jp.getText()));
					}else if(skeyData.equals(JCP_PHACT)) {
						userInfo.setphoneStatus(Integer.parseInt(jp.getText()));
					}else if(skeyData.equals(JCP_PHONE)) {
						userInfo.setphone(jp.getText());
					}else if(skeyData.equals(JCP_LOGINED)) {
						userInfo.setPcLogin(Integer.parseInt(jp.getText()));
					}else if(skeyData.equals(JCP_UPLOADRWD)) {
						// The reward goes to the auto-backup settings, not to userInfo.
						AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo().setRewardSpace(Long.parseLong(jp.getText()));
					}else if(skeyData.equals(JCP_DOWNLOAD_LIST)) {
						ArrayList<String> downloadUrl = new ArrayList<String>();
						// dlList is a flat array, and every element's text is appended in order.
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							downloadUrl.add(jp.getText());
						}
						userInfo.setDownLoadUrl(downloadUrl.toArray(new String[0]));
					}else if(skeyData.equals("nickName")){
						// nickName and the upgrade note are stored Base64-decoded.
						userInfo.mNickName = new String(Base64.decode(jp.getText(), 0));
					}else if(skeyData.equals("icon")) {
						userInfo.mIcon = jp.getText();
					}else if(skeyData.equals("iconHost")) {
						userInfo.mIconHost = jp.getText();
					}else if(skeyData.equals(JCP_UPINFO)) {
						// upInfo is a nested object, and each recognised key is stored and then
						// logged.
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							String supInfoKey = jp.getCurrentName();
							if(supInfoKey == null) {
								break;
							}
							jp.nextToken();
							if(supInfoKey.equals("upType")) {
								userInfo.setUpgradeType(Integer.parseInt(jp.getText()));
								Log.info(TAG, "uptype" + userInfo.getUpgradeType());
							}else if(supInfoKey.equals("toVer")) {
								userInfo.setUpgradeToVer(jp.getText());
								Log.info(TAG, "toVer" + userInfo.getUpgradeToVer());
							}else if(supInfoKey.equals("dlUrl")) {
								userInfo.setUpgradeDownloadUrl(jp.getText());
								Log.info(TAG, "dlUrl" + userInfo.getUpgradeDownloadUrl());
							}else if(supInfoKey.equals("md5")) {
								userInfo.setUpgradeMd5(jp.getText());
								Log.info(TAG, "md5" + userInfo.getUpgradeMd5());
							}else if(supInfoKey.equals("fileSize")) {
								userInfo.setUpgradeFileSize(Long.parseLong(jp.getText()));
								Log.info(TAG, "fileSize" + userInfo.getUpgradeFileSize());
							}else if(supInfoKey.equals("note")) {
								userInfo.setUpgradeNote(new String(Base64.decode(jp.getText(), 0)));
								Log.info(TAG, "note" + userInfo.getUpgradeNote());
							}
						}
					}
				}
			}
		}
		return userInfo;
	}

	/**
	 * Reads only ERRNO. The loop breaks on the first ERRNO, leaving later tokens unread, and other
	 * keys are ignored.
	 */
	private UserInfo loadUserInfo(JsonParser jp) throws IOException {
		UserInfo userInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		userInfo.setErrno(-1);
		jp.nextToken();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String sKeyName = jp.getCurrentName();
			if(sKeyName == null)
				break;
			jp.nextToken();
			if(sKeyName.equals("ERRNO")) {
				// The Integer is unboxed for setErrno, and non-numeric text throws
				// NumberFormatException.
				userInfo.setErrno(Integer.valueOf(jp.getText()));
				break;
			}
		}
		return userInfo;
	}

	@Override
	protected UserInfo getNornevikType() {
		return null;
	}

}

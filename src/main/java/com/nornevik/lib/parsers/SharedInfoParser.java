/*
 * Parses shared-folder responses in one of three modes chosen by the inherited mType: the outer
 * envelope, a sharedlist entry or an expressList entry. In envelope mode it reads ERRNO and,
 * inside DATA, hands each list to a GroupParser. That GroupParser wraps a fresh SharedInfoParser
 * switched to the matching entry mode, so one class parses both the container and its elements.
 * The entry modes read one flat object's fields into the same SharedInfo setters.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SharedInfoParser extends AbstractParser<SharedInfo> {
	/**
	 * Keys under DATA that decide which entry mode the nested parser gets.
	 */
	private static final String JCP_SHAREDLIST = "sharedlist";
	private static final String JCP_EXPRESSLIST = "expressList";
	public static final int SHARED_INFO = 0;
	public static final int SHARED_LIST = 1;
	public static final int SHARED_EXPRESSLIST = 2;
	
	/**
	 * Defaults to envelope mode, so a parser for single entries needs setType before parsing.
	 */
	public SharedInfoParser() {
		mType = SHARED_INFO;
	}
	 
	@Override
	protected SharedInfo parseInner(JsonParser jp) throws IOException,
			NornevikErrorException, NornevikParseException {
		SharedInfo sSharedInfo = null;
		// An mType outside the three constants falls to default, and the method returns null.
		switch(mType) {
		case SHARED_INFO:
			sSharedInfo = parseInfo(jp);
			break;
		case SHARED_LIST:
			sSharedInfo = parseList(jp);
			break;
		case SHARED_EXPRESSLIST:
			sSharedInfo = parseExpressList(jp);
			break;
		default:
			break;
		}
		return sSharedInfo;
	}

	private SharedInfo parseInfo(JsonParser jp) throws JsonParseException, IOException, NornevikParseException, NornevikErrorException {
		SharedInfo sSharedInfo = new SharedInfo();
		// Skips the opening token so the loop begins at the first field name.
		jp.nextToken();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = jp.getCurrentName();
			if(skeyname == null) {
				break;
			}
			jp.nextToken();
			if(skeyname.equals("ERRNO")) {
				sSharedInfo.setErrno(Integer.parseInt(jp.getText()));
			}else if(skeyname.equals("DATA")) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String skeyData = jp.getCurrentName();
					if(skeyData == null) {
						break;
					}
					jp.nextToken();
					if(skeyData.equals(JCP_SHAREDLIST)) {
						// Each nested list gets its own parser instance set to SHARED_LIST, so
						// this parser's own mType is left unchanged.
						SharedInfoParser sSharedInfoParser = new SharedInfoParser();
						sSharedInfoParser.setType(SharedInfoParser.SHARED_LIST);
						GroupParser sGroupParser = new GroupParser(sSharedInfoParser);
						sSharedInfo.setSharedInfo(sGroupParser.parse(jp));
					}else if(skeyData.equals(JCP_EXPRESSLIST)){
						SharedInfoParser sSharedInfoParser = new SharedInfoParser();
						sSharedInfoParser.setType(SharedInfoParser.SHARED_EXPRESSLIST);
						GroupParser sGroupParser = new GroupParser(sSharedInfoParser);
						sSharedInfo.setSharedFileInfo(sGroupParser.parse(jp));
					}
				}
			}
		}
		return sSharedInfo;
	}
	
	/**
	 * Maps expressList keys onto the fields parseList fills: name to server path, xpid to nsid,
	 * deliverer to invite name and size to invite count. There is no leading nextToken, so the
	 * loop's first nextToken must land on a field name.
	 */
	private SharedInfo parseExpressList(JsonParser jp) throws JsonParseException, IOException {
		SharedInfo sSharedInfo = new SharedInfo();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String skeylist = jp.getCurrentName();
			if(skeylist == null) {
				break;
			}
			jp.nextToken();
			if(skeylist.equals("name")){
				sSharedInfo.setServerPath(new String(Base64.decode(jp.getText(), 0)));
			}else if(skeylist.equals("xpid")) {
				sSharedInfo.setnsid(jp.getText());
			}else if(skeylist.equals("deliverer")){
				sSharedInfo.setInviteName(new String(Base64.decode(jp.getText(), 0)));
			}else if(skeylist.equals("receiver")){
				sSharedInfo.setReceiver(jp.getText());
			}else if(skeylist.equals("time")) {
				sSharedInfo.setcreateTime(Long.parseLong(jp.getText()));
			}else if(skeylist.equals("size")) {
				sSharedInfo.setInviteNum(Integer.parseInt(jp.getText()));
			}
		}
		return sSharedInfo;
	}
	
	/**
	 * Reads one sharedlist entry. serverpath and invitename arrive Base64-encoded and are decoded,
	 * while createtime is stored without scaling.
	 */
	private SharedInfo parseList(JsonParser jp) throws JsonParseException, IOException {
		SharedInfo sSharedInfo = new SharedInfo();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String skeylist = jp.getCurrentName();
			if(skeylist == null) {
				break;
			}
			jp.nextToken();
			if(skeylist.equals("serverpath")){
				sSharedInfo.setServerPath(new String(Base64.decode(jp.getText(), 0)));
			}else if(skeylist.equals("nsid")) {
				sSharedInfo.setnsid(jp.getText());
			}else if(skeylist.equals("invitename")){
				sSharedInfo.setInviteName(new String(Base64.decode(jp.getText(), 0)));
			}else if(skeylist.equals("createtime")){
				sSharedInfo.setcreateTime(Long.parseLong(jp.getText()));
			}else if(skeylist.equals("invitenum")) {
				sSharedInfo.setInviteNum(Integer.parseInt(jp.getText()));
			}
		}
		return sSharedInfo;
	}
	
	@Override
	protected SharedInfo getNornevikType() {
		return null;
	}

}

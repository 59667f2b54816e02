/*
 * Fills the UserSpaceInfo from UserSpaceInfo.getInstances() with storage totals, a modification
 * time, a status and a file list. The constructor resets that instance. parseInner then reads a
 * flat object when mProtocolV is 1, or otherwise an ERRNO/DATA envelope. The envelope form also
 * copies activation and phone fields into the user info held by the app's user preference. File
 * lists are parsed by a GroupParser around a FileInfoParser, registered as a controller listener
 * meanwhile.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UserSpaceInfoParser extends AbstractParser<UserSpaceInfo>{
	/**
	 * Set at construction and returned by both parseInner and getNornevikType.
	 */
	private UserSpaceInfo userSpaceInfo;
	
	/**
	 * The reset happens here, not in parseInner, so a parser used twice starts its second parse
	 * from the first one's values. A fresh parser starts with errno -1, status -1, modiTime 0 and
	 * no file list.
	 */
	public UserSpaceInfoParser() {
		userSpaceInfo = UserSpaceInfo.getInstances();
		userSpaceInfo.setFileInfo(null);
		userSpaceInfo.setStatus(-1);
		userSpaceInfo.setModiTime(0L);
		userSpaceInfo.setErrno(-1);
	}
	
	@Override
	protected UserSpaceInfo parseInner(JsonParser jp) throws IOException,
			NornevikErrorException, NornevikParseException {
		// Version 1 has no envelope and no leading nextToken, so the first nextToken must reach a
		// field name. errno stays -1 because no ERRNO key is read.
		if(mProtocolV == 1) {
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				String skeyname = jp.getCurrentName();
				if(skeyname == null) {
					break;
				}
				jp.nextToken();
				if(skeyname.equals("acInfo")) {
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						String skeyAcountInfo = jp.getCurrentName();
						if(skeyAcountInfo == null) {
							break;
						}
						jp.nextToken();
						if(skeyAcountInfo.equals("total")) {
							userSpaceInfo.setTotal(Long.parseLong(jp.getText()));
						}else if(skeyAcountInfo.equals("used")) {
							userSpaceInfo.setUsed(Long.parseLong(jp.getText()));
						}
					}
				}else if(skeyname.equals("modiTime")) {
					userSpaceInfo.setModiTime(Long.parseLong(jp.getText()));
				}else if(skeyname.equals("fList")) {
					GroupParser sGroupParser = new GroupParser(new FileInfoParser());
					NornevikController.getInstance().addNornevikControllerListener(sGroupParser);
					// The listener is removed in finally so it does not stay registered if parsing
					// fails.
					try {
						userSpaceInfo.setFileInfo(sGroupParser.parse(jp));
					} finally {
						NornevikController.getInstance().removeNornevikControllerListener(sGroupParser);
					}
				}
			}
		}else{
			// Steps over the envelope's opening token before reading ERRNO and DATA.
			jp.nextToken();
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				String skeyname = jp.getCurrentName();
				if(skeyname == null) {
					break;
				}
				jp.nextToken();
				if(skeyname.equals("ERRNO")) {
					userSpaceInfo.setErrno(Integer.parseInt(jp.getText()));
				}else if(skeyname.equals("DATA")) {
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						String skeyData = jp.getCurrentName();
						if(skeyData == null) {
							break;
						}
						jp.nextToken();
						if(skeyData.equals("acInfo")) {
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String skeyAcountInfo = jp.getCurrentName();
								if(skeyAcountInfo == null) {
									break;
								}
								jp.nextToken();
								if(skeyAcountInfo.equals("total")) {
									userSpaceInfo.setTotal(Long.parseLong(jp.getText()));
								}else if(skeyAcountInfo.equals("used")) {
									userSpaceInfo.setUsed(Long.parseLong(jp.getText()));
								}else if(skeyAcountInfo.equals("active")) {
									// Account fields in the envelope form update the preference's
									// user info, not userSpaceInfo.
									AppInitializer.getInstance().getUserInfoPreference().getUserInfo().setEmailStatus(Integer.parseInt(jp.getText()));
								}else if(skeyAcountInfo.equals("used")) {
									AppInitializer.getInstance().getUserInfoPreference().getUserInfo().setUsername(jp.getText());
								}else if(skeyAcountInfo.equals("phone")) {
									AppInitializer.getInstance().getUserInfoPreference().getUserInfo().setphone(jp.getText());
								}else if(skeyAcountInfo.equals("phAct")) {
									AppInitializer.getInstance().getUserInfoPreference().getUserInfo().setphoneStatus(Integer.parseInt(jp.getText()));
								}
							}
						}else if(skeyData.equals("status")) {
							userSpaceInfo.setStatus(Integer.parseInt(jp.getText()));
						}else if(skeyData.equals("modiTime")) {
							userSpaceInfo.setModiTime(Long.parseLong(jp.getText()));
						}else if(skeyData.equals("fList")) {
							GroupParser sGroupParser = new GroupParser(new FileInfoParser());
							NornevikController.getInstance().addNornevikControllerListener(sGroupParser);
							try {
								userSpaceInfo.setFileInfo(sGroupParser.parse(jp));
							} finally {
								NornevikController.getInstance().removeNornevikControllerListener(sGroupParser);
							}
						}else if(skeyData.equals("msg")) {
							userSpaceInfo.setStatus(0);
						}
					}
				}
			}
		}
		return userSpaceInfo;
	}

	@Override
	protected UserSpaceInfo getNornevikType() {
		return userSpaceInfo;
	}

}

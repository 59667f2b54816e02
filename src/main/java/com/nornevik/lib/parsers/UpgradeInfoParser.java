/*
 * Reads an upgrade description from one flat object after its opening token. len becomes the
 * package length, fn the package name and ver an integer version, and other keys are skipped.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UpgradeInfoParser extends AbstractParser<UpgradeInfo>{

	
	@Override
	protected UpgradeInfo parseInner(JsonParser jp) throws IOException,
			NornevikErrorException, NornevikParseException {
		UpgradeInfo upgradeInfo = new UpgradeInfo();
		jp.nextToken();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = jp.getCurrentName();
			if(skeyname == null) {
				break;
			}
			jp.nextToken();
			// len and ver must be integer text, or parseInt throws NumberFormatException.
			if(skeyname.equals("len")) {
				upgradeInfo.setPackageLen(Integer.parseInt(jp.getText()));
			}else if(skeyname.equals("fn")) {
				upgradeInfo.setPackageName(jp.getText());
			}else if(skeyname.equals("ver")) {
				upgradeInfo.setVersion(Integer.parseInt(jp.getText()));
			}
		}
		return upgradeInfo;
	}

	@Override
	protected UpgradeInfo getNornevikType() {
		return null;
	}
	
}

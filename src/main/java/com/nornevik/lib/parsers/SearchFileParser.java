/*
 * Parses a search response into a SearchFile. ERROR gives the error number, and DATA gives
 * totalNum plus an fList array. That array is handed to a GroupParser built around a
 * FileInfoParser of type 1. The GroupParser is a NornevikController listener only while that
 * nested parse runs.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SearchFileParser extends AbstractParser<SearchFile>{

	
	@Override
	protected SearchFile parseInner(JsonParser jp) throws IOException,
			NornevikErrorException, NornevikParseException {
		SearchFile searchFile = new SearchFile();
		// Steps over the opening token so the loop below starts on field names.
		jp.nextToken();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = jp.getCurrentName();
			if(skeyname == null) {
				break;
			}
			// Moves from the field name to its value, whose text getText() then returns.
			jp.nextToken();
			if(skeyname.equals("ERROR")) {
				searchFile.setErrno(Integer.parseInt(jp.getText()));
			}else if(skeyname.equals("DATA")) {
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					String skeyData = jp.getCurrentName();
					if(skeyData == null) {
						break;
					}
					jp.nextToken();
					if(skeyData.equals("totalNum")) {
						searchFile.setTotalNumber(Integer.parseInt(jp.getText()));
					}else if(skeyData.equals("fList")) {
						FileInfoParser sFileParser = new FileInfoParser(); 
						sFileParser.setType(1);
						GroupParser sGroupParser = new GroupParser(sFileParser);
						NornevikController.getInstance().addNornevikControllerListener(sGroupParser);
						// The finally block removes the listener even when parsing the list
						// throws, so it never outlives this call.
						try {
							searchFile.setSearchFile(sGroupParser.parse(jp));
						} finally {
							NornevikController.getInstance().removeNornevikControllerListener(sGroupParser);
						}
					}
				}
			}
		}
		return searchFile;
	}


	@Override
	protected SearchFile getNornevikType() {
		return null;
	}

}

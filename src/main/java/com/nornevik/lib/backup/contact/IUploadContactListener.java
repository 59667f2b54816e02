/*
 * Parse listener base class with empty start, toJson, upload and end hooks; subclasses must supply
 * parseContact and may override any of the rest.
 */
package com.nornevik.lib.backup.contact;

public abstract class IUploadContactListener implements IParseContactListener{
    public void start() {

    }

    public void toJson(int current,int count) {

    }

    public void upload(int blockId,int index) {

    }

    public void end() {

    }
}

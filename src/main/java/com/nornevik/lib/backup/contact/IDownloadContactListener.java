/*
 * Parse listener base class whose start and end hooks do nothing, so subclasses only have to
 * implement parseContact.
 */
package com.nornevik.lib.backup.contact;

public abstract class IDownloadContactListener implements IParseContactListener{

    public void start() {
    }

    public void end() {
    }
}

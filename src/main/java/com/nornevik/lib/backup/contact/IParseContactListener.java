/*
 * Single callback for contact parsing progress, where count is a long and current is an int.
 */
package com.nornevik.lib.backup.contact;

public interface IParseContactListener {
    public void parseContact(long count,int current);
}

/*
 * Start and end callbacks around progress reports for contact updates and contact status updates.
 */
package com.nornevik.lib.backup.contact;

public interface IUpdateDataListener {
    public void start();
    public void updateContact(int current,int count);
    public void updateContactStatue(int current,int count);
    public void end();
}

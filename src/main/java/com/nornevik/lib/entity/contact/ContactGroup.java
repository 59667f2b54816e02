/*
 * Extends the Group container for Contact items with three int values and an error number, each
 * only stored and returned through its setter and getter.
 */
package com.nornevik.lib.entity.contact;

import com.nornevik.lib.entity.Group;

public class ContactGroup extends Group<Contact>  {
    private static final long serialVersionUID = 1L;

    private int contactCount;
    private int updateCount;
    /**
     * Stored as given; nothing in this class compares it with any Contact's version.
     */
    private int serverVersion;

    private int errNo;

    @Override
    public void setErrno(int errno) {
        this.errNo = errno;
    }

    @Override
    public int getErrno() {
        return errNo;
    }

    public void setServerVersion(int version) {
        this.serverVersion = version;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    public void setContactCount(int count) {
        this.contactCount = count;
    }

    public int getContactCount() {
        return contactCount;
    }

    public void setUpdateCount(int count) {
        this.updateCount = count;
    }

    public int getUpdateCount() {
        return updateCount;
    }

}

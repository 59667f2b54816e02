/*
 * Holds the offered package's length, name and version, filled through the setters with no checks.
 */
package com.nornevik.lib.entity;

/** The upgrade package the server offers. */
public class UpgradeInfo extends BaseNornevikType {
    /**
     * Stored as an int, so lengths past Integer.MAX_VALUE bytes cannot be held.
     */
    private int mPackageLen;
    private String mPackageName;
    private int mVersion;

    public int getPackageLen() {
        return mPackageLen;
    }

    public void setPackageLen(int packageLen) {
        mPackageLen = packageLen;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }
}

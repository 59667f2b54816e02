/*
 * A mutable holder with one block of fields per service. Nothing is checked on set, and each clear
 * method resets only its own service, leaving the other two as they were.
 */
package com.nornevik.lib.entity;

// The linked weibo accounts (QQ, Sina, Renren): account names, tokens and whether to share to each.
public class WeiboShareInfo {
    private String qqAccount;
    private String qqAccessToken;
    private String qqOpenId;
    /**
     * Whether to share to QQ. The setter does not check that an account is set, so this flag and
     * the account fields can disagree.
     */
    private boolean qqShare;
    private String sinaAccount;
    private String sinaAccessToken;
    /**
     * The Sina share flag, independent of the account fields in the same way.
     */
    private boolean sinaShare;
    private String renAccount;
    private String renAccessToken;
    /**
     * Only the Renren block keeps a refresh token next to its access token.
     */
    private String renRefreshToken;
    private long renExpiresIn;
    /**
     * The point getRenExpiresIn counts from. Both fields must be read together to know when the
     * token lapses.
     */
    private long renCreateTime;
    /**
     * The Renren share flag, also unchecked against the account.
     */
    private boolean renShare;

    /**
     * Also drops the open id, which only QQ keeps. It turns sharing off as well, so a cleared
     * account is no longer marked for sharing.
     */
    public void clearQQInfo() {
        qqAccount = null;
        qqAccessToken = null;
        qqOpenId = null;
        qqShare = false;
    }

    /**
     * Sina keeps no open id or refresh data, so three fields cover it. Sharing is switched off
     * together with the account.
     */
    public void clearSinaInfo() {
        sinaAccount = null;
        sinaAccessToken = null;
        sinaShare = false;
    }

    /**
     * Zeroes the expiry and the creation time along with both tokens, so a cleared Renren entry
     * has no lifetime left to compare against.
     */
    public void clearRenrenInfo() {
        renAccount = null;
        renAccessToken = null;
        renRefreshToken = null;
        renExpiresIn = 0;
        renCreateTime = 0;
        renShare = false;
    }

    public String getQqAccount() {
        return qqAccount;
    }

    public void setQqAccount(String qqAccount) {
        this.qqAccount = qqAccount;
    }

    public String getQqAccessToken() {
        return qqAccessToken;
    }

    public void setQqAccessToken(String qqAccessToken) {
        this.qqAccessToken = qqAccessToken;
    }

    public String getQqOpenId() {
        return qqOpenId;
    }

    public void setQqOpenId(String qqOpenId) {
        this.qqOpenId = qqOpenId;
    }

    public boolean isQqShare() {
        return qqShare;
    }

    public void setQqShare(boolean qqShare) {
        this.qqShare = qqShare;
    }

    public String getSinaAccount() {
        return sinaAccount;
    }

    public void setSinaAccount(String sinaAccount) {
        this.sinaAccount = sinaAccount;
    }

    public String getSinaAccessToken() {
        return sinaAccessToken;
    }

    public void setSinaAccessToken(String sinaAccessToken) {
        this.sinaAccessToken = sinaAccessToken;
    }

    public boolean isSinaShare() {
        return sinaShare;
    }

    public void setSinaShare(boolean sinaShare) {
        this.sinaShare = sinaShare;
    }

    public String getRenAccount() {
        return renAccount;
    }

    public void setRenAccount(String renAccount) {
        this.renAccount = renAccount;
    }

    public String getRenAccessToken() {
        return renAccessToken;
    }

    public void setRenAccessToken(String renAccessToken) {
        this.renAccessToken = renAccessToken;
    }

    public String getRenRefreshToken() {
        return renRefreshToken;
    }

    public void setRenRefreshToken(String renRefreshToken) {
        this.renRefreshToken = renRefreshToken;
    }

    /**
     * Seconds the Renren token lives after getRenCreateTime.
     */
    public long getRenExpiresIn() {
        return renExpiresIn;
    }

    public void setRenExpiresIn(long renExpiresIn) {
        this.renExpiresIn = renExpiresIn;
    }

    public long getRenCreateTime() {
        return renCreateTime;
    }

    public void setRenCreateTime(long renCreateTime) {
        this.renCreateTime = renCreateTime;
    }

    public boolean isRenShare() {
        return renShare;
    }

    public void setRenShare(boolean renShare) {
        this.renShare = renShare;
    }
}

/*
 * Holds one process-wide set of user preferences in memory: PIN state, backup-guide flags, list
 * sorting, contact-backup timestamps, image compression and media options. Callers reach it
 * through getInstances, which creates the object on first use and then returns the same one.
 * dispose clears that reference, so the next getInstances builds a fresh object with every field
 * back at its declared default. logout resets only the PIN fields. The shown code loads nothing
 * from storage and saves nothing to it, and the setters store values without range checks.
 */
package com.nornevik.lib.entity;

public class UserSettingInfo {
    /**
     * Filled lazily by getInstances and set back to null by dispose; it is the only state shared
     * across callers here.
     */
    private static UserSettingInfo mInstances;

    // pin 相关
    private boolean pin_open;// 是否打开pin
    private String pinPassword;// pin密码
    private boolean closeTask;
    private boolean closeService;
    private boolean guideBackupMain;// 导航备份
    private boolean guideBackupFileList;
    private String localFilePath;
    private String shortUrl;
    private boolean isInvited;// 是否接受邀请
    private boolean isFirstLogin;// 首次登录
    /**
     * Starts true, so a fresh or recreated instance sorts ascending until setSortByAsc changes it.
     */
    private boolean isSortByAsc = true;// 是否按正序排列
    /**
     * Stored exactly as given; this class defines no sort-type constants, so any int is accepted.
     */
    private int sortType;// 排序方式
    /**
     * Both backup timestamps start at 0 and are plain stored values; nothing here derives one from
     * the other or compares them.
     */
    private long lastBackupContactTime;// 上一次备份联系人时间
    private long backupContactTime;// 备份最晚联系人时间
    private boolean batchDownload;

    // 图片相关
    private boolean imageCompress = false;
    /**
     * The defaults of 80 for quality and 60 for size hold only until the setters run, and
     * setImageQuality and setImageSize accept any int.
     */
    private int imageQuality = 80;
    private int imageSize = 60;
    public static final int COMPRESS_TYPE_HEIGHT = 0;
    public static final int COMPRESS_TYPE_MIDDLE = 1;
    public static final int COMPRESS_TYPE_LOW = 2;
    /**
     * Defaults to COMPRESS_TYPE_HEIGHT (0); setImageCompressType stores any int without checking
     * it against the three constants above.
     */
    private int imageCompressType = COMPRESS_TYPE_HEIGHT;
    private boolean iconPreview = true;

    // 媒体库
    private boolean mediaMonitor = true;
    private boolean lanDownload = true;
    private int contactVersion = 0;

    private UserSettingInfo() {

    }

    /**
     * Returns the shared instance. It is created on the first call, and again on the first call
     * after dispose has cleared it.
     */
    public static UserSettingInfo getInstances() {
        if (mInstances == null) {
            mInstances = new UserSettingInfo();
        }
        return mInstances;
    }

    public boolean isImageCompress() {
        return imageCompress;
    }

    /**
     * Clears only the PIN switch and password; sort, backup, image and media settings survive a
     * logout, and the shared instance stays in place.
     */
    public void logout() {
        pin_open = false;
        pinPassword = null;
    }

    public void setImageCompress(boolean imageCompress) {
        this.imageCompress = imageCompress;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public int getImageCompressType() {
        return imageCompressType;
    }

    public void setImageCompressType(int type) {
        this.imageCompressType = type;
    }

    public boolean isIconPreview() {
        return iconPreview;
    }

    public void setIconPreview(boolean iconPreview) {
        this.iconPreview = iconPreview;
    }

    public boolean isMediaMonitor() {
        return mediaMonitor;
    }

    public void setMediaMonitor(boolean mediaMonitor) {
        this.mediaMonitor = mediaMonitor;
    }

    public boolean isLanDownload() {
        return lanDownload;
    }

    public void setLanDownload(boolean lanDownload) {
        this.lanDownload = lanDownload;
    }

    public String getPinPassword() {
        return pinPassword;
    }

    public void setPinPassword(String pinPassword) {
        this.pinPassword = pinPassword;
    }

    public boolean isPin_open() {
        return pin_open;
    }

    public void setPin_open(boolean pin_open) {
        this.pin_open = pin_open;
    }

    public boolean isCloseTask() {
        return closeTask;
    }

    public void setCloseTask(boolean closeTask) {
        this.closeTask = closeTask;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public boolean isInvited() {
        return isInvited;
    }

    public void setInvited(boolean isInvited) {
        this.isInvited = isInvited;
    }

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public void setFirstLogin(boolean isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }

    public boolean isSortByAsc() {
        return isSortByAsc;
    }

    public void setSortByAsc(boolean isSortByAsc) {
        this.isSortByAsc = isSortByAsc;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public long getLastBackupContactTime() {
        return lastBackupContactTime;
    }

    public long getBackupContactTime() {
        return this.backupContactTime;
    }

    public void setLastBackupContactTime(long time) {
        this.lastBackupContactTime = time;
    }

    public void setBackupContactTime(long time) {
        this.backupContactTime = time;
    }

    public boolean isGuideBackupMain() {
        return guideBackupMain;
    }

    public void setGuideBackupMain(boolean guideBackupMain) {
        this.guideBackupMain = guideBackupMain;
    }

    public boolean isGuideBackupFileList() {
        return guideBackupFileList;
    }

    public void setGuideBackupFileList(boolean guideBackupFileList) {
        this.guideBackupFileList = guideBackupFileList;
    }

    public boolean isCloseService() {
        return closeService;
    }

    public void setCloseService(boolean closeService) {
        this.closeService = closeService;
    }

    public boolean isBatchDownload() {
        return batchDownload;
    }

    public void setBatchDownload(boolean batchDownload) {
        this.batchDownload = batchDownload;
    }

    public int getContactVersion() {
        return contactVersion;
    }

    public void setContactVersion(int contactVersion) {
        this.contactVersion = contactVersion;
    }

    /**
     * Drops the shared reference without resetting this object's fields. Code still holding the
     * old instance keeps reading its old values, while the next getInstances returns a new
     * instance with defaults.
     */
    public void dispose() {
        mInstances = null;
    }
}

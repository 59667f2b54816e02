/*
 * Loads and stores the signed-in user's state through a single sync pass that visits every field
 * in a fixed order. The mSave flag tells the typed helpers str, i, l, b and arr which way to go.
 * When loading, each helper returns the stored value, passing the object's current value as the
 * default. When storing, each helper writes the current value and returns it unchanged. The user,
 * setting, auto-backup and space objects come from their own static getInstances(), while the
 * weibo share object belongs to this instance. load() runs at construction, and save() writes
 * every key before a single commit.
 */
package com.nornevik.lib.sharepreference;

import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.WeiboShareInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

// The signed-in user's state (user, settings, auto-backup, weibo share and space info), kept in the
// configuration's preferences through its loadKey/saveKey/commit.
public class UserInfoPreference {
    /**
     * Cached instance, rebuilt whenever getInstance is given a different configuration object.
     */
    private static UserInfoPreference mInstance;
    private final NornevikConfiguration mConfig;
    /**
     * Owned here rather than fetched from a static holder, so clearPreference can swap in a fresh
     * object; callers holding the earlier object keep that one.
     */
    private WeiboShareInfo mWeiboShareInfo = new WeiboShareInfo();
    /**
     * Read by every typed helper. It is only meaningful during sync, which sets it before the
     * first helper call.
     */
    private boolean mSave;

    /**
     * Runs inside the NornevikConfiguration constructor, so it only uses the configuration given.
     */
    private UserInfoPreference(NornevikConfiguration config) {
        mConfig = config;
        load();
    }

    public static UserInfoPreference getInstance(NornevikConfiguration config) {
        // The configurations are compared by reference. Passing the same object returns the cached
        // instance without reloading, while a different object builds a new instance that loads
        // from it.
        if (mInstance == null || mInstance.mConfig != config) {
            mInstance = new UserInfoPreference(config);
        }
        return mInstance;
    }

    public UserInfo getUserInfo() {
        return UserInfo.getInstances();
    }

    public UserSettingInfo getUserSettingInfo() {
        return UserSettingInfo.getInstances();
    }

    public AutoBackupSettingInfo getAutoBackupSettingInfo() {
        return AutoBackupSettingInfo.getInstances();
    }

    public WeiboShareInfo getWeiboShareInfo() {
        return mWeiboShareInfo;
    }

    public UserSpaceInfo getUserspaceInfo() {
        return UserSpaceInfo.getInstances();
    }

    public void load() {
        // Each helper passes the in-memory value as the default, so the load call is made with the
        // current value.
        sync(false);
    }

    public void save() {
        // All keys are written first and then committed once, rather than once per key.
        sync(true);
        mConfig.commit();
    }

    /**
     * Puts every object back to its defaults in memory; save() then stores them.
     */
    public void clearPreference() {
        getUserInfo().dispose();
        getUserSettingInfo().dispose();
        getAutoBackupSettingInfo().dispose();
        mWeiboShareInfo = new WeiboShareInfo();
        // The space object is reset by zeroing its two counters directly instead of through a
        // dispose call.
        getUserspaceInfo().setTotal(0);
        getUserspaceInfo().setUsed(0);
    }

    /**
     * Loads (save false) or stores (save true) every field. When storing, each setter gets back
     * the value it already holds.
     */
    private void sync(boolean save) {
        // Must be set before the first helper call, because each helper chooses between loading
        // and storing from this flag alone.
        mSave = save;
        UserInfo u = getUserInfo();
        u.setUsername(str("ui_username", u.getUsername()));
        u.setloginName(str("ui_loginName", u.getloginName()));
        u.setUserDir(str("ui_userDir", u.getUserDir()));
        u.setUserPassword(str("ui_password", u.getUserPassword()));
        u.setphone(str("ui_phone", u.getphone()));
        u.setphoneStatus(i("ui_phoneStatus", u.getphoneStatus()));
        u.setEmailStatus(i("ui_emailStatus", u.getEmailStatus()));
        u.setUid(str("ui_uid", u.getUid()));
        u.setSid(str("ui_sid", u.getSid()));
        u.mIcon = str("ui_icon", u.mIcon);
        u.mIconHost = str("ui_iconHost", u.mIconHost);
        u.mNickName = str("ui_nickName", u.mNickName);
        // The upload URL, IP and list go through locals. On save their setters are not called at
        // all and the values are only written out.
        String upUrl = str("ui_upUrl", u.getUpUrl());
        String upUrlIp = str("ui_upUrlIp", u.getUpUrlIp());
        String[] upList = arr("ui_upList", u.getUploadUrlList());
        // When loading, the list is applied before the URL and the IP, in that order.
        if (!save) {
            u.setUploadUrlList(upList);
            u.setUpUrl(upUrl);
            u.setUpUrlIp(upUrlIp);
        }
        u.setDownLoadUrl(arr("ui_dlList", u.getDownLoadUrl()));
        u.setUpgradeUrl(str("ui_upgradeUrl", u.getUpgradeUrl()));
        u.setUpgradeToVer(str("ui_upgradeToVer", u.getUpgradeToVer()));
        u.setUpgradeType(i("ui_upgradeType", u.getUpgradeType()));
        u.setUpgradeDownloadUrl(str("ui_upgradeDlUrl", u.getUpgradeDownloadUrl()));
        u.setUpgradeMd5(str("ui_upgradeMd5", u.getUpgradeMd5()));
        u.setUpgradeFileSize(l("ui_upgradeFileSize", u.getUpgradeFileSize()));
        u.setUpgradeNote(str("ui_upgradeNote", u.getUpgradeNote()));
        u.setLastBackupTime(l("ui_lastBackupTime", u.getLastBackupTime()));
        u.setViewType(i("ui_viewType", u.getViewType()));
        u.setRecommandVersion(i("ui_recommandVersion", u.getRecommandVersion()));
        u.setPcLogin(i("ui_pcLogin", u.getPcLogin()));
        // Contacts are stored as one string from getContactsAsString. They are parsed back through
        // setContacts only when loading.
        String contacts = str("ui_contacts", u.getContactsAsString());
        if (!save) {
            u.setContacts(contacts);
        }

        UserSettingInfo s = getUserSettingInfo();
        s.setPin_open(b("us_pinOpen", s.isPin_open()));
        s.setPinPassword(str("us_pinPassword", s.getPinPassword()));
        s.setCloseTask(b("us_closeTask", s.isCloseTask()));
        s.setCloseService(b("us_closeService", s.isCloseService()));
        s.setGuideBackupMain(b("us_guideBackupMain", s.isGuideBackupMain()));
        s.setGuideBackupFileList(b("us_guideBackupFileList", s.isGuideBackupFileList()));
        s.setLocalFilePath(str("us_localFilePath", s.getLocalFilePath()));
        s.setShortUrl(str("us_shortUrl", s.getShortUrl()));
        s.setInvited(b("us_invited", s.isInvited()));
        s.setFirstLogin(b("us_firstLogin", s.isFirstLogin()));
        s.setSortByAsc(b("us_sortByAsc", s.isSortByAsc()));
        s.setSortType(i("us_sortType", s.getSortType()));
        s.setLastBackupContactTime(l("us_lastBackupContactTime", s.getLastBackupContactTime()));
        s.setBackupContactTime(l("us_backupContactTime", s.getBackupContactTime()));
        s.setBatchDownload(b("us_batchDownload", s.isBatchDownload()));
        s.setContactVersion(i("us_contactVersion", s.getContactVersion()));
        s.setImageCompress(b("us_imageCompress", s.isImageCompress()));
        s.setImageQuality(i("us_imageQuality", s.getImageQuality()));
        s.setImageSize(i("us_imageSize", s.getImageSize()));
        s.setImageCompressType(i("us_imageCompressType", s.getImageCompressType()));
        s.setIconPreview(b("us_iconPreview", s.isIconPreview()));
        s.setMediaMonitor(b("us_mediaMonitor", s.isMediaMonitor()));
        s.setLanDownload(b("us_lanDownload", s.isLanDownload()));

        AutoBackupSettingInfo a = getAutoBackupSettingInfo();
        a.setOpenAutoBackup(b("ab_open", a.isOpenAutoBackup()));
        a.setElectricLimit(i("ab_electricLimit", a.getElectricLimit()));
        a.setNetLimit(i("ab_netLimit", a.getNetLimit()));
        a.setNotifyBackup(b("ab_notify", a.isNotifyBackup()));
        a.setAutoUploadDir(str("ab_dir", a.getAutoUploadDir()));
        a.setLastPromptTime(l("ab_lastPromptTime", a.getLastPromptTime()));
        a.setCloseSpacePrompt(b("ab_closeSpacePrompt", a.isCloseSpacePrompt()));
        a.setCloseConnectNetPrompt(b("ab_closeConnectNetPrompt", a.isCloseConnectNetPrompt()));
        a.setCloseStartUploadingPrompt(b("ab_closeStartUploadingPrompt", a.isCloseStartUploadingPrompt()));
        a.setServerCloseAutoBackup(b("ab_serverClose", a.getServerCloseAutoBackup()));
        a.setServerElectricLimit(i("ab_serverElectricLimit", a.getServerElectricLimit()));
        a.setServerClosePrompt(b("ab_serverClosePrompt", a.isServerClosePrompt()));
        a.setServerRewardSpace(l("ab_serverRewardSpace", a.getServerRewardSpace()));
        // setRewardSpace raises the prompt flag on a change, so the stored flag is restored after it
        a.setRewardSpace(l("ab_rewardSpace", a.getRewardSpace()));
        a.setPromptRewardSpace(b("ab_promptRewardSpace", a.isPromptRewardSpace()));
        a.setBackupPhotoByHand(b("ab_byHand", a.isBackupPhotoByHand()));
        a.setUserSpaceFull(b("ab_spaceFull", a.getUserSpaceFull()));
        a.setPromptOpenTime(i("ab_promptOpenTime", a.getPromptOpenTime()));
        a.setLastConnectNet(l("ab_lastConnectNet", a.getLastConnectNet()));
        a.setVersion(i("ab_version", a.getVersion()));

        // Reads the field on every pass, so after clearPreference the replacement object is the
        // one synced.
        WeiboShareInfo w = mWeiboShareInfo;
        w.setQqAccount(str("wb_qqAccount", w.getQqAccount()));
        w.setQqAccessToken(str("wb_qqAccessToken", w.getQqAccessToken()));
        w.setQqOpenId(str("wb_qqOpenId", w.getQqOpenId()));
        w.setQqShare(b("wb_qqShare", w.isQqShare()));
        w.setSinaAccount(str("wb_sinaAccount", w.getSinaAccount()));
        w.setSinaAccessToken(str("wb_sinaAccessToken", w.getSinaAccessToken()));
        w.setSinaShare(b("wb_sinaShare", w.isSinaShare()));
        w.setRenAccount(str("wb_renAccount", w.getRenAccount()));
        w.setRenAccessToken(str("wb_renAccessToken", w.getRenAccessToken()));
        w.setRenRefreshToken(str("wb_renRefreshToken", w.getRenRefreshToken()));
        w.setRenExpiresIn(l("wb_renExpiresIn", w.getRenExpiresIn()));
        w.setRenCreateTime(l("wb_renCreateTime", w.getRenCreateTime()));
        w.setRenShare(b("wb_renShare", w.isRenShare()));

        // Total and used are longs stored under their own keys, and clearPreference zeroes both.
        UserSpaceInfo space = getUserspaceInfo();
        space.setTotal(l("sp_total", space.getTotal()));
        space.setUsed(l("sp_used", space.getUsed()));
    }

    /**
     * On save, returns the value just written so the caller's setter receives what the object
     * already held. On load, the stored string or the given default is returned.
     */
    private String str(String key, String value) {
        if (mSave) {
            mConfig.saveStringKey(key, value);
            return value;
        }
        // The current value is the default, so a missing key leaves the field as it is in memory.
        return mConfig.loadStringKey(key, value);
    }

    /**
     * Same save/load split as str, for int fields.
     */
    private int i(String key, int value) {
        if (mSave) {
            mConfig.saveIntKey(key, value);
            return value;
        }
        return mConfig.loadIntKey(key, value);
    }

    /**
     * Same save/load split as str, for long fields such as times and sizes.
     */
    private long l(String key, long value) {
        if (mSave) {
            mConfig.saveLongKey(key, value);
            return value;
        }
        return mConfig.loadLongKey(key, value);
    }

    /**
     * Same save/load split as str, for boolean fields.
     */
    private boolean b(String key, boolean value) {
        if (mSave) {
            mConfig.saveBooleanKey(key, value);
            return value;
        }
        return mConfig.loadBooleanKey(key, value);
    }

    /**
     * Arrays are kept as a JSON array string.
     */
    private String[] arr(String key, String[] value) {
        // The array is turned into JSON text before it reaches str, so on save that text is what
        // gets written. For example {"a","b"} becomes ["a","b"]. A null array passes null.
        String stored = str(key, value == null ? null : new JSONArray(Arrays.asList(value)).toString());
        // On save, or when nothing came back, the given array is returned as it was.
        if (mSave || stored == null) {
            return value;
        }
        try {
            JSONArray array = new JSONArray(stored);
            // The result has one slot for each JSON element, and each element is read with
            // getString.
            String[] result = new String[array.length()];
            for (int k = 0; k < result.length; k++) {
                result[k] = array.getString(k);
            }
            return result;
        } catch (JSONException e) {
            // Text that does not parse as a JSON array leaves the in-memory array unchanged.
            return value;
        }
    }
}

package com.nornevik.lib.uploadtask.auto;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.sharepreference.UserInfoPreference;

/** Camera-backup settings as decisions: on/off, battery and network limits, and which prompt is due. */
public class AutoBackupUtil {
    /** A prompt of each kind is shown at most once a day. */
    private static final long PROMPT_INTERVAL = 24 * 60 * 60 * 1000L;

    private static AutoBackupUtil mInstance;

    public AutoBackupUtil() {
    }

    public static synchronized AutoBackupUtil getInstance() {
        if (mInstance == null) {
            mInstance = new AutoBackupUtil();
        }
        return mInstance;
    }

    private static AutoBackupSettingInfo getSetting() {
        return AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo();
    }

    /** On in the settings and not switched off by the server (getconfig 1001). */
    public boolean isOpenAutoBackup() {
        return getSetting().isOpenAutoBackup() && !getSetting().getServerCloseAutoBackup();
    }

    public boolean isOpenNotifyAutoBackup() {
        return isOpenAutoBackup() && getSetting().isNotifyBackup();
    }

    /** Charging, or the battery at or above the lower of the user's and the server's limit. */
    public boolean electricIsEnough() {
        int limit = Math.min(getSetting().getElectricLimit(), getSetting().getServerElectricLimit());
        return NorneVikApp.mIsBattery || NorneVikApp.mCurrentBattery >= limit;
    }

    /** Wi-Fi always; 3G when netLimit has bit 1, GPRS when it has bit 2. */
    public boolean netIsEnough() {
        int state = AppInitializer.getInstance().getNetworkStatus().getNetWorkState();
        int mode = getSetting().getNetLimit();
        return state == 1 || (state == 3 && (mode & 1) != 0) || (state == 2 && (mode & 2) != 0);
    }

    /**
     * 0 none; with backup on and the current mobile network not allowed: 1 on 3G, 2 on GPRS (the
     * "backup waits for the network" prompt); with backup off: 4 (the set-up dialog) for the first
     * four prompts, then 3 (the plain "open backup" prompt).
     */
    public int checkNeedPrompt() {
        UserInfoPreference pref = AppInitializer.getInstance().getUserInfoPreference();
        AutoBackupSettingInfo setting = pref.getAutoBackupSettingInfo();
        long now = System.currentTimeMillis();
        if (!pref.getUserInfo().isLogin()) {
            return 0;
        }
        if (isOpenAutoBackup()) {
            int state = AppInitializer.getInstance().getNetworkStatus().getNetWorkState();
            if (setting.isCloseConnectNetPrompt() || (state != 2 && state != 3) || netIsEnough()
                    || now - setting.getLastConnectNet() < PROMPT_INTERVAL) {
                return 0;
            }
            setting.setLastConnectNet(now);
            pref.save();
            return state == 3 ? 1 : 2;
        }
        if (setting.getServerCloseAutoBackup() || setting.isServerClosePrompt() || setting.isCloseSpacePrompt()
                || now - setting.getLastPromptTime() < PROMPT_INTERVAL) {
            return 0;
        }
        if (setting.getPromptOpenTime() < 4) {
            // The dialog records the prompt time and count itself.
            return 4;
        }
        setting.setLastPromptTime(now);
        pref.save();
        return 3;
    }

    /** True once after the server changed the reward space. */
    public boolean winNewSpacePrompt() {
        return getSetting().isPromptRewardSpace() && getSetting().getRewardSpace() > 0;
    }
}

/*
 * Turns the photo-album backup setting and its notification on or off in the shared user
 * preference, then acts on the change. Each method writes the setting and saves the preference
 * before doing anything else, so the service and the notifier read the new values. Enabling backup
 * asks the running service to upload and refreshes the notification. Disabling it stops the upload
 * manager and cancels the notification. notifyAutoBackup collects the upload status, the counts
 * and the progress and passes them to the notification manager.
 */
package com.nornevik.wp.util;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.notification.NornevikNotificationManager;

/**
 * 相册备份工具类
 * 
 */
public class AutoUploadUtil extends AutoBackupUtil {

    /**
     * 开启相册备份
     * 
     * @param openNotification
     *            是否显示在通知栏
     */
    public static void openAutoBackup(boolean openNotification) {
        UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
                .getUserInfoPreference();
        // Backup is switched on every time. The notify flag is only ever raised here, so a false
        // argument leaves an earlier notify setting unchanged.
        mUserInfoPref.getAutoBackupSettingInfo().setOpenAutoBackup(true);
        if (openNotification) {
            mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(true);
        }
        mUserInfoPref.save();
        // If no service is available, no command is sent, but the saved setting still records
        // backup as on.
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            NornevikServiceManager.getInstance().getNornevikService()
                    .autoUploadCommand(false);
        }
        // Posts the notification only if notifications are enabled. With openNotification false
        // and notifications already off, nothing is shown.
        notifyAutoBackup();
    }

    /**
     * 关闭相册备份
     * 
     */
    public static void closeAutoBackup() {
        UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
                .getUserInfoPreference();
        mUserInfoPref.getAutoBackupSettingInfo().setOpenAutoBackup(false);
        mUserInfoPref.save();
        // Stops any upload already running after the setting is saved as off, and then drops
        // the backup notification.
        AutoUploadManager.getInstance().stopUpload();
        NornevikNotificationManager.getInstance().cancel(NornevikNotificationManager.NOTIFICATION_ID_AUTOUPLOAD);
    }

    /**
     * 开启备份显示通知栏
     */
    public static void openAutoBackupNotification() {
        UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
                .getUserInfoPreference();
        mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(true);
        mUserInfoPref.save();
        notifyAutoBackup();
    }

    /**
     * 关闭备份显示通知栏
     */
    public static void closeAutoBackupNotification() {
        UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
                .getUserInfoPreference();
        mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(false);
        mUserInfoPref.save();
        // Only the notification is removed; a running backup upload is left going.
        NornevikNotificationManager.getInstance().cancel(NornevikNotificationManager.NOTIFICATION_ID_AUTOUPLOAD);
    }

    /**
     * 发送备份消息到通知栏
     * 
     */
    public static void notifyAutoBackup() {
        // Nothing is posted while notifications are off, so the counts and status are not read at
        // all.
        if (getInstance().isOpenNotifyAutoBackup()) {
            int status = AutoUploadManager.getInstance().getAutoUploadStatus();
            int uploadCount = AutoUploadEntity.getInstance()
                    .getTatolUploadNumber();
            int unUploadCount = AutoUploadEntity.getInstance()
                    .getUnUploadNumber();
            long progressSize = AutoUploadEntity.getInstance()
                    .getCurrentUploadTaskProgress();
            // Stays 0 for every status except STATUS_UPLOADING.
            long totalSize = 0;
            if (status == AutoUploadManager.STATUS_UPLOADING) {
                NornevikContent.AutoUploadTask sTask = AutoUploadEntity.getInstance()
                        .getCurrentUploadTask();
                if (sTask == null) {
                    // When the status is uploading but there is no current task, 100 is used as
                    // the total so that the notification still gets a non-zero total.
                    totalSize = 100;
                } else {
                    // The current task's file size is the total that progressSize is shown
                    // against.
                    totalSize = sTask.mFileSize;
                }

            }
            NornevikNotificationManager.getInstance().autoUploadNotification(
                    status, progressSize, totalSize, uploadCount, unUploadCount);
        }
    }

}

/*
 * Singleton, created on first use, that stops all background work when the app exits. It stops the
 * album backup and removes its notification, then stops the favorites download, then destroys the
 * upload and download tasks and marks their still-running rows as paused in the provider. The
 * controller is destroyed last, after every task it may drive has been stopped.
 */
package com.nornevik.wp.util;

import android.content.ContentValues;
import android.content.Context;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.notification.NornevikNotificationManager;

public class ExitAppUtil {
    private static ExitAppUtil mInstance;

    private ExitAppUtil() {
    }

    public static ExitAppUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ExitAppUtil();
        }
        return mInstance;
    }

    public void stopRunningTask() {
        stopAutoUpload();
        stopFavorites();
        stopTransferTask();
        NornevikController.getInstance().onDestroy();
    }

    /**
     * 停止相册备份
     */
    private void stopAutoUpload() {
        // stopUpload runs before onDestroy so the current upload is halted before the manager is
        // torn down.
        AutoUploadManager.getInstance().stopUpload();
        AutoUploadManager.getInstance().onDestroy();
        NornevikNotificationManager.getInstance().cancel(NornevikNotificationManager.NOTIFICATION_ID_AUTOUPLOAD);
    }

    /**
     * 停止缓存
     * 
     */
    private void stopFavorites() {
        // The same order applies here: stop the download, then destroy the manager.
        FavoritesManager.getInstance().stopDownload();
        FavoritesManager.getInstance().onDestroy();
    }

    /**
     * 停止传输任务
     * 
     */
    private void stopTransferTask() {
        UploadTask.getInstance().onDestroy();
        // The transfer workers are destroyed first, so none of them can update a task's state
        // after the pause write below.
        DownloadTask.getInstance().onDestroy();
        Context sContext = NorneVikApp.getInstance().getApplicationContext();
        ContentValues svalue = new ContentValues();
        // Every task row still running (tstate below STATE_PAUSE) is paused; paused, cancelled
        // and finished rows are left unchanged.
        svalue.put("tstate", Integer.valueOf(NornevikContent.Task.STATE_PAUSE));
        sContext.getContentResolver().update(NornevikContent.Task.CONTENT_URI,
                svalue, "tstate<?",
                new String[] {
                    String.valueOf(NornevikContent.Task.STATE_PAUSE)
                });
    }

}

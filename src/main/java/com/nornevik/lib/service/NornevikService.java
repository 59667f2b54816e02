/*
 * Base of the app's service. A single worker thread runs the submitted jobs one after another, in
 * submission order. The executor and the battery receiver are created in onCreate and released in
 * onDestroy. Upload-queue methods write the task rows on the worker and then call
 * UploadTask.startUploadTask. autoUploadCommand runs on the caller's thread. The battery receiver
 * copies level and plug state into NorneVikApp statics before it notifies AutoUploadManager.
 */
package com.nornevik.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.lib.util.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's service: runs background jobs one at a time on a worker thread, hands upload
 * rows to UploadTask, starts camera backup and favourites downloads, and follows the battery.
 */
public abstract class NornevikService extends Service {
    /**
     * Null before onCreate and shut down after onDestroy; executeTask throws at either time.
     */
    private ExecutorService mExecutor;

    /** BATTERY_CHANGED reaches only receivers registered at runtime; the first call is sticky. */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw EXTRA_LEVEL value, not scaled by EXTRA_SCALE; it is 0 when the extra is
            // missing.
            NorneVikApp.mCurrentBattery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // EXTRA_PLUGGED is 0 on battery power and non-zero for any charger, so this is true
            // while the device is plugged in.
            NorneVikApp.mIsBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            AutoUploadManager.getInstance().batteryChanged();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread makes jobs run in the order submitted, and no two jobs ever run at once.
        mExecutor = Executors.newSingleThreadExecutor();
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBatteryReceiver);
        // shutdown lets jobs already queued finish but refuses new ones.
        mExecutor.shutdown();
        super.onDestroy();
    }

    public void executeTask(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    /** byHand ("back up now") is stored so the run ignores the battery and network limits. */
    public void autoUploadCommand(boolean byHand) {
        if (byHand) {
            UserInfoPreference pref = AppInitializer.getInstance().getUserInfoPreference();
            pref.getAutoBackupSettingInfo().setBackupPhotoByHand(true);
            // The flag is saved before startUpload runs; this method does its work on the caller's
            // thread, not the worker.
            pref.save();
        }
        AutoUploadManager.getInstance().startUpload();
    }

    /** Rebuilds the localfile table from the files on the SD card (lfType = FileType.getFileType). */
    public void startScanFile() {
        executeTask(new Runnable() {
            public void run() {
                // Without mounted external storage the existing table is left as it is.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return;
                }
                ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
                scanDir(Environment.getExternalStorageDirectory(), rows);
                // The table is cleared only after the whole walk has finished. The delete and the
                // bulk insert are two separate calls, so a reader in between sees an empty table.
                getContentResolver().delete(NornevikContent.LocalFile.CONTENT_URI, null, null);
                getContentResolver().bulkInsert(NornevikContent.LocalFile.CONTENT_URI,
                        rows.toArray(new ContentValues[rows.size()]));
            }
        });
    }

    private void scanDir(File dir, ArrayList<ContentValues> rows) {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable folder or a non-folder; that branch is then
        // skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A hidden folder is skipped along with everything beneath it.
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                // Depth-first recursion adds every visible file in the tree to one shared list.
                scanDir(file, rows);
            } else {
                NornevikContent.LocalFile row = new NornevikContent.LocalFile();
                row.lfPath = file.getAbsolutePath();
                row.lfName = file.getName();
                row.lfSize = file.length();
                row.lfModifyTime = file.lastModified();
                // The type is decided only from the file name, e.g. a.jpg is passed as "a.jpg".
                row.lfType = FileType.getFileType(file.getName());
                rows.add(row.toContentValues());
            }
        }
    }

    /** Inserts the new upload rows, then starts the upload queue. */
    public void addUploadTask(final ArrayList<NornevikContent.Task> list) {
        executeTask(new Runnable() {
            public void run() {
                // The list is read later on the worker, so the caller must not change it after
                // this call.
                for (NornevikContent.Task task : list) {
                    task.save(NornevikService.this);
                }
                UploadTask.getInstance().startUploadTask();
            }
        });
    }

    public void pauseUploadTask(final ArrayList<NornevikContent.Task> list) {
        executeTask(new Runnable() {
            public void run() {
                for (NornevikContent.Task task : list) {
                    // The row's state is written before the queue is told, so the stored state
                    // already reads paused.
                    setTaskState(task, NornevikContent.Task.STATE_PAUSE);
                    UploadTask.getInstance().pauseUploadTask(task);
                }
                // Each batch ends with startUploadTask, so the queue runs again against the
                // updated rows.
                UploadTask.getInstance().startUploadTask();
            }
        });
    }

    /** Deletes the rows; the one uploading now is stopped first. */
    public void removeUploadTask(final ArrayList<NornevikContent.Task> list) {
        executeTask(new Runnable() {
            public void run() {
                for (NornevikContent.Task task : list) {
                    UploadTask.getInstance().pauseUploadTask(task);
                    getContentResolver().delete(task.getUri(), null, null);
                }
                UploadTask.getInstance().startUploadTask();
            }
        });
    }

    /** Puts the rows back to waiting and starts the queue. */
    public void resumeUploadTask(final ArrayList<NornevikContent.Task> list) {
        executeTask(new Runnable() {
            public void run() {
                for (NornevikContent.Task task : list) {
                    setTaskState(task, NornevikContent.Task.STATE_WAIT);
                }
                UploadTask.getInstance().startUploadTask();
            }
        });
    }

    private void setTaskState(NornevikContent.Task task, int state) {
        ContentValues values = new ContentValues();
        values.put(NornevikContent.Task.DBSTR_TSTATE, state);
        // Only the state column of the row whose id is task.mId is updated.
        NornevikContent.update(this, NornevikContent.Task.CONTENT_URI, task.mId, values);
    }

    /** The version check does HTTP on the calling thread, so it runs on the worker. */
    public void startFavoritesDownload(final boolean manual) {
        executeTask(new Runnable() {
            public void run() {
                if (manual) {
                    // manual chooses which FavoritesManager entry point runs; both run on the
                    // worker.
                    FavoritesManager.getInstance().startManualFavoritesDownload();
                } else {
                    FavoritesManager.getInstance().startFavoritesDownload();
                }
            }
        });
    }
}

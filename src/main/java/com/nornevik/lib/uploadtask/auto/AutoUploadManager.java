/*
 * Runs camera backup on one background thread. startUpload queues scanAndUpload, which checks
 * login, the backup switch and storage, and asks the server for photo info. It then scans images
 * and videos, and hands over to the shared AutoUploadTask when rows are pending and the limits
 * allow. The manager is that task's listener, so each callback updates AutoUploadEntity and then
 * reaches every registered AutoUploadManagerListener. The volatile flags are shared between
 * outside callers and the executor thread. A run ends in runDone, either right after scanning or
 * through uploadTaskDone, and that clears mRunning so the next startUpload can begin.
 */
package com.nornevik.lib.uploadtask.auto;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.AutoUploadMapping;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera backup: a run reads the server's photo info, scans MediaStore images and videos into
 * AutoUploadTask rows (each with a mapping row, uploaded 1), then drives AutoUploadTask. An upload
 * that succeeds marks its mapping uploaded 2 and deletes its task row.
 */
public class AutoUploadManager implements AutoUploadListener {
    /**
     * Sent, limited to this app's package, once a run has passed its checks and starts scanning;
     * the second action is sent by runDone when that run finishes.
     */
    public static final String ACTION_BROADCAST_AUTOUPLOADTASK = "com.nornevik.broadcast.autouploadtask";
    public static final String ACTION_BROADCAST_UNAUTOUPLOADTASK = "com.nornevik.broadcast.unautouploadtask";

    /**
     * Values of mStatus, with 0 meaning idle; STATUS_SPACE_FULL is never stored in mStatus and
     * only comes out of getAutoUploadStatus.
     */
    public static final int STATUS_SCANNING = 1;
    public static final int STATUS_UPLOADING = 2;
    public static final int STATUS_SPACE_FULL = 3;

    private static final String TAG = "AutoUploadManager";

    private static AutoUploadManager mInstance;

    /**
     * A single thread, so queued runs execute one after another; the mRunning check in startUpload
     * keeps a second one from being queued at all.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Used as a concurrent set: iterating mListeners while another thread adds or removes a
     * listener does not throw, and adding the same listener twice keeps one entry.
     */
    private final ConcurrentHashMap<AutoUploadManagerListener, Object> mListenersMap = new ConcurrentHashMap<AutoUploadManagerListener, Object>();
    private final Set<AutoUploadManagerListener> mListeners = mListenersMap.keySet();
    private final Context mContext;

    /**
     * Read and written from different threads (outside callers, the executor thread and the task's
     * callbacks), hence volatile.
     */
    private volatile int mStatus;
    /**
     * True from startUpload until runDone or the early return in scanAndUpload.
     */
    private volatile boolean mRunning;
    /**
     * Polled once per media row in scanMedia and once more before uploading starts.
     */
    private volatile boolean mStop;
    /**
     * Set only when the run hands off to AutoUploadTask; stopUpload and onDestroy touch that task
     * only when it is set.
     */
    private volatile boolean mTaskStarted;

    private AutoUploadManager() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
    }

    /**
     * onDestroy clears mInstance under this same class lock, so the next call builds a fresh
     * manager with a new executor.
     */
    public static synchronized AutoUploadManager getInstance() {
        if (mInstance == null) {
            mInstance = new AutoUploadManager();
        }
        return mInstance;
    }

    public void addListener(AutoUploadManagerListener listener) {
        // Only the keys are ever read, through mListeners.
        mListenersMap.put(listener, this);
    }

    public void removeListener(AutoUploadManagerListener listener) {
        mListenersMap.remove(listener);
    }

    /** 1 scanning, 2 uploading, 3 server space full (kept until an upload succeeds), else 0. */
    public int getAutoUploadStatus() {
        // Space full is reported only while idle. For example, mStatus 2 with the space-full flag
        // set still returns 2.
        if (mStatus == 0 && getPref().getAutoBackupSettingInfo().getUserSpaceFull()) {
            return STATUS_SPACE_FULL;
        }
        return mStatus;
    }

    private static UserInfoPreference getPref() {
        return AppInitializer.getInstance().getUserInfoPreference();
    }

    /** A "back up now" (isBackupPhotoByHand) ignores the battery and network limits. */
    private boolean limitsAllow() {
        // For example, not by hand, with enough battery but an unsuitable network, gives false.
        return getPref().getAutoBackupSettingInfo().isBackupPhotoByHand()
                || (AutoBackupUtil.getInstance().electricIsEnough() && AutoBackupUtil.getInstance().netIsEnough());
    }

    /** Starts a run on the manager's thread unless one is going. */
    public synchronized void startUpload() {
        // The check and the set happen under the method lock, so two callers cannot both queue a
        // run. mStop is reset so that a stop from the last run does not end this one at once.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mStop = false;
        mExecutor.execute(new Runnable() {
            public void run() {
                scanAndUpload();
            }
        });
    }

    public void stopUpload() {
        // The flag ends scanning at the next row and keeps uploads from starting. If uploading has
        // already begun, the task itself is asked to stop.
        mStop = true;
        if (mTaskStarted) {
            AutoUploadTask.getInstance().stopUploadTask();
        }
    }

    public void onDestroy() {
        // Order matters: stop first, then detach from the task so its later callbacks no longer
        // reach this manager, then shutdownNow interrupts the executor thread.
        stopUpload();
        if (mTaskStarted) {
            AutoUploadTask.getInstance().removeListener(this);
            AutoUploadTask.getInstance().onDestroy();
        }
        mExecutor.shutdownNow();
        synchronized (AutoUploadManager.class) {
            mInstance = null;
        }
    }

    public void batteryChanged() {
        // Only ends a run in progress; it never starts one when the limits pass again.
        if (mRunning && !limitsAllow()) {
            stopUpload();
        }
    }

    /** Power connected or removed; NornevikReceiver sets the same flag after these calls. */
    public void batteryStart() {
        // Only sets the flag; it neither starts a run nor rechecks the limits.
        NorneVikApp.mIsBattery = true;
    }

    public void batteryEnd() {
        // Clearing the flag first lets batteryChanged see the new state and stop a running upload
        // when the limits now fail.
        NorneVikApp.mIsBattery = false;
        batteryChanged();
    }

    private void scanAndUpload() {
        UserInfoPreference pref = getPref();
        // This exit clears mRunning without a broadcast or listener calls.
        if (!pref.getUserInfo().isLogin() || !AutoBackupUtil.getInstance().isOpenAutoBackup()
                || !Common.isSDCardAvailable()) {
            mRunning = false;
            return;
        }
        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_AUTOUPLOADTASK).setPackage(mContext.getPackageName()));
        mStatus = STATUS_SCANNING;
        for (AutoUploadManagerListener listener : mListeners) {
            listener.mediaScanningStart();
        }
        AutoUploadEntity entity = AutoUploadEntity.getInstance();
        try {
            // Brings the upload folder, the reward and the hashes already on the server.
            NornevikClientHttpApi.getInstance().getPhotoInfo(pref.getUserInfo().getUid(), pref.getUserInfo().getSid());
        } catch (Exception e) {
            Log.error(TAG, "getPhotoInfo", e);
        }
        try {
            // Images are scanned before videos inside one try, so an exception during the image
            // scan also skips the video scan; rows saved before it stay.
            scanMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AutoUploadMapping.MIMETYPE_IMAGE);
            scanMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, AutoUploadMapping.MIMETYPE_VIDEO);
        } catch (Exception e) {
            Log.error(TAG, "scanMedia", e);
        }
        // Counts are refreshed after the scan so mediaScanningEnd reports the newly added pending
        // rows.
        entity.refreshCount(mContext);
        mStatus = 0;
        for (AutoUploadManagerListener listener : mListeners) {
            listener.mediaScanningEnd(entity);
        }
        // A run stops here when stopped, when nothing is pending or when the limits fail; runDone
        // still refreshes the counts and notifies.
        if (mStop || entity.getUnUploadNumber() == 0 || !limitsAllow()) {
            runDone();
            return;
        }
        mStatus = STATUS_UPLOADING;
        // Set before the task starts so that a stopUpload from another thread can already reach
        // the task.
        mTaskStarted = true;
        // The listener is registered before the start so that callbacks fired from the start are
        // not missed.
        AutoUploadTask.getInstance().addListener(this);
        AutoUploadTask.getInstance().startUploadTask();
    }

    /**
     * Adds a task and a mapping row (uploaded 1) for each media file not seen before, neither by
     * its media id nor by its hash (serverid, also sent to the server as the upload's hash).
     */
    private void scanMedia(Uri uri, int mimeType) {
        // The read order of the columns below (0 id, 1 path, 2 size, 3 date added) follows this
        // projection.
        Cursor c = mContext.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED},
                null, null, MediaStore.MediaColumns._ID + " asc");
        if (c == null) {
            return;
        }
        try {
            // The stop flag is checked per row, so a stop ends the scan after the current file and
            // keeps the rows already saved.
            while (!mStop && c.moveToNext()) {
                String path = c.getString(1);
                long size = c.getLong(2);
                String localId = String.valueOf(c.getLong(0));
                // Skips null paths, empty files and media ids already mapped for this mime type.
                // An image and a video that share id 42 are kept apart because the mime type is
                // part of the key.
                if (path == null || size <= 0 || NornevikContent.count(mContext, AutoUploadMapping.CONTENT_URI,
                        AutoUploadMapping.LOCALID + "=? and " + AutoUploadMapping.MIMETYPE + "=?",
                        new String[] {localId, String.valueOf(mimeType)}) > 0) {
                    continue;
                }
                // Hashes the text path:size, so moving a file or changing its size gives a new
                // key.
                String serverId = Common.computeFingerprint(path + ":" + size);
                if (AutoUploadMapping.checkServerKey(serverId)) {
                    // A hash hit leaves no mapping row, so the same file is checked again on every
                    // scan.
                    continue;
                }
                AutoUploadMapping mapping = new AutoUploadMapping();
                mapping.mLocalId = localId;
                mapping.mServerId = serverId;
                mapping.mUploaded = 1;
                mapping.mMimeType = mimeType;
                mapping.mFileSize = size;
                // The mapping is saved first because the task links to its mId.
                mapping.save(mContext);
                NornevikContent.AutoUploadTask task = new NornevikContent.AutoUploadTask();
                task.mServerId = serverId;
                task.mMimiType = mimeType;
                task.mFilePath = path;
                task.mMediaId = c.getLong(0);
                task.mFileName = new File(path).getName();
                task.mAutoUploadMapping = mapping.mId;
                // DATE_ADDED is in seconds; for example, 1500000000 becomes 1500000000000 ms.
                task.mImportTime = c.getLong(3) * 1000L;
                task.mFileSize = size;
                task.save(mContext);
            }
        } finally {
            // Closes the cursor even when an exception leaves the loop.
            c.close();
        }
    }

    /** Ends a run: a finished "back up now" is cleared, listeners and the receiver are told. */
    private void runDone() {
        AutoUploadEntity entity = AutoUploadEntity.getInstance();
        entity.refreshCount(mContext);
        // Clears the current task so screens show no upload in progress.
        entity.setCurrentUploadTask(null, 0);
        UserInfoPreference pref = getPref();
        // Only a run that emptied the queue clears the "back up now" flag, so a stopped manual run
        // still ignores the limits next time.
        if (entity.getUnUploadNumber() == 0 && pref.getAutoBackupSettingInfo().isBackupPhotoByHand()) {
            pref.getAutoBackupSettingInfo().setBackupPhotoByHand(false);
            pref.save();
        }
        mStatus = 0;
        for (AutoUploadManagerListener listener : mListeners) {
            listener.aotuUploadTaskDone(entity);
        }
        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNAUTOUPLOADTASK).setPackage(mContext.getPackageName()));
        // Cleared last, so startUpload cannot begin a new run before this run's notifications have
        // gone out.
        mRunning = false;
    }

    public void uploadTaskStarted() {
        mStatus = STATUS_UPLOADING;
        for (AutoUploadManagerListener listener : mListeners) {
            listener.autoUploadTaskStarted(AutoUploadEntity.getInstance());
        }
    }

    public void startConnecting(NornevikContent.AutoUploadTask task) {
        // Each new file starts at progress 0.
        AutoUploadEntity.getInstance().setCurrentUploadTask(task, 0);
    }

    public void uploadStarted(NornevikContent.AutoUploadTask task) {
        for (AutoUploadManagerListener listener : mListeners) {
            listener.autoUploadStarted(AutoUploadEntity.getInstance());
        }
    }

    public void uploadProgress(NornevikContent.AutoUploadTask task, long progress) {
        // The progress is stored before listeners are called, because they read it from the
        // entity.
        AutoUploadEntity.getInstance().setCurrentUploadTask(task, progress);
        for (AutoUploadManagerListener listener : mListeners) {
            listener.autoUploadProgress(AutoUploadEntity.getInstance());
        }
    }

    /** The bytes are sent; the task's result arrives with endConnecting. */
    public void uploadEnded(NornevikContent.AutoUploadTask task) {
    }

    /**
     * Success: mapping uploaded 2, task row deleted. Code 6 (file or task unusable) drops both
     * rows; 9 (server space) marks the user's space full; any other failure but a cancel (1) stops
     * the run, so one failing photo is not retried at once.
     */
    public void endConnecting(NornevikContent.AutoUploadTask task, UploadException result) {
        UserInfoPreference pref = getPref();
        // Success and code 6 share this branch because both end by deleting the task row.
        if (result == null || result.getCode() == 6) {
            if (result == null) {
                ContentValues values = new ContentValues();
                values.put(AutoUploadMapping.UPLOADED, 2);
                NornevikContent.update(mContext, AutoUploadMapping.CONTENT_URI, task.mAutoUploadMapping, values);
                // Any success clears the space-full flag, so getAutoUploadStatus stops reporting
                // 3.
                if (pref.getAutoBackupSettingInfo().getUserSpaceFull()) {
                    pref.getAutoBackupSettingInfo().setUserSpaceFull(false);
                    pref.save();
                }
            } else {
                // Once the mapping is gone, a later scan finds the media id unmapped and may add
                // the file again.
                NornevikContent.remove(mContext, AutoUploadMapping.CONTENT_URI, NornevikContent.RECORD_ID + "=?",
                        new String[] {String.valueOf(task.mAutoUploadMapping)});
            }
            NornevikContent.AutoUploadTask.deleteTask(task.mId, mContext);
        } else if (result.getCode() != 1) {
            if (result.getCode() == 9) {
                pref.getAutoBackupSettingInfo().setUserSpaceFull(true);
                pref.save();
            }
            // The task row is kept, so the file is still pending for the next run.
            AutoUploadTask.getInstance().stopUploadTask();
        }
        // Every result ends here: counts refreshed, the current task cleared and all listeners
        // told.
        AutoUploadEntity entity = AutoUploadEntity.getInstance();
        entity.refreshCount(mContext);
        entity.setCurrentUploadTask(null, 0);
        for (AutoUploadManagerListener listener : mListeners) {
            listener.autoUploadEnd(entity);
        }
    }

    public void uploadTaskDone() {
        // The task's finish goes through the same ending as a run with nothing to upload.
        runDone();
    }
}

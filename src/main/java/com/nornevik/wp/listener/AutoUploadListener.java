/*
 * Forwards each backup event from the upload manager to AutoUploadUtil.notifyAutoBackup, which
 * takes no event data, so each callback only decides whether to call it. Only the progress
 * callback is throttled, through mLastProgressTime. The upload-start callback resets that time, so
 * the first progress refresh for a file comes more than a second after it starts. One shared
 * instance is handed out through getInstance.
 */
package com.nornevik.wp.listener;

import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManagerListener;
import com.nornevik.wp.util.AutoUploadUtil;

/**
 * Keeps the camera-backup notification (id 11) in step with the backup run while it is registered
 * (between the autouploadtask and unautouploadtask broadcasts).
 */
public class AutoUploadListener implements AutoUploadManagerListener {
    /** Progress refreshes the notification at most this often. */
    private static final long PROGRESS_INTERVAL = 1000L;

    /**
     * Created lazily under the class lock by getInstance and never cleared.
     */
    private static AutoUploadListener mInstance;
    private long mLastProgressTime;

    public static synchronized AutoUploadListener getInstance() {
        if (mInstance == null) {
            mInstance = new AutoUploadListener();
        }
        return mInstance;
    }

    @Override
    public void mediaScanningStart() {
        AutoUploadUtil.notifyAutoBackup();
    }

    @Override
    public void mediaScanningEnd(AutoUploadEntity entity) {
        AutoUploadUtil.notifyAutoBackup();
    }

    @Override
    public void autoUploadTaskStarted(AutoUploadEntity entity) {
        AutoUploadUtil.notifyAutoBackup();
    }

    @Override
    public void autoUploadStarted(AutoUploadEntity entity) {
        mLastProgressTime = System.currentTimeMillis();
        AutoUploadUtil.notifyAutoBackup();
    }

    @Override
    public void autoUploadProgress(AutoUploadEntity entity) {
        long sNow = System.currentTimeMillis();
        // The test is strictly greater: with the last refresh at 5000 ms, a tick at 6000 is
        // skipped and a tick at 6001 refreshes.
        if (sNow - mLastProgressTime > PROGRESS_INTERVAL) {
            mLastProgressTime = sNow;
            AutoUploadUtil.notifyAutoBackup();
        }
    }

    @Override
    public void autoUploadEnd(AutoUploadEntity entity) {
        AutoUploadUtil.notifyAutoBackup();
    }

    @Override
    public void aotuUploadTaskDone(AutoUploadEntity entity) {
        AutoUploadUtil.notifyAutoBackup();
    }
}

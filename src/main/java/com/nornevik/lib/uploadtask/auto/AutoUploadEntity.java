package com.nornevik.lib.uploadtask.auto;

import android.content.Context;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.provider.NornevikContent;

/**
 * Camera-backup counts and the task now uploading, kept by AutoUploadManager and read by the status
 * screen and the notification. The counts come from the database when first used.
 */
public class AutoUploadEntity {
    private static AutoUploadEntity mInstance;

    private int mTotalUploadNumber;
    private int mUnUploadNumber;
    private long mCurrentUploadTaskProgress;
    private NornevikContent.AutoUploadTask mCurrentUploadTask;

    private AutoUploadEntity() {
        refreshCount(NorneVikApp.getInstance().getApplicationContext());
    }

    public static synchronized AutoUploadEntity getInstance() {
        if (mInstance == null) {
            mInstance = new AutoUploadEntity();
        }
        return mInstance;
    }

    /** Uploaded = mapping rows with uploaded 2; pending = rows in the task table. */
    void refreshCount(Context context) {
        mTotalUploadNumber = NornevikContent.count(context, NornevikContent.AutoUploadMapping.CONTENT_URI,
                NornevikContent.AutoUploadMapping.UPLOADED + "=?", new String[] {String.valueOf(2)});
        mUnUploadNumber = NornevikContent.count(context, NornevikContent.AutoUploadTask.CONTENT_URI, null, null);
    }

    void setCurrentUploadTask(NornevikContent.AutoUploadTask task, long progress) {
        mCurrentUploadTask = task;
        mCurrentUploadTaskProgress = progress;
    }

    public int getTatolUploadNumber() {
        return mTotalUploadNumber;
    }

    public int getUnUploadNumber() {
        return mUnUploadNumber;
    }

    public long getCurrentUploadTaskProgress() {
        return mCurrentUploadTaskProgress;
    }

    public NornevikContent.AutoUploadTask getCurrentUploadTask() {
        return mCurrentUploadTask;
    }
}

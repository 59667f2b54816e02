/*
 * Runs a single background worker that uploads stored auto-upload records one at a time and relays
 * connection, progress and end events to registered listeners. The constructor registers for
 * connectivity changes and starts a thread that takes Commands from a blocking queue and runs them
 * in order. Each command loads one task record, deletes records whose file path is empty or whose
 * file is missing or empty, uploads the file synchronously, then enqueues the next command. Wake
 * and Wi-Fi locks are held from the first upload of a batch until a command finds no task, loses
 * connectivity or sees a stop request. Stop flags set from other threads only take effect when the
 * worker reaches its next check.
 */
package com.nornevik.lib.uploadtask.auto;

import android.os.Process;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.uploadtask.NornevikUpload;
import com.nornevik.lib.uploadtask.NornevikUploadListener;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AutoUploadTask implements Runnable, ConnectionListener {
    /**
     * Only runnable is read by the worker loop.
     */
    class Command {
        public NornevikContent.AutoUploadTask task;

        public Runnable runnable;
    }

    /**
     * Forwards upload callbacks to the private notifiers; a null result means the transfer
     * finished, and a non-null result ends the connection with that error.
     */
    class MyNornevikUploadListener implements NornevikUploadListener {
        @Override
        public void nornevikUploadStarted(int totalSize) {
            uploadStarted(totalSize);
        }

        @Override
        public void nornevikUploadProgress(long size) {
            uploadProgress(size);
        }

        @Override
        public void nornevikUploadEnded(UploadException result, int errorFlag) {
            if (null == result) {
                uploadEnded();
            } else {
                endConnecting(result, errorFlag);
            }
        }
    }

    private static final String TAG = AutoUploadTask.class.getName();

    private static AutoUploadTask mInstance;

    /**
     * Values stored in mUploadStart for getUploadStart; a successful run moves 1, 2, 3 (repeated
     * per progress report), 4, then 6, while TASK_COMMIT is only passed as the flag to
     * endConnecting.
     */
    public static final int TASK_START_CONNECTION = 1;
    public static final int TASK_START_UPLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_UPLOAD = 4;
    public static final int TASK_COMMIT = 5;
    public static final int TASK_END_CONNECTION = 6;

    /**
     * Created with no capacity bound, so its capacity is Integer.MAX_VALUE.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
    private Command mcurrCommand;
    /**
     * True while the worker runs a command; startUploadTask combines it with mcurrTask and
     * muploadGoing to skip enqueuing during an active upload.
     */
    private boolean mBusy;
    private Thread mThread;

    private boolean muploadGoing = false;
    private NornevikContent.AutoUploadTask mcurrTask;
    /**
     * Listeners are the keys of a concurrent map, and mListeners is its live key view, so the
     * notifier loops can run while other threads add or remove listeners.
     */
    private ConcurrentHashMap<AutoUploadListener, Object> mListenersMap = new ConcurrentHashMap<AutoUploadListener, Object>();
    private Set<AutoUploadListener> mListeners = mListenersMap.keySet();

    private boolean mstopUpload;
    private long mPrgoress;
    private boolean mDestroy = false;
    private MyNornevikUploadListener mMyNornevikUploadListener = new MyNornevikUploadListener();
    private NornevikUpload mNornevikUpload;
    /**
     * Read once at construction and afterwards updated only by connectionStateChanged.
     */
    private boolean mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();

    /**
     * True from the first upload of a batch until the batch ends; it makes the locks be acquired
     * and released once per batch.
     */
    private boolean mStartUpload;

    private int mUploadStart;

    /**
     * Lazily creates the instance, which also starts the worker thread; after onDestroy clears
     * mInstance the next call builds a new worker.
     */
    public static synchronized AutoUploadTask getInstance() {
        if (null == mInstance) {
            mInstance = new AutoUploadTask();
        }
        return mInstance;
    }

    private AutoUploadTask() {
        ConnectionMonitor.registerConnectionMonitor(this);
        mThread = new Thread(this);
        mThread.start();
    }

    public void addListener(AutoUploadListener listener) {
        // only add the listener when it is not registered yet
        if (!isActiveListener(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(AutoUploadListener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(AutoUploadListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * Setting mDestroy before cancelling silences every notifier, so the running command clears
     * the task and releases the locks itself. The interrupt wakes take() in run, which ends the
     * loop.
     */
    public void onDestroy() {
        mstopUpload = true;
        mDestroy = true;
        stopUploadTask();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        mThread.interrupt();
        mThread = null;
        mInstance = null;
    }

    /**
     * Returns early only when a task exists, an upload is going and the worker is busy; otherwise
     * it clears the stop flag, and addTask still enqueues nothing while mcurrTask is set.
     */
    public void startUploadTask() {
        if ((null != mcurrTask && muploadGoing && mBusy)) return;
        mstopUpload = false;
        addTask();
    }

    /**
     * The flag is checked when the next command starts; cancel aborts only an upload that is in
     * progress.
     */
    public void stopUploadTask() {
        Log.info(TAG, "stopUploadTask");
        mstopUpload = true;
        if (null != mcurrTask && muploadGoing && null != mNornevikUpload) {
            mNornevikUpload.cancel();
        }
    }

    public boolean checkAutuUpload() {
        return mStartUpload;
    }

    @Override
    public void run() {
        // Uploads run at background priority so they do not compete with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!Thread.interrupted()) {
            try {
                // Blocks until a command arrives.
                mcurrCommand = mCommands.take();
            } catch (InterruptedException e) {
                break;
            }

            if (null != mcurrCommand && null != mcurrCommand.runnable) {
                mBusy = true;
                mcurrCommand.runnable.run();
                mcurrCommand.runnable = null;
                mcurrCommand = null;
                mBusy = false;
            }
        }
    }

    private void addTask() {
        // Each command ends by calling addTask, so commands chain one at a time; addTask only
        // enqueues and returns, so the chain does not grow the stack.
        if (null == mcurrTask) {
            Runnable sRunnable = new Runnable() {

                @Override
                public void run() {
                    // Runs on the worker thread.
                    mcurrTask = NornevikContent.AutoUploadTask
                            .loadOneRunningTask(NorneVikApp.getInstance().getApplicationContext());
                    // Ends the batch: for example, a connection drop sets mconnectionState false
                    // and mstopUpload true, so the next command lands here, releases the locks if
                    // a batch was active and notifies listeners.
                    if (null == mcurrTask || !mconnectionState || mstopUpload) {
                        mcurrTask = null;
                        if (mStartUpload) {
                            mStartUpload = false;
                            AppInitializer.getInstance().releaseWakeLock();
                            AppInitializer.getInstance().releaseWiFiLock();
                        }
                        uploadTaskDone();
                    } else {
                        // A record without a file path is deleted and the chain moves to the next
                        // record.
                        if (null == mcurrTask.mFilePath || mcurrTask.mFilePath.length() == 0) {
                            NornevikContent.AutoUploadTask.deleteTask(mcurrTask.mId,
                                    NorneVikApp.getInstance().getApplicationContext());
                            mcurrTask = null;
                            addTask();
                            return;
                        }

                        File sFile = new File(mcurrTask.mFilePath);
                        // A missing or empty file is also deleted rather than uploaded.
                        if (!sFile.exists() || sFile.length() == 0) {
                            NornevikContent.AutoUploadTask.deleteTask(mcurrTask.mId,
                                    NorneVikApp.getInstance().getApplicationContext());
                            mcurrTask = null;
                            addTask();
                            return;
                        }

                        NornevikUpload.UploadTaskInfo sTask = new NornevikUpload.UploadTaskInfo();
                        sTask.fileName = sFile.getName();
                        // The upload info takes the directory and the file name separately.
                        sTask.filePath = sFile.getParent();
                        sTask.fileLength = sFile.length();
                        // A record with no server id is sent with an empty hash.
                        sTask.autoUploadHash = (null == mcurrTask.mServerId) ? "" : mcurrTask.mServerId;

                        String sServerPath = AppInitializer.getInstance().getUserInfoPreference()
                                .getAutoBackupSettingInfo().getAutoUploadDir();

                        // Makes sure the configured directory ends with a slash before the file
                        // name is joined to it.
                        if (!sServerPath.endsWith("/")) {
                            sServerPath += "/";
                        }

                        sTask.serverPath = Common.getFileFullPath(sServerPath, sTask.fileName);
                        // Only the first upload of a batch takes the locks and reports the batch
                        // start.
                        if (!mStartUpload) {
                            mStartUpload = true;
                            AppInitializer.getInstance().acquireWakeLock();
                            AppInitializer.getInstance().acquireWiFiLock();
                            uploadTaskStarted();
                        }

                        // Sets muploadGoing, which lets stopUploadTask and connectionStateChanged
                        // cancel this upload.
                        startConnecting();

                        mNornevikUpload = new NornevikUpload(sTask, mMyNornevikUploadListener);
                        mNornevikUpload.setUploadType(1);

                        // Both steps run synchronously on this thread; the commit end is reported
                        // only when both return true.
                        if (mNornevikUpload.uploadPre()) {
                            if (mNornevikUpload.uploading()) {
                                endConnecting(null, TASK_COMMIT);
                            }
                        }

                        // After destroy, endConnecting returns without clearing mcurrTask, so the
                        // task and locks are cleared here.
                        if (mDestroy) {
                            mcurrTask = null;
                            if (mStartUpload) {
                                mStartUpload = false;
                                AppInitializer.getInstance().releaseWakeLock();
                                AppInitializer.getInstance().releaseWiFiLock();
                            }
                        }
                        // Enqueues the next command only if mcurrTask was cleared by endConnecting
                        // or above.
                        addTask();
                    }
                }
            };
            try {
                Command sCommand = new Command();
                sCommand.runnable = sRunnable;
                sCommand.task = mcurrTask;
                mCommands.add(sCommand);
            } catch (IllegalStateException e) {
            }
        }
    }

    public NornevikContent.AutoUploadTask getCurrentTask() {
        return mcurrTask;
    }

    public long getProgress() {
        return mPrgoress;
    }

    public int getUploadStart() {
        return mUploadStart;
    }

    /**
     * Each notifier returns early when there is no task or the instance is destroyed.
     */
    private void startConnecting() {
        if (null == mcurrTask || mDestroy) {
            return;
        }

        muploadGoing = true;
        Log.info(TAG, "startConnecting mcurrTask=" + mcurrTask.mFilePath);
        for (AutoUploadListener listener : mListeners) {
            listener.startConnecting(mcurrTask);
        }

        mUploadStart = TASK_START_CONNECTION;
    }

    private void uploadStarted(long totalSize) {
        if (null == mcurrTask || mDestroy) {
            return;
        }

        Log.info(TAG, "uploadStarted totalSize=" + totalSize);
        for (AutoUploadListener listener : mListeners) {
            listener.uploadStarted(mcurrTask);
        }
        mUploadStart = TASK_START_UPLOAD;
    }

    private void uploadProgress(long size) {
        if (null == mcurrTask || mDestroy) {
            return;
        }

        Log.info(TAG, "uploadProgress mPrgoress=" + mPrgoress + " size=" + size);
        // Keeps progress from going back: reports of 100 then 80 leave mPrgoress at 100, and
        // listeners get 100 both times.
        if (mPrgoress < size) {
            mPrgoress = size;
        }

        for (AutoUploadListener listener : mListeners) {
            listener.uploadProgress(mcurrTask, mPrgoress);
        }
        mUploadStart = TASK_PROGRESS;
    }

    private void uploadEnded() {
        if (null == mcurrTask || mDestroy) {
            return;
        }

        Log.info(TAG, "uploadEnded");
        for (AutoUploadListener listener : mListeners) {
            listener.uploadEnded(mcurrTask);
        }
        mUploadStart = TASK_END_UPLOAD;
    }

    /**
     * Clearing mcurrTask and progress lets the command's closing addTask enqueue the next record;
     * errorFlag is not used here.
     */
    private void endConnecting(UploadException result, int errorFlag) {
        if (null == mcurrTask || mDestroy) {
            return;
        }

        muploadGoing = false;
        Log.info(TAG, "endConnecting  result=" + (null == result));
        for (AutoUploadListener listener : mListeners) {
            listener.endConnecting(mcurrTask, result);
        }
        mcurrTask = null;
        mPrgoress = 0;
        mUploadStart = TASK_END_CONNECTION;

        if (null != result) {
            // A new exception is logged so the log holds a stack trace for the failure.
            Log.error(TAG, "endConnecting", new Exception());
        }
    }

    private void uploadTaskDone() {
        if (mDestroy) {
            return;
        }

        Log.info(TAG, "uploadTaskDone");
        for (AutoUploadListener listener : mListeners) {
            listener.uploadTaskDone();
        }
    }

    private void uploadTaskStarted() {
        if (mDestroy) {
            return;
        }

        Log.info(TAG, "uploadTaskStarted");
        for (AutoUploadListener listener : mListeners) {
            listener.uploadTaskStarted();
        }
    }

    @Override
    public void connectionStateChanged(int newState) {
        // Any state other than -1 counts as connected. Reconnecting does not restart uploads, so
        // startUploadTask has to be called again.
        mconnectionState = (newState != -1);
        if (!mconnectionState) {
            mstopUpload = true;
            if (muploadGoing && null != mNornevikUpload) {
                mNornevikUpload.cancel();
            }
        }
    }

}

/*
 * Feeds upload tasks to a single worker thread through a blocking queue of Command objects. Each
 * queued loader reads one pending row and marks it running. It takes the wake and Wi-Fi locks and
 * then runs NornevikUpload's prepare and upload steps. On success it stores state 5, notifies the
 * commit, ends the task and queues the next loader through addTask, so tasks run in a chain.
 * TaskUploadListener turns upload callbacks into listener phases and records the last phase in
 * mUploadStart. Caller threads share the current task, the flags and the counters with the worker,
 * and can cancel the running upload through applicationExit, stopCurrentTask or a lost connection.
 * startUploadTask begins a run, and onDestroy ends the worker and waits for it.
 */
package com.nornevik.lib.uploadtask;

import android.content.Context;
import android.os.Process;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.receiver.ConnectionMonitor;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide singleton that uploads queued upload tasks (ttype 1) one at a time on its own worker
 * thread through NornevikUpload, and reports each phase to the registered listeners.
 */
public class UploadTask implements Runnable, ConnectionListener {
    /**
     * Phase codes, in the order one task passes through them. The last phase reached is kept in
     * mUploadStart.
     */
    public static final int TASK_START_CONNECTION = 1;
    public static final int TASK_START_UPLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_UPLOAD = 4;
    public static final int TASK_COMMIT = 5;
    public static final int TASK_END_CONNECTION = 6;

    private static final String TAG = "UploadTask";

    private static UploadTask mInstance = null;

    /**
     * Commands are taken in FIFO order by the single worker, so loaders never run at the same
     * time.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();

    private Thread mThread;

    private boolean mdestroy;
    /**
     * Starts true, so no loader uploads anything until startUploadTask clears it.
     */
    private boolean mstopTask = true;
    /**
     * True from startConnecting until endConnecting. The cancel paths only act while it is set.
     */
    private boolean muploadGoing = false;
    /**
     * Result of the most recent endConnecting, handed to uploadTaskDone.
     */
    private boolean mSuccess;
    private boolean mApplicationExit;
    /**
     * Records whether the wake and Wi-Fi locks are held, so each acquire is matched by one
     * release.
     */
    private boolean mstartUpload;
    /**
     * Seeded from the network status and updated by connectionStateChanged. Each loader checks it
     * before starting a task.
     */
    private boolean mconnectionState;
    /**
     * True only while the worker is running a command. Network toasts depend on it.
     */
    private boolean mBusy;

    /**
     * Number of tasks in the current run. startUploadTask sets it and stopCurrentTask lowers it.
     */
    private int mtotalTask;
    /**
     * Number of tasks marked running. updateTaskDB(0) raises it, other states lower it, and it is
     * never taken below zero.
     */
    private int mprogressTask;
    /**
     * Last phase code reached, exposed through getUploadStart.
     */
    private int mUploadStart;

    /**
     * Byte position from the last progress callback, set back to 0 when each task starts
     * connecting.
     */
    private long mPrgoress;

    /**
     * The map serves as a concurrent set. The value is unused, and iterating the keySet view
     * tolerates adds and removes made during callbacks.
     */
    private ConcurrentHashMap<UploadTasklistener, Object> mListenersMap = new ConcurrentHashMap<UploadTasklistener, Object>();
    private Set<UploadTasklistener> mListeners = mListenersMap.keySet();

    private Task mcurrTask;
    private NornevikUpload mNornevikUpload;
    private Context mContext;
    /**
     * A single callback object is reused for every NornevikUpload created.
     */
    private TaskUploadListener mTaskUploadListener = new TaskUploadListener();

    private UploadTask() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
        // Registered before the thread starts, so connection changes are tracked from
        // construction.
        ConnectionMonitor.registerConnectionMonitor(this);
        mThread = new Thread(this);
        mThread.start();
    }

    public static synchronized UploadTask getInstance() {
        if (mInstance == null) {
            mInstance = new UploadTask();
        }
        return mInstance;
    }

    public void addListener(UploadTasklistener listener) {
        mListenersMap.put(listener, this);
    }

    public void removeListener(UploadTasklistener listener) {
        mListenersMap.remove(listener);
    }

    public void onDestroy() {
        // Stops the queue and cancels the running upload first. mdestroy is set before the
        // interrupt so the loop exits once take() is interrupted.
        applicationExit();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        resetTask();
        mdestroy = true;
        mThread.interrupt();
        try {
            // the worker stores its last state before the caller marks the unfinished rows paused
            mThread.join();
        } catch (InterruptedException e) {
        }
        mThread = null;
        // Cleared so the next getInstance builds a fresh worker.
        mInstance = null;
    }

    public void applicationExit() {
        stopUploadTask();
        mApplicationExit = true;
        // Only a task still in state 0 with its upload under way is cancelled.
        if (mcurrTask != null && muploadGoing && mcurrTask.state == 0 && mNornevikUpload != null) {
            mNornevikUpload.cancel();
        }
    }

    public void stopUploadTask() {
        mstopTask = true;
    }

    /**
     * Counts the waiting upload rows (tstate below 3, ttype 1) into the total, clears the stop
     * flags and queues the loader. A paused current task is ended first so the next one can load.
     */
    public void startUploadTask() {
        // A paused current task is ended with code 1, which clears mcurrTask so addTask can queue
        // a loader.
        if (mcurrTask != null && mcurrTask.state == 3) {
            endConnecting(new UploadException(1));
        }
        // A running row (tstate 0) is counted both by this query and by mprogressTask, which is
        // why one is taken off below. For example, 5 waiting rows, mprogressTask 1 and a current
        // task give 5 + 1 - 1 = 5.
        mtotalTask = NornevikContent.count(mContext, Task.CONTENT_URI, "tstate < ? and ttype = ?",
                new String[] {String.valueOf(3), String.valueOf(1)});
        if (mprogressTask > 0) {
            mtotalTask = mtotalTask + mprogressTask;
        }
        if (mcurrTask != null && mtotalTask > 0) {
            mtotalTask--;
        }
        mstopTask = false;
        mApplicationExit = false;
        // Does nothing while a task is current, so an upload in progress simply carries on.
        addTask();
        refreshUI();
    }

    /** Cancels the upload when task is the one running; the worker then stores the given state. */
    private boolean stopCurrentTask(Task task, int state) {
        // Matches by row id, and only while that task is running.
        if (mcurrTask != null && muploadGoing && mcurrTask.state == 0 && task != null
                && task.mId == mcurrTask.mId) {
            if (mNornevikUpload != null) {
                mNornevikUpload.cancel();
            }
            if (mprogressTask > 0) {
                mprogressTask--;
            }
            mtotalTask--;
            // Set in memory before the worker's callback stores it. updateTaskDB(3) then sees 3
            // and leaves the counter alone.
            mcurrTask.state = state;
            return true;
        }
        return false;
    }

    public boolean pauseUploadTask(Task task) {
        return stopCurrentTask(task, 3);
    }

    public void run() {
        // Lowers the worker's priority so uploads yield to foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!mdestroy) {
            Command command;
            try {
                command = mCommands.take();
            } catch (InterruptedException e) {
                // The interrupt from onDestroy lands here, and the loop condition then sees
                // mdestroy.
                continue;
            }
            if (command.runnable != null) {
                // Spans the whole command, which covers the entire upload of one task.
                mBusy = true;
                command.runnable.run();
                mBusy = false;
            }
        }
    }

    /**
     * Queues a loader only when no task is current. Each loader ends with addTask(), so tasks chain
     * until none is left, the network is down or the queue is stopped.
     */
    private void addTask() {
        if (mcurrTask == null) {
            Command command = new Command();
            command.runnable = new Runnable() {
                public void run() {
                    // Upload rows are type 1. The row found is made current before the stop checks
                    // run.
                    Task task = Task.loadOneRunningTask(mContext, 1);
                    mcurrTask = task;
                    // Ends the chain when there is no pending row, no network or a stop request.
                    if (task == null || !mconnectionState || mstopTask) {
                        mcurrTask = null;
                        if (mstartUpload) {
                            mstartUpload = false;
                            AppInitializer.getInstance().releaseWakeLock();
                            AppInitializer.getInstance().releaseWiFiLock();
                        }
                        // Listeners get the counters before resetTask zeroes them.
                        uploadTaskDone();
                        resetTask();
                        return;
                    }
                    // Marks the row running and raises mprogressTask.
                    updateTaskDB(0);
                    if (!mstartUpload) {
                        mstartUpload = true;
                        AppInitializer.getInstance().acquireWakeLock();
                        AppInitializer.getInstance().acquireWiFiLock();
                    }
                    // Runs before the upload object exists, so listeners hear of the task before
                    // any byte is sent.
                    startConnecting();
                    NornevikUpload.UploadTaskInfo info = new NornevikUpload.UploadTaskInfo();
                    info.fileName = task.fileName;
                    info.filePath = task.filePath;
                    info.fileLength = task.fileLength;
                    info.serverPath = task.serverPath;
                    mNornevikUpload = new NornevikUpload(info, mTaskUploadListener);
                    // uploading() runs only if uploadPre() succeeded. When either step fails, the
                    // commit steps are skipped, and addTask queues the next loader only if
                    // mcurrTask has already been cleared.
                    if (mNornevikUpload.uploadPre() && mNornevikUpload.uploading()) {
                        // Stores state 5, notifies the commit, then ends the task with a null
                        // result, which counts as success.
                        updateTaskDB(5);
                        uploadCommit();
                        endConnecting(null);
                    }
                    // Chains to the next pending row.
                    addTask();
                }
            };
            mCommands.add(command);
        }
    }

    /** Stores the state of the current task and keeps mprogressTask in step, as DownloadTask does. */
    private void updateTaskDB(int state) {
        // Works on mcurrTask, so callers must store the state before endConnecting clears it.
        Task task = mcurrTask;
        if (task == null) {
            return;
        }
        switch (state) {
            case 0:
                task.state = state;
                // Each task that starts running adds one to the counter.
                mprogressTask++;
                break;
            // A cancel stores WAIT over a running task; only a task paused through
            // pauseUploadTask keeps 3, and its counter was already decremented.
            case 3:
                if (task.state == 0) {
                    task.state = 1;
                }
                if (task.state != 3 && mprogressTask > 0) {
                    mprogressTask--;
                }
                break;
            // State 5 is stored without changing mprogressTask.
            case 5:
                task.state = state;
                break;
            // Any other state, such as 4 from a failed upload, is stored and lowers the counter,
            // with a floor of zero.
            default:
                task.state = state;
                if (mprogressTask > 0) {
                    mprogressTask--;
                }
                break;
        }
        // Writes the whole row back through the content resolver.
        mContext.getContentResolver().update(task.getUri(), task.toContentValues(), null, null);
    }

    private void resetTask() {
        // Zeroes both counters so the next startUploadTask counts from scratch.
        mtotalTask = 0;
        mprogressTask = 0;
    }

    /** Turns NornevikUpload callbacks into task phases; a failure stores state 3 or 4 first. */
    class TaskUploadListener implements NornevikUploadListener {
        public void nornevikUploadStarted(int totalSize) {
            // The int size is widened to long for the listeners.
            uploadStarted(totalSize);
        }

        public void nornevikUploadProgress(long size) {
            uploadProgress(size);
        }

        public void nornevikUploadEnded(UploadException error, int state) {
            // On success only uploadEnded is sent. The commit and endConnecting come from the
            // loader.
            if (error == null) {
                uploadEnded();
                return;
            }
            // Without login, upload address or SD card no later task can succeed either.
            if (error.getCode() == 2 || error.getCode() == 7) {
                // Sets mstopTask, so the next loader finds it and finishes the run.
                stopUploadTask();
            }
            // Stores the state before endConnecting clears the current task that updateTaskDB
            // reads.
            updateTaskDB(state);
            endConnecting(error);
        }
    }

    public Task getCurrentTask() {
        return mcurrTask;
    }

    /** The number of tasks in this run, not bytes. */
    public int getTotalSize() {
        return mtotalTask;
    }

    public long getProgress() {
        return mPrgoress;
    }

    public int getProgressTask() {
        return mprogressTask;
    }

    public int getUploadStart() {
        return mUploadStart;
    }

    private void startConnecting() {
        // Each notifier is silent when there is no task or after applicationExit.
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        muploadGoing = true;
        mPrgoress = 0;
        Log.info(TAG, "startConnecting " + mcurrTask.fileName + " " + mprogressTask + "/" + mtotalTask);
        for (UploadTasklistener listener : mListeners) {
            listener.startConnecting(mcurrTask, mtotalTask, mprogressTask);
        }
        // The phase is recorded after the listeners have been told.
        mUploadStart = TASK_START_CONNECTION;
    }

    private void uploadStarted(long totalSize) {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        for (UploadTasklistener listener : mListeners) {
            listener.uploadStarted(mcurrTask, mtotalTask, mprogressTask, totalSize);
        }
        mUploadStart = TASK_START_UPLOAD;
    }

    private void uploadProgress(long size) {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        // Kept so getProgress can report the latest position between callbacks.
        mPrgoress = size;
        for (UploadTasklistener listener : mListeners) {
            listener.uploadProgress(mcurrTask, mtotalTask, mprogressTask, size);
        }
        mUploadStart = TASK_PROGRESS;
    }

    private void uploadEnded() {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        for (UploadTasklistener listener : mListeners) {
            listener.uploadEnded(mcurrTask, mtotalTask, mprogressTask);
        }
        mUploadStart = TASK_END_UPLOAD;
    }

    private void uploadCommit() {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        for (UploadTasklistener listener : mListeners) {
            listener.uploadCommit(mcurrTask, mtotalTask, mprogressTask);
        }
        mUploadStart = TASK_COMMIT;
    }

    /** Clears the current task so addTask() can load the next; after applicationExit() it tells no listener. */
    private void endConnecting(UploadException result) {
        // Returns at once when no task is current.
        if (mcurrTask == null) {
            return;
        }
        if (mApplicationExit) {
            // Clears the task and the upload without notifying anyone. The locks are released here
            // because no later loader will run.
            muploadGoing = false;
            mNornevikUpload = null;
            mcurrTask = null;
            // onDestroy stops the worker before another loader could release the locks
            if (mstartUpload) {
                mstartUpload = false;
                AppInitializer.getInstance().releaseWakeLock();
                AppInitializer.getInstance().releaseWiFiLock();
            }
            return;
        }
        muploadGoing = false;
        // A null result means success, and this flag is reported later by uploadTaskDone.
        mSuccess = result == null;
        Log.info(TAG, "endConnecting result=" + (result == null ? "ok" : String.valueOf(result.getCode())));
        for (UploadTasklistener listener : mListeners) {
            listener.endConnecting(mcurrTask, mtotalTask, mprogressTask, result);
        }
        // Clearing mcurrTask is what lets the chained addTask queue a loader.
        mNornevikUpload = null;
        mcurrTask = null;
        mUploadStart = TASK_END_CONNECTION;
    }

    private void refreshUI() {
        // Skipped after applicationExit, like the other notifiers.
        if (!mApplicationExit) {
            for (UploadTasklistener listener : mListeners) {
                listener.refreshUI();
            }
        }
    }

    private void uploadTaskDone() {
        // After applicationExit no listener is told that the run ended.
        if (mApplicationExit) {
            return;
        }
        Log.info(TAG, "uploadTaskDone total=" + mtotalTask + " progress=" + mprogressTask);
        for (UploadTasklistener listener : mListeners) {
            listener.uploadTaskDone(mtotalTask, mprogressTask, mSuccess);
        }
    }

    /**
     * Holds one runnable for the worker. A null runnable is taken and skipped.
     */
    class Command {
        public Runnable runnable;
    }

    /** -1 means offline: the running upload is cancelled and the queue stops at the next task. */
    public void connectionStateChanged(int state) {
        // Any state other than -1 counts as connected.
        mconnectionState = state != -1;
        if (mBusy) {
            // State 3 raises the 3G toast and state 2 the GPRS toast, and only while the worker is
            // busy.
            if (state == 3) {
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.net_connect_3g);
            } else if (state == 2) {
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.net_connect_gprs);
            }
        }
        // Only an upload that is actually under way is cancelled. The loader then stops at its
        // next network check.
        if (!mconnectionState && mcurrTask != null && muploadGoing && mNornevikUpload != null) {
            mNornevikUpload.cancel();
        }
    }
}

/*
 * Downloads favorite files one at a time on a single background thread that takes commands from a
 * blocking queue. startDownloadTask() queues one command, which loads a task from
 * Favorites.loadOneRunningTask(), downloads it through NornevikDownload and then queues its
 * successor. The chain repeats until no task is left, the connection drops or stopping is
 * requested. The first file of a chain takes the wake and Wi-Fi locks and fires
 * downloadTaskStarted; the chain's end releases them and fires downloadTaskDone. Download
 * callbacks update the row status and the task, progress and event fields read by the getters.
 */
package com.nornevik.lib.downloadtask.favorites;

import android.content.ContentValues;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.downloadtask.NornevikDownloadListener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent.Favorites;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class FavoritesDownloadTask implements Runnable, ConnectionListener {
    private static final String TAG = FavoritesDownloadTask.class.getSimpleName();
    private Thread mThread;
    private boolean mBusy;
    /**
     * Checked when the next task is loaded. Stop, destroy and connection loss set it, and only
     * startDownloadTask() clears it.
     */
    private boolean mstopDownload;
    private boolean mdownloadGoing;
    private Command mcurrCommand;
    private static FavoritesDownloadTask mInstance = null;
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
    private ConcurrentHashMap<FavoritesDownloadListener, Object> mListenersMap = new ConcurrentHashMap<FavoritesDownloadListener, Object>();
    private Set<FavoritesDownloadListener> mListeners = mListenersMap.keySet();
    private Favorites mcurrTask;
    /**
     * Highest progress reported for the current file; reset to 0 when that file ends.
     */
    private long mPrgoress;
    private NornevikDownload mNornevikDownload;
    private boolean mDestroy = false;
    private MyNornevikDownloadListener mMyNornevikDownloadListener = new MyNornevikDownloadListener();
    private UserInfoPreference mUserInfoPre;
    private boolean mconnectionState;
    /**
     * True while a chain holds the wake and Wi-Fi locks; whoever clears it also releases them.
     */
    private boolean mStartDownload;
    /**
     * Holds the TASK_* constant of the last download event.
     */
    private int mUploadStart;
    /**
     * True while a command chain is queued or running; guarded by this object's monitor in
     * startDownloadTask() and loadNextOrEndChain().
     */
    private boolean mChainQueued;

    public static final int TASK_START_DOWNLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_DOWNLOAD = 4;

    /**
     * Starts the worker thread and registers for connectivity changes; the initial connection
     * state comes from the current network status.
     */
    private FavoritesDownloadTask() {
        mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
        ConnectionMonitor.registerConnectionMonitor(this);
        mThread = new Thread(this);
        mThread.start();
    }

    public static synchronized FavoritesDownloadTask getInstance() {
        if (mInstance == null) {
            mInstance = new FavoritesDownloadTask();
        }
        return mInstance;
    }

    public void addListener(FavoritesDownloadListener listener) {
        if (!isActiveListener(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(FavoritesDownloadListener listener) {

        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(FavoritesDownloadListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * Interrupting the thread ends its take() wait and the run loop. Clearing mInstance lets
     * getInstance() build a fresh object with its own thread. The locks are released here only if
     * a chain still holds them.
     */
    public void onDestroy() {
        mstopDownload = true;
        mDestroy = true;
        stopDownloadTask();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        mThread.interrupt();
        mThread = null;
        mInstance = null;
        if (mStartDownload) {
            mStartDownload = false;
            AppInitializer.getInstance().releaseWakeLock();
            AppInitializer.getInstance().releaseWiFiLock();
        }
    }

    public void startDownloadTask() {
        // A new command chain is queued only after the previous one has ended.
        synchronized (this) {
            // Clearing the flag inside the lock lets a chain that is still running continue to the
            // next task instead of ending.
            mstopDownload = false;
            if (!mChainQueued) {
                mChainQueued = true;
                addTask();
            }
        }

    }

    /**
     * The chain ends only at the next task load. The current file is cancelled only when a
     * download is actually in progress.
     */
    public void stopDownloadTask() {
        Log.info(TAG, "stopUploadTask");
        mstopDownload = true;
        if (mcurrTask != null && mdownloadGoing && mNornevikDownload != null) {
            mNornevikDownload.cancel();
        }
    }

    public void cancelCurrentDownload(String nodeId) {
        if (mcurrTask != null && mdownloadGoing && mNornevikDownload != null) {
            if (mcurrTask != null && mcurrTask.nodeId.equals(nodeId))
                mNornevikDownload.cancel();
        }
    }

    /**
     * Matches dir and the folders below it: dir "/a" cancels a file under "/a/b" but not one under "/ab".
     */
    public void cancelCurrentDownloadByDir(String dir) {
        if (mcurrTask != null && mdownloadGoing && mNornevikDownload != null) {
            if (mcurrTask != null && (mcurrTask.parentPath + "/").startsWith(dir.endsWith("/") ? dir : dir + "/"))
                mNornevikDownload.cancel();
        }
    }

    public boolean checkDownload() {
        return mStartDownload;
    }

    /**
     * Runs queued commands one at a time, in queue order, at a lowered thread priority. An
     * interrupt, whether seen while waiting or between commands, ends the thread.
     */
    @Override
    public void run() {

        Runnable sRunnable;
        android.os.Process.setThreadPriority(10);
        while (!Thread.interrupted()) {
            try {
                mcurrCommand = mCommands.take();
            } catch (InterruptedException e) {
                break;
            }

            if (mcurrCommand != null && mcurrCommand.runnable != null) {
                mBusy = true;
                sRunnable = mcurrCommand.runnable;
                sRunnable.run();
                mcurrCommand.runnable = null;
                mcurrCommand = null;
                mBusy = false;
            }
        }
    }

    /**
     * Enqueues a command only when no task is current, so each command queues its successor only
     * after downloadEnded() has cleared mcurrTask.
     */
    private void addTask() {
        Runnable sRunnable;
        if (mcurrTask == null) {

            sRunnable = new Runnable() {

                @Override
                public void run() {
                    // Ends the chain by releasing the locks taken at its start and reporting done.
                    // mStartDownload is left false so the next chain acquires the locks again.
                    if (!loadNextOrEndChain()) {
                        mcurrTask = null;
                        if (mStartDownload) {
                            AppInitializer.getInstance().releaseWakeLock();
                            AppInitializer.getInstance().releaseWiFiLock();
                        }
                        downloadTaskDone();
                        mStartDownload = false;
                        return;
                    }
                    // A row with no parent path cannot be downloaded, so it is deleted and the
                    // chain moves straight to the next task.
                    if (mcurrTask.parentPath == null || mcurrTask.parentPath.length() == 0) {
                        Favorites.deleteTask(mcurrTask.mId, NorneVikApp.getInstance()
                                .getApplicationContext());
                        mcurrTask = null;
                        addTask();
                        return;
                    }
                    DownloadTaskInfo sTask = new DownloadTaskInfo();
                    sTask.fileName = mcurrTask.fileName;
                    sTask.filePath = mcurrTask.parentPath;
                    sTask.fileLength = mcurrTask.fileSize;
                    sTask.gcid = mcurrTask.gcid;
                    sTask.hostId = mcurrTask.hostId;
                    sTask.lastModifyDate = mcurrTask.dateTime;
                    // The parent path serves as both the local file path and the server path.
                    sTask.serverPath = mcurrTask.parentPath;

                    // Only the first file of a chain takes the locks and fires
                    // downloadTaskStarted. It also marks every row with status below 5, the value
                    // written on success, as status 2.
                    if (!mStartDownload) {
                        mStartDownload = true;
                        AppInitializer.getInstance().acquireWakeLock();
                        AppInitializer.getInstance().acquireWiFiLock();

                        downloadTaskStarted();
                        ContentValues sStatusValue = new ContentValues();
                        sStatusValue.put("status", Integer.valueOf(2));
                        NorneVikApp.getInstance()
                                .getApplicationContext()
                                .getContentResolver()
                                .update(Favorites.CONTENT_URI, sStatusValue,
                                        "status < 5", null);

                    }

                    mdownloadGoing = true;
                    mNornevikDownload = new NornevikDownload(sTask,
                            mMyNornevikDownloadListener);
                    // A true result from downloading() ends the task here as a success, because
                    // the listener forwards only failures.
                    boolean sPreDownload = mNornevikDownload.downloadPre();
                    if (sPreDownload) {
                        if (mNornevikDownload.downloading()) {
                            downloadEnded(null);
                        }
                    }

                    addTask();
                }

            };
            try {
                final Command command = new Command();
                command.runnable = sRunnable;
                command.task = mcurrTask;
                mCommands.add(command);
            } catch (IllegalStateException ex) {
            }
        }
    }

    /**
     * Synchronized with startDownloadTask(), so clearing mChainQueued cannot interleave with a new
     * start request. That request either sees the flag still set and is picked up here, or sees it
     * cleared and queues a new chain. Returns false when there is no task, no connection or a stop
     * request.
     */
    private synchronized boolean loadNextOrEndChain() {
        mcurrTask = Favorites.loadOneRunningTask();
        if (mcurrTask == null || !mconnectionState || mstopDownload) {
            mChainQueued = false;
            return false;
        }
        return true;
    }

    class Command {
        public Runnable runnable;
        public Favorites task;
    }

    public Favorites getCurrentTask() {
        return mcurrTask;
    }

    public long getProgress() {
        return mPrgoress;
    }

    public int getUploadStart() {
        return mUploadStart;
    }

    private void downloadStarted(long totalSize) {
        if (mcurrTask == null || mDestroy) {
            return;
        }
        mdownloadGoing = true;
        Log.info(TAG, "downloadStarted totalSize=" + totalSize);

        Favorites.updateFavoritesStatus(mcurrTask.mId, 1);

        for (FavoritesDownloadListener listener : mListeners) {
            listener.downloadStarted(mcurrTask, totalSize);
        }
        mUploadStart = TASK_START_DOWNLOAD;
    }

    private void downloadProgress(long progress) {
        if (mcurrTask == null || mDestroy) {
            return;
        }
        Log.info(TAG, "downloadProgress mPrgoress=" + mPrgoress
                + " size=" + progress);
        // Progress never moves backward within a file: reports of 100 then 80 both deliver 100 to
        // listeners.
        if (mPrgoress < progress) {
            mPrgoress = progress;
        }
        for (FavoritesDownloadListener listener : mListeners) {
            listener.downloadProgress(mcurrTask, mPrgoress);
        }
        mUploadStart = TASK_PROGRESS;
    }

    private void downloadEnded(DownloadException result) {

        if (mcurrTask == null || mDestroy) {
            return;
        }
        Log.info(TAG, "downloadEnded");
        final boolean success = (result == null);
        // A null result means success and stores 5; any exception stores 4. The current-task
        // fields are cleared afterwards so that addTask() can queue the next command.
        Favorites.updateFavoritesStatus(mcurrTask.mId, success ? 5 : 4);
        for (FavoritesDownloadListener listener : mListeners) {
            listener.downloadEnded(mcurrTask, result);
        }
        mdownloadGoing = false;
        mNornevikDownload = null;
        mcurrTask = null;
        mPrgoress = 0;
        mUploadStart = TASK_END_DOWNLOAD;

    }

    private void downloadTaskDone() {

        if (mDestroy) {
            return;
        }
        Log.info(TAG, "downloadTaskDone");
        for (FavoritesDownloadListener listener : mListeners) {
            listener.downloadTaskDone();
        }
    }

    private void downloadTaskStarted() {
        if (mDestroy) {
            return;
        }
        Log.info(TAG, "downloadTaskStarted");
        for (FavoritesDownloadListener listener : mListeners) {
            listener.downloadTaskStarted();
        }

    }

    /**
     * Adapts NornevikDownload callbacks to this task. A null end result is ignored because success
     * is handled after downloading() returns.
     */
    class MyNornevikDownloadListener implements NornevikDownloadListener {

        @Override
        public void nornevikDownloadStart(long totalSize) {
            downloadStarted(totalSize);
        }

        @Override
        public void nornevikDownloadProgress(long progress) {
            downloadProgress(progress);
        }

        @Override
        public void nornevikDownloadEnd(DownloadException result) {
            if (result != null) {
                downloadEnded(result);
            }
        }

    }

    @Override
    public void connectionStateChanged(int connectState) {
        // A value of -1 means disconnected and any other value means connected; losing the
        // connection stops the chain and cancels the running file. Regaining it does not restart
        // downloads, because only startDownloadTask() clears the stop flag.
        mconnectionState = connectState != -1;
        if (!mconnectionState) {

            mstopDownload = true;
            // Copied to a local so that a concurrent downloadEnded() nulling the field cannot
            // cause a NullPointerException between the check and cancel().
            final NornevikDownload sDownload = mNornevikDownload;
            if (mdownloadGoing && sDownload != null) {
                sDownload.cancel();
            }
        }
    }

}

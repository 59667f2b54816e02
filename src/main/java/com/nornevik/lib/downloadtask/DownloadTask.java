/*
 * Runs queued file downloads one after another on a single background worker thread and reports
 * each phase to registered listeners. startDownloadTask counts pending rows and queues a command.
 * The worker runs it: it loads one task from the content provider, checks login, storage and
 * resume state, streams the file over HTTP into a ".kb" temporary file, and renames that file when
 * it is complete. The command then queues the next one, until no task loads or the batch is
 * stopped. Flags shared with caller threads (stop, exit, connection, pause and LAN cancel) are
 * polled through iscancel between steps so a running transfer can end early. getInstance creates
 * the worker; onDestroy tears it down and clears the singleton.
 */
package com.nornevik.lib.downloadtask;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.download.lansync.SearchFileManager;
import com.nornevik.lib.download.lansync.SearchListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.ResumeException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.StatisticesLog;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runnable supplies the worker loop, ConnectionListener receives network changes, and
 * SearchListener receives LAN search events that can cancel a LAN transfer.
 */
public class DownloadTask implements Runnable, ConnectionListener, SearchListener {
    /**
     * Phase constants that are stored in mDownloadStart as each listener callback fires and are
     * returned by getDownloadStart.
     */
    public static final int TASK_START_CONNECTION = 1;
    public static final int TASK_START_DOWNLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_DOWNLOAD = 4;
    public static final int TASK_END_CONNECTION = 5;

    /**
     * DOWNLOADTASK is broadcast when the first task of a batch loads. UNDOWNLOADTASK is broadcast
     * when no further task loads, and again in onDestroy.
     */
    public static final String ACTION_BROADCAST_DOWNLOADTASK = "com.nornevik.broadcast.downloadtask";
    public static final String ACTION_BROADCAST_UNDOWNLOADTASK = "com.nornevik.broadcast.undownloadtask";

    private final static String TAG = "DownloadTask";

    private static DownloadTask mInstance = null;

    /**
     * Only run() takes from this queue, so commands execute strictly one at a time on mThread.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();

    private Thread mThread;

    /**
     * These flags are written from caller threads (pause, exit, connection and search callbacks)
     * and read by the worker while it downloads.
     */
    private boolean mdestroy;
    /**
     * Starts true, so a command queued before startDownloadTask clears it ends the batch at once.
     */
    private boolean mstopTask = true;
    private boolean mdownloadGoing = false;
    private boolean mresume = false;
    private boolean mSuccess;
    private boolean isLanDownload;
    private boolean mcancelLanDownload;
    private boolean mApplicationExit;

    private String mdownloadUrl;

    /**
     * mprogressTask rises when a task is marked state 0 and falls, never below zero, when it
     * leaves that state. mtotalTask comes from a database count in startDownloadTask. Both are
     * passed to every listener callback.
     */
    private int mtotalTask;
    private int mprogressTask;
    private int mDownloadStart;

    /**
     * Last byte count reported by the downloader through downloadProgress.
     */
    private long mPrgoress;

    /**
     * A key view of a concurrent map, so listeners can be added or removed while the worker
     * iterates over them, without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<DownloadTasklistener, Object> mListenersMap = new ConcurrentHashMap<DownloadTasklistener, Object>();
    private Set<DownloadTasklistener> mListeners = mListenersMap.keySet();

    private UserInfo mUserInfo;
    private Task mcurrTask;
    private HttpDownloader mHttpDownload;
    private Context mContext;
    private boolean mBusy;
    private boolean mstartDownload;
    private boolean mconnectionState;
    private boolean mFirstLanDownload = true;
    private TaskDownloadListener mTaskDownloadListener = new TaskDownloadListener();
    private Command mcurrCommand;
    private UserInfoPreference mUserInfoPreference;

    /**
     * Takes the current network state first, then registers for connection and search callbacks
     * and starts the worker. One thread is started per instance.
     */
    private DownloadTask() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
        ConnectionMonitor.registerConnectionMonitor(this);
        SearchFileManager.getInstance().regionSearchListener(this);
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Lazily creates the singleton. Because onDestroy resets mInstance, a later call builds a
     * fresh instance with a new worker thread.
     */
    public static synchronized DownloadTask getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadTask();
        }
        return mInstance;
    }

    /**
     * ConcurrentHashMap rejects null values, so the instance itself serves as a dummy value.
     * Adding the same listener twice keeps one entry.
     */
    public void addListener(DownloadTasklistener listener) {
        mListenersMap.put(listener, this);
    }

    public void removeListener(DownloadTasklistener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(DownloadTasklistener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * applicationExit runs first so that a running transfer is cancelled and later callbacks are
     * suppressed. mdestroy is set before the interrupt so that the woken take() in run() sees it
     * and the loop ends instead of blocking again.
     */
    public void onDestroy() {
        SearchFileManager.getInstance().notificationStopDowload(mContext);
        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNDOWNLOADTASK));
        applicationExit();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        resetTask();
        mdestroy = true;
        mThread.interrupt();
        mThread = null;
        SearchFileManager.getInstance().unregionSearchListener(this);
        mInstance = null;
    }

    /**
     * With mApplicationExit set, every notification and endConnecting return early, so mcurrTask
     * stays set for the command's own check after Downloading. The HTTP transfer is cancelled only
     * while it is under way and the task is in state 0.
     */
    public void applicationExit() {
        stopDownloadTask();
        mApplicationExit = true;
        if (mcurrTask != null) {
            if (mdownloadGoing && mcurrTask.state == 0) {
                if (mHttpDownload != null) {
                    mHttpDownload.cancel();
                }
            }
        }
    }

    public void stopDownloadTask() {
        mstopTask = true;
    }

    /**
     * A task left in state 3, the value pauseDownloadTask sets, is closed first with cancellation
     * code 1. Then rows with tstate below 3 and ttype 0 are counted. Example: 4 rows match,
     * mprogressTask is 1 and a task is current, so 4 + 1 − 1 = 4. The running row is both in the
     * count and in mprogressTask, so one is removed.
     */
    public void startDownloadTask() {
        if (mcurrTask != null && mcurrTask.state == 3) {
            endConnecting(new DownloadException(1));
        }
        StringBuffer selection = new StringBuffer();
        selection.append("tstate");
        selection.append(" < ?");
        selection.append(" and ");
        selection.append("ttype");
        selection.append(" = ?");
        String[] selectionArgs = {String.valueOf(3),
                String.valueOf(0)};
        mtotalTask = NornevikContent.count(mContext, Task.CONTENT_URI, selection.toString(),
                selectionArgs);
        if (mprogressTask > 0) {
            mtotalTask = mtotalTask + mprogressTask;
        }
        if (mcurrTask != null && mtotalTask > 0) {
            mtotalTask--;
        }
        mstopTask = false;
        mApplicationExit = false;
        selectionArgs = null;
        // addTask queues work only when no task is current, so calling this during a transfer just
        // recounts and refreshes.
        addTask();
        refreshUI();
    }

    /**
     * Acts only when the given task has the current task's id, a transfer is under way and the
     * state is 0. It cancels the HTTP transfer and sets the in-memory state. It writes nothing to
     * the database; the worker then sees state 3 through iscancel and stores it with
     * updateTaskDB(3).
     */
    private boolean stopCurrentTask(Task task, int state) {
        Task currTask = mcurrTask;
        if (currTask != null) {
            if (mdownloadGoing && currTask.state == 0 && task != null) {
                if (task.mId == currTask.mId) {
                    if (currTask.state == 0) {
                        if (mHttpDownload != null) {
                            mHttpDownload.cancel();
                        }
                        if (mprogressTask > 0) {
                            mprogressTask--;
                        }
                        mtotalTask--;
                        currTask.state = state;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean pauseDownloadTask(Task task) {
        return stopCurrentTask(task, 3);
    }

    /**
     * Polled by DownloadPre and Downloading between steps. It reports cancel when there is no
     * task, the app is exiting, the network is down, a LAN transfer was cancelled, or the task was
     * paused.
     */
    public boolean iscancel() {
        if (mcurrTask == null || mApplicationExit || !mconnectionState
                || (isLanDownload && mcancelLanDownload)) {
            return true;
        }
        if (mcurrTask.state == 3) {
            return true;
        }
        return false;
    }

    public boolean isStop() {
        return mstopTask;
    }

    /**
     * An interrupt from onDestroy only makes the loop recheck mdestroy. mBusy is true while a
     * command runs; connectionStateChanged uses it to decide whether to show a toast.
     */
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!mdestroy) {
            try {
                mcurrCommand = mCommands.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (mcurrCommand != null && mcurrCommand.runnable != null) {
                mBusy = true;
                mcurrCommand.runnable.run();
                mcurrCommand.runnable = null;
                mcurrCommand = null;
                mBusy = false;
            }
        }
    }

    /**
     * The command chains itself: after one task finishes, its last step calls addTask again, which
     * queues the next command. Tasks therefore run sequentially until none loads, the network is
     * down or the batch is stopped.
     */
    private void addTask() {
        if (mcurrTask == null) {
            Runnable sRunnable = new Runnable() {
                public void run() {
                    mcurrTask = Task.loadOneRunningTask(mContext, 0);
                    // End of batch: listeners get downloadTaskDone with the final counters, the
                    // counters reset, and the wake and Wi-Fi locks taken at batch start are
                    // released.
                    if (mcurrTask == null || !mconnectionState || mstopTask) {
                        mcurrTask = null;
                        mstartDownload = false;
                        downloadTaskDone();
                        resetTask();
                        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNDOWNLOADTASK));
                        AppInitializer.getInstance().releaseWakeLock();
                        AppInitializer.getInstance().releaseWiFiLock();
                        return;
                    }
                    // Sets state 0, increments mprogressTask and writes the row before any
                    // listener is told.
                    updateTaskDB(0);
                    // mstartDownload makes the broadcast and lock acquisition happen once per
                    // batch rather than once per task.
                    if (!mstartDownload) {
                        mstartDownload = true;
                        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_DOWNLOADTASK));
                        AppInitializer.getInstance().acquireWakeLock();
                        AppInitializer.getInstance().acquireWiFiLock();
                    }
                    mUserInfo = mUserInfoPreference.getUserInfo();
                    startConnecting();
                    // DownloadPre and Downloading each call endConnecting themselves on failure.
                    // Only a complete file leads here, where the row gets state 5 and
                    // endConnecting(null) sets mSuccess to true.
                    if (DownloadPre()) {
                        if (Downloading()) {
                            updateTaskDB(5);
                            endConnecting(null);
                        }
                    }
                    // endConnecting() clears mcurrTask on every finish except after
                    // applicationExit(). In that case the task is dropped and the locks are
                    // released here, so a later start can load tasks again.
                    if (mcurrTask != null) {
                        mcurrTask = null;
                        mstartDownload = false;
                        AppInitializer.getInstance().releaseWakeLock();
                        AppInitializer.getInstance().releaseWiFiLock();
                        return;
                    }
                    addTask();
                }
            };
            // LinkedBlockingQueue.add throws IllegalStateException only when the queue is full;
            // the command is then dropped.
            try {
                Command sCommand = new Command();
                sCommand.runnable = sRunnable;
                sCommand.task = mcurrTask;
                mCommands.add(sCommand);
            } catch (IllegalStateException e) {
                return;
            }
        }
    }

    /**
     * After adjusting state and counter, the whole row is written back through toContentValues.
     * Case 5 falls into default and leaves mprogressTask unchanged.
     */
    private void updateTaskDB(int state) {
        if (mcurrTask == null) {
            return;
        }
        switch (state) {
            case 0:
                mcurrTask.state = state;
                mprogressTask++;
                break;
            case 1:
                mcurrTask.state = state;
                if (mprogressTask > 0) {
                    mprogressTask--;
                }
                break;
            case 2:
                mcurrTask.state = state;
                if (mprogressTask > 0) {
                    mprogressTask--;
                }
                break;
            // A state of 0 is stored as 1, while a state already at 3 from stopCurrentTask is
            // kept. Example: a pause leaves state 3 with mprogressTask already decremented, so it
            // is not decremented again; a network drop stores 1 and decrements once here.
            case 3:
                if (mcurrTask.state == 0) {
                    mcurrTask.state = 1;
                }
                if (mcurrTask.state != 3) {
                    if (mprogressTask > 0) {
                        mprogressTask--;
                    }
                }
                break;
            case 4:
                mcurrTask.state = state;
                if (mprogressTask > 0) {
                    mprogressTask--;
                }
                break;
            case 5:
                mcurrTask.state = state;
            default:
                break;
        }
        mContext.getContentResolver().update(mcurrTask.getUri(), mcurrTask.toContentValues(), null,
                null);
    }

    /**
     * Checks run in this order: login, file path, SD card, free space, resume detection, cancel. A
     * missing login or missing SD card also stops the whole batch, so the chained addTask ends the
     * batch; the other failures fail only this task.
     */
    private boolean DownloadPre() {
        if (mUserInfo == null || mUserInfo.getloginName() == null || mUserInfo.getloginName().length() == 0) {
            stopDownloadTask();
            updateTaskDB(4);
            endConnecting(new DownloadException(2));
            return false;
        }
        if (mcurrTask != null) {
            if (mcurrTask.filePath == null || mcurrTask.filePath.length() == 0) {
                updateTaskDB(4);
                endConnecting(new DownloadException(5));
                return false;
            }
        } else {
            return false;
        }
        if (!Common.isSDCardAvailable()) {
            stopDownloadTask();
            updateTaskDB(4);
            endConnecting(new DownloadException(3));
            return false;
        }
        if (mcurrTask != null) {
            // Free space is compared with the full file length, even when part of the file is
            // already on disk.
            if (Common.getSDCardAvailableSpace() < mcurrTask.fileLength) {
                NorneVikApp.getInstance().getNornevikHandler()
                        .sendToastMsg(R.string.downloadfile_sdcard_no_more_space);
                updateTaskDB(4);
                endConnecting(new DownloadException(4));
                return false;
            }
        } else {
            return false;
        }
        mresume = false;
        if (mcurrTask != null) {
            // a partial ".kb" temp file is resumed instead of downloaded again
            File file = new File(Common.getFileFullPath(mcurrTask.filePath, mcurrTask.fileName
                    + ".kb"));
            // Resume only when the temporary file is partly filled. Example: fileLength 1000 and a
            // 400-byte ".kb" file resume at offset 400. A file that is empty, or at least 1000
            // bytes long, is rewritten from the start.
            if (file.exists() && file.length() < mcurrTask.fileLength && file.length() > 0) {
                mresume = true;
            }
        } else {
            return false;
        }
        if (iscancel()) {
            updateTaskDB(3);
            endConnecting(new DownloadException(1));
            return false;
        }
        return true;
    }

    /**
     * Only the UnknownHostException and generic Exception paths fall through to another pass.
     * Every other outcome, including the DownloadException branches that sleep, calls
     * endConnecting and returns false.
     */
    private boolean Downloading() {
        // network failures wait 30 seconds and retry, three attempts in all
        for (int i = 0; i < 3; i++) {
            if (mcurrTask == null) {
                return false;
            }
            String filePath = mcurrTask.filePath;
            Log.trace("DownloadTask",filePath);
            File filepath = new File(filePath);
            if (!filepath.exists()) {
                filepath.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                long Offset = 0;
                File file;
                if (mcurrTask != null) {
                    file = new File(Common.getFileFullPath(mcurrTask.filePath, mcurrTask.fileName
                            + ".kb"));
                } else {
                    return false;
                }
                // A resume appends to the temporary file; otherwise a new FileOutputStream
                // truncates it.
                if (file.exists() && mresume) {
                    Offset = file.length();
                    fos = new FileOutputStream(file, true);
                } else {
                    fos = new FileOutputStream(file);
                }
                fos.getChannel().tryLock();
                String url;
                if (mcurrTask != null) {
                    // Only serverPath is URL-encoded; gcid, uid and sid are appended as they are.
                    url = mUserInfo.getDownLoadUrl(mcurrTask.hostId) + "gcid=" + mcurrTask.gcid
                            + "&userid=" + mUserInfo.getUid() + "&sessionid="
                            + mUserInfo.getSid() + "&path=" + URLEncoder.encode(mcurrTask.serverPath);
                } else {
                    return false;
                }
                mdownloadUrl = url;
                isLanDownload = false;
                // The session id value is masked before the URL is logged.
                Log.debug(TAG,mdownloadUrl.replaceAll("sessionid=[^&]*", "sessionid=***"));
                if (iscancel()) {
                    updateTaskDB(3);
                    endConnecting(new DownloadException(1));
                    return false;
                }
                StatisticesLog.insertDownload(1);
                mHttpDownload = NornevikClientHttpApi.getInstance().downloadFile(mdownloadUrl,
                        mTaskDownloadListener);
                long sStratTime = System.currentTimeMillis();
                // resume continues from the existing byte count; download is called with -1L.
                if (mresume) {
                    mHttpDownload.resume(fos, Offset);
                } else {
                    mHttpDownload.download(fos, -1L);
                }
                if (iscancel()) {
                    updateTaskDB(3);
                    endConnecting(new DownloadException(1));
                    return false;
                }
                // Completion needs a nonzero length of at least fileLength. The rate uses whole
                // seconds: 5,000,000 bytes in 2,500 ms gives 5,000,000 / 2 = 2,500,000, and under
                // one second the length itself is logged. lastModifyDate is in seconds, hence the
                // factor of 1000. Renaming drops the ".kb" suffix.
                if (file.length() >= mcurrTask.fileLength && file.length() != 0) {
                    long sTime = System.currentTimeMillis() - sStratTime;
                    StatisticesLog.insertDownloadRate(sTime / 1000 > 0 ? file.length()
                            / (sTime / 1000) : file.length());
                    StatisticesLog.insertDownload(2);
                    file.setLastModified(mcurrTask.lastModifyDate * 1000L);
                    File dest = new File(mcurrTask.filePath
                            + "/" + mcurrTask.fileName);
                    file.renameTo(dest);
                    return true;
                }
                // An empty temporary file is deleted. A short, nonempty one is kept, so a later
                // run sees it in DownloadPre and resumes.
                if (file.length() == 0) {
                    file.delete();
                }
                Log.trace(TAG,
                        "downloading: file size is underflow!!!");
                updateTaskDB(4);
                endConnecting(new DownloadException(6));
                return false;
            } catch (FileNotFoundException e) {
                updateTaskDB(4);
                endConnecting(new DownloadException(5));
                Log.error(TAG,"Downloading", e);
                return false;
            } catch (DownloadException e) {
                Log.debug(TAG,"DownloadException");
                // Code 8 carries an HTTP-level code. The listed codes record state 2; 10301–10304
                // first trigger autoLogin. The 30-second sleep comes after endConnecting, so it
                // delays the next queued task rather than retrying this one. Other codes record
                // state 4.
                if (e.getCode() == 8) {
                    StatisticesLog.insertDownload(3);
                    int errorCode = e.getHttpCode();
                    if (errorCode == 10732
                            || errorCode == 10733) {
                        updateTaskDB(2);
                        endConnecting(e);
                        try {
                            Thread.sleep(30000);
                        } catch (Exception ee) {
                        }
                    } else if (errorCode >= 10301
                            && errorCode <= 10304) {
                        Common.autoLogin();
                        updateTaskDB(2);
                        endConnecting(e);
                        try {
                            Thread.sleep(30000);
                        } catch (Exception ee) {
                        }
                    } else if (errorCode == 404) {
                        updateTaskDB(2);
                        endConnecting(e);
                        try {
                            Thread.sleep(30000);
                        } catch (Exception ee) {
                        }
                    } else {
                        updateTaskDB(4);
                        endConnecting(e);
                    }
                } else if (e.getCode() == 9) {
                    // The message text only selects which statistic is logged. The cancel check
                    // comes first, so a transfer that failed because of a pause or disconnect is
                    // handled as a cancel.
                    if (e.getMessage() != null && e.getMessage().contains("timed out")) {
                        StatisticesLog.insertDownload(4);
                    } else {
                        StatisticesLog.insertDownload(3);
                    }
                    if (iscancel()) {
                        updateTaskDB(3);
                        endConnecting(new DownloadException(1));
                        return false;
                    }
                    updateTaskDB(1);
                    endConnecting(e);
                    try {
                        Thread.sleep(30000);
                    } catch (Exception ee) {
                    }
                } else if (e.getCode() == 1) {
                    updateTaskDB(3);
                    endConnecting(e);
                } else {
                    updateTaskDB(4);
                    endConnecting(e);
                }
                Log.error(TAG,"Downloading", e);
                return false;
            } catch (UnknownHostException e) {
                StatisticesLog.insertDownload(3);
                if (iscancel()) {
                    updateTaskDB(3);
                    endConnecting(new DownloadException(1));
                    return false;
                }
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e1) {
                }
            } catch (IOException e) {
                updateTaskDB(4);
                endConnecting(new DownloadException(7));
                Log.error(TAG,"Downloading", e);
                return false;
            } catch (ResumeException e) {
                updateTaskDB(4);
                endConnecting(new DownloadException(6));
                Log.error(TAG,"Downloading", e);
                return false;
            } catch (Exception e) {
                Log.error(TAG,"Exception", e);
                if (iscancel()) {
                    updateTaskDB(3);
                    endConnecting(new DownloadException(1));
                    return false;
                }
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e1) {
                }
            } finally {
                // Closed on every pass, retries included. Each attempt reopens the file and
                // appends to it when mresume is set.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Reached only after three passes that ended in the retry paths.
        updateTaskDB(4);
        endConnecting(new DownloadException(6));
        return false;
    }

    private void resetTask() {
        mtotalTask = 0;
        mprogressTask = 0;
    }

    /**
     * Forwards downloader callbacks to the singleton's private handlers; these ignore calls while
     * no task is current or the app is exiting.
     */
    class TaskDownloadListener implements DownloadListener {
        public void downloadStarted(long totalSize) {
            mInstance.downloadStarted(totalSize);
        }

        public void downloadProgress(long size) {
            mInstance.downloadProgress(size);
        }

        public void downloadEnded() {
            mInstance.downloadEnded();
        }
    }

    public Task getCurrentTask() {
        return mcurrTask;
    }

    public int getTotalSize() {
        return mtotalTask;
    }

    public long getProgress() {
        return mPrgoress;
    }

    public int getProgressTask() {
        return mprogressTask;
    }

    public int getDownloadStart() {
        return mDownloadStart;
    }

    /**
     * The LAN search manager is notified only while mFirstLanDownload is true; downloadTaskDone
     * sets it back to true.
     */
    private void startConnecting() {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        mdownloadGoing = true;
        Log.info(TAG,
                "startConnecting mprogressTask=" + mprogressTask + " mcurrTask=" + mcurrTask.fileName + " mtotalTask="
                        + mtotalTask);
        for (DownloadTasklistener listener : mListeners) {
            listener.startConnecting(mcurrTask, mtotalTask, mprogressTask);
        }
        if (mFirstLanDownload) {
            SearchFileManager.getInstance().notificationStartDownload(mContext);
        }
        mDownloadStart = TASK_START_CONNECTION;
    }

    private void downloadStarted(long totalSize) {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        Log.info(TAG,"downloadStarted totalSize=" + totalSize);
        for (DownloadTasklistener listener : mListeners) {
            listener.downloadStarted(mcurrTask, mtotalTask, mprogressTask, totalSize);
        }
        mDownloadStart = TASK_START_DOWNLOAD;
    }

    private void downloadProgress(long size) {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        mPrgoress = size;
        for (DownloadTasklistener listener : mListeners) {
            listener.downloadProgress(mcurrTask, mtotalTask, mprogressTask, mPrgoress);
        }
        mDownloadStart = TASK_PROGRESS;
    }

    private void downloadEnded() {
        if (mcurrTask == null || mApplicationExit) {
            return;
        }
        mdownloadGoing = false;
        Log.info(TAG,"downloadEnded");
        for (DownloadTasklistener listener : mListeners) {
            listener.downloadEnded(mcurrTask, mtotalTask, mprogressTask);
        }
        mDownloadStart = TASK_END_DOWNLOAD;

    }

    /**
     * Finishes the current task: listeners get the result (null on success), LAN search results
     * are cleared after a LAN transfer, and the downloader, task and URL references are dropped so
     * addTask can load the next task. During application exit it returns before clearing anything.
     * A fresh Exception is logged on failure to record the call stack.
     */
    private void endConnecting(DownloadException result) {
        if (mcurrTask == null) {
            return;
        }
        Log.info(TAG,"endConnecting mApplicationExit="
                + mApplicationExit + " result=" + (result == null));
        if (mApplicationExit) {
            return;
        }
        mdownloadGoing = false;
        mSuccess = result == null;
        for (DownloadTasklistener listener : mListeners) {
            listener.endConnecting(mcurrTask, mtotalTask, mprogressTask, result);
        }
        if (isLanDownload) {
            isLanDownload = false;
            SearchFileManager.getInstance().clearSearchFile();
        }
        isLanDownload = false;
        mHttpDownload = null;
        mcurrTask = null;
        mdownloadUrl = null;
        mDownloadStart = TASK_END_CONNECTION;
        if (result != null) {
            Log.error(TAG,"endConnecting", new Exception());
        }
    }

    private void refreshUI() {
        if (!mApplicationExit) {
            Log.info(TAG,"refreshUI");
            for (DownloadTasklistener listener : mListeners) {
                listener.refreshUI();
            }
        }
    }

    /**
     * The search notification is stopped even during exit; listeners then get mSuccess from the
     * most recent endConnecting.
     */
    private void downloadTaskDone() {
        SearchFileManager.getInstance().notificationStopDowload(mContext);
        if (mApplicationExit) {
            return;
        }
        Log.info(TAG,"downloadTaskDone  totalSize=" + mtotalTask + " mprogressTask="
                + mprogressTask);
        for (DownloadTasklistener listener : mListeners) {
            listener.downloadTaskDone(mtotalTask, mprogressTask, mSuccess);
        }
        mFirstLanDownload = true;
    }

    class Command {
        public Runnable runnable;
        public Task task;
    }

    /**
     * Any state other than -1 counts as connected. Toasts appear only while a command is running.
     * A disconnect cancels the transfer in progress, and iscancel then reports cancel because
     * mconnectionState is false.
     */
    public void connectionStateChanged(int state) {
        mconnectionState = state != -1;
        if (mBusy) {
            if (state == 3) {
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.net_connect_3g);
            } else if (state == 2) {
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.net_connect_gprs);
            }

        }
        if (!mconnectionState && mcurrTask != null
                && mcurrTask.state == 0) {
            if (mdownloadGoing) {
                if (mHttpDownload != null) {
                    mHttpDownload.cancel();
                }
            }
        }
    }

    /**
     * mcancelLanDownload only affects iscancel while isLanDownload is true.
     */
    public void stopSearchFile() {
        if (isLanDownload) {
            if (mcurrTask != null) {
                mcancelLanDownload = true;
            }
        }
    }

    /**
     * Sets the cancel flag when a non-LAN task's gcid is found by the LAN search; the flag takes
     * effect through iscancel only during a LAN transfer.
     */
    public void startSearchFile() {
        if (!isLanDownload) {
            if (mcurrTask != null
                    && SearchFileManager.getInstance().findgcid(mcurrTask.gcid) != null) {
                mcancelLanDownload = true;
            }
        }
    }

    public void addSearchFile() {
        if (!isLanDownload) {
            if (mcurrTask != null
                    && SearchFileManager.getInstance().findgcid(mcurrTask.gcid) != null) {
                mcancelLanDownload = true;
            }
        }
    }

    /**
     * During a LAN transfer, losing the task's gcid from the search results cancels it through
     * iscancel.
     */
    public void removeSearchFile() {
        if (isLanDownload) {
            if (mcurrTask != null
                    && SearchFileManager.getInstance().findgcid(mcurrTask.gcid) == null) {
                mcancelLanDownload = true;
            }
        }
    }
}

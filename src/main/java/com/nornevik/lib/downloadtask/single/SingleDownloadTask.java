/*
 * Downloads one file at a time, as a singleton, on a fresh background thread for each request.
 * downloadFile stops any running transfer, stores the request in shared fields and starts a
 * DownloadThread. That thread checks the network, takes the wake and Wi-Fi locks, and drives a
 * NornevikDownload through downloadPre and downloading. Progress and outcome reach the registered
 * SingleDownloadTasklistener objects through the private notify methods, which record the stage in
 * mDownloadStart. Connection changes from the monitor cancel a transfer in progress when the link
 * is lost.
 */
package com.nornevik.lib.downloadtask.single;

import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.NornevikDownloadListener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SingleDownloadTask implements ConnectionListener
{
    private static final String TAG = "DownloadTask";
    public static final int TASK_START_CONNECTION = 1;
    public static final int TASK_START_DOWNLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_DOWNLOAD = 4;
    public static final int TASK_END_CONNECTION = 5;

    /**
     * Used as a concurrent set with this task as every value; mListeners is its live key view,
     * which can change during a dispatch loop.
     */
    private ConcurrentHashMap<SingleDownloadTasklistener, Object> mListenersMap;
    private Set<SingleDownloadTasklistener> mListeners;
    private static SingleDownloadTask mInstance;
    /**
     * The request being served; the thread replaces it with the database row when mCurrDbId is not
     * 0.
     */
    private NornevikDownload.DownloadTaskInfo mcurrDownloadTask;
    /**
     * Starts true, so isStop reports stopped before the first download; each downloadFile clears
     * it after stopping the previous one.
     */
    private boolean mstopTask = true;
    private NornevikDownload mNornevikDownload;
    private Thread mDownloadThread;
    /**
     * Row id for the next thread to load; 0 means mcurrDownloadTask is used as given.
     */
    private long mCurrDbId;
    /**
     * Stage of the latest event as a TASK_ constant, read by getDownloadStart.
     */
    private int mDownloadStart;
    /**
     * While set, every notify method returns early; downloadFile clears it.
     */
    private boolean mApplicationExit;
    /**
     * True from startConnecting until downloadEnded; connectionStateChanged cancels only while it
     * is set.
     */
    private boolean mdownloadGoing = false;
    private Context mContext;
    private UserInfoPreference mUserInfoPreference;
    /**
     * Starts from the initializer's view of the network; after that it is false only when the
     * monitor reports state -1.
     */
    private boolean mconnectionState;
    /**
     * Whether this task holds the wake and Wi-Fi locks; prevents a second acquire or release.
     */
    private boolean mStartDownload;

    public static synchronized SingleDownloadTask getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new SingleDownloadTask();
        }
        return mInstance;
    }

    private SingleDownloadTask()
    {
        mListenersMap = new ConcurrentHashMap<SingleDownloadTasklistener, Object>();
        mListeners = mListenersMap.keySet();
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
        ConnectionMonitor.registerConnectionMonitor(this);
    }

    public void addListener(SingleDownloadTasklistener listener)
    {
        mListenersMap.put(listener, this);
    }

    public void removeListener(SingleDownloadTasklistener listener)
    {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(SingleDownloadTasklistener listener)
    {
        return mListenersMap.containsKey(listener);
    }

    /**
     * The previous thread is stopped first, and the new thread loads the row for dbId itself.
     * mcurrDownloadTask keeps its old value until then; if no row exists, the thread sets it to
     * null and ends without any listener call.
     */
    public void downloadFile(long dbId)
    {
        stopDownloadTask();
        mCurrDbId = dbId;
        mstopTask = false;
        mApplicationExit = false;
        startDownload();
    }

    public void downloadFile(NornevikDownload.DownloadTaskInfo taskInfo)
    {
        stopDownloadTask();
        mcurrDownloadTask = taskInfo;
        // an id left from an earlier call would replace this task in the thread
        mCurrDbId = 0;
        mstopTask = false;
        mApplicationExit = false;
        startDownload();
    }

    /**
     * Unlike applicationExit, this also unregisters from the monitor, so this instance stops
     * receiving connection changes; mInstance is kept.
     */
    public void onDestroy()
    {
        applicationExit();
        ConnectionMonitor.unregisterConnectionMonitor(this);
    }

    /**
     * Setting mApplicationExit after the stop silences any callback the cancelled download still
     * delivers.
     */
    public void applicationExit()
    {
        stopDownloadTask();
        mApplicationExit = true;
    }

    /**
     * interrupt only signals the thread, which can still run on and report afterwards. The
     * NornevikDownload cancel is what ends a transfer in progress.
     */
    public synchronized void stopDownloadTask()
    {
        mstopTask = true;
        if (mDownloadThread != null && mDownloadThread.isAlive())
        {
            mDownloadThread.interrupt();
            mDownloadThread = null;
        }
        if (mNornevikDownload != null)
        {
            mNornevikDownload.cancel();
        }
    }

    /**
     * Runs one request. Setup runs under the task's lock, but the transfer itself runs outside it,
     * so stopDownloadTask can take the lock and cancel while the transfer runs.
     */
    class DownloadThread extends Thread
    {

        @Override
        public void run()
        {
            boolean net = Common.checkNetWorkState();
            if (!net)
            {
                // With no network only a toast is shown, and listeners get no downloadEnded.
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.kb_net_error);
            }
            else
            {
                synchronized (SingleDownloadTask.this)
                {
                    // A thread replaced by a later request leaves the shared fields to the new one.
                    if (mDownloadThread != this)
                    {
                        return;
                    }
                    // The row is read on this worker thread, after the check for a replaced
                    // thread.
                    if (mCurrDbId != 0)
                    {
                        mcurrDownloadTask = loadDownloadTaskInfo(mCurrDbId);
                    }
                    // This abort path reports downloadEnded with a null result, the same value a
                    // finished download gets. When mcurrDownloadTask is null, downloadEnded
                    // returns without notifying anyone.
                    if (mcurrDownloadTask == null || !mconnectionState || mstopTask)
                    {
                        downloadEnded(null);
                        releaseLocks();
                        return;
                    }
                    // Locks are acquired once across consecutive downloads and released when the
                    // last of them ends.
                    if (!mStartDownload)
                    {
                        mStartDownload = true;
                        AppInitializer.getInstance().acquireWakeLock();
                        AppInitializer.getInstance().acquireWiFiLock();
                    }
                    startConnecting();
                    // Created under the lock, so stopDownloadTask sees this instance and can
                    // cancel it.
                    mNornevikDownload = new NornevikDownload(mcurrDownloadTask, new MyNornevikDownloadListener());
                }
                {
                    boolean state = mNornevikDownload.downloadPre();
                    // A successful end is reported here with a null result. Failures reach
                    // listeners through nornevikDownloadEnd with a non-null result.
                    if (state)
                    {
                        state = mNornevikDownload.downloading();
                        if (state)
                        {
                            downloadEnded(null);
                        }
                    }
                }
            }
            synchronized (SingleDownloadTask.this)
            {
                // A later request that has taken over this thread keeps the locks.
                if (mDownloadThread == this || mDownloadThread == null)
                {
                    releaseLocks();
                }
            }
        }

    }

    /**
     * Releases the locks only when a download took them, so another task's hold is kept. Called
     * with this object's lock held.
     */
    private void releaseLocks()
    {
        if (mStartDownload)
        {
            mStartDownload = false;
            AppInitializer.getInstance().releaseWakeLock();
            AppInitializer.getInstance().releaseWiFiLock();
        }
    }

    /**
     * True when there is no task, the application is exiting, or the monitor reported state -1.
     */
    public boolean iscancel()
    {
        return mcurrDownloadTask == null || mApplicationExit || !mconnectionState;
    }

    public boolean isStop()
    {
        return mstopTask;
    }

    /**
     * Not synchronized; its callers run stopDownloadTask just before it, which interrupts and
     * clears the previous thread.
     */
    private void startDownload()
    {
        mDownloadThread = new DownloadThread();
        mDownloadThread.start();
    }

    /**
     * Returns null when no row matches; serverPath is filled from the same filePath field as
     * filePath.
     */
    private NornevikDownload.DownloadTaskInfo loadDownloadTaskInfo(long dbId)
    {
        NornevikContent.File sFile = NornevikContent.File.loadFile(mContext, dbId);
        NornevikDownload.DownloadTaskInfo sDownloadTaskInfo = null;
        if (sFile != null)
        {
            sDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();

            sDownloadTaskInfo.fileLength = sFile.fileLength;
            sDownloadTaskInfo.fileName = sFile.fileName;
            sDownloadTaskInfo.filePath = sFile.filePath;
            sDownloadTaskInfo.gcid = sFile.gcid;
            sDownloadTaskInfo.hostId = sFile.hostId;
            sDownloadTaskInfo.lastModifyDate = sFile.lastModifyDate;
            sDownloadTaskInfo.serverPath = sFile.filePath;
            sDownloadTaskInfo.shareId = sFile.shareId;
        }
        return sDownloadTaskInfo;
    }

    /**
     * Adapts NornevikDownload callbacks to the notify methods. A null end is dropped because
     * DownloadThread reports success itself after downloading returns true.
     */
    class MyNornevikDownloadListener implements NornevikDownloadListener
    {
        @Override
        public void nornevikDownloadStart(long totalSize)
        {
            downloadStarted(totalSize);
        }

        @Override
        public void nornevikDownloadProgress(long progressSize)
        {
            downloadProgress(progressSize);
        }

        @Override
        public void nornevikDownloadEnd(DownloadException result)
        {
            if (result != null)
            {
                downloadEnded(result);
            }
        }
    }

    public int getDownloadStart()
    {
        return mDownloadStart;
    }

    /**
     * Each notify method returns without effect when there is no task or the application is
     * exiting, so listeners see no events after applicationExit until the next downloadFile.
     */
    private void startConnecting()
    {
        if (mcurrDownloadTask == null || mApplicationExit)
        {
            return;
        }
        mdownloadGoing = true;
        Log.info(TAG, "startConnecting");
        for (SingleDownloadTasklistener listener : mListeners)
        {
            listener.startConnecting(mcurrDownloadTask);
        }
        mDownloadStart = TASK_START_CONNECTION;
    }

    private void downloadStarted(long totalSize)
    {
        if (mcurrDownloadTask == null || mApplicationExit)
        {
            return;
        }
        Log.info(TAG, "downloadStarted totalSize=" + totalSize);
        for (SingleDownloadTasklistener listener : mListeners)
        {
            listener.downloadStarted(mcurrDownloadTask);
        }
        mDownloadStart = TASK_START_DOWNLOAD;
    }

    private void downloadProgress(long size)
    {
        if (mcurrDownloadTask == null || mApplicationExit)
        {
            return;
        }
        for (SingleDownloadTasklistener listener : mListeners)
        {
            listener.downloadProgress(mcurrDownloadTask, size);
        }
        mDownloadStart = TASK_PROGRESS;
    }

    /**
     * Clears mdownloadGoing so a later connection loss no longer cancels. A non-null result is
     * also logged with a fresh stack trace.
     */
    private void downloadEnded(DownloadException result)
    {
        if (mcurrDownloadTask == null || mApplicationExit)
        {
            return;
        }
        mdownloadGoing = false;
        Log.info(TAG, "downloadEnded");
        for (SingleDownloadTasklistener listener : mListeners)
        {
            listener.downloadEnded(mcurrDownloadTask, result);
        }
        mDownloadStart = TASK_END_DOWNLOAD;
        if (result != null)
        {
            Log.error(TAG, "downloadEnded", new Exception());
        }
    }

    /**
     * Any state other than -1 counts as connected. A loss cancels only a transfer between
     * startConnecting and downloadEnded.
     */
    @Override
    public void connectionStateChanged(int state)
    {
        mconnectionState = (state != -1);
        if (!mconnectionState && mcurrDownloadTask != null && mdownloadGoing)
        {
            if (mNornevikDownload != null)
            {
                mNornevikDownload.cancel();
            }
        }
    }
}

/*
 * Coordinates the favorites sync as a singleton: a file version check runs first and, when it ends
 * with no download running, no cancel, and the network in state 1 or a manual request, rows the
 * check left in status 4 are set to status 2 and the download task is started. Two inner listeners
 * take callbacks from the checker and the download task, record the stage in shared flags and the
 * status code, then relay each event to the registered FavoritesManagerListener objects. A
 * connection change away from state 1 or a full-storage error stops the work. The storage case
 * also sets a flag that blocks new starts until startFavoritesTask clears it.
 */
package com.nornevik.lib.downloadtask.favorites;

import android.content.ContentValues;
import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.service.NornevikServiceManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FavoritesManager implements ConnectionListener
{
    private static final String TAG = FavoritesManager.class.getSimpleName();
    public static final int STATUS_CHECKING = 1;
    public static final int STATUS_DOWNLOAD = 2;
    public static final int STATUS_SDCARD_SPACE_FULL = 3;
    public static final int STATUS_CHECKING_DONE = 4;
    public static final int STATUS_DOWNLOAD_DONE = 5;
    /**
     * Latest stage as one of the STATUS_ constants, written by the inner listeners; once
     * STATUS_SDCARD_SPACE_FULL is set, downloadTaskDone leaves it in place instead of moving to
     * STATUS_DOWNLOAD_DONE.
     */
    private int mDownloadStatus;
    /**
     * Used as a concurrent set: the keys are the listeners and each value is just this manager,
     * since ConcurrentHashMap rejects null values.
     */
    private ConcurrentHashMap<FavoritesManagerListener,Object> mListenersMap;
    /**
     * Live key view of mListenersMap; its iterators are weakly consistent, so a listener can add
     * or remove itself during a dispatch loop without a ConcurrentModificationException.
     */
    private Set<FavoritesManagerListener> mListeners;
    private static FavoritesManager mInstance;
    /**
     * Set by onDestroy; every relay method then skips its listeners.
     */
    private boolean mDestroy = false;
    /**
     * True between the checker's start and end callbacks; stopDownload also clears it.
     */
    private boolean mChecking;
    /**
     * True from the first downloadStarted until downloadTaskDone.
     */
    private boolean mDownload;
    private Context mContext;
    /**
     * Set by startManualFavoritesDownload so the check end goes on to download even when the
     * network state is not 1; cleared at every check end.
     */
    private boolean mManualDownload;
    /**
     * Set by stopDownload and by connection changes away from state 1, cleared when a new check
     * starts; while set, a check end skips the download.
     */
    private boolean mcancel;
    /**
     * Network state code from the connection monitor; only the value 1 lets an automatic check go
     * on to download.
     */
    private int mNetworkStatus;
    /**
     * checkFavoritesCount allows inserting while fewer than this many rows exist.
     */
    public static final int FAVORITES_MAX_COUNT = 1000;
    /**
     * Set by stopFavoritesDownload and cleared only by startFavoritesTask; while set, every start
     * method returns without work.
     */
    private boolean mDownloadFlag = false;

    /**
     * Builds the two inner listeners once, so the same objects are handed to the checker and the
     * download task on each start, and registers for the connection changes that onDestroy later
     * unregisters.
     */
    private FavoritesManager()
    {
        mListenersMap = new ConcurrentHashMap<FavoritesManagerListener, Object>();
        mListeners = mListenersMap.keySet();
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mMyFavoritesDownloadListener = new MyFavoritesDownloadListener();
        mMyCheckFavoritesFileVersionListener = new MyCheckFavoritesFileVersionListener();
        mNetworkStatus=AppInitializer.getInstance().getNetworkStatus().getNetWorkState();
        ConnectionMonitor.registerConnectionMonitor(this);
    }

    /**
     * Synchronized so concurrent first calls create one instance; after onDestroy clears
     * mInstance, the next call builds a fresh manager.
     */
    public static synchronized FavoritesManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new FavoritesManager();
        }
        return mInstance;
    }

    /**
     * Sets mDestroy before tearing down, so callbacks still arriving from the download task or
     * checker are not relayed. Clearing mInstance also makes the inner listeners stop forwarding.
     */
    public void onDestroy()
    {
        mDestroy=true;
        if(mDownload)
        {
            FavoritesDownloadTask.getInstance().onDestroy();
        }
        ConnectionMonitor.unregisterConnectionMonitor(this);
        mListeners.clear();
        mListenersMap.clear();
        CheckFavoritesFileVersion.getInstance().onDestroy();
        mInstance = null;
    }

    /**
     * The containment check is not atomic with put, but put on an existing key only replaces the
     * value, so a listener is never held twice.
     */
    public void addListener(FavoritesManagerListener listener)
    {
        if (!isActiveListener(listener))
        {
            mListenersMap.put(listener, this);
        }
    }
    
    public void removeListener(FavoritesManagerListener listener)
    {
        if (isActiveListener(listener))
        {
            mListenersMap.remove(listener);
        }
    }

    public boolean isActiveListener(FavoritesManagerListener listener)
    {
        return mListenersMap.containsKey(listener);
    }

    /**
     * Receives download task callbacks, updates mDownload and mDownloadStatus, then forwards to
     * the current singleton; when mInstance is null the state still changes but nothing is
     * relayed.
     */
    class MyFavoritesDownloadListener implements FavoritesDownloadListener
    {
        @Override
        public void downloadStarted(NornevikContent.Favorites task, long totalSize)
        {
            mDownload=true;
            mDownloadStatus = STATUS_DOWNLOAD;
            if(mInstance!=null)
            {
                mInstance.downloadStarted( task, totalSize);
            }
        }

        @Override
        public void downloadProgress(NornevikContent.Favorites task, long size)
        {
            if(mInstance!=null)
            {
                mInstance.downloadProgress( task, size);
            }
        }

        @Override
        public void downloadEnded(NornevikContent.Favorites task, DownloadException result)
        {
            // A null result counts as a finished file; codes other than 3 and 4 are only relayed.
            boolean success = (result == null);
            if (!success)
            {
                // error codes 3 and 4 stop the favorites download as storage full
                switch (result.getCode())
                {
                    case 3:
                    case 4:
                        mDownloadStatus = STATUS_SDCARD_SPACE_FULL;
                        // Goes through stopFavoritesDownload, which sets mDownloadFlag, so no new
                        // check or download starts until startFavoritesTask runs.
                        stopFavoritesDownload();
                        break;
                    default:
                        break;
                }
            }
            if(mInstance!=null)
            {
                mInstance.downloadEnded(task, result);
            }
        }

        @Override
        public void downloadTaskStarted()
        {
            if(mInstance!=null)
            {
                mInstance.downloadTaskStarted();
            }
        }

        @Override
        public void downloadTaskDone()
        {
            mDownload=false;
            // Keeps the storage-full status visible to getDownloadStatus after the task winds
            // down.
            if(mDownloadStatus!= STATUS_SDCARD_SPACE_FULL)
            {
                mDownloadStatus = STATUS_DOWNLOAD_DONE;
            }
            if(mInstance!=null)
            {
                mInstance.downloadTaskDone();
            }
        }

    }

    /**
     * Any state other than 1 tears down the check and stops the download task. mcancel stays set
     * until the next check starts, so a check that ends later does not start downloading.
     */
    @Override
    public void connectionStateChanged(int state)
    {
        Log.info(TAG, "connectionStateChanged state=" + state);
        mNetworkStatus=state;
        if (mNetworkStatus != 1)
        {
            mcancel = true;
            stopDownload();
        }
    }

    public int getDownloadStatus()
    {
        return mDownloadStatus;
    }

    /**
     * Counts every favorites row with no selection; for example, 999 rows gives true and 1000
     * gives false.
     */
    public boolean checkFavoritesCount()
    {
        int count = NornevikContent.count(mContext, NornevikContent.Favorites.CONTENT_URI, null, null);
        return count < FAVORITES_MAX_COUNT;
    }

    /**
     * Always returns true. The row is stored with status 2, the same value the check end gives
     * rows to be downloaded, and a start request goes to the service only when it is running.
     */
    public boolean insertFavoritesFile(String gcid, String fileName, String parentPath, long time, long fileSize, String nodeId, int hostId)
    {
        NornevikContent.Favorites sfavorites = new NornevikContent.Favorites();
        sfavorites.gcid = gcid;
        sfavorites.fileName = fileName;
        sfavorites.parentPath = parentPath;
        sfavorites.hostId = hostId;
        sfavorites.nodeId = nodeId;
        sfavorites.dateTime = time;
        sfavorites.fileSize = fileSize;
        sfavorites.status=2;

        mContext.getContentResolver().insert(NornevikContent.Favorites.CONTENT_URI, sfavorites.toContentValues());
        if (NornevikServiceManager.getInstance().getNornevikService() != null)
        {
            NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(false);
            
        }
        return true;
    }

    /**
     * The running download for this node is cancelled before its row is removed.
     */
    public void deleteFavoritesFile(String nodeId)
    {
        FavoritesDownloadTask.getInstance().cancelCurrentDownload(nodeId);
        NornevikContent.Favorites.deleteFavoritesFile(nodeId);
    }

    /**
     * Same order as deleteFavoritesFile, matched by directory instead of node id.
     */
    public void deleteFavoritesDir(String dir)
    {
        FavoritesDownloadTask.getInstance().cancelCurrentDownloadByDir(dir);
        NornevikContent.Favorites.deleteFileDir(dir);
    }

    /**
     * Each relay method below loops over the live listener set only while mDestroy is false, and
     * runs on whichever thread called the inner listener.
     */
    private void startCheckFavoritesFileVersion()
    {
        if(!mDestroy)
        {
            Log.info(TAG, "startCheckFavoritesFileVersion");
            for (FavoritesManagerListener listener : mListeners)
            {
                listener.startCheckFavoritesFileVersion();
            }
        }
    }

    private void endCheckFavoritesFileVersion()
    {
        if(!mDestroy)
        {
            Log.info(TAG, "endCheckFavoritesFileVersion");
            for (FavoritesManagerListener listener : mListeners)
            {
                listener.endCheckFavoritesFileVersion();
            }
        }
    }

    private void downloadTaskStarted()
    {
        if(!mDestroy)
        {
            Log.info(TAG, "downloadTaskStarted");
            for (FavoritesManagerListener listener : mListeners)
            {
                listener.downloadTaskStarted();
            }
        }
    }

    private void downloadStarted(NornevikContent.Favorites task, long totalSize)
    {
        if(!mDestroy)
        {
            Log.info(TAG, "downloadStarted");
            for (FavoritesManagerListener listener : mListeners)
            {
                listener.downloadStarted(task, totalSize);
            }
        }
    }

    private void downloadProgress(NornevikContent.Favorites task, long size)
    {
        if(!mDestroy)
        {
            for (FavoritesManagerListener listener : mListeners)
            {
                listener.downloadProgress(task, size);
            }
        }
    }

    /**
     * Unlike the other relay methods, this one logs before the mDestroy check, so an end after
     * onDestroy is still logged.
     */
    private void downloadEnded(NornevikContent.Favorites task, DownloadException result)
    {
        Log.info(TAG, "downloadEnded");
        if(!mDestroy)
        {
            for (FavoritesManagerListener listener : mListeners)
            {
                listener.downloadEnded(task, result);
            }
        }
    }

    private void downloadTaskDone()
    {
        if(!mDestroy)
        {
            Log.info(TAG, "downloadTaskDone mDownloadStatus="+getDownloadStatus());
        for (FavoritesManagerListener listener : mListeners)
        {
            listener.downloadTaskDone();
        }
        }
    }

    /**
     * Receives the checker's callbacks; its end handler decides whether the check leads into a
     * download.
     */
    class MyCheckFavoritesFileVersionListener implements CheckFavoritesFileVersionListener
    {
        @Override
        public void startCheckFavoritesFileVersion()
        {
            mChecking=true;
            mDownloadStatus = STATUS_CHECKING;
            if(mInstance!=null)
            {
                mInstance.startCheckFavoritesFileVersion();
            }
        }

        @Override
        public void endCheckFavoritesFileVersion()
        {
            // Status and mChecking are reset before the decision, so getDownloadStatus reads
            // STATUS_CHECKING_DONE even when a download follows.
            mDownloadStatus = STATUS_CHECKING_DONE;
            mChecking=false;
            if(mInstance!=null)
            {
                // Ends here when a download is running, a stop was requested, or an automatic run
                // sees a network state other than 1. For example, state 0 with mManualDownload
                // false ends here, while the same state with a manual request goes on to download.
                if(mChecking||mDownload||mcancel||(mNetworkStatus!= 1&&!mManualDownload))
                {
                    mInstance.endCheckFavoritesFileVersion();
                }
                else
                {
                    // move checked favorites (status 4) back to status 2 so they get downloaded
                    ContentValues svalues = new ContentValues();
                    svalues.put("status", 2);
                    mContext.getContentResolver().update(NornevikContent.Favorites.CONTENT_URI, svalues, "status=?", new String[] { String.valueOf(4) });
                    // The download listener is registered only when a pending task exists; with
                    // none, listeners get endCheckFavoritesFileVersion and no download events
                    // follow.
                    if (NornevikContent.Favorites.loadOneRunningTask() != null)
                    {
                        FavoritesDownloadTask.getInstance().addListener(mMyFavoritesDownloadListener);
                        FavoritesDownloadTask.getInstance().startDownloadTask();
                    }
                    else
                    {
                        mInstance.endCheckFavoritesFileVersion();
                    }
                }
                // Reset at every check end, so a manual request covers only the one check it
                // started.
                mManualDownload = false;
            }
        }
    }

    /**
     * Sets mcancel first, so a check end that runs after this call does not start downloading.
     */
    public void stopDownload()
    {
        mcancel=true;
        if(mChecking)
        {
            CheckFavoritesFileVersion.getInstance().onDestroy();
            mChecking=false;
        }
        if(mDownload)
        {
            FavoritesDownloadTask.getInstance().stopDownloadTask();
        }
    }
    
    /**
     * Stops only while a check or download is running; the flag then blocks starts until
     * startFavoritesTask clears it. Synchronized with startFavoritesTask so the flag is set and
     * cleared in order.
     */
    public synchronized void stopFavoritesDownload()
    {
        if(mChecking||mDownload)
        {
            mDownloadFlag = true;
            stopDownload();
        }
    }

    /**
     * Does nothing unless a stop set the flag; it then clears the flag and asks the service, if
     * running, to start again.
     */
    public synchronized void startFavoritesTask()
    {
        if (mDownloadFlag)
        {
            mDownloadFlag = false;
            if (NornevikServiceManager.getInstance().getNornevikService() != null)
            {
                NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(false);
                
            }
        }
    }
    
    /**
     * Ignored while mDownloadFlag is set; otherwise the run is marked manual before the check
     * starts, so the network state does not keep the check end from downloading.
     */
    public void startManualFavoritesDownload()
    {
        if(!mDownloadFlag)
        {
            mManualDownload = true;
            startCheckingFileVersion();
        }
    }
    
    public void startFavoritesDownload()
    {
        if(!mDownloadFlag)
        {
        startCheckingFileVersion();
        }
    }
    /**
     * Starts a check only when no stop flag, check or download is active, so overlapping requests
     * are dropped, not queued. Clearing mcancel lets the new check's end go on to download.
     */
    private void startCheckingFileVersion()
    {
        if(!mDownloadFlag && !mChecking&&!mDownload)
        {
            mcancel = false;
            CheckFavoritesFileVersion.getInstance().addListener(mMyCheckFavoritesFileVersionListener);
            CheckFavoritesFileVersion.getInstance().checking();
        }
    }

    /**
     * Created in the constructor and reused for every run.
     */
    private MyFavoritesDownloadListener mMyFavoritesDownloadListener;
    private MyCheckFavoritesFileVersionListener mMyCheckFavoritesFileVersionListener;

}

/*
 * Downloads thumbnails one at a time on a single background worker thread, driven by a list of
 * pending keys that callers add to and cancel from. Each key joins a path, a thumbnail type and a
 * loader key. addTask posts a Command that reads the head key, resolves its file record, tries the
 * HTTP download up to four times and then tells every listener the result. It then removes the key
 * and calls addTask again, so one command chains to the next until the list is empty. Stopping,
 * destroying or losing the connection sets mstopDownload and cancels any download in flight.
 */
package com.nornevik.lib.downloadthumbnail;

import android.content.ContentValues;
import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadThumbnailTask implements Runnable, ConnectionListener {

    private static final String TAG = DownloadThumbnailTask.class.getSimpleName();

    /**
     * True while the worker thread runs a command; addDownloadThumbnailTask posts a new command
     * only when it is false.
     */
    private boolean mBusy;
    private volatile Thread mThread;

    /**
     * Every value is this object; only the keys matter, which makes the map act as a concurrent
     * set of listeners.
     */
    private ConcurrentHashMap<ThumbnailDownloadListener, Object> mListenersMap;
    private Set<ThumbnailDownloadListener> mListeners;
    private HttpDownloader mNornevikDownload;

    /**
     * Set by the first download after the list was empty and cleared when the chain finds nothing
     * left; the wake and WiFi locks are held for exactly that span.
     */
    private boolean mStartDownload;
    private boolean mdownloadGoing;
    private boolean mstopDownload;
    private boolean mconnectionState;
    /**
     * Pending keys in arrival order, guarded by its own monitor; the head stays in place while it
     * is being downloaded.
     */
    private ArrayList<String> mDownloadList;
    private DownloadThumbnail mcurrTask;

    private static DownloadThumbnailTask mInstance;
    private Command mcurrCommand;

    class Command {
        public Runnable runnable;
        public DownloadThumbnail task;
    }

    /**
     * Unbounded queue that the worker thread takes commands from in order.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();

    /**
     * The first getInstance call therefore reads the current connection state and starts the
     * worker thread straight away.
     */
    private DownloadThumbnailTask() {
        mListenersMap = new ConcurrentHashMap<ThumbnailDownloadListener, Object>();
        mDownloadList = new ArrayList<String>();
        // A live view of the map's keys, so listeners added or removed later are seen by
        // callbacks, and iterating it during a callback does not throw on changes.
        mListeners = ((AbstractMap<ThumbnailDownloadListener, Object>) mListenersMap).keySet();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus()
                .isConnected();

        ConnectionMonitor.registerConnectionMonitor(this);

        mThread = new Thread(this);
        mThread.start();
    }

    public synchronized static DownloadThumbnailTask getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadThumbnailTask();
        }
        return mInstance;
    }

    public void addListener(final ThumbnailDownloadListener listener) {
        if (!isActiveListener(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(final ThumbnailDownloadListener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(final ThumbnailDownloadListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * Clearing mThread before the interrupt matters: take() throws, the loop re-checks mThread,
     * sees null and exits. Clearing mInstance lets the next getInstance build a new worker.
     */
    public void onDestroy() {
        mstopDownload = true;
        stopDownloadTask();

        ConnectionMonitor.unregisterConnectionMonitor(this);

        final Thread sThread = mThread;
        mThread = null;
        sThread.interrupt();
        mInstance = null;
    }

    /**
     * For example path "/a/b.jpg", type 1 and key "k" give "/a/b.jpg,1,k"; getDownloadThumbnail
     * splits on the commas to get the parts back.
     */
    private String getKey(String path, int type, String iconloaderkey) {
        StringBuilder sbKey = new StringBuilder();
        sbKey.append(path); // path
        sbKey.append(",");
        sbKey.append(type);// type
        sbKey.append(",");
        sbKey.append(iconloaderkey);// key
        return sbKey.toString();
    }

    private String getHeadKey() {
        synchronized (mDownloadList) {
            return mDownloadList.isEmpty() ? null : mDownloadList.get(0);
        }
    }

    private boolean isQueued(String key) {
        synchronized (mDownloadList) {
            return mDownloadList.contains(key);
        }
    }

    public void addDownloadThumbnailTask(String path, int type,
            String iconloaderkey) {
        final String sKey = getKey(path, type, iconloaderkey);
        synchronized (mDownloadList) {
            if (!mDownloadList.contains(sKey)) {
                mDownloadList.add(sKey);
            }
            // While a command is running, the running chain picks the new key up by itself, so
            // nothing is posted.
            if (!mBusy) {
                mstopDownload = false;
                addTask();
            }
        }
    }

    public void cancelDownloadThumbnailTask(String path, int type,
            String iconloaderkey) {
        final String sKey = getKey(path, type, iconloaderkey);
        synchronized (mDownloadList) {
            // Removing the key also ends the retry loop for it, since that loop re-checks isQueued
            // before each further attempt.
            mDownloadList.remove(sKey);
        }
        if (mcurrTask != null && mdownloadGoing
                && mBusy && sKey.equals(mcurrTask.key) && mNornevikDownload != null) {
            mNornevikDownload.cancel();
        }
    }

    public void stopDownloadTask() {
        Log.info(TAG, "stopUploadTask");
        mstopDownload = true;
        if (mcurrTask != null && mdownloadGoing && mNornevikDownload != null) {
            mNornevikDownload.cancel();
        }
        synchronized (mDownloadList) {
            mDownloadList.clear();
        }
    }

    /**
     * True from the first download after an empty list until the chain runs out of keys.
     */
    public boolean checkDownload() {
        return mStartDownload;
    }

    @Override
    public void run() {
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Only onDestroy, which clears mThread, ends the loop: an aborted request can leave the
        // interrupt flag set, and that is no stop.
        while (mThread != null) {
            try {
                mcurrCommand = mCommands.take();
            } catch (InterruptedException ex) {
                continue;
            }
            // A command whose runnable was cleared is skipped.
            if (mcurrCommand == null || mcurrCommand.runnable == null) {
                continue;
            }
            mBusy = true;
            mcurrCommand.runnable.run();
            mcurrCommand.runnable = null;
            mcurrCommand = null;
            synchronized (mDownloadList) {
                mBusy = false;
                // An item added while the command was ending saw mBusy still set and queued
                // nothing, so it is started here.
                if (mCommands.isEmpty() && mconnectionState && !mstopDownload
                        && !mDownloadList.isEmpty()) {
                    addTask();
                }
            }
        }
    }

    private void addTask() {
        if (mcurrTask != null) {
            return;
        }
        final Runnable sRunnable = new Runnable() {
            @Override
            public void run() {
                // A null result means the list ran out, so the run ends and the locks are
                // released.
                mcurrTask = getDownloadThumbnail();
                if (mcurrTask == null || !mconnectionState || mstopDownload) {
                    mcurrTask = null;
                    mStartDownload = false;
                    AppInitializer.getInstance().releaseWakeLock();
                    AppInitializer.getInstance().releaseWiFiLock();
                    return;
                }
                boolean sSuccess = false;

                // Only the first item of a run takes the locks and sets the favorites rows whose
                // status is below 5 to status 2; later items in the same chain skip this.
                if (!mStartDownload) {
                    mStartDownload = true;
                    AppInitializer.getInstance().acquireWakeLock();
                    AppInitializer.getInstance().acquireWiFiLock();
                    ContentValues svalues = new ContentValues();
                    svalues.put("status", Integer.valueOf(2));
                    NorneVikApp.getInstance().getApplicationContext()
                            .getContentResolver().update(NornevikContent.Favorites.CONTENT_URI,
                                    svalues,
                                    "status < 5",
                                    null);
                }

                mdownloadGoing = true;
                // loadNumber is raised before each attempt, so attempts 1 to 4 run and the check 4
                // < 4 stops the loop after the fourth failure.
                do {
                    mcurrTask.loadNumber++;
                    try {
                        sSuccess = downloadThumbnail(mcurrTask.hostid,
                                mcurrTask.type, mcurrTask.gcid, mcurrTask.path);
                    } catch (RuntimeException ex) {
                        Log.error(TAG, "downloadThumbnail", ex);
                        sSuccess = false;
                    }
                } while (!sSuccess && !mstopDownload && mcurrTask != null
                        && mcurrTask.loadNumber < 4 && isQueued(mcurrTask.key));
                // Listeners are called on the worker thread with the result of the last attempt.
                callbackDownloadThumbnail(sSuccess, mcurrTask.key);
                synchronized (mDownloadList) {
                    mDownloadList.remove(mcurrTask.key);
                }
                mdownloadGoing = false;
                mNornevikDownload = null;
                // mcurrTask must be null before the next call, because addTask returns at once
                // while a task is set.
                mcurrTask = null;
                addTask();
            }
        };

        try {
            final Command sCommand = new Command();
            sCommand.runnable = sRunnable;
            sCommand.task = mcurrTask;
            mCommands.add(sCommand);
        } catch (IllegalStateException ex) {

        }
    }

    public void callbackDownloadThumbnail(boolean isSuccessful, String key) {
        for (final ThumbnailDownloadListener listener : mListeners) {
            listener.DownloadThmbnail(isSuccessful, key);
        }
    }

    public DownloadThumbnail getDownloadThumbnail() {
        // Only the head of the list is read. Removing it is left to addTask after the attempt,
        // except that a head which cannot be loaded is dropped here and the next one is read.
        String sKey;
        // A path holding a comma splits into more than three parts, so such a key, like one with
        // no file record or one that throws, is removed without a download.
        while ((sKey = getHeadKey()) != null) {
            try {
                String[] svalue = sKey.split(",");
                if (svalue != null && svalue.length == 3) {
                    // The file record is looked up by the fingerprint of the path, not by the path
                    // itself.
                    String nodeId = Common.computeFingerprint(svalue[0]);
                    final NornevikContent.File sFile = NornevikContent.File.loadFile(
                            NorneVikApp.getInstance().getApplicationContext(),
                            nodeId);
                    if (sFile != null) {
                        DownloadThumbnail sDownloadThumbnail = new DownloadThumbnail();
                        sDownloadThumbnail.gcid = sFile.gcid;
                        sDownloadThumbnail.path = svalue[0];
                        sDownloadThumbnail.hostid = sFile.hostId;
                        sDownloadThumbnail.type = Integer
                                .valueOf(svalue[1]);
                        sDownloadThumbnail.key = sKey;
                        return sDownloadThumbnail;
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG, "getDownloadThumbnail", ex);
            }
            synchronized (mDownloadList) {
                mDownloadList.remove(sKey);
            }
        }
        return null;
    }

    public boolean downloadThumbnail(int hostid, int type, String gcid, String path) {
        final UserInfo sUserInfo = AppInitializer.getInstance()
                .getUserInfoPreference().getUserInfo();
        final Context sContext = NorneVikApp.getInstance()
                .getApplicationContext();

        String localCacheDir = AppInitializer.getInstance().localCacheDir;
        // For example gcid "g" and type 2 give "<cache dir>/thumbnail/g/2.jpg".
        String filepath = localCacheDir + "/thumbnail" + "/" +  gcid + "/" + type + ".jpg";

        String url = sUserInfo.getOneDownLoadUrl(hostid);
        url = url.substring(0, url.indexOf('/', 7))
                + String.format("/thumbnail?kt=kanbox2&type=%s&gcid=", type)
                + gcid + "&path=" + URLEncoder.encode(path) + "&userid="
                + sUserInfo.getUid() + "&sessionid=" + sUserInfo.getSid();
        Log.info(TAG, "downloadThumbnail:path-->" + filepath);
        // the session id is left out of the log
        Log.info(TAG, "downloadThumbnail:url-->" + url.substring(0, url.lastIndexOf("&sessionid=")));
        File sDir = new File(Common.getParentPathFromPath(filepath));
        if (!sDir.exists()) {
            sDir.mkdirs();
        }
        FileOutputStream fos = null;
        // The data is written to a ".kb" file and renamed only after a full download, so a partly
        // written file never sits under the final name.
        File sFile = new File(filepath + ".kb");
        if (sFile.exists())
            sFile.delete();
        try {
            try {
                fos = new FileOutputStream(sFile);
                // Stored in the field so cancel calls from other threads can stop this download.
                mNornevikDownload = NornevikClientHttpApi.getInstance().downloadFile(url, null);
                mNornevikDownload.download(fos, 0L);
                File dest = new File(filepath);
                sFile.renameTo(dest);
                // Records the thumbnail for this gcid and type in the content provider once the
                // file is in place.
                NornevikContent.Thumbnail.insert(sContext, gcid, type);
                return true;
            } catch (Exception e) {
                Log.error(TAG, "downloadThumbnail", e);
                if (sFile != null && sFile.exists()) {
                    sFile.delete();
                }
                return false;
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public DownloadThumbnail getCurrentTask() {
        return mcurrTask;
    }

    @Override
    public void connectionStateChanged(int state) {
        // Only -1 counts as disconnected; any other state counts as connected. A reconnect does
        // not clear mstopDownload, which only addDownloadThumbnailTask clears, when the worker is
        // idle.
        mconnectionState = (state != -1);
        if (!mconnectionState) {
            mstopDownload = true;
            final HttpDownloader sDownload = mNornevikDownload;
            if (mdownloadGoing && sDownload != null) {
                sDownload.cancel();
            }
        }
    }

    class DownloadThumbnail {
        public String gcid;
        public String path;
        public int hostid;
        public String key;
        public int type;
        public int loadNumber;
    }
}

/*
 * Deletes the files under two local directories on a background thread: the thumbnail cache inside
 * the app cache directory, and the current user's data directory under the root path.
 * clearLocalCache checks the SD card, then starts a worker thread. The worker calls the start
 * callback, clears the thumbnails, then the data directory, then calls the end callback; both
 * callbacks run on the worker thread. The recursive delete keeps files ending in ".kb" and files
 * recorded in the favorites provider. cancel raises a flag that is checked before each directory
 * and each entry, so deletion stops between files and the end callback still runs.
 */
package com.nornevik.wp.util;

import android.database.Cursor;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;

import java.io.File;

public class ClearCacheUtil {

    private static final String TAG = "ClearCacheUtil";

    public static interface ClearCackeListener {
        public void clearCacheStart();

        public void clearCacheEnd();
    }

    private ClearCackeListener mCallback;

    private Thread mClearCacheThread;

    private String mThumbnailCacheDir;

    private String mLocalDataDir;

    /**
     * volatile because cancel writes it on the caller's thread while the worker thread reads it.
     */
    private volatile boolean mCancel;

    private UserInfoPreference mUserInfoPref;

    public ClearCacheUtil(ClearCackeListener callback) {
        mCallback = callback;
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        // Both paths are fixed when the object is built, using the user directory known at that
        // moment.
        mThumbnailCacheDir = AppInitializer.getInstance().localCacheDir + "/"
                + "thumbnail";
        mLocalDataDir = Const.PATH_DIR_ROOT + "/"
                + mUserInfoPref.getUserInfo().getUserDir();
    }

    public void clearLocalCache() {
        if (Common.isSDCardAvailable()) {
            // Resetting the flag lets the same instance be started again after a cancel.
            mCancel = false;
            mClearCacheThread = new ClearCacleThread();
            mClearCacheThread.start();
        } else {
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.sdcard_err);
        }

    }

    public void cancel() {
        mCancel = true;
        if (mClearCacheThread != null && mClearCacheThread.isAlive()) {
            // The delete loop does not check for interruption, so the mCancel flag is what
            // actually stops the work.
            mClearCacheThread.interrupt();
            mClearCacheThread = null;
        }

    }

    void clearThumbnailCache() {
        deleteFiles(mThumbnailCacheDir);
    }

    void clearLocalDataCache() {
        deleteFiles(mLocalDataDir);
    }

    void deleteFiles(String targetDir) {
        if (mCancel) {
            return;
        }
        File sFile = new File(targetDir);
        if (sFile == null || !sFile.exists()) {
            return;
        }
        File[] subFiles = sFile.listFiles();
        // Children are removed before their directory because File.delete only removes an empty
        // directory. A directory that still holds a kept file therefore stays.
        for (File temp : subFiles) {
            if (mCancel) {
                break;
            }
            if (temp.isDirectory()) {
                deleteFiles(temp.getAbsolutePath());
                deleteFile(temp);
            } else {
                deleteFile(temp);
            }
        }
    }

    void deleteFile(File sFile) {
        String sPath = sFile.getAbsolutePath();
        // Files ending in ".kb" are never deleted.
        if (sPath.endsWith(".kb")) {
            return;
        }
        if (isFavoriteFile(sPath)) {
            return;
        }
        sFile.delete();
    }

    boolean isFavoriteFile(String fileName) {
        try {
            String sFileParenntPath = getFileParentPath(fileName);
            // A null parent path means the file is treated as not a favorite and is deleted,
            // without a provider lookup.
            if (sFileParenntPath == null) {
                return false;
            }
            String sName = Common.getFileName(fileName);
            // A file counts as a favorite when the Favorites table has a row whose ppath and
            // filename both match.
            Cursor sCursor = Nornevik.getInstance().getApplicationContext()
                    .getContentResolver()
                    .query(NornevikContent.Favorites.CONTENT_URI, null,
                            "ppath = ? AND filename = ?",
                            new String[] {
                                    sFileParenntPath,
                                    sName
                            }, null);
            try {
                if (sCursor.getCount() > 0) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                sCursor.close();
            }
        } catch (Exception e) {
            // Any failure, including the query itself, is logged and reported as not a favorite,
            // so the file is deleted.
            Log.error(TAG, "isFavoriteFile", e);
        }

        return false;
    }

    private String getFileParentPath(String filePath) {
        String sPath = filePath;
        String sName = null;
        if (sPath.contains("sdyp")) {
            // Only paths containing "sdyp" are looked up. The first mLocalDataDir.length()
            // characters are cut off, which assumes the path starts with the data directory, and
            // the parent of the rest becomes the ppath to match.
            sPath = sPath.substring(mLocalDataDir.length());
            sName = Common.getParentPathFromPath(sPath);
            Log.error(sName);
        }
        return sName;
    }

    void startClear() {
        if (mCallback != null) {
            mCallback.clearCacheStart();
        }
    }

    void endClear() {
        if (mCallback != null) {
            mCallback.clearCacheEnd();
        }
    }

    /**
     * The steps run in a fixed order: start callback, thumbnails, user data, end callback.
     */
    class ClearCacleThread extends Thread {
        public void run() {
            startClear();
            clearThumbnailCache();
            clearLocalDataCache();
            endClear();
        }
    }

}

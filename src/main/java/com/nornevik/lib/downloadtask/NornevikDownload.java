/*
 * Wraps an HttpDownloader for one DownloadTaskInfo. The constructor resolves the local target path
 * under the user's directory. downloadPre then validates user, task, storage and space and decides
 * whether to resume, and downloading fetches the file, checks its size and moves it into place.
 * downloadPre must run before downloading, because it alone sets mresume and the constructor
 * leaves localPath null when there is no user info. HttpDownloader callbacks reach the caller
 * through KbDownloadListener. cancel sets a volatile flag, polled between steps, and aborts the
 * active HttpDownloader.
 */
package com.nornevik.lib.downloadtask;

import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.ResumeException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.HttpStatus;

/**
 * Downloads one task into a ".kb" temporary file beside the target, resuming it when possible, and
 * renames it over the target on completion. Failures are reported through the listener's
 * nornevikDownloadEnd together with a false return.
 */
public class NornevikDownload {

    private static final String TAG = "nornevikDownload";

    /**
     * Task being downloaded; its fields supply the paths, expected length, host id and
     * modification time.
     */
    private DownloadTaskInfo mCurrTask;

    /**
     * User snapshot taken in the constructor; null makes downloadPre fail with code 2.
     */
    private UserInfo mUserInfo;

    /**
     * URL built in downloading, carrying uid and session id as query parameters.
     */
    private String mdownloadUrl;

    /**
     * Full path of the final file; the in-progress copy uses this path plus ".kb".
     */
    private String localPath;

    /**
     * Set by cancel and never cleared, so a cancelled instance stays cancelled.
     */
    private volatile boolean mCancel;

    /**
     * HttpDownloader of the current attempt, volatile so cancel on another thread sees the latest
     * one and can abort it.
     */
    private volatile HttpDownloader mHttpDownload;

    /**
     * Set by downloadPre when a partial .kb file exists; chooses append mode plus a Range resume
     * in downloading.
     */
    private boolean mresume;

    private NornevikDownloadListener mListener;

    /**
     * Create a new instance of an NornevikDownload
     * 
     * @param task Download task information
     * @param listener the listener notified about the download state
     */
    public NornevikDownload(DownloadTaskInfo task, NornevikDownloadListener listener) {
        mCurrTask = task;
        mListener = listener;
        // Returns early on null user info, leaving localPath null.
        mUserInfo = AppInitializer.getInstance().getUserInfoPreference()
                .getUserInfo();
        if (mUserInfo == null) {
            return;
        }
        // The target directory is root/userDir/task.filePath and is created now, so the .kb file
        // can be opened later.
        String localDirPath = AndroidUtils.makePath(Const.PATH_DIR_ROOT,
                AppInitializer.getInstance().getUserInfoPreference().getUserInfo()
                        .getUserDir());
        localDirPath = AndroidUtils.makePath(localDirPath, task.filePath);
        Common.makeDir(localDirPath);
        localPath = Common.getFileFullPath(localDirPath, task.fileName);
    }

    /**
     * cancel downloading
     */
    public void cancel() {
        Log.info(TAG, "cancel");
        mCancel = true;
        // Before the first attempt creates mHttpDownload, only the flag takes effect.
        if (mHttpDownload != null) {
            mHttpDownload.cancel();
        }
    }

    /**
     * check before downloading
     * 
     * @return check result true : permit downloading false : can not downloading
     */
    public boolean downloadPre() {
        // Checks run in a fixed order, and the first failure reports its code: 2 for no user or
        // login name, 7 for no task, 5 for empty filePath, 3 for no SD card, 4 for too little
        // space, 1 for cancelled.
        if (mUserInfo == null) {
            nornevikDownloadEnd(new DownloadException(2));
            return false;
        } else {
            if (mUserInfo.getloginName() == null
                    || mUserInfo.getloginName().length() == 0) {
                nornevikDownloadEnd(new DownloadException(2));
                return false;
            }
        }

        if (mCurrTask == null) {
            nornevikDownloadEnd(new DownloadException(7));
            return false;
        } else {
            if (mCurrTask.filePath == null || mCurrTask.filePath.length() == 0) {
                nornevikDownloadEnd(new DownloadException(5));
                return false;
            }
        }

        if (!Common.isSDCardAvailable()) {
            nornevikDownloadEnd(new DownloadException(3));
            return false;
        }

        if (mCurrTask == null) {
            nornevikDownloadEnd(new DownloadException(7));
            return false;
        } else {
            // Free space is compared with the whole file length, even when resuming.
            if (Common.getSDCardAvailableSpace() < mCurrTask.fileLength) {
                nornevikDownloadEnd(new DownloadException(4));
                return false;
            }
        }

        mresume = false;
        if (mCurrTask == null) {
            nornevikDownloadEnd(new DownloadException(7));
            return false;
        } else {
            // A partial temporary file can be resumed
            File file = new File(localPath + ".kb");
            if (file.exists() && file.length() < mCurrTask.fileLength
                    && file.length() > 0) {
                mresume = true;
            }
        }

        if (iscancel()) {
            nornevikDownloadEnd(new DownloadException(1));
            return false;
        }

        return true;
    }

    /**
     * start downloading
     * 
     * @return true : succeed false : failed
     */
    public boolean downloading() {
        // A final file already at the expected length counts as done, with no request and no
        // listener call.
        File soldFile = new File(localPath);
        if (soldFile.exists() && soldFile.length() == mCurrTask.fileLength) {
            return true;
        }
        // Counts attempts. Only UnknownHostException and other unexpected exceptions reach the
        // loop end, and the third such attempt ends with code 6.
        int sflag = 0;
        while (true) {
            sflag++;

            if (mCurrTask == null) {
                nornevikDownloadEnd(new DownloadException(7));
                return false;
            }
            long Offset = 0;

            FileOutputStream fos = null;
            try {
                if (mCurrTask == null) {
                    nornevikDownloadEnd(new DownloadException(7));
                    return false;
                }
                File file = new File(localPath + ".kb");
                // Without resume the .kb file is truncated; with resume it is appended to and its
                // length becomes the Range offset.
                if (!file.exists() || !mresume) {
                    fos = new FileOutputStream(file);
                } else {
                    Offset = file.length();
                    fos = new FileOutputStream(file, true);
                }
                // Any lock obtained lasts until fos is closed.
                fos.getChannel().tryLock();

                if (mCurrTask == null) {
                    nornevikDownloadEnd(new DownloadException(7));
                    return false;
                }

                // Parameters are appended to the host's download base URL; only serverPath is
                // URL-encoded.
                String url = mUserInfo.getDownLoadUrl(mCurrTask.hostId) + "gcid="
                        + mCurrTask.gcid + "&userid=" + mUserInfo.getUid()
                        + "&sessionid=" + mUserInfo.getSid() + "&path="
                        + URLEncoder.encode(mCurrTask.serverPath);

                mdownloadUrl = url;

                Log.debug(TAG, "Downloading " + mCurrTask.serverPath);

                if (iscancel()) {
                    nornevikDownloadEnd(new DownloadException(1));
                    return false;
                }

                // Logged as 1 before the request, 2 on success, 3 on errors and 4 when the error
                // message contains "timed out".
                NornevikContent.StatisticesLog.insertDownload(1);

                // A new HttpDownloader for each attempt, reporting through KbDownloadListener.
                mHttpDownload = NornevikClientHttpApi.getInstance().downloadFile(
                        mdownloadUrl, new KbDownloadListener());

                if (iscancel()) {
                    nornevikDownloadEnd(new DownloadException(1));
                    return false;
                }

                long sStratTime = System.currentTimeMillis();

                // HttpDownloader closes fos in its own finally block before returning, so the
                // length check below reads the finished file.
                if (mresume) {
                    mHttpDownload.resume(fos, Offset);
                } else {
                    mHttpDownload.download(fos, -1);
                }

                if (iscancel()) {
                    nornevikDownloadEnd(new DownloadException(1));
                    return false;
                }

                // Success needs at least fileLength bytes and a non-empty file. A task with
                // fileLength 0 therefore ends with code 6 unless the final file already existed.
                if (file.length() >= mCurrTask.fileLength
                        && file.length() != 0) {

                    long sTime = System.currentTimeMillis() - sStratTime;

                    // Bytes per whole elapsed second; under one second the raw byte count is
                    // logged. For example, 5,000,000 bytes in 2,500 ms gives 5,000,000 / 2 =
                    // 2,500,000.
                    NornevikContent.StatisticesLog.insertDownloadRate(sTime / 1000 > 0 ?
                            file.length() / (sTime / 1000)
                            : file.length());

                    NornevikContent.StatisticesLog.insertDownload(2);

                    // Multiplied by 1000 because File.setLastModified takes milliseconds.
                    file.setLastModified(mCurrTask.lastModifyDate * 1000);

                    File desFile = new File(localPath);

                    // An existing non-empty target is renamed aside first; an empty one is not
                    // moved.
                    if (desFile.exists() && desFile.length() > 0) {
                        if (!handleConflict(localPath)) {
                            nornevikDownloadEnd(new DownloadException(7));
                            return false;
                        }
                    }
                    if (!file.renameTo(desFile)) {
                        nornevikDownloadEnd(new DownloadException(7));
                        return false;
                    }
                    return true;
                } else {
                    // A short file is kept for a later resume unless it is empty.
                    if (file.length() == 0) {
                        file.delete();
                    }
                    Log.trace(TAG, "downloading: file size is underflow!!!");
                    nornevikDownloadEnd(new DownloadException(6));
                    return false;
                }

            } catch (FileNotFoundException e) {
                nornevikDownloadEnd(new DownloadException(5));
                Log.error(TAG, "Downloading", e);
                return false;
            } catch (DownloadException e) {
                Log.debug(TAG, "DownloadException");
                // Code 8 is HttpDownloader's HTTP status failure, and getHttpCode holds the server
                // status.
                if (e.getCode() == 8) {
                    NornevikContent.StatisticesLog.insertDownload(3);
                    int errorCode = e.getHttpCode();
                    // For the listed statuses, the end is reported and the thread then sleeps 30
                    // seconds before returning false. Statuses 10301 to 10304 call
                    // Common.autoLogin first.
                    if (errorCode == 10732
                            || errorCode == 10733) {
                        nornevikDownloadEnd(e);
                        try {
                            Thread.sleep(30000L);
                        } catch (Exception tmp) {
                        }
                    } else if (errorCode >= 10301
                            && errorCode <= 10304) {
                        Common.autoLogin();
                        nornevikDownloadEnd(e);
                        try {
                            Thread.sleep(30000L);
                        } catch (Exception exception) {
                        }
                    } else if (errorCode == HttpStatus.SC_NOT_FOUND
                            || errorCode == HttpStatus.SC_BAD_REQUEST) {
                        nornevikDownloadEnd(e);
                        try {
                            Thread.sleep(30000L);
                        } catch (Exception exception) {
                        }
                    } else {
                        nornevikDownloadEnd(e);
                    }
                } else if (e.getCode() == 9) {
                    // Code 9 wraps an IOException raised during the transfer.
                    if (e.getMessage() != null && e.getMessage().contains("timed out")) {
                        NornevikContent.StatisticesLog.insertDownload(4);
                    } else {
                        NornevikContent.StatisticesLog.insertDownload(3);
                    }

                    // Checked so that a cancellation is reported as code 1 rather than as the
                    // network error.
                    if (iscancel()) {
                        nornevikDownloadEnd(new DownloadException(1));
                        return false;
                    }
                    nornevikDownloadEnd(e);
                    try {
                        Thread.sleep(30000L);
                    } catch (Exception tmp) {
                    }
                } else if (e.getCode() == 1) {
                    nornevikDownloadEnd(e);
                } else {
                    nornevikDownloadEnd(e);
                }
                Log.error(TAG, "Downloading", e);
                return false;
            } catch (UnknownHostException e) {
                // No end is reported here; after 30 seconds the loop makes a new attempt.
                NornevikContent.StatisticesLog.insertDownload(3);
                if (iscancel()) {
                    nornevikDownloadEnd(new DownloadException(1));
                    return false;
                }
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException e1) {
                }
            } catch (IOException e) {
                // Any other IOException ends the task with code 7.
                nornevikDownloadEnd(new DownloadException(7));
                Log.error(TAG, "Downloading", e);
                return false;
            } catch (ResumeException e) {

                // The server refused the Range request; this ends with code 6 without retrying
                // from zero.
                nornevikDownloadEnd(new DownloadException(6));
                Log.error(TAG, "Downloading", e);
                return false;
            } catch (Exception e) {
                // Any other exception is retried like an unknown host, after 30 seconds, unless
                // cancelled.
                Log.error(TAG, "Exception", e);
                if (iscancel()) {
                    nornevikDownloadEnd(new DownloadException(1));
                    return false;
                }
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException ex) {
                }
            } finally {
                // Closing again is harmless and also covers paths that return before the download
                // call.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }

            }

            if (sflag >= 3) {
                nornevikDownloadEnd(new DownloadException(6));
                return false;
            }

        }
    }

    /**
     * handle rename for conflict
     * 
     * @param path
     * @return
     */
    private boolean handleConflict(String path) {
        Context sContext = NorneVikApp.getInstance().getApplicationContext();
        // The path splits at the last dot of the file name. For example, "/x/song.mp3" becomes
        // "/x/song(<time><conflict text>).mp3". With no dot, the suffix is appended at the end.
        int startPos = path.lastIndexOf(".");
        // A dot that is missing or sits in a directory name does not count as an extension.
        if (startPos <= path.lastIndexOf(File.separator)) {
            startPos = -1;
        }
        String name = "";
        if (startPos == -1) {
            name = path + "("
                    + Common.formatDate(System.currentTimeMillis(), "yyyyMMdd HHmmss")
                    + sContext.getString(R.string.str_conflict) + ")";
        } else {
            name = path.substring(0, startPos) + "("
                    + Common.formatDate(System.currentTimeMillis(), "yyyyMMdd HHmmss")
                    + sContext.getString(R.string.str_conflict) + ")"
                    + path.substring(startPos);
        }

        Log.debug("asc path : " + path);
        Log.debug("rename path : " + name);

        File ascFile = new File(path);
        File renameFile = new File(name);

        // A failed rename makes downloading report code 7.
        return ascFile.renameTo(renameFile);
    }

    public boolean iscancel() {
        return mCancel;
    }

    /**
     * 定义文件下载信息
     */
    public static class DownloadTaskInfo {

        /**
         * Selects the download base URL through UserInfo.getDownLoadUrl.
         */
        public int hostId;
        /**
         * Subdirectory under the user directory; downloadPre rejects it when empty.
         */
        public String filePath;
        public String fileName;
        public String serverPath;
        public String shareId;
        /**
         * Expected size in bytes, used for the space check, the resume decision and the completion
         * test.
         */
        public long fileLength;
        /**
         * Sent as the gcid query parameter.
         */
        public String gcid;
        public long lastModifyDate;

    }

    /**
     * Forwards HttpDownloader callbacks to mListener; progress arrives at most once per two
     * seconds.
     */
    class KbDownloadListener implements DownloadListener {

        @Override
        public void downloadStarted(long totalLength) {
            nornevikDownloadStart(totalLength);
        }

        @Override
        public void downloadProgress(long progressLength) {
            nornevikDownloadProgress(progressLength);
        }

        @Override
        public void downloadEnded() {
            // A null result tells NornevikDownloadListener that the download succeeded.
            nornevikDownloadEnd(null);
        }
    }

    private void nornevikDownloadStart(long totalLength) {
        mListener.nornevikDownloadStart(totalLength);
    }

    private void nornevikDownloadProgress(long progressLength) {
        mListener.nornevikDownloadProgress(progressLength);
    }

    /**
     * mListener is used without a null check, so the constructor must receive a non-null listener.
     */
    private void nornevikDownloadEnd(DownloadException result) {
        mListener.nornevikDownloadEnd(result);
    }

}

/*
 * Opens a server file for the user. If a copy under the user's local directory already has the
 * expected length, it is handed to Common.openFile; otherwise SingleDownloadTask fetches it, and
 * MyDownloadListener reopens it once the download ends without error. When no installed handler
 * can open the file, its extension is looked up in the recommendation mapping and app tables, and
 * a RecommandAppInfoDialog offers that app's download URL. Download callbacks are turned into
 * messages for MyHandler, which runs on the activity's main looper and owns the progress dialog
 * and the screen-rotation lock. setDownloadParameter must be called before any open or download,
 * and onDestory undoes it.
 */
package com.nornevik.wp.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent.RecommandApp;
import com.nornevik.lib.provider.NornevikContent.RecommandMapping;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityFragmentBase;
import com.nornevik.wp.activity.fragment.DialogFragmentBase;
import com.nornevik.wp.activity.fragment.DownloadProgressDialog;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

import java.io.File;

public class OpenFileUtil {

    /**
     * Created lazily on the first getInstance call and shared by every caller afterwards.
     */
    private static OpenFileUtil mInstance = null;
    /**
     * Activity used to open files, show dialogs and supply the handler's looper; set by
     * setDownloadParameter and cleared by onDestory.
     */
    private ActivityFragmentBase mActivity;
    private UserInfoPreference mUserInfoPref;
    /**
     * Progress dialog currently on screen, or null when none; it is only read and written inside
     * MyHandler.handleMessage.
     */
    private DownloadProgressDialog mDownloadProgress;
    private MyHandler mHandler;
    /**
     * Download URL of the app most recently recommended by downloadApp.
     */
    private String mAppDownloadUrl;
    /**
     * A single listener object is kept so that addListener and removeListener refer to the same
     * instance.
     */
    private MyDownloadListener mDownloadListener = new MyDownloadListener();


    private OpenFileUtil() {
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
    }

    /**
     * 获取OpenFileUtil核心类的实例
     */
    public static OpenFileUtil getInstance() {

        if (mInstance == null) {
            mInstance = new OpenFileUtil();
        }
        return mInstance;
    }

    /**
     * Binds the utility to an activity and registers for download events; openLocalFile,
     * downloadApp and every listener callback dereference mActivity or mHandler, so this must run
     * first.
     */
    public synchronized void setDownloadParameter(ActivityFragmentBase activity) {
        mActivity = activity;
        mHandler = new MyHandler(mActivity.getMainLooper());

        SingleDownloadTask.getInstance().addListener(mDownloadListener);

    }


    public void onDestory() {
        // Unregistering comes before nulling mHandler so that no later download callback reaches
        // the cleared handler through this listener.
        SingleDownloadTask.getInstance().removeListener(mDownloadListener);
        mActivity = null;
        mHandler = null;
        mDownloadProgress = null;
    }

    /**
     * 取消下载提示框，stopDownload为true时停止当前下载任务
     */

    public synchronized void cancelDownload(boolean dismiss, boolean stopDownload) {
        // The null check makes cancelling a no-op before setDownloadParameter or after onDestory.
        if (mHandler != null) {
            mHandler.cancelCurrentDownload(dismiss, stopDownload);
        }
    }

    /**
     * 打开服务器上的数据
     * 
     * @param task
     */
    public void openFile(final DownloadTaskInfo task) {
        if (task == null) {
            return;
        }
        // openLocalFile also returns true when it only showed the app recommendation, so only a
        // missing or wrong-sized local copy leads to a download.
        boolean open = openLocalFile(task.serverPath, task.fileLength);
        if (!open) {
            downloadFile(task);
        }
    }

    /**
     * 打开本地文件，如果文件不存在在返回false
     * 
     * @param serverPath
     * @param fileLength
     */
    private boolean openLocalFile(String serverPath, long fileLength) {
        boolean opened = false;
        if (fileIsExist(serverPath, fileLength)) {
            // The local path is root + "/" + user dir + serverPath, so serverPath is expected to
            // start with a separator; for user dir "u1" and serverPath "/doc/a.pdf" the result is
            // PATH_DIR_ROOT + "/u1/doc/a.pdf".
            final String localStorePath = Const.PATH_DIR_ROOT + "/"
                    + mUserInfoPref.getUserInfo().getUserDir();
            final String sFileLocalPath = localStorePath + serverPath;
            if (Common.canOpenFile(sFileLocalPath, mActivity)) {
                Common.openFile(sFileLocalPath, mActivity);
            } else {
                downloadApp(sFileLocalPath);
            }
            // Counted as handled even when only the recommendation path was taken, so the caller
            // does not start a download.
            opened = true;
        }

        return opened;
    }

    /**
     * 打开不经过下载流程的本地文件
     * @param filePath
     */
    public void openFileImmediate(String filePath) {
        final File sFile = new File(filePath);
        if (sFile.exists()) {
            // A zero-length file is ignored silently; unlike openFile there is no server
            // information here to fall back on a download.
            if(sFile.length() > 0) {
                if (Common.canOpenFile(filePath, mActivity)) {
                    Common.openFile(filePath, mActivity);
                } else {
                    downloadApp(filePath);
                }
            }
        }
    }

    /**
     * 查找文件是否可以打开，如果不可以打开，下载APP
     * 
     * @param path
     */
    private void downloadApp(String path) {
        // The file extension selects a mapping row, and that row's hostId selects the recommended
        // app; if either lookup returns null, the generic open-error toast is shown instead of a
        // dialog.
        final String type = FileType.getFileExt(path);
        RecommandMapping sMappingInfo = RecommandMapping.checkRecommandMappingInfo(
                mActivity, type);
        if (sMappingInfo == null) {
            showToast(R.string.open_file_err);
        } else {
            final int hostId = sMappingInfo.hostId;
            RecommandApp sAppInfo = RecommandApp.checkRecommandAppInfo(
                    mActivity, hostId);
            if (sAppInfo == null) {
                showToast(R.string.open_file_err);
            } else {
                mAppDownloadUrl = sAppInfo.downUrl;
                showRecommandDialog(sAppInfo);
            }
        }
    }

    public void downloadFile(DownloadTaskInfo taskInfo) {
        // Only starts the task; progress and completion come back through mDownloadListener.
        SingleDownloadTask.getInstance().downloadFile(taskInfo);
    }


    /**
     * 判断本地文件是否存在
     * 
     * @param serverPath
     * @param fileLength
     * @return
     */
    private boolean fileIsExist(String serverPath, long fileLength) {
        boolean isExist = false;
        final String localStorePath = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();
        final String sFileLocalPath = localStorePath + serverPath;
        final File sFile = new File(sFileLocalPath);
        try {
            // The copy counts only when its byte length equals the server-reported length exactly,
            // so a partial earlier download is fetched again.
            if (sFile.exists() && sFile.length() == fileLength) {
                isExist = true;
            }
        } catch (Exception e) {
            // Any exception from the file checks is treated as the file not being present.
            isExist = false;
        }
        return isExist;
    }

    /**
     * Each callback passes its UI work to mHandler as a message, so callbacks rely on the handler
     * set by setDownloadParameter still being there.
     */
    class MyDownloadListener implements SingleDownloadTasklistener {

        @Override
        public void startConnecting(DownloadTaskInfo task) {
            mHandler.showDownloadProgress(task.fileName);
            // Favorites downloads are paused while this single download runs and resumed in
            // downloadEnded.
            FavoritesManager.getInstance().stopFavoritesDownload();
        }

        @Override
        public void downloadStarted(DownloadTaskInfo task) {

        }

        @Override
        public void downloadProgress(DownloadTaskInfo task, long size) {
            mHandler.updateDownloadProgress(task.fileLength, size, 2);
        }

        @Override
        public void downloadEnded(DownloadTaskInfo task, DownloadException result) {
            // Closes the dialog without stopping the task, because the task has already ended;
            // favorites downloads are then resumed whether the download succeeded or failed.
            mHandler.cancelCurrentDownload(true, false);
            FavoritesManager.getInstance().startFavoritesTask();
            if (result == null) {
                // The file is opened through openLocalFile, which checks the length again; a
                // finished file whose length differs from task.fileLength is not opened and shows
                // nothing.
                openLocalFile(task.serverPath, task.fileLength);
            } else {
                int shint = R.string.progress_download_fail;
                // Result codes 4 and 3 show the no-more-space message; any other failure shows the
                // generic download-failure message.
                if (result.getCode() == 4
                        || result.getCode() == 3) {
                    shint = R.string.downloadfile_sdcard_no_more_space;
                }
                showToast(shint);
            }
        }
    }

    /**
     * Handles UI work on the activity's main looper. Each public method first removes pending
     * messages of its own kind, so for a burst of calls only the most recent start, progress or
     * cancel request is processed.
     */
    class MyHandler extends Handler {

        private static final int HANDLER_START_DOWNLOAD = 1;
        private static final int HANDLER_UPDATE_DOWNLOAD = 2;
        private static final int HANDLER_CANCEL_DOWNLOAD = 3;

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_START_DOWNLOAD:
                    // The dialog is shown only while the activity reports itself resumed; rotation
                    // stays locked until a cancel message unlocks it.
                    if (mActivity != null && mActivity.checkResumed()) {
                        mActivity.setEnabledScreenRotation(false);
                        mDownloadProgress = DownloadProgressDialog.newInstance(null,
                                msg.getData().getString("fileName"), null);
                        mDownloadProgress.show(mActivity
                                .getSupportFragmentManager(),
                                "downloadProgress");
                    }
                    break;
                case HANDLER_UPDATE_DOWNLOAD:
                    // Progress that arrives before the dialog exists, or after a cancel, is
                    // dropped.
                    if (mDownloadProgress != null) {
                        long totalSize = msg.getData().getLong("totalSize");
                        long progressSize = msg.getData().getLong("progressSize");
                        int state = msg.getData().getInt("state");
                        mDownloadProgress.refreshProgress(totalSize, progressSize, state);
                    }
                    break;
                case HANDLER_CANCEL_DOWNLOAD:
                    if (msg.getData().getBoolean("dismiss")) {
                        if (mDownloadProgress != null) {
                            mDownloadProgress.dismiss();
                        }
                    }
                    // The reference is cleared even when the dialog is not dismissed, so later
                    // progress messages are ignored.
                    mDownloadProgress = null;
                    if (mActivity != null) {
                        mActivity.setEnabledScreenRotation(true);
                    }
                    if (msg.getData().getBoolean("stopDownload")) {
                        // Stopping the task happens on the main looper, after the dialog has been
                        // dealt with.
                        SingleDownloadTask.getInstance().stopDownloadTask();
                    }
                    break;
            }
        }

        /**
         * 显示下载进度
         * 
         * @param fileName
         */
        public void showDownloadProgress(String fileName) {
            // Replaces a start request that is still queued, so the dialog is created for the
            // latest file name only.
            removeMessages(HANDLER_START_DOWNLOAD);
            final Message sMessage = obtainMessage(HANDLER_START_DOWNLOAD);
            sMessage.getData().putString("fileName", fileName);
            sendMessage(sMessage);
        }

        public void updateDownloadProgress(long totalSize, long progressSize, int state) {
            // Queued updates are replaced by the newest one; if ten callbacks arrive before the UI
            // thread runs, only the tenth set of sizes is drawn.
            removeMessages(HANDLER_UPDATE_DOWNLOAD);
            final Message sMessage = obtainMessage(HANDLER_UPDATE_DOWNLOAD);
            sMessage.getData().putLong("totalSize", totalSize);
            sMessage.getData().putLong("progressSize", progressSize);
            sMessage.getData().putInt("state", state);
            sendMessage(sMessage);
        }

        /**
         * 取消下载提示框，stopDownload为true时停止当前下载任务
         */
        public synchronized void cancelCurrentDownload(boolean dismiss, boolean stopDownload) {
            removeMessages(HANDLER_CANCEL_DOWNLOAD);
            final Message sMessage = obtainMessage(HANDLER_CANCEL_DOWNLOAD);
            sMessage.getData().putBoolean("dismiss", dismiss);
            sMessage.getData().putBoolean("stopDownload", stopDownload);
            sendMessage(sMessage);
        }
    }


    private void showToast(int stringId) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(stringId);
    }

    void showRecommandDialog(RecommandApp sAppInfo) {
        // Skips the dialog while the activity is not resumed; mActivity must be non-null here.
        if (mActivity.checkResumed()) {
            RecommandAppInfoDialog sDialog = RecommandAppInfoDialog.newInstance(
                    sAppInfo.appName, sAppInfo.appInfo,
                    sAppInfo.downUrl);
            sDialog.show(mActivity.getSupportFragmentManager(), null);
        }
    }


    /**
     * Confirmation dialog that shows the recommended app's name; the positive button opens its
     * download URL.
     */
    public static class RecommandAppInfoDialog extends DialogFragmentBase
            implements DialogInterface.OnClickListener {

        private Bundle args;


        public static RecommandAppInfoDialog newInstance(String appName, String appInfo, String downloadUrl) {
            RecommandAppInfoDialog dialog = new RecommandAppInfoDialog();
            Bundle sBundle = new Bundle();
            sBundle.putString("appName", appName);
            sBundle.putString("appInfo", appInfo);
            sBundle.putString("downloadUrl", downloadUrl);
            dialog.setArguments(sBundle);
            return dialog;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            // On first creation the factory arguments are read; after recreation the saved bundle
            // is used, which onSaveInstanceState fills with the same three keys.
            if (savedInstanceState == null) {
                args = getArguments();
            } else {
                args = savedInstanceState;
            }
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putAll(args);
            super.onSaveInstanceState(outState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
            sBuilder.setTitle(R.string.title_dialog_download);
            sBuilder.setMessage(args.getString("appName"));
            sBuilder.setPositiveButton(R.string.btn_download, this);
            sBuilder.setNegativeButton(R.string.btn_cancel, this);
            return sBuilder.create();
        }


        @Override
        public void onClick(DialogInterface dialog,
                int which) {
            switch (which) {
                // Only the positive button is handled; the negative button does nothing here.
                case DialogInterface.BUTTON_POSITIVE:
                    Common.openUrl(getActivity(), args.getString("downloadUrl"));
                    break;
            }
        }
    }
}

/*
 * Drives the in-app upgrade flow through dialogs managed by the activity: a prompt offers the new
 * version, a progress dialog tracks the package download, and then either an install confirmation
 * or a failure notice follows. The host activity must route its onCreateDialog to this controller,
 * because every showDialog call here depends on it to build the four dialogs and store them in the
 * fields that onClick and onCancel compare against. A background task fetches the package and
 * checks its MD5 against the stored user info. That task and the download listener post messages
 * to a Handler, which updates the progress views and switches dialogs. When upgradeType is 2,
 * declining, cancelling or launching the installer calls ActivityMonitor's finishActivity.
 */
package com.nornevik.wp.activity.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;

public class NornevikUpgradeController implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Dialog ids passed to the activity's showDialog and resolved in onCreateDialog.
     */
    public static final int DIALOG_HAVE_NEW_VERSION = 30001;
    public static final int DIALOG_UPGRADE = 30002;
    public static final int DIALOG_DOWNLOAD_PACKAGE_OK = 30003;
    public static final int DIALOG_UPGRADE_FAIL = 30004;
    /**
     * Message codes for mHandler; pending progress messages are removed before each new one is
     * sent.
     */
    private static final int HANDLER_DOWNLOAD_PROGRESS = 3;
    private static final int HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK = 1;
    private static final int HANDLER_DOWNLOAD_UPDATE_PACKAGE_FAIL = 2;

    /**
     * Single shared controller, which keeps the first activity it is given until onDestory clears
     * it.
     */
    private static NornevikUpgradeController mInstance;

    /**
     * Kept so that onClick and onCancel can tell, by identity, which dialog raised the event.
     */
    private Dialog dialog_have_new_upgrade;
    private Dialog dialog_upgrade;
    private Dialog dialog_download_upgrade_confirm;
    private Dialog dialog_download_error;

    private Activity mActivity;
    private UserInfo mUserInfo;
    private int upgradeType;
    private DownloadUpgradePackage mDownloadUpgradePackage;
    private UpgradeDownloadlistener mDownloadlistener;
    /**
     * Inflated once and reused as the content of the download dialog, so every download updates
     * the same progress bar and text view.
     */
    private View upgradeView;
    private ProgressBar progressUpgrade;
    private TextView tvUpgradeSpeed;

    /**
     * upgradeType is captured once here, so the prompt wording and the exit behaviour follow the
     * value read at construction.
     */
    private NornevikUpgradeController(Activity activity) {
        mActivity = activity;
        mDownloadlistener = new UpgradeDownloadlistener();
        mUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        upgradeType = mUserInfo.getUpgradeType();
        upgradeView = LayoutInflater.from(activity).inflate(R.layout.kb_upgrade, null);
        progressUpgrade = (ProgressBar) upgradeView.findViewById(R.id.upgrade_progress);
        tvUpgradeSpeed = (TextView) upgradeView.findViewById(R.id.upgrade_progress_text);
    }

    /**
     * Later calls ignore their activity argument and return the existing instance until onDestory
     * resets it.
     */
    public static NornevikUpgradeController getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new NornevikUpgradeController(activity);
        }
        return mInstance;
    }

    /**
     * Stops a running download, which also shows a failure toast, and drops the singleton so the
     * next getInstance builds a fresh controller.
     */
    public void onDestory() {
        cancelUpgrade();
        mInstance = null;
    }

    /**
     * A running task is cancelled before a new one starts, so only one download writes the package
     * file at a time.
     */
    public void upgrade() {
        if (mDownloadUpgradePackage != null
                && mDownloadUpgradePackage.getStatus() == AsyncTask.Status.RUNNING) {
            mDownloadUpgradePackage.cancelTask();
            mDownloadUpgradePackage = null;
        }
        // The progress dialog is shown before the task executes, so progress messages have a
        // visible target.
        mActivity.showDialog(DIALOG_UPGRADE);
        mDownloadUpgradePackage = new DownloadUpgradePackage();
        mDownloadUpgradePackage.execute();
    }

    /**
     * Returns null for any id other than the four constants. Each dialog built here is stored in
     * its field so that click and cancel events can be matched back to it.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_HAVE_NEW_VERSION:
            dialog = createUpgradePromptDialog();
            break;
        case DIALOG_UPGRADE:
            dialog = new NornevikAlertDialogBuilder(mActivity)
                    .setTitle(R.string.title_download_package).setView(upgradeView)
                    .setOnCancelListener(this).create();
            dialog_upgrade = dialog;
            break;
        case DIALOG_DOWNLOAD_PACKAGE_OK:
            dialog = new NornevikAlertDialogBuilder(mActivity).setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_update)
                    .setPositiveButton(R.string.btn_ok, this)
                    .setNegativeButton(R.string.btn_cancel, this).setOnCancelListener(this).create();
            dialog_download_upgrade_confirm = dialog;
            break;
        case DIALOG_UPGRADE_FAIL:
            dialog = new NornevikAlertDialogBuilder(mActivity).setTitle(R.string.app_name)
                    .setMessage(R.string.update_fail).setPositiveButton(R.string.btn_ok, this)
                    .setOnCancelListener(this).create();
            dialog_download_error = dialog;
            break;
        }
        return dialog;
    }

    /**
     * Both branches use the same title and positive button. Type 2 swaps the negative button to
     * exit and the default text to the obliged message, and a non-empty upgrade note replaces the
     * default text in either case.
     */
    private Dialog createUpgradePromptDialog() {
        Dialog dialog;
        int title;
        int btnPostiveText;
        int btnNegativeText;
        String message;
        if (upgradeType == 2) {
            title = R.string.title_nornevik_prompt;
            btnPostiveText = R.string.btn_upgrade;
            btnNegativeText = R.string.btn_exit;
            message = upgradeNoteIsNull() ? mActivity.getString(R.string.message_update_obliged)
                    : mUserInfo.getUpgradeNote();
        } else {
            title = R.string.title_nornevik_prompt;
            btnPostiveText = R.string.btn_upgrade;
            btnNegativeText = R.string.btn_cancel;
            message = upgradeNoteIsNull() ? mActivity
                    .getString(R.string.message_update_general) : mUserInfo.getUpgradeNote();
        }
        dialog = new NornevikAlertDialogBuilder(mActivity).setTitle(title).setMessage(message)
                .setPositiveButton(btnPostiveText, this)
                .setNegativeButton(btnNegativeText, this).setOnCancelListener(this).create();
        dialog_have_new_upgrade = dialog;
        return dialog;
    }

    /**
     * True for null or the empty string; both fall back to the built-in message.
     */
    private boolean upgradeNoteIsNull() {
        String message = mUserInfo.getUpgradeNote();
        return message == null || "".equals(message);
    }

    /**
     * Dispatches by dialog identity. On the prompt, the positive button starts the download only
     * when Common reports the SD card available, and otherwise sends a toast. On the confirmation,
     * the positive button launches the installer. Every other button ends in cancelUpgradePrompt.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dialog_have_new_upgrade) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (Common.isSDCardAvailable()) {
                    upgrade();
                } else {
                    NorneVikApp.getInstance().getNornevikHandler()
                            .sendToastMsg(R.string.sdcard_err);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                cancelUpgradePrompt();
                break;
            }
        } else if (dialog == dialog_download_upgrade_confirm) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                installUpgradePackage();
            } else {
                cancelUpgradePrompt();
            }
        } else if (dialog == dialog_download_error) {
            cancelUpgradePrompt();
        }
    }

    /**
     * Cancelling the download dialog stops the task. Every cancelled dialog then goes through
     * cancelUpgradePrompt, which acts only for upgradeType 2.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == dialog_upgrade) {
            cancelUpgrade();
        }
        cancelUpgradePrompt();
    }

    private void cancelUpgradePrompt() {
        if (upgradeType == 2) {
            ActivityMonitor.getInstance().finishActivity();
        }
    }

    /**
     * Downloads the package off the main thread and returns "ok" or "err" to onPostExecute. An
     * existing file whose MD5 matches the expected value is reused; a file that does not match is
     * deleted before the download.
     */
    class DownloadUpgradePackage extends AsyncTask<String, Integer, String> {
        private HttpDownloader mHttpDownloader;
        private boolean mCancel = false;

        @Override
        protected String doInBackground(String... params) {
            try {
                File updateDirectory = new File(Const.UPDATE_DIR);
                if (!updateDirectory.exists()) {
                    updateDirectory.mkdirs();
                }
                File mUpdateFile = new File(Const.UPDATE_PATH);

                // 检测	的md5是否正确！
                if (mUpdateFile.exists()) {
                    String md5 = Common.getFileMD5(mUpdateFile);

                    // A null digest also counts as a mismatch, so a file that cannot be hashed is
                    // replaced.
                    if (md5 == null || !md5.equals(mUserInfo.getUpgradeMd5())) {
                        mUpdateFile.delete();
                    } else {
                        // The package is reused without a new download, and progress is pushed
                        // straight to the full size, which shows 100%.
                        mDownloadlistener.downloadProgress(mUserInfo.getUpgradeFileSize());

                        return "ok";
                    }
                }

                progressUpgrade.setMax(100);
                sendDownloadMessage(mActivity.getResources().getString(R.string.status_connecting),
                        0);
                // Up to three attempts. Each attempt checks for cancellation, writes the file
                // afresh, and keeps it only if its MD5 matches; otherwise the file is deleted and
                // the loop waits one second. After the third failure the method returns "err".
                for (int i = 0; i < 3; ++i) {
                    if (mCancel) {
                        return "err";
                    }

                    // Stored in the field so that cancelTask can stop the transfer in progress.
                    mHttpDownloader = NornevikClientHttpApi.getInstance().downloadFile(
                            mUserInfo.getUpgradeDownloadUrl(), mDownloadlistener);

                    // Opening the stream truncates any leftover bytes from an earlier attempt.
                    FileOutputStream fout = new FileOutputStream(mUpdateFile);

                    mHttpDownloader.download(fout);
                    String md5 = Common.getFileMD5(mUpdateFile);
                    if (md5 != null && md5.equals(mUserInfo.getUpgradeMd5())) {
                        return "ok";
                    } else {
                        if (mUpdateFile.exists()) {
                            mUpdateFile.delete();
                        }
                    }

                    Thread.sleep(1000);
                }
            } catch (Exception err) {
                err.printStackTrace();
                return "err";
            }

            return "err";
        }

        protected void onPostExecute(String result) {
            // Skipped after cancelTask, so a cancelled download raises neither the confirmation
            // dialog nor the failure dialog.
            if (!mCancel) {
                if (result.equals("ok")) {
                    mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK);
                } else {
                    mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_UPDATE_PACKAGE_FAIL);
                }
            }
        }

        /**
         * Sets the flag first so the retry loop and onPostExecute see it, then stops the
         * downloader and interrupts the worker thread.
         */
        protected void cancelTask() {
            mCancel = true;
            if (mHttpDownloader != null) {
                mHttpDownloader.cancel();
            }
            cancel(true);
        }
    }

    /**
     * Turns downloader callbacks into progress messages. The percentage is measured against the
     * upgrade size in the user info, not against the size passed to downloadStarted.
     */
    class UpgradeDownloadlistener implements DownloadListener {
        long downloadCount = 0;

        @Override
        public void downloadStarted(long size) {
            downloadCount = 0;
            sendDownloadMessage(mActivity.getResources().getString(R.string.status_transport), 0);
        }

        @Override
        public void downloadProgress(long done) {
            downloadCount = done;
            // A size of 0 yields 0 instead of dividing by zero. Example: 3,000,000 of 12,000,000
            // bytes gives 300,000,000 / 12,000,000 = 25. The multiplication is done in long
            // arithmetic.
            int percent = mUserInfo.getUpgradeFileSize() == 0 ? 0
                    : (int) ((done * 100) / mUserInfo.getUpgradeFileSize());

            StringBuilder message = new StringBuilder();
            message.append(percent).append("%").append("  ")
                    .append(Common.parseFileSize(downloadCount)).append("/")
                    .append(Common.parseFileSize(mUserInfo.getUpgradeFileSize()));

            sendDownloadMessage(message.toString(), percent);
        }

        /**
         * Holds the bar at 100 while the final status text is shown.
         */
        public void downloadEnded() {
            sendDownloadMessage(mActivity.getResources().getString(R.string.status_mapping), 100);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the controller. The background task and
     * listener reach the views only through these messages.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_DOWNLOAD_PROGRESS:
                String downloadHint = msg.getData().getString("downloadHint");
                int progress = msg.getData().getInt("progress");

                tvUpgradeSpeed.setText(downloadHint);
                progressUpgrade.setProgress(progress);
                break;
            // Both outcomes dismiss the progress dialog before showing the next one.
            case HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK:
                if (dialog_upgrade != null) {
                    dialog_upgrade.dismiss();
                }
                mActivity.showDialog(DIALOG_DOWNLOAD_PACKAGE_OK);
                break;
            case HANDLER_DOWNLOAD_UPDATE_PACKAGE_FAIL:
                if (dialog_upgrade != null) {
                    dialog_upgrade.dismiss();
                }
                mActivity.showDialog(DIALOG_UPGRADE_FAIL);
                break;
            }
        }

    };

    /**
     * Does nothing unless a task is running; otherwise it tells the user the download failed and
     * cancels the task.
     */
    public void cancelUpgrade() {
        if (mDownloadUpgradePackage != null
                && mDownloadUpgradePackage.getStatus() == AsyncTask.Status.RUNNING) {
            showToast(R.string.message_download_package_fail);
            mDownloadUpgradePackage.cancelTask();
            mDownloadUpgradePackage = null;
        }
    }

    /**
     * Rechecks the SD card and the file at click time. A missing package shows the failure dialog
     * instead of launching the installer.
     */
    private void installUpgradePackage() {
        if (!Common.isSDCardAvailable()) {
            showToast(R.string.sdcard_err);
        } else {
            String	 filePath = Const.UPDATE_PATH;
            File file = new File(filePath);

            if (!file.exists()) {
                mActivity.showDialog(DIALOG_UPGRADE_FAIL);
            } else {
                Common.openFile(filePath, mActivity);
                // For upgradeType 2, the current activity is finished once the installer has been
                // opened.
                cancelUpgradePrompt();
            }

        }
    }

    /**
     * Removing queued progress messages means fast callbacks do not pile up, and only the latest
     * hint and percentage are drawn.
     */
    private void sendDownloadMessage(String downloadHint, int progress) {
        mHandler.removeMessages(HANDLER_DOWNLOAD_PROGRESS);

        Message msg = Message.obtain();
        msg.what = HANDLER_DOWNLOAD_PROGRESS;
        Bundle sdata = new Bundle();
        sdata.putInt("progress", progress);
        sdata.putString("downloadHint", downloadHint);
        msg.setData(sdata);
        mHandler.sendMessage(msg);
    }

    private void showToast(int resId) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(resId);
    }

}

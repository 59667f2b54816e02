package com.nornevik.wp.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import bnu.box.R;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.AutoUploadStatus;
import com.nornevik.wp.activity.MessageBox;

import java.util.ArrayList;

/**
 * Single owner of the app's two status-bar notifications. NOTIFICATION_ID_AUTOUPLOAD and
 * NOTIFICATION_ID_MESSAGEBOX are the ids used to post, replace and cancel them.
 */
public class NornevikNotificationManager {

    /**
     * 在状态栏显示信息的唯一id标识，用于区分通知消息
     */
    public static final int NOTIFICATION_ID_AUTOUPLOAD = 11;
    public static final int NOTIFICATION_ID_MESSAGEBOX = 12;

    private static NornevikNotificationManager mNornevikNotificationManager = null;

    private static final String TAG = NornevikNotificationManager.class.getName();

    private Notification notificationAutoBackup;

    private Context mContext = null;


    private NotificationManager mNotificationManager;

    /**
     * Creates the instance lazily on the first call. The constructor reads Nornevik.getInstance(),
     * so that must already exist before this is first called.
     */
    public static NornevikNotificationManager getInstance() {
        if (mNornevikNotificationManager == null) {
            mNornevikNotificationManager = new NornevikNotificationManager();
        }
        return mNornevikNotificationManager;
    }

    /**
     * 构造方法
     */
    private NornevikNotificationManager() {
        // The application context is used, so the static instance never keeps an Activity alive.
        mContext = Nornevik.getInstance().getApplicationContext();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * 注销时删除所有的通知栏信息
     */
    public void logout() {
        // logout() removes both notifications, including the auto-backup one that cannot be
        // cleared by the user.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID_AUTOUPLOAD);
            mNotificationManager.cancel(NOTIFICATION_ID_MESSAGEBOX);
        }
    }

    /**
     * 取消通知
     *
     * @param id 通知的id号
     */
    public void cancel(int id) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(id);
        }
    }

    /**
     * 显示未读通知信息
     *
     * @param message 消息列表
     */
    public void notifyMessage(ArrayList<NornevikContent.Message> message) {
        // A null list leaves any current message notification as it is. An empty list removes it.
        // Otherwise it is replaced under the same id.
        if (message == null) {
            return;
        } else if (message.size() == 0) {
            cancel(NOTIFICATION_ID_MESSAGEBOX);
        } else {

            String title = null;
            String twotitle = null;

            // A single message shows its own title and second line. Several messages show a
            // count-formatted title, e.g. 3 messages fill the format with 3, plus a fixed second
            // line.
            if (message.size() == 1) {
                title = message.get(0).title;
            } else {
                title = String.format(
                        mContext.getString(R.string.kb_notification_message_title),
                        message.size());
            }

            if (message.size() == 1) {
                twotitle = message.get(0).twotitle;
            } else {
                twotitle = mContext
                        .getString(R.string.kb_notification_message_towtitle);
            }

            // 创建一个notification
            String tickerText = mContext.getString(R.string.push_message_title);
            // A new Notification is built on every call. Posting it under
            // NOTIFICATION_ID_MESSAGEBOX replaces the previous one rather than adding another.
            Notification sNotification = new Notification(
                    R.drawable.kb_ic_notification_message, tickerText,
                    System.currentTimeMillis());

            // 当点击消息时自动从通知栏取消自己
            sNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            // 设置点击该条通知时的跳转事件
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, MessageBox.actionMessageBox(mContext),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            sNotification.setLatestEventInfo(mContext, title, twotitle,
                    contentIntent);

            // 普通notification适用mNotificationManager发出提示
            mNotificationManager.notify(NOTIFICATION_ID_MESSAGEBOX, sNotification);
        }
    }

    /**
     * Status codes are 1 for scanning, 2 for uploading and 3 for space full. Any other value shows
     * the waiting view. If the auto-backup notify setting is off, nothing is posted. A
     * notification already shown stays until cancel(NOTIFICATION_ID_AUTOUPLOAD) or logout() is
     * called.
     */
    public void autoUploadNotification(int status, long progressSize, long totalSize,
                                       int uploadCount, int unUploadCount) {
        Log.info(TAG, "autoUploadNotification status=" + status + ", progressSize=" +
                progressSize + ", totalSize=" + totalSize + ", uploadCount=" + uploadCount + ", " +
                "unUploadCount=" + unUploadCount);

        if (AutoBackupUtil.getInstance().isOpenNotifyAutoBackup()) {
            // The Notification is built once and then reused, so its flags and click intent are
            // set only once. Each call replaces only contentView and posts again under the same
            // id.
            if (notificationAutoBackup == null) {
                notificationAutoBackup = createAutoBackup();
            }
            // A new RemoteViews is made on every call, so each branch must set every text and
            // visibility it needs. Anything it leaves unset falls back to the layout defaults.
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.kb_autoupload_notification);

            switch (status) {
                // 扫描中
                case AutoUploadManager.STATUS_SCANNING:
                    autoUploadScanning(remoteView);
                    break;
                // 上传中
                case AutoUploadManager.STATUS_UPLOADING:
                    refreshAutoUploadProgress(remoteView, totalSize, progressSize,
                            unUploadCount);
                    break;
                // 用户空间满
                case AutoUploadManager.STATUS_SPACE_FULL:
                    userSpaceFull(remoteView, uploadCount, unUploadCount);
                    break;
                default:
                    autoUploadWait(remoteView, uploadCount, unUploadCount);
                    break;
            }

            notificationAutoBackup.contentView = remoteView;

            mNotificationManager.notify(NOTIFICATION_ID_AUTOUPLOAD, notificationAutoBackup);
        }

    }

    /**
     * 自动备份通知
     *
     * @return 通知对象
     */
    private Notification createAutoBackup() {
        // FLAG_NO_CLEAR together with FLAG_ONGOING_EVENT means the user cannot dismiss it. Only
        // cancel with its id removes it, as logout() does.
        Notification sNotification = new Notification(
                R.drawable.kb_ic_notification_autoupload,
                mContext.getString(R.string.setting_autobackup_photo),
                System.currentTimeMillis());
        // 从通知栏删除也不收
        sNotification.flags |= Notification.FLAG_NO_CLEAR;
        // 正在进行的通知
        sNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        // 添加点击事件
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                AutoUploadStatus.actionAutoBackupStatus(mContext, 1),
                PendingIntent.FLAG_UPDATE_CURRENT);
        sNotification.contentIntent = contentIntent;
        return sNotification;
    }


    /**
     * 自动上传扫描
     *
     * @param remoteView 更新的view
     */
    private void autoUploadScanning(RemoteViews remoteView) {
        // 更新文字说明
        remoteView.setTextViewText(R.id.autoupload_notification_title,
                mContext.getString(R.string.autobackup_status_local_status_scan));
        String message = mContext.getString(R.string.autobackup_status_local_status_uploading_3);
        remoteView.setTextViewText(R.id.autoupload_notification_message, message);
        // 隐藏、显示进度
        remoteView.setViewVisibility(R.id.autoupload_notification_message, View.VISIBLE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.GONE);
    }

    /**
     * 更新上传进度
     *
     * @param remoteView     更新的view
     * @param totalSize      上传总大小
     * @param progressSize   上传进度
     * @param unUploadCount  需要上传的总文件数
     */
    private void refreshAutoUploadProgress(RemoteViews remoteView, long totalSize,
                                           long progressSize, int unUploadCount) {
        // The multiply is done in long before dividing, so small fractions don't truncate to 0.
        // For example, 512 of 2048 bytes gives 100*512/2048 = 25. A totalSize of 0 gives 0 instead
        // of dividing by zero.
        int percent = (int) (totalSize != 0 ? (100 * progressSize / totalSize) : 0);

        String strTitle = mContext
                .getString(R.string.autobackup_notification_title_uploading);
        // 未上传文件数的格式
        String strProgress = mContext
                .getString(R.string.autobackup_notification_title_unupload);
        // 更新文字说明
        remoteView.setTextViewText(R.id.autoupload_notification_title, strTitle);
        remoteView.setTextViewText(R.id.autoupload_notification_progress_message,
                String.format(strProgress, unUploadCount));
        // 设置进度
        remoteView.setProgressBar(R.id.autoupload_notification_progress, 100,
                percent, false);

        // 隐藏、显示进度
        remoteView.setViewVisibility(R.id.autoupload_notification_message, View.GONE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.VISIBLE);
    }


    /**
     * 用户空间满
     *
     * @param remoteView    更新的view
     * @param uploadCount   总的上传文件数
     * @param unUploadCount 需要上传的总文件数
     */
    private void userSpaceFull(RemoteViews remoteView, int uploadCount,
                               int unUploadCount) {
        // If uploadCount is 0, the title takes only the remaining count. Otherwise the two-number
        // title takes the uploaded count and then the remaining count.
        if (uploadCount == 0) {
            String strTitle = mContext
                    .getString(R.string.autobackup_notification_title_unupload);

            remoteView.setTextViewText(R.id.autoupload_notification_title,
                    String.format(strTitle, unUploadCount));
        } else {
            String strTitle = mContext.getString(
                    R.string.autobackup_notification_title_needupload);

            remoteView.setTextViewText(R.id.autoupload_notification_title,
                    String.format(strTitle, uploadCount, unUploadCount));
        }

        String message = mContext
                .getString(R.string.autobackup_status_space_full);
        // 更新文字说明
        remoteView.setTextViewText(R.id.autoupload_notification_message, message);
        // 隐藏、显示进度
        remoteView.setViewVisibility(R.id.autoupload_notification_message,
                View.VISIBLE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.GONE);
    }

    /**
     * 一般等待
     *
     * @param remoteView    更新的view
     * @param uploadCount   总的上传文件数
     * @param unUploadCount 需要上传的总文件数
     */
    private void autoUploadWait(RemoteViews remoteView, int uploadCount,
                                int unUploadCount) {
        // 需要上传的文件总数为0
        if (unUploadCount == 0) {
            // With nothing left to upload, the text shows "no media" when nothing was uploaded
            // either, and "uploaded" otherwise.
            if (uploadCount == 0) {
                remoteView.setTextViewText(R.id.autoupload_notification_title,
                        mContext.getString(R.string.autobackup_notification_title_nomedia));
                remoteView.setTextViewText(R.id.autoupload_notification_message,
                        mContext.getString(R.string.autobackup_notification_message_noneedupload));
            } else {
                remoteView.setTextViewText(R.id.autoupload_notification_title,
                        mContext.getString(R.string.autobackup_notification_title_uploaded));
                remoteView.setTextViewText(R.id.autoupload_notification_message,
                        mContext.getString(R.string.autobackup_notification_message));
            }
        }
        // 需要上传的文件总数不为0
        else {
            // The argument order is uploaded then remaining, the same as in userSpaceFull.
            String strTitle = mContext.getString(
                    R.string.autobackup_notification_title_needupload);
            remoteView.setTextViewText(
                    R.id.autoupload_notification_title,
                    String.format(strTitle, uploadCount, unUploadCount)
            );

            remoteView.setTextViewText(
                    R.id.autoupload_notification_message,
                    mContext.getString(R.string.autobackup_notification_message_prompt));
        }

        remoteView.setViewVisibility(R.id.autoupload_notification_message,
                View.VISIBLE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.GONE);
    }

}

package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.statistices.NetworkStatistices;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.listener.AutoUploadListener;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.service.NornevikService;

import java.util.ArrayList;

/**
 * Dispatches on the action string. A null intent, a null action or an unknown action is ignored.
 */
public class NornevikReceiver extends BroadcastReceiver  {

    private static final String TAG = "NornevikReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.info(TAG, "NornevikReceiver");

        if (intent != null) {
            String sAction = intent.getAction();
            if (sAction != null) {
                Log.info(TAG, "action=" + sAction);

                // 添加监听
                if (sAction.equals("com.nornevik.broadcast.autouploadtask")) {
                    // The shared AutoUploadListener gets upload callbacks only between the
                    // autouploadtask and unautouploadtask broadcasts.
                    AutoUploadManager.getInstance().addListener(AutoUploadListener.getInstance());
                }
                // 移除监听
                else if (sAction.equals("com.nornevik.broadcast.unautouploadtask")) {
                    AutoUploadManager.getInstance().removeListener(AutoUploadListener.getInstance());
                }
                //电池电量改变
                else if (sAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // The level defaults to 0 if the extra is missing. It is stored before the
                    // manager is notified.
                    int level = intent.getIntExtra("level", 0);
                    Nornevik.mCurrentBattery = level;
                    // 电量变化
                    AutoUploadManager.getInstance().batteryChanged();
                    Log.info(TAG, "level=" + level);
                }
                // 连接电源
                else if (sAction.equals(Intent.ACTION_POWER_CONNECTED)) {
                    // 充电开始
                    Log.info(TAG, "ACTION_POWER_CONNECTED");
                    NetworkStatistices.getInstance().batteryStart();
                    AutoUploadManager.getInstance().batteryStart();
                    NorneVikApp.mIsBattery = true;

                    // If the service is not registered, the command is skipped. The service is not
                    // started from here.
                    if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                        NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
                    }

                }
                // 断开连接电源
                else if (sAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    Log.info(TAG, "ACTION_POWER_DISCONNECTED");
                    NetworkStatistices.getInstance().batteryEnd();
                    AutoUploadManager.getInstance().batteryEnd();
                    // On disconnect no upload command is sent. Only the charging state is ended.
                    NorneVikApp.mIsBattery = false;


                }

                // 文件发生变动
                else if (sAction.equals("com.nornevik.broadcast.mediachange")) {
                    if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                        NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
                    }
                }

                // 文件取消挂载
                else if (sAction.equals(Intent.ACTION_MEDIA_EJECT)) {
                    Log.info(TAG, "ACTION_MEDIA_EJECT");
                    // Uploads are stopped on eject only while a user is logged in.
                    if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
                        AutoUploadManager.getInstance().stopUpload();
                    }
                }

                // 媒体扫描完毕
                else if (sAction.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    // 文件扫描广播
                    if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                        NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
                    }
                }
                // 退出登录
                else if (sAction.equals("com.nornevik.broadcast.logout")) {
                    (new NornevikService.Logout(null)).logout(true, false);
                } else if (sAction.equals("com.nornevik.broadcast.upgradeobliged")) {
                    (new NornevikService.Logout(null)).upgrade(true);
                } else if (sAction.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                    if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                        NornevikServiceManager.getInstance().getNornevikService().startScanFile();
                    }
                }else if (sAction.equals("com.nornevik.broadcast.messageboxchange")) {
                    checkMessageBox();
                }
            }
        }
    }

    /**
     * 查询消息箱中未删除的消息
     */
    private void checkMessageBox() {

        // The query runs on a new thread because onReceive runs on the main thread. onReceive
        // returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ContentResolver resolver = Nornevik.getInstance().getApplicationContext().getContentResolver();
                Cursor c = resolver.query(NornevikContent.Message.CONTENT_URI,
                        NornevikContent.Message.CONTENT_PROJECTION, "deleted=0", null, null);

                ArrayList<NornevikContent.Message> messagelist = new ArrayList<>();
                NornevikContent.Message message = null;
                // A null cursor gives an empty list. That cancels the message notification if the
                // user is logged in.
                while (c != null && c.moveToNext()) {
                    message = NornevikContent.Message.getContent(c, NornevikContent.Message.class);
                    if (message != null) {
                        messagelist.add(message);
                    }
                }
                if (c != null) {
                    c.close();
                }

                // Login is checked after the query, so a logout during the query posts nothing.
                if(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
                    NornevikNotificationManager.getInstance().notifyMessage(messagelist);
                }
            }
        }).start();

    }

}

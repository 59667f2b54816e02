package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.service.NornevikService;

/**
 * 覆盖安装后启动后台服务
 * <p/>
 * ReplacedPackageReceiver
 */
public class ReplacedPackageReceiver extends BroadcastReceiver {
    /**
     * Does nothing unless the service is already registered with NornevikServiceManager. The intent
     * is not inspected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 启动后台任务
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
        }
    }
}

package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.service.NornevikService;

/**
 * Runs the same startup task as ReplacedPackageReceiver. It is skipped when no service is
 * registered, and the intent is ignored.
 */
public class StartupIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 启动后台任务
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
        }
    }
}

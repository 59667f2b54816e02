/*
 * Relays changes under the message content URI as an ACTION_BROADCAST_MESSAGEBOXCHANGE broadcast.
 * The lazily created singleton is private and is reached only through register and unregister. It
 * forwards each onChange to its handler as MSG_MESSAGEBOX_CHANGE, and MyHandler logs the message
 * and sends the broadcast through the application context.
 */
package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;

public class MessageBoxObserver extends ContentObserver {
    private static final String TAG= MessageBoxObserver.class.getName();

    public static final String ACTION_BROADCAST_MESSAGEBOXCHANGE= "com.nornevik.broadcast.messageboxchange";

    private static final int MSG_MESSAGEBOX_CHANGE= 10001;

    private Handler mHandler;
    private static MessageBoxObserver mInstance;

    static class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MESSAGEBOX_CHANGE:
                    Log.info(TAG, "MSG_MESSAGEBOX_CHANGE");

                    NorneVikApp.getInstance().getApplicationContext().sendBroadcast(new Intent(ACTION_BROADCAST_MESSAGEBOXCHANGE));
                    break;
            }
        }
    }

    public MessageBoxObserver(Handler handler) {
        super(handler);

        mHandler= handler;
    }

    /**
     * Called when the message box content changes; drops any pending notification and posts a new one.
     * */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        Log.info(TAG, "selfChange=" + selfChange);

        mHandler.removeMessages(MSG_MESSAGEBOX_CHANGE);

        // With no delay, changes are merged only when several onChange calls happen before the
        // handler processes the queued message. Otherwise each change still produces its own
        // broadcast.
        mHandler.sendEmptyMessage(MSG_MESSAGEBOX_CHANGE);
    }

    private static MessageBoxObserver getInstance() {
        if (mInstance == null) {
            // The handler binds to the looper of the thread that makes the first register or
            // unregister call, and broadcasts are sent from that thread.
            mInstance = new MessageBoxObserver(new com.nornevik.lib.contentobserver.MessageBoxObserver.MyHandler());
        }

        return mInstance;
    }

    public static void register(Context context) {
        Log.info(TAG, "register");
        getInstance();
        // Unregistering before registering keeps a single registration on the message URI, however
        // often register runs.
        context.getContentResolver().unregisterContentObserver(mInstance);

        context.getContentResolver().registerContentObserver(NornevikContent.Message.CONTENT_URI, true, mInstance);
    }

    public static void unregister(Context context) {
        getInstance();
        context.getContentResolver().unregisterContentObserver(mInstance);
    }
}

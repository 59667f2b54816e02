/*
 * Watches the external images and video media tables and announces changes with an
 * ACTION_BROADCAST_MEDIACHANGE broadcast. A lazily created singleton observer turns each onChange
 * into a delayed MSG_MEDIA_CHANGE on its handler. MyHandler then logs the message and sends the
 * broadcast through the application context. register drops any earlier registration before
 * subscribing the one instance to both URIs, with descendants included.
 */
package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;

public class MediaObserver extends ContentObserver {
    private static final String TAG= MediaObserver.class.getName();

    public static final String ACTION_BROADCAST_MEDIACHANGE= "com.nornevik.broadcast.mediachange";

    private static final int MSG_MEDIA_CHANGE= 10001;

    private Handler mHandler;
    private static MediaObserver mInstance;

    static class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MEDIA_CHANGE:
                    Log.info(TAG, "MSG_MEDIA_CHANGE");

                    NorneVikApp.getInstance().getApplicationContext().sendBroadcast(new Intent(ACTION_BROADCAST_MEDIACHANGE));
                    break;
            }
        }
    }

    public MediaObserver(Handler handler) {
        super(handler);

        mHandler= handler;
    }

    /**
     * Collapses bursts of media changes into a single broadcast sent 5 seconds after the last change.
     * */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        Log.info(TAG, "selfChange=" + selfChange);

        // Removing the queued message before reposting restarts the 5 second wait. For example,
        // changes at 0 s and 3 s give a single broadcast at 8 s.
        mHandler.removeMessages(MSG_MEDIA_CHANGE);

        mHandler.sendEmptyMessageDelayed(MSG_MEDIA_CHANGE, 5000);
    }

    public static MediaObserver getInstance() {
        if (mInstance == null) {
            // The handler binds to the looper of the thread that makes the first call, and
            // broadcasts are sent from that thread.
            mInstance = new MediaObserver(new MyHandler());
        }

        return mInstance;
    }

    public static void register(Context context) {
        Log.info(TAG, "register");
        // getInstance is called for its side effect of creating mInstance, which the following
        // lines read directly.
        getInstance();
        // Unregistering first stops repeated register calls from stacking duplicate registrations
        // on the two URIs.
        context.getContentResolver().unregisterContentObserver(mInstance);

        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mInstance);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mInstance);
    }

    public static void unregister(Context context) {
        // Creates the instance if it is absent, so the resolver is never handed a null observer.
        getInstance();
        context.getContentResolver().unregisterContentObserver(mInstance);
    }
}

/*
 * Turns changes under the favorites content URI, including its descendants, into an app-wide
 * ACTION_FAVORITES_CHANGE broadcast. A lazily created singleton observer is registered on that
 * URI. Each onChange posts MESSAGE_DATA_CHANGE to the observer's handler, and MyHandler then sends
 * the broadcast through the application context.
 */
package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.provider.NornevikContent;

public class FavoritesObserver extends ContentObserver {
    public static final String ACTION_FAVORITES_CHANGE= "com.nornevik.broadcast.favoriteschange";

    private static FavoritesObserver mInstance;
    private Handler mHandler;

    static class MyHandler extends Handler {
        public static final int MESSAGE_DATA_CHANGE= 1;
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DATA_CHANGE:
                    Intent sIntent = new Intent(ACTION_FAVORITES_CHANGE);
                    NorneVikApp.getInstance().getApplicationContext().sendBroadcast(sIntent);
                    break;
            }
        }
    }

    public static FavoritesObserver getInstance() {
        if (mInstance == null) {
            // The handler uses the no-argument Handler constructor, so it binds to the looper of
            // the thread that makes the first getInstance call.
            mInstance = new FavoritesObserver(new MyHandler());
        }

        return mInstance;
    }

    public static void register(Context context) {
        // Unregistering first means that calling register twice still leaves only one
        // registration.
        context.getContentResolver().unregisterContentObserver(getInstance());

        context.getContentResolver().registerContentObserver(
                NornevikContent.Favorites.CONTENT_URI, true, getInstance());
    }

    public static void unRegister(Context context) {
        context.getContentResolver().unregisterContentObserver(getInstance());
    }

    public FavoritesObserver(Handler handler) {
        super(handler);

        mHandler = handler;
    }

    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // No pending message is removed first, so every onChange call leads to its own broadcast.
        mHandler.sendEmptyMessage(MyHandler.MESSAGE_DATA_CHANGE);
    }
}

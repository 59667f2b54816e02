/*
 * Callers on any thread queue a toast as a message, carrying either a string resource id in arg1
 * or the text itself in obj. handleMessage then shows it on the main thread.
 */
package com.nornevik.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

// Main-thread handler that shows the toasts posted to it from any thread.
public class NorneVikHandler extends Handler {
    private static final int MSG_TOAST_RES = 1;
    private static final int MSG_TOAST_TEXT = 2;
    private final Context mContext;

    public NorneVikHandler(Context context) {
        // Bound to the main looper, so toasts are made on the UI thread whatever thread built this
        // handler.
        super(Looper.getMainLooper());
        mContext = context;
    }

    public void sendToastMsg(int resId) {
        obtainMessage(MSG_TOAST_RES, resId, 0).sendToTarget();
    }

    public void sendToastMsg(String text) {
        obtainMessage(MSG_TOAST_TEXT, text).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Any message other than MSG_TOAST_RES is read as text.
        CharSequence text = msg.what == MSG_TOAST_RES ? mContext.getText(msg.arg1) : (CharSequence) msg.obj;
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}

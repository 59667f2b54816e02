/*
 * Sends engine log lines to the Android system log under the one tag given at construction, and
 * puts the per-call tag into the text.
 */
package com.nornevik.lib.log;

/** Writes log lines to android.util.Log under one tag. */
public class AndroidLog implements Log.Appender {
    private final String mTag;

    public AndroidLog(String tag) {
        mTag = tag;
    }

    @Override
    public void write(int level, String tag, String message) {
        String text = tag == null ? message : tag + ": " + message;
        if (level == Log.ERROR) {
            android.util.Log.e(mTag, text);
        } else if (level == Log.INFO) {
            android.util.Log.i(mTag, text);
        } else {
            // Levels other than ERROR and INFO, including DEBUG and TRACE, use Android debug
            // priority.
            android.util.Log.d(mTag, text);
        }
    }
}

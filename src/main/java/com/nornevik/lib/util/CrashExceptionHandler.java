/*
 * Installs itself as the process-wide default uncaught-exception handler through a lazily created
 * singleton. init must run with a Context before any crash, because the report line uses it for
 * the version name. On a crash, when the SD card is available, it writes one text file named by
 * the current time. The file holds the device model, OS release, app version and thread name,
 * followed by the stack trace. It then passes the same thread and throwable to the handler it
 * replaced, if there was one.
 */
package com.nornevik.lib.util;

import android.content.Context;
import android.os.Build;

import com.nornevik.lib.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

// Uncaught-exception hook: writes the stack trace under Const.PATH_DIR_CRASH, then hands on to the
// handler that was there before.
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashExceptionHandler";
    private static CrashExceptionHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashExceptionHandler() {
    }

    public static synchronized CrashExceptionHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashExceptionHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        // The identity check makes a repeated init keep the handler saved the first time; without
        // it mDefaultHandler would become this object and every crash would call itself again.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while writing the file is only logged, so the previous handler below is
        // still reached.
        try {
            if (Common.isSDCardAvailable()) {
                File dir = new File(Const.PATH_DIR_CRASH);
                dir.mkdirs();
                PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_"
                        + Common.formatDate(System.currentTimeMillis(), Const.DATEFORMAT_TYPE3) + ".txt")));
                writer.println(Build.MODEL + " " + Build.VERSION.RELEASE + " "
                        + Common.getSoftwareVersionName(mContext) + " " + thread.getName());
                ex.printStackTrace(writer);
                writer.close();
            }
        } catch (Exception e) {
            Log.error(TAG, "uncaughtException", e);
        }
        // This is null when no default handler existed at init (or init never ran), and the crash
        // then goes no further.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

package com.nornevik.wp.activity;

import java.util.ArrayList;

/**
 * Keeps the open screens so that logout, session loss or a refused upgrade can close them all.
 */
public class ActivityMonitor {
    private static ActivityMonitor mInstance;
    private final ArrayList<ActivityMonitorListener> mListeners = new ArrayList<ActivityMonitorListener>();

    public static synchronized ActivityMonitor getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityMonitor();
        }
        return mInstance;
    }

    public synchronized void registerActivityMonitor(ActivityMonitorListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unregisterActivityMonitor(ActivityMonitorListener listener) {
        mListeners.remove(listener);
    }

    /** Finishes every registered screen; each one unregisters itself when it is destroyed. */
    public void finishActivity() {
        ArrayList<ActivityMonitorListener> sListeners;
        synchronized (this) {
            sListeners = new ArrayList<ActivityMonitorListener>(mListeners);
        }
        for (ActivityMonitorListener listener : sListeners) {
            listener.finishActivity();
        }
    }
}

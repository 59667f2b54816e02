package com.nornevik.lib.download.lansync;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the files found on the local network (gcid to peer address) while downloads run, and tells
 * the registered SearchListeners when the search starts, stops or its files change.
 */
public class SearchFileManager {
    private static SearchFileManager mInstance;

    private final ConcurrentHashMap<String, String> mFiles = new ConcurrentHashMap<String, String>();
    private final ConcurrentHashMap<SearchListener, Object> mListenersMap = new ConcurrentHashMap<SearchListener, Object>();
    private final Set<SearchListener> mListeners = mListenersMap.keySet();
    private boolean mSearching;

    public static synchronized SearchFileManager getInstance() {
        if (mInstance == null) {
            mInstance = new SearchFileManager();
        }
        return mInstance;
    }

    public void regionSearchListener(SearchListener listener) {
        mListenersMap.put(listener, this);
    }

    public void unregionSearchListener(SearchListener listener) {
        mListenersMap.remove(listener);
    }

    /** Returns the peer address holding this gcid, or null. */
    public String findgcid(String gcid) {
        return gcid == null ? null : mFiles.get(gcid);
    }

    public void clearSearchFile() {
        if (!mFiles.isEmpty()) {
            mFiles.clear();
            for (SearchListener listener : mListeners) {
                listener.removeSearchFile();
            }
        }
    }

    /** A download run starts: the search starts once for the run. */
    public synchronized void notificationStartDownload(Context context) {
        if (!mSearching) {
            mSearching = true;
            for (SearchListener listener : mListeners) {
                listener.startSearchFile();
            }
        }
    }

    /** The download run ended: the search stops and its results are dropped. */
    public synchronized void notificationStopDowload(Context context) {
        if (mSearching) {
            mSearching = false;
            clearSearchFile();
            for (SearchListener listener : mListeners) {
                listener.stopSearchFile();
            }
        }
    }
}

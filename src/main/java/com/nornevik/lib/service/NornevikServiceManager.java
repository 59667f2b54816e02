package com.nornevik.lib.service;

/** Holds the running NornevikService (set by the binder on connect, cleared on disconnect). */
public class NornevikServiceManager {
    private static NornevikServiceManager mInstance;
    private volatile NornevikService mNornevikService;

    public static synchronized NornevikServiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new NornevikServiceManager();
        }
        return mInstance;
    }

    public NornevikService getNornevikService() {
        return mNornevikService;
    }

    public void setNornevikService(NornevikService service) {
        mNornevikService = service;
    }
}

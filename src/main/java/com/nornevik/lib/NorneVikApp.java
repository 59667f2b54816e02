/*
 * Application subclass that, when the process starts, records itself as the shared instance,
 * creates the app handler, installs the crash handler and runs AppInitializer's setup.
 */
package com.nornevik.lib;

import android.app.Application;

import com.nornevik.lib.util.CrashExceptionHandler;

public class NorneVikApp extends Application {
	public static final String MESSAGEBOX_ACTION_FAVORITES = "messagebox_favorites";
	public static final String MESSAGEBOX_ACTION_UPLOADTASK="messagebox_uploadtask";
    public static boolean FristRun = true;
    public static int mCurrentBattery;
    public static boolean mIsBattery;
    private NorneVikHandler mHandler;
    private static NorneVikApp mInstance;

    /**
     * Lazily creates the handler if it has not been set yet, using this object's application
     * context.
     */
    public NorneVikHandler getNornevikHandler(){
    	if(null ==mHandler){
    		mHandler = new NorneVikHandler(getApplicationContext());
    	}
    	return mHandler;
    }
    
    /**
     * Returns the instance recorded in onCreate, and creates a plain object only if called before
     * then.
     */
    public static NorneVikApp getInstance() {
        if (null == mInstance) {
            mInstance = new NorneVikApp();
        }
        return mInstance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before AppInitializer.getInstance, which takes its context from this shared
        // instance.
        mInstance = this;
        mHandler = new NorneVikHandler(getApplicationContext());
        CrashExceptionHandler crashHandler = CrashExceptionHandler.getInstance();
        crashHandler.init(getApplicationContext());
        AppInitializer.getInstance().init();
    }

}

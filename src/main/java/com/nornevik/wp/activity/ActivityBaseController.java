/*
 * Connects one activity to the app's activity monitor and network connection monitor, and keeps a
 * snapshot of its screen orientation and network state. The owning activity must call
 * activityOnCreate to record state and register, and activityOnDestroy to unregister. Until
 * activityOnCreate runs, both getters return false. Connection changes update the stored flag and
 * are then passed on to the optional NetworkChanged callback. Screen rotation requests are
 * forwarded to UiUtilities with the held activity.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.res.Configuration;

import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;

public class ActivityBaseController implements ConnectionListener, ActivityMonitorListener {
    public interface NetworkChanged
    {
        public void connectionStateChanged(int newState);
    }
    private Activity mActivity = null;
    private NetworkChanged mNetworkChanged = null;
    /**
     * True means portrait; set once in activityOnCreate and not updated when the device rotates
     * afterwards.
     */
    private boolean mScreenOrientation = false;
    /**
     * Starts from Common.checkNetWorkState at create time, then follows connectionStateChanged
     * callbacks.
     */
    private boolean mNetworkConnection = false;
    public boolean getScreenOrientation(){return mScreenOrientation;}
    public boolean getNetworkConnection(){return mNetworkConnection;}
    public void setEnabledScreenRotation(boolean enabled)
    {
        UiUtilities.setEnabledScreenRotation(enabled, mActivity);
    }
    
    public void lockScreenRotation(int orientationType)
    {
        UiUtilities.lockScreenRotation(orientationType, mActivity);
    }

    public ActivityBaseController(Activity activity, NetworkChanged networkChanged)
    {
        mActivity = activity;
        mNetworkChanged = networkChanged;
    }
    
    public void activityOnCreate()
    {
        mScreenOrientation = isPort();
        mNetworkConnection = Common.checkNetWorkState();
        // Registration lets the monitors call finishActivity and connectionStateChanged on this
        // object, so each registration needs the matching unregister in activityOnDestroy.
        ActivityMonitor.getInstance().registerActivityMonitor(this);
        ConnectionMonitor.registerConnectionMonitor(this);
    }
    
    public void activityOnPostCreate()
    {
        
    }
    
    public void activityOnResume()
    {
        
    }
    
    public void activityOnPostResume()
    {
        
    }
   
    public void activityOnStart()
    {
        
    }
    
    public void activityOnRestart()
    {
        
    }
    
    public void activityOnPause()
    {
        
    }
    
    public void activityOnStop()
    {
        
    }
    
    /**
     * Must run once per activityOnCreate so the monitors stop holding this controller and its
     * activity.
     */
    public void activityOnDestroy()
    {
        ActivityMonitor.getInstance().unregisterActivityMonitor(this);
        ConnectionMonitor.unregisterConnectionMonitor(this);
    }

    private boolean isPort()
    {
        Configuration sConfiguration = mActivity.getResources().getConfiguration();
        // Any orientation other than landscape, including undefined or square, counts as portrait.
        return sConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
    
    @Override
    public void finishActivity() {
        mActivity.finish();
    }
    
    @Override
    public void connectionStateChanged(int newState) {
        // -1 means no connection
        mNetworkConnection = (newState != -1);
        // The callback is optional; a null one leaves only the stored flag updated.
        if (mNetworkChanged != null)
        {
            mNetworkChanged.connectionStateChanged(newState);
        }
    }
    

    
}

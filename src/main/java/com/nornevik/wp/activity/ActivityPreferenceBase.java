/*
 * Gives preference screens the same ActivityBaseController lifecycle as the fragment base: it is
 * created and registered in onCreate and unregistered in onDestroy. Its orientation and network
 * state are exposed only to subclasses.
 */
package com.nornevik.wp.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public abstract class ActivityPreferenceBase extends SherlockPreferenceActivity implements ActivityBaseController.NetworkChanged {
    protected ActivityBaseController mActivityBaseController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This activity is also the network callback, so subclasses override
        // connectionStateChanged to react to changes.
        mActivityBaseController=new ActivityBaseController(this,this);
        mActivityBaseController.activityOnCreate();
    }
    
    protected boolean getScreenOrientation()
    {
        // Falls back to portrait (true), and the network getter below to no connection (false),
        // when onCreate has not created the controller.
        return mActivityBaseController!=null?mActivityBaseController.getScreenOrientation():true;
    }
    
    protected boolean getNetworkConnection()
    {
        if(mActivityBaseController!=null)
            return mActivityBaseController.getNetworkConnection();
        return false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from both monitors; skipped if onCreate never got as far as creating the
        // controller.
        if(mActivityBaseController!=null)
            mActivityBaseController.activityOnDestroy();
    }

    public void connectionStateChanged(int newState) {
    }
}

/*
 * Adds login and lock-screen handling to ActivityFragmentBase: the activity closes at creation
 * when the stored user is not logged in. Resume and pause are also reported to LockScreen.
 */
package com.nornevik.wp.activity;

import android.os.Bundle;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.LockScreen;

public abstract class ActivityFragmentLoginBase extends ActivityFragmentBase {
    protected UserInfoPreference mUserInfoPre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();

        // A missing preference object skips the check and the activity stays open; when the user
        // is not logged in, ActivityMonitor.finishActivity is called and this activity also
        // finishes.
        if (null != mUserInfoPre && !mUserInfoPre.getUserInfo().isLogin())
        {
            ActivityMonitor.getInstance().finishActivity();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called after the base class marks the activity as resumed.
        LockScreen.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LockScreen.getInstance().onPause(this);
    }
}

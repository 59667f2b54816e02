package com.nornevik.wp;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.wp.activity.LockScreenActivity;

/**
 * PIN lock over the signed-in screens (UserSettingInfo pin_open / pinPassword). The app is locked
 * while Nornevik.FristRun is set (a fresh start) or after it has been away longer than LOCK_DELAY.
 */
public class LockScreen {
    /** A pause shorter than this is a move between the app's own screens. */
    private static final long LOCK_DELAY = 3000L;

    private static LockScreen mInstance;
    private long mPauseTime;

    public static synchronized LockScreen getInstance() {
        if (mInstance == null) {
            mInstance = new LockScreen();
        }
        return mInstance;
    }

    private UserSettingInfo getSetting() {
        return AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
    }

    public boolean hasPassword() {
        return !TextUtils.isEmpty(getSetting().getPinPassword());
    }

    public boolean isEnabled() {
        return getSetting().isPin_open() && hasPassword();
    }

    public boolean isLocked() {
        return isEnabled() && Nornevik.FristRun;
    }

    public boolean checkPassword(String pin) {
        return pin != null && pin.equals(getSetting().getPinPassword());
    }

    public void setPassword(String pin) {
        getSetting().setPinPassword(pin);
        AppInitializer.getInstance().getUserInfoPreference().save();
    }

    public void enabledLockScreen(boolean enabled) {
        getSetting().setPin_open(enabled);
        AppInitializer.getInstance().getUserInfoPreference().save();
        if (enabled) {
            unlock();
        }
    }

    /** The right PIN was entered. */
    public void unlock() {
        Nornevik.FristRun = false;
        mPauseTime = 0;
    }

    public void onResume(Activity activity) {
        if (!isEnabled()) {
            return;
        }
        if (mPauseTime > 0 && SystemClock.elapsedRealtime() - mPauseTime > LOCK_DELAY) {
            Nornevik.FristRun = true;
        }
        mPauseTime = 0;
        if (Nornevik.FristRun) {
            LockScreenActivity.actionStartNornevikLockScreen(activity, null, 0);
        }
    }

    public void onPause(Activity activity) {
        mPauseTime = SystemClock.elapsedRealtime();
    }
}

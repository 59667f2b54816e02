package com.nornevik;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** Robolectric's Wi-Fi lock leaves the binder that WifiLock.toString() reads null; name the lock instead. */
@Implements(WifiManager.WifiLock.class)
public class WifiLockShadow extends ShadowWifiManager.ShadowWifiLock {
    @Override
    @Implementation
    public String toString() {
        return "WifiLock{" + (isHeld() ? "held" : "released") + "}";
    }
}

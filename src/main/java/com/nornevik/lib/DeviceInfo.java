package com.nornevik.lib;

import android.content.Context;
import android.os.Build;

// The device model and Android version the requests report.
public class DeviceInfo {

    public DeviceInfo(Context context) {
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}

package com.nornevik.lib.statistices;

import com.nornevik.lib.provider.NornevikContent.StatisticesLog;

// Records each charging period (power connected to disconnected) as a battery statistics row.
public class NetworkStatistices {
    private static NetworkStatistices mInstance;
    private long mBatteryStart;

    public static synchronized NetworkStatistices getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkStatistices();
        }
        return mInstance;
    }

    public void batteryStart() {
        mBatteryStart = System.currentTimeMillis();
    }

    /**
     * Without a start seen in this process nothing is written.
     */
    public void batteryEnd() {
        if (mBatteryStart > 0) {
            StatisticesLog.insertNetwork(StatisticesLog.STATUS_NETWORK_BATTERY, mBatteryStart);
            mBatteryStart = 0;
        }
    }
}

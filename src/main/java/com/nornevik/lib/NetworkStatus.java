/*
 * Reads the active network on every call and folds it into one small code, so nothing is cached.
 * isConnected only compares that code with -1, so both methods reflect the moment they are called.
 */
package com.nornevik.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

// The active network from ConnectivityManager: -1 none, 1 Wi-Fi (or another non-mobile network),
// 2 GPRS-class mobile, 3 3G or faster mobile.
public class NetworkStatus {
    private final ConnectivityManager mConnectivityManager;

    public NetworkStatus(Context context) {
        // The manager is fetched once here and reused by every later query.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        return getNetWorkState() != -1;
    }

    public int getNetWorkState() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        // Only the five listed older mobile subtypes give 2. Any other mobile subtype, such as LTE
        // or one added in a later platform version, falls to 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            default:
                return 3;
        }
    }
}

package com.nornevik.lib.conn;

// Told by ConnectionMonitor when the network changes: -1 none, 1 Wi-Fi, 2 GPRS, 3 3G.
public interface ConnectionListener {
    void connectionStateChanged(int state);
}

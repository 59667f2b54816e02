/*
 * Tracks network state with one receiver that is registered on first use. The first
 * registerConnectionMonitor call records the current state and registers the receiver on the
 * application context. Each connectivity broadcast then compares the new state with the last one,
 * and listeners are called only when it changed.
 */
package com.nornevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// Receives connectivity changes (registered at run time with the first listener) and passes the
// new NetworkStatus state (-1/1/2/3) to every registered ConnectionListener when it changes.
public class ConnectionMonitor extends BroadcastReceiver {
    private static final Set<ConnectionListener> sListeners = new CopyOnWriteArraySet<ConnectionListener>();
    private static ConnectionMonitor sReceiver;
    /**
     * The baseline is taken before the receiver is registered. CONNECTIVITY_ACTION is sticky, so
     * the immediate first broadcast reports the same state and calls no one.
     */
    private static int sState;

    public static synchronized void registerConnectionMonitor(ConnectionListener listener) {
        // Listeners are held in a set, so adding the same listener twice still gives one call per
        // change.
        sListeners.add(listener);
        if (sReceiver == null) {
            Context context = NorneVikApp.getInstance().getApplicationContext();
            sState = new NetworkStatus(context).getNetWorkState();
            sReceiver = new ConnectionMonitor();
            context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void unregisterConnectionMonitor(ConnectionListener listener) {
        // Removing the last listener leaves the receiver registered; it keeps tracking state but
        // has no one to notify.
        sListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = new NetworkStatus(context).getNetWorkState();
        if (state != sState) {
            sState = state;
            for (ConnectionListener listener : sListeners) {
                listener.connectionStateChanged(state);
            }
        }
    }
}

/*
 * Keeps one binding from the application context to NornevikService and mirrors the bound instance
 * into NornevikServiceManager, so both hold the same reference. bindService only starts an
 * asynchronous bind, and the instance becomes available once onServiceConnected runs.
 * unBindService or a lost connection clears it in both places again.
 */
package com.nornevik.wp.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.Nornevik;

/**
 * Process-wide holder of the single binding to NornevikService. It is created lazily on the first
 * call, without locking.
 */
public class NornevikBindService {
	public static NornevikBindService mInstance = null;
	public static NornevikBindService getInstance() {
		if(mInstance == null) {
			mInstance = new NornevikBindService();
		}
		return mInstance;
	}

	private NornevikService mBoundService;
	private NornevikBindService() {
		
	}
	
	/**
	 * These callbacks run once the bind completes. The cast holds because NornevikService returns
	 * its in-process LocalBinder from onBind.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is published to NornevikServiceManager before startupTask runs, so work
			// started there can already reach it.
			mBoundService = ((NornevikService.LocalBinder) service).getService();
			NornevikServiceManager.getInstance().setNornevikService(mBoundService);
			mBoundService.startupTask();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			NornevikServiceManager.getInstance().setNornevikService(mBoundService);
		}
	};
	
	/**
	 * Nothing happens when already connected. Until the connection callback arrives,
	 * getNornevikService returns null. BIND_AUTO_CREATE creates the service if it is not running.
	 */
	public void bindService() {
		if (mBoundService == null) {
			Intent serviceIntent = new Intent(Nornevik.getInstance().getApplicationContext(), NornevikService.class);
			Nornevik.getInstance().getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public NornevikService getNornevikService() {
		return mBoundService;
	}
	
	public void unBindService() {
		if (mBoundService != null) {
			Nornevik.getInstance().getApplicationContext().unbindService(mConnection);
			// The field is cleared here because Android does not call onServiceDisconnected for an
			// unbind the app requests itself.
			mBoundService = null;
			NornevikServiceManager.getInstance().setNornevikService(mBoundService);
		}
	}
}

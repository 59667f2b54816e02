/*
 * Runs the app's background service. Once it is bound and the user is logged in, it schedules a
 * repeating alarm that restarts the service with a marker extra. Each such start runs login
 * refresh, auto upload, push message loading and statistics reporting when their own intervals
 * have passed. Background work goes through executeTask from the base service. NornevikBindService
 * calls startupTask after binding, and onUnbind cancels the alarm and observers and stops the
 * service. The nested Logout thread tears down user state, unbinds the service and removes files
 * in a fixed order.
 */
package com.nornevik.wp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.contentobserver.FavoritesObserver;
import com.nornevik.lib.contentobserver.MediaObserver;
import com.nornevik.lib.contentobserver.MessageBoxObserver;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.pushmessage.PushMessage;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter;
import com.nornevik.wp.listener.LogoutListener;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.statistices.StatisticesReported;
import com.nornevik.wp.upload.contact.ContactSync;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.ExitAppUtil;
import com.nornevik.wp.util.RecommandInfoManager;

import java.io.File;
import java.util.ArrayList;

public class NornevikService extends com.nornevik.lib.service.NornevikService {
	private static final String TAG = "NornevikService";
	/**
	 * The key and value mark starts that come from the alarm; any other start only reaches the
	 * base class.
	 */
	private static final String EXTRA_KEY_NORNEVIK = "extra_nornevik";
	private static final int EXTRA_VALUE_ALARM = 1001;
	private final IBinder mBinder = new LocalBinder();
	private final NornevikAlarm mNornevikAlarm = new NornevikAlarm();
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.info(TAG, "NornevikService");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.info(TAG, "onStartCommand");
		int result;
		// Upgrade type 2 ignores alarm starts, just as startupTask schedules no alarm for that
		// type. Both branches still call the base onStartCommand and return its result.
		if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUpgradeType() == 2) {
			result = super.onStartCommand(intent, flags, startId);
		} else {
			if (intent != null && intent.hasExtra(EXTRA_KEY_NORNEVIK)) {
				int action = intent.getIntExtra(EXTRA_KEY_NORNEVIK, -1);
				switch(action) {
				case EXTRA_VALUE_ALARM:
					mNornevikAlarm.startCommand();
					break;
				}
			}
			result = super.onStartCommand(intent, flags, startId);
		}
		return result;
	}
	
	public void checkRecommandInfo() {
		executeTask(new Runnable() {
			@Override
			public void run() {
				RecommandInfoManager.getInstance().checkRecommandInfo();
			}
		});
	}
	
	/**
	 * NornevikBindService calls this once the bind completes. It does nothing unless the user is
	 * logged in and the upgrade type is not 2.
	 */
	public void startupTask() {
		if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin() && 
				AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUpgradeType() != 2) {
			if (AutoBackupUtil.getInstance().isOpenAutoBackup()) {
				AutoUploadUtil.notifyAutoBackup();
			}
			mNornevikAlarm.setAlarm();
			startScanFile();
			checkRecommandInfo();
		}
	}
	
	public void backupContact(final int type) {
		executeTask(new Runnable() {
			@Override
			public void run() {
				ContactSync.getInstance().stateBackup(type);			
			}
		});
	}
	
	/**
	 * The list is iterated later on the executor thread, so the caller's list must not be changed
	 * after it is passed in.
	 */
	public void insertFavorites(final ArrayList<SelectNornevikFileListAdapter.FileInfo> list) {
		executeTask(new Runnable() {
			@Override
			public void run() {
				for (SelectNornevikFileListAdapter.FileInfo item : list) {
					// Only files are added, not folders, and each one records a UI action.
					if (item.fileType == SelectNornevikFileListAdapter.FileInfo.FILE) {
						NornevikUIAction.insertUIaction(NornevikUIAction.UI_ACTION_FAVORITESMAIN_ADD_BUT_COUNT);
						FavoritesManager.getInstance().insertFavoritesFile(item.gcid, item.fileName, 
								Common.getParentPathFromPath(item.filePath), item.modifiedDate, item.fileSize, item.nodeId, item.hostId);
					}
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		Log.info(TAG, "kanboxservice ondestroy");
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * An unbind is treated as the end of the service: the alarm and observers are removed and the
	 * last-run times are reset before stopSelf.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mNornevikAlarm.cancelAlarm();
		stopSelf();
		return super.onUnbind(intent);
	}
	
	/**
	 * In-process binder that hands out the service object itself, which NornevikBindService casts
	 * back.
	 */
	class LocalBinder extends Binder {
		public NornevikService getService() {
			return NornevikService.this;
		}
	}
	
	/**
	 * Drives four tasks with different intervals from one repeating alarm. Each alarm start calls
	 * startCommand, which runs a task only when more than its interval has passed since the time
	 * recorded for it.
	 */
	class NornevikAlarm {
		/**
		 * In milliseconds these are 43,200,000 (12 h), 1,800,000 (30 min), 43,200,000 (12 h) and
		 * 28,800,000 (8 h), all within int range before widening.
		 */
		private static final long AUTOLOGIN_TIME = 1000 * 60 * 60 * 12;
		private static final long AUTOUPLOAD_TIME = 1000 * 60 * 30;
		private static final long PUSHMESSAGE_TIME = 1000 * 60 * 60 * 12;
		private static final long STATISTICS_TIME = 1000 * 60 * 60 * 8;
		
		private long mLastAutoLoginTime = 0;
		private long mLastAutoUploadTime = 0;
		private long mLastStatisticsTime = 0;
		private long mLastPushMessageTime = 0;
		
		/**
		 * setAlarm and cancelAlarm both rebuild this intent with request code 0, so they get a
		 * matching PendingIntent and cancel removes the alarm set earlier.
		 */
		Intent getAlarmIntent() {
			Intent intent = new Intent(Nornevik.getInstance().getApplicationContext(), NornevikService.class);
			intent.putExtra(EXTRA_KEY_NORNEVIK, EXTRA_VALUE_ALARM);
			return intent;
		}
		
		public void setAlarm() {
			if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
				Context ctx = Nornevik.getInstance().getApplicationContext();
				AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pi = PendingIntent.getService(ctx, 0, getAlarmIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
				// The first fire comes after AUTOLOGIN_TIME / 720 = 43,200,000 / 720 = 60,000 ms,
				// which is one minute, and then every 30 minutes, waking the device. The observers
				// are registered together with the alarm and removed together in cancelAlarm.
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AUTOLOGIN_TIME / 720, AUTOUPLOAD_TIME, pi);
				MediaObserver.register(ctx);
				MessageBoxObserver.register(ctx);
				FavoritesObserver.register(ctx);
			}
		}
		
		public void cancelAlarm() {
			Context ctx = Nornevik.getInstance().getApplicationContext();
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getService(ctx, 0, getAlarmIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pi);
			MediaObserver.unregister(ctx);
			MessageBoxObserver.unregister(ctx);
			FavoritesObserver.unRegister(ctx);
			// Zeroing the last-run times makes the first alarm after a later setAlarm run all four
			// tasks again.
			resetParameter();
		}
		
		private void resetParameter() {
			mLastAutoLoginTime = 0;
			mLastAutoUploadTime = 0;
			mLastStatisticsTime = 0;
			mLastPushMessageTime = 0;
		}
		
		public void startCommand() {
			// The last-run times start at 0, so the first call runs every task. For example, with
			// alarms 30 minutes apart, statistics run again on the first alarm more than 8 hours
			// after the time last recorded. That time is taken when a task is queued, not when it
			// finishes.
			long current = System.currentTimeMillis();
			if ((current - mLastAutoLoginTime) > AUTOLOGIN_TIME) {
				autoLogin();
				mLastAutoLoginTime = current; 
			}
			if ((current - mLastAutoUploadTime) > AUTOUPLOAD_TIME) {
				autoUpload();
				mLastAutoUploadTime = current;
			}
			if ((current - mLastPushMessageTime) > PUSHMESSAGE_TIME) {
				loadPushMessage();
				mLastPushMessageTime = current;
			}
			if ((current - mLastStatisticsTime) > STATISTICS_TIME) {
				statisticsReported();
				mLastStatisticsTime = current;
			}
		}
		
		private void loadPushMessage() {
			executeTask(new Runnable() {
				@Override
				public void run() {
					if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
						PushMessage pushMessage = new PushMessage();
						pushMessage.loadMessage();
					}
				}
			});
		}
		
		private void autoUpload() {
			// The base-class auto-upload command is issued only while auto backup is switched on.
			if (AutoBackupUtil.getInstance().isOpenAutoBackup()) {
				autoUploadCommand(false);
			}
		}
		
		private void autoLogin() {
			executeTask(new Runnable() {
				@Override
				public void run() {
					if (Common.checkNetWorkState()) {
						Common.autoLogin();
					}
				}
			});
		}
		
		private void statisticsReported() {
			executeTask(new Runnable() {
				@Override
				public void run() {
					Context ctx = Nornevik.getInstance().getApplicationContext();
					// 3 days is 259,200,000 ms, which fits in int. Rows with an stime older than
					// three days are deleted before any report, even with no network or login.
					long threeDayMillis = 3 * 24 * 60 * 60 * 1000;
					ctx.getContentResolver().delete(NornevikContent.StatisticesLog.CONTENT_URI, "stime< ?", new String[] {
							String.valueOf(System.currentTimeMillis() - threeDayMillis)
					});
					if (Common.checkNetWorkState()) {
						if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
							long reportStartTime = System.currentTimeMillis();
							StatisticesReported statistices = new StatisticesReported();
							statistices.reportStatistices();
							// After a report, rows logged up to the start of reporting are removed;
							// rows added while reporting are kept for the next report.
							ctx.getContentResolver().delete(NornevikContent.StatisticesLog.CONTENT_URI, "etime<= ?", new String[] {
									String.valueOf(reportStartTime)
							});
						}
					}
				}
			});
		}
	}
	
	/**
	 * Each instance is a Thread, so only one call to logout or upgrade may be made, and only once;
	 * a second start throws IllegalThreadStateException. The listener gets logoutStart first and
	 * logoutDone last, both on this thread.
	 */
	public static class Logout extends Thread {
		private static final String TAG = "Logout";
		private Context mContext;
		private LogoutListener mListener;
		private boolean mSessionInvalid;
		private boolean mClearLocalData;
		private boolean mUpgrade;
		private boolean mAction;
		public Logout(LogoutListener listener) {
			mListener = listener;
			mContext = Nornevik.getInstance().getApplicationContext();
		}
		
		public void logout(boolean sessionInvalid, boolean clearLocalData) {
			Log.info(TAG, "logout");
			mSessionInvalid = sessionInvalid;
			mClearLocalData = clearLocalData;
			start();
		}
		
		/**
		 * Upgrade mode keeps user info, preferences, the database, statistics and files. It stops
		 * tasks, unbinds, runs the contact state backup and stops notifications, and may relaunch
		 * MainActivity.
		 */
		public void upgrade(boolean action) {
			mUpgrade = true;
			mAction = action;
			start();
		}
		
		@Override
		public void run() {
			UserInfoPreference userPrefs = AppInitializer.getInstance().getUserInfoPreference();
			startLogout();
			// The server logout is skipped when the session is already invalid. It is sent from this
			// thread: a command queued on the controller would be lost when stopRunningTask below
			// shuts the controller down.
			if (!mSessionInvalid && !mUpgrade) {
				try {
					NornevikClientHttpApi.getInstance().logout(userPrefs.getUserInfo().getSid(), userPrefs.getUserInfo().getUid());
				} catch (Exception e) {
					Log.error(TAG, "logout", e);
				}
			}
			// The directory is read before the user info is logged out, so saveUserInfo and the
			// deletion below use the directory from before logout.
			String directory = userPrefs.getUserInfo().getUserDir();
			//logout
			if (!mUpgrade) {
				userPrefs.getUserInfo().logout();
				userPrefs.getUserSettingInfo().logout();
				userPrefs.getAutoBackupSettingInfo().logout();
				userPrefs.save();
				LockScreen.getInstance().enabledLockScreen(false);
			}
			
			//clear task
			ExitAppUtil.getInstance().stopRunningTask();
			// Running tasks are stopped first; unbinding then leads the service to cancel its
			// alarm and observers in onUnbind.
			NornevikBindService.getInstance().unBindService();
			if (mUpgrade) {
				ContactSync.getInstance().stateBackup(4);
			} else {
				ContactSync.getInstance().onDestory();
			}
			stopNotification();
			//save DB
			if (!mUpgrade) {
				saveUserInfo(directory);
			}
			
			if (!mUpgrade) {
				mContext.getContentResolver().delete(NornevikContent.StatisticesLog.CONTENT_URI, null, null);
			}
			
			//launch activity
			if (!mUpgrade && mSessionInvalid && Common.isAppRunningOnForeground(Nornevik.getInstance().getApplicationContext())) {
				// This runs only for a plain logout caused by an invalid session while the app is
				// in the foreground: a toast is shown, Login opens and the current activities are
				// finished.
				Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.session_invalid);
				Login.actionLogin(mContext);
				ActivityMonitor.getInstance().finishActivity();
			}
			Log.error(TAG, "logout======mAction=" + mAction + "==mUpgrade=" + mUpgrade);
			if (mAction && mUpgrade && Common.isAppRunningOnForeground(Nornevik.getInstance().getApplicationContext())) {
				Log.error(TAG, "logout========2222222==");
				// This runs only for an upgrade started with action true while in the foreground:
				// the flag is set and MainActivity is relaunched after the current activities
				// finish.
				Nornevik.FristRun = true;
				ActivityMonitor.getInstance().finishActivity();
				MainActivity.actionMainActivity(mContext);
			}
			
			//delete directory
			if (!mUpgrade && Common.isSDCardAvailable()) {
				// This is skipped without an SD card. With clearLocalData, the user's directory
				// under the root path and the database tables are removed; the userinfo file is
				// deleted either way.
				if (mClearLocalData) {
					String dir = Const.PATH_DIR_ROOT + "/" + directory;
					Common.deleteDirectory(new File(dir));
					NornevikProvider.clearDBTable(mContext);
				}
				File userinfo = new File(Const.PATH_FILE_USERINFO);
				if (userinfo.exists()) {
					userinfo.delete();
				}
			}
			endLogout();
		}
		
		private void stopNotification() {
			NornevikNotificationManager.getInstance().logout();
		}
		
		private void saveUserInfo(String userdir) {
			NornevikProvider.saveDB(Nornevik.getInstance().getApplicationContext(), userdir);
			NornevikConfiguration.getInstance(Nornevik.getInstance().getApplicationContext()).savePref();
		}
		
		private void startLogout() {
			if (mListener != null) {
				mListener.logoutStart();
			}
		}
		
		private void endLogout() {
			if (mListener != null) {
				mListener.logoutDone();
			}
		}
	}

}

/*
 * Sets up process-wide services when the application starts. A singleton built on the application
 * context loads the configuration and network status, wires file logging (plus console logging on
 * a simulator), and picks an external cache directory. It then hands the preferences,
 * configuration, network status and storage info to callers. It also keeps two counters so several
 * callers can share one Wi-Fi lock and one partial wake lock: the lock is taken on the first
 * acquire and given back only when every acquire has a matching release.
 */
package com.nornevik.lib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import com.nornevik.lib.log.AndroidLog;
import com.nornevik.lib.log.FileLog;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.log.MultipleLog;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;

import java.io.File;

/**
 * 应用程序初始化
 */
public class AppInitializer {
	public static final boolean DEBUG = false;
	private static final String TAG_LOG = "AppInitializer";
	private static final int logLevel = 2;
	private static final boolean lockLogLevel = true;
	public String localCacheDir;
	/**
	 * Shared instance. It is null until the first getInstance call, and null again after dispose.
	 */
	private static AppInitializer minstance;
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock mwakeLock = null;
	private Context mContext;
	/**
	 * Number of acquireWiFiLock calls not yet matched by releaseWiFiLock.
	 */
	private int mWiFiFlag = 0;
	/**
	 * Number of acquireWakeLock calls not yet matched by releaseWakeLock.
	 */
	private int mPowerFlag = 0;
	private NornevikConfiguration mNornevikConfiguration;
	private NetworkStatus mNetworkStatus;

	private AppInitializer(Context context) {
		super();
		mContext = context;
	}

	/**
	 * Lazily builds the instance from NorneVikApp's application context, so the app must have
	 * recorded its own instance before the first call.
	 */
	public static AppInitializer getInstance() {
		if (minstance == null) {
			minstance = new AppInitializer(NorneVikApp.getInstance().getApplicationContext());
		}
		return minstance;
	}

	/**
	 * After dispose, the next getInstance builds a fresh object. Its counters start at zero and
	 * its fields stay null until init runs again.
	 */
	public static void dispose() {
		minstance = null;
	}

	/**
	 * Order matters: configuration and network status are built first, then logging, then the
	 * cache path. Until this runs, the preference getters throw a NullPointerException because the
	 * configuration field is still null.
	 */
	public synchronized void init() {
		initObject(mContext);
		initLog(mContext);
		initCacheDir();
	}

	private void initCacheDir() {
		File cacheDir = null;
		try {
			// getExternalCacheDir exists only from API level 8. Older systems build the same style
			// of path by hand under the card root.
			if (Build.VERSION.SDK_INT > 7) {
				cacheDir = mContext.getExternalCacheDir();
			} else {
				cacheDir = new File(Const.SDCARD + "/Android/data/" + mContext.getPackageName() + "/cache");
			}
			// If getExternalCacheDir returned null (no external storage), this line throws a
			// NullPointerException, and the catch falls back to the hand-built path.
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		} catch (Exception e) {
			cacheDir = new File(Const.SDCARD + "/Android/data/" + mContext.getPackageName() + "/cache");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}
		localCacheDir = cacheDir.getAbsolutePath();
	}

	public void initObject(Context context) {
		mNornevikConfiguration = NornevikConfiguration.getInstance(context);
		mNetworkStatus = new NetworkStatus(context);
	}

	private void initLog(Context context) {
		MultipleLog ma = new MultipleLog();
		String fileName = "kanboxlog.txt";
		String userDir;
		if (AndroidUtils.isSDCardMounted()) {
			userDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			userDir = context.getFilesDir().getAbsolutePath();
		}

		// With a card mounted, the log ends up at external storage /sdyp/.log/kanboxlog.txt.
		// Without one, the same subfolders go under the app's private files directory.
		userDir += File.separator + "sdyp" + File.separator + ".log" + File.separator;
		FileLog fileAppender = new FileLog(userDir, fileName);
		// content type depends on whether a memory card is present
		fileAppender.setLogContentType(!AndroidUtils.isSDCardMounted());

		ma.addAppender(fileAppender);
		// Console output is added only on a simulator. On a device, the file appender is the only
		// target.
		if (AndroidUtils.isSimulator(context)) {
			AndroidLog androidLog = new AndroidLog("nornevik");
			ma.addAppender(androidLog);
		}
		Log.initLog(ma, 3);
		Log.lockLogLevel(2);
		if (Log.isLoggable(1)) {
			Log.info(TAG_LOG, "Memory card present: " + AndroidUtils.isSDCardMounted());
		}
		if (Log.isLoggable(1)) {
			Log.info(TAG_LOG, "Log file created into: " + userDir + fileName);
		}
	}

	/**
	 * Only the call that raises the count to 1 creates or acquires the lock; later calls just
	 * count. With reference counting off, one release frees the lock however often acquire ran, so
	 * the counter tracks callers. Example: acquire, acquire, release leaves the count at 1 and the
	 * lock held; a second release drops it to 0 and frees it.
	 */
	public void acquireWiFiLock() {
		mWiFiFlag++;
		if (mWiFiFlag <= 1) {
			if (wifiLock == null) {
				wifiLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
						WifiManager.WIFI_MODE_FULL, "nornevik");
			}

			if (!wifiLock.isHeld()) {
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
				Log.info(TAG_LOG, "wifi lock=" + wifiLock.toString());
			}
		}
	}

	public void releaseWiFiLock() {
		// Releases made while the count is already 0 are ignored, so the counter never goes
		// negative. The lock object is kept for reuse by the next acquire.
		if (mWiFiFlag >= 1) {
			mWiFiFlag--;
			if (mWiFiFlag <= 0 && wifiLock != null && wifiLock.isHeld()) {
				Log.info(TAG_LOG, "Releasing wifi lock");
				wifiLock.release();
			}
		}
	}

	/**
	 * Counts callers the same way as the Wi-Fi lock. A wake lock is created and acquired only when
	 * none exists, and release clears the reference, so the next first acquire builds a new one.
	 */
	public void acquireWakeLock() {
		mPowerFlag++;
		if (mPowerFlag <= 1) {
			if (mwakeLock == null) {
				Log.info(TAG_LOG, "Acquiring wake lock");
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				mwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
				mwakeLock.acquire();
			}
		}

	}

	public void releaseWakeLock() {
		if (mPowerFlag >= 1) {
			mPowerFlag--;
			if (mPowerFlag <= 0 && mwakeLock != null && mwakeLock.isHeld()) {
				mwakeLock.release();
				mwakeLock = null;
			}
		}
	}

	public NornevikPreference getNornevikPreference() {
		return mNornevikConfiguration.getNornevikPreference();
	}

	public UserInfoPreference getUserInfoPreference() {
		return mNornevikConfiguration.getUserInfoPreference();
	}

	public NornevikConfiguration getConfiguration() {
		return mNornevikConfiguration;
	}

	public NetworkStatus getNetworkStatus() {
		return this.mNetworkStatus;
	}

	/**
	 * Both methods build a fresh FileSystemInfo on each call: this one for the external storage
	 * root, the next for the system partition root.
	 */
	public FileSystemInfo getFileSystemInfoBySdcard() {
		FileSystemInfo info = new FileSystemInfo(Environment.getExternalStorageDirectory().toString());
		return info;
	}

	public FileSystemInfo getFileSystemInfoByRom() {
		FileSystemInfo info = new FileSystemInfo(Environment.getRootDirectory().toString());
		return info;
	}
}

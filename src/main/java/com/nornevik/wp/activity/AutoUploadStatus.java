/*
 * Shows the auto-upload status screen: a pending-item line with an icon, an animated status line,
 * an image and text for reward space, and a button that starts an upload. onStart registers a
 * listener with the AutoUploadManager singleton and onStop removes it. The listener's callbacks
 * call refreshButton, refreshUploadingState and MyHandler, so view changes are delivered as
 * handler messages or posts. Status code 1 selects the scanning strings, 2 means uploading and 3
 * means space full. Any other code, or code 5 forced when auto backup is switched off, falls to
 * the default branches.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManagerListener;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.BaseHandler;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.dialog.DialogId;

import java.util.Timer;
import java.util.TimerTask;

public class AutoUploadStatus extends ActivityFragmentLoginBase implements View.OnClickListener {

	private static final String TAG = "AutoBackupStatus";

	private TextView mTextUnUploadCount;
	private TextView mTextUnuploadState;
	private ImageView mRewardSpace;
	private TextView mTextRewardSpace;

	/**
	 * Values for the "flag" extra. onCreate records UI action 1001 only when the extra equals 1,
	 * the notification value.
	 */
	public static final int FLAG_FROM_NOTIFICATION = 1;
	public static final int FLAG_FROM_SETTING = 2;

	private MyAutoUploadManagerListener mListener;

	private MyHandler mHandler;
	private UserInfoPreference mUserInfoPref;

	private Button btnStateBackup;

	private Timer mTimer;
	private MyTimer mTimerTask;
	/**
	 * Set false in onStart and true in onStop under this activity's lock. refreshUploadingState
	 * reads it so no animation timer is scheduled after the activity stops.
	 */
	private volatile boolean mStopped;

	/**
	 * NEW_TASK lets a non-activity context such as a notification start this screen. CLEAR_TOP
	 * removes activities stacked above an existing instance.
	 */
	public static Intent actionAutoBackupStatus(Context context, int flag) {
		Intent sIntent = new Intent(context, AutoUploadStatus.class);
		sIntent.putExtra("flag", flag);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return sIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
		mHandler = new MyHandler(this);
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();

		setContentView(R.layout.kb_autoupload_status);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initView();

		if (getIntent() != null && getIntent().hasExtra("flag")) {
			int sflag = getIntent().getIntExtra("flag", 0);
			if (sflag == 1) {
				NornevikUIAction.insertUIaction(1001);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStopped = false;
		// A fresh listener is added on each start, and onStop removes that same instance, so one
		// listener is registered while the activity is visible.
		mListener = new MyAutoUploadManagerListener();
		AutoUploadManager.getInstance().addListener(mListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AutoUploadUtil.notifyAutoBackup();
		int state = AutoUploadManager.getInstance().getAutoUploadStatus();

		// Refreshes the count line, the space image and the button state, then the status line.
		// The button is treated as busy only when the status is 2.
		mHandler.refreshBackupStatus();
		setSpaceProgress();
		refreshButton(state == 2);
		refreshUploadingState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mListener != null) {
			AutoUploadManager.getInstance().removeListener(mListener);
		}

		// refreshUploadingState is synchronized on the same object. Setting the flag and
		// cancelling under that lock means a refresh racing with onStop either finishes before the
		// cancel or sees mStopped and skips scheduling.
		synchronized (this) {
			mStopped = true;
			cancelTimer();
		}
	}

	/** Stops the animation timer, if one runs. Called with this activity's lock held. */
	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	private void initView() {
		mTextUnUploadCount = (TextView) findViewById(R.id.autobackup_unupload_count);
		mTextUnuploadState = (TextView) findViewById(R.id.autobackup_unupload_state);
		mRewardSpace = (ImageView) findViewById(R.id.autobackup_status_size_progress);
		mTextRewardSpace = (TextView) findViewById(R.id.autobackup_status_space_status);
		btnStateBackup = (Button) findViewById(R.id.autobackup_status_btn_backup);
		btnStateBackup.setOnClickListener(this);
	}

	/**
	 * Always cancels the previous timer first, so at most one animation runs. Then it maps the
	 * status to a single string, or to a repeating timer for status 2.
	 */
	private synchronized void refreshUploadingState() {
		try {
			cancelTimer();

			int status = AutoUploadManager.getInstance().getAutoUploadStatus();

			// With auto backup off, any real status is replaced by 5, which reaches the default
			// branch.
			if (!AutoUploadUtil.getInstance().isOpenAutoBackup()) {
				status = 5;
			}

			switch (status) {
				case 1: {
					mHandler.refreshUploadState(R.string.autobackup_status_scanning_3);
					break;
				}
				case 2: {
					// Once stopped, no new timer is created, so the stopped activity never gets
					// animation ticks.
					if (mStopped) {
						break;
					}
					mTimerTask = new MyTimer(status);
					mTimer = new Timer();
					// First tick runs immediately, then every 500 ms on the Timer's own thread.
					// MyTimer only sends handler messages and never touches views directly.
					mTimer.schedule(mTimerTask, 0, 500);
					break;
				}
				case 3: {
					mHandler.refreshUploadState(R.string.autobackup_status_space_full);
					break;
				}
				default: {
					// The default case uses one message when nothing is pending and another when
					// items remain.
					if (AutoUploadEntity.getInstance().getUnUploadNumber() == 0) {
						mHandler.refreshUploadState(R.string.autobackup_notification_message);
					} else {
						mHandler.refreshUploadState(R.string.autobackup_status_message);
					}

					break;
				}
			}

		} catch (Exception e) {
			// Any exception here is logged and swallowed, so a failing status lookup leaves the
			// previous text in place.
			Log.error(TAG, "refreshUploadingState", e);
		}
	}

	/**
	 * Cycles currIndex 0, 1, 2, 3, then back to 0, sending the matching string on each tick. Type
	 * 1 picks the scanning strings and other types pick the uploading ones. refreshUploadingState
	 * only builds it with type 2, so at 0, 500, 1000 and 1500 ms it shows uploading_0 to
	 * uploading_3, and uploading_0 again at 2000 ms.
	 */
	class MyTimer extends TimerTask {

		int currIndex = 0;
		int sType;

		public MyTimer(int type) {
			currIndex = 0;
			sType = type;
		}

		@Override
		public void run() {
			switch (currIndex) {
				case 0: {
					int stringId;
					if (sType == 1) {
						stringId = R.string.autobackup_status_scanning_0;
					} else {
						stringId = R.string.autobackup_status_local_status_uploading_0;
					}
					mHandler.refreshUploadState(stringId);
					currIndex++;
					break;
				}
				case 1: {
					int stringId;
					if (sType == 1) {
						stringId = R.string.autobackup_status_scanning_1;
					} else {
						stringId = R.string.autobackup_status_local_status_uploading_1;
					}
					mHandler.refreshUploadState(stringId);
					currIndex++;
					break;
				}
				case 2: {
					int stringId;
					if (sType == 1) {
						stringId = R.string.autobackup_status_scanning_2;
					} else {
						stringId = R.string.autobackup_status_local_status_uploading_2;
					}
					mHandler.refreshUploadState(stringId);
					currIndex++;
					break;
				}
				case 3: {
					int stringId;
					if (sType == 1) {
						stringId = R.string.autobackup_status_scanning_3;
					} else {
						stringId = R.string.autobackup_status_local_status_uploading_3;
					}
					mHandler.refreshUploadState(stringId);
					currIndex = 0;
					break;
				}
			}
		}
	}

	class MyAutoUploadManagerListener implements AutoUploadManagerListener {

		/**
		 * Time of the last count refresh, used to throttle progress callbacks. It is reset by
		 * autoUploadStarted.
		 */
		private long lastRefreshTime;

		@Override
		public void mediaScanningStart() {
			refreshButton(true);
			refreshUploadingState();
		}

		@Override
		public void mediaScanningEnd(AutoUploadEntity task) {
			refreshButton(false);
			refreshUploadingState();
			mHandler.refreshBackupStatus();
		}

		@Override
		public void autoUploadTaskStarted(AutoUploadEntity task) {
			refreshButton(true);
			refreshUploadingState();
			mHandler.refreshBackupStatus();

		}

		@Override
		public void autoUploadStarted(AutoUploadEntity task) {
			mHandler.refreshBackupStatus();
			lastRefreshTime = System.currentTimeMillis();
		}

		@Override
		public void autoUploadProgress(AutoUploadEntity task) {
			// Progress refreshes are limited to one per 500 ms. For example, after a refresh at t,
			// callbacks at t+300 are dropped and one at t+600 refreshes and moves the mark to
			// t+600.
			if ((System.currentTimeMillis() - lastRefreshTime) > 500) {
				mHandler.refreshBackupStatus();
				lastRefreshTime = System.currentTimeMillis();
			} else {
				return;
			}

		}

		@Override
		public void autoUploadEnd(AutoUploadEntity task) {

		}

		@Override
		public void aotuUploadTaskDone(AutoUploadEntity task) {
			// When the task finishes, the button is re-enabled if network and settings allow, and
			// the count and status line are recomputed.
			refreshButton(false);
			mHandler.refreshBackupStatus();
			refreshUploadingState();
		}

	}

	/**
	 * Posts view updates as two message kinds: a status-line string id in the data bundle, and a
	 * request to recompute the count line.
	 */
	class MyHandler extends BaseHandler {

		public MyHandler(Activity activity) {
			super(activity);
		}

		public static final int HANDLE_REFRESH_UPLOADDING_STATE = 1;
		public static final int HANDLE_REFRESH_UPLOAD_COUNT = 2;

		public void refreshUploadState(int stringId) {
			// Pending status messages are dropped first, so a burst of calls shows only the latest
			// string instead of replaying stale ones.
			removeMessages(HANDLE_REFRESH_UPLOADDING_STATE);
			Message sMessage = obtainMessage(HANDLE_REFRESH_UPLOADDING_STATE);
			sMessage.getData().putInt("stringId", stringId);
			sendMessage(sMessage);
		}

		public void refreshBackupStatus() {
			// Duplicates are not removed. That is harmless because each message recomputes from
			// the current manager and entity state.
			sendEmptyMessage(HANDLE_REFRESH_UPLOAD_COUNT);
		}

		@Override
		public void cancelProgressDialog(int dialogAction) {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HANDLE_REFRESH_UPLOADDING_STATE: {
					mTextUnuploadState.setText(msg.getData().getInt("stringId"));
					break;
				}
				case HANDLE_REFRESH_UPLOAD_COUNT: {
					refreshStatus();
					break;
				}
			}
		}

		/**
		 * Chooses text and icon: status 1 shows the scan text with icon3, and status 2 shows the
		 * formatted pending count with icon1. Otherwise a total of zero shows icon3, zero pending
		 * shows icon2, and anything else shows the pending count with icon1. For example, status 4
		 * with 7 uploaded and 0 pending picks the icon2 branch.
		 */
		void refreshStatus() {
			final int sType;
			int status = AutoUploadManager.getInstance().getAutoUploadStatus();

			if (!AutoUploadUtil.getInstance().isOpenAutoBackup()) {
				status = 5;
			}

			sType = status;

			boolean sUploading = false;
			if (status == 2) {
				sUploading = true;
			}

			int uploaded = AutoUploadEntity.getInstance().getTatolUploadNumber();
			int unUploaded = AutoUploadEntity.getInstance().getUnUploadNumber();
			int count = unUploaded + uploaded;

			Log.error(TAG, "status:" + sType + ", upload:" + uploaded + ", unupload:" + unUploaded);
			if (sType == 1) {
				// 正在搜索
				mTextUnUploadCount.setText(R.string.autobackup_status_local_status_scan);
				mTextUnUploadCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kb_autoupload_icon3), null, null, null);
			} else {
				if (sUploading) {
					String format = getString(R.string.autobackup_state_prompt_first);
					mTextUnUploadCount.setText(String.format(format, unUploaded));
					mTextUnUploadCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kb_autoupload_icon1), null, null, null);
				} else {
					if (count == 0) {
						// 没有任何项目
						mTextUnUploadCount.setText(R.string.autobackup_status_local_status_three);
						mTextUnUploadCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kb_autoupload_icon3), null, null, null);
					} else if (unUploaded == 0) {
						// 已全部上传
						mTextUnUploadCount.setText(R.string.autobackup_status_local_status_two);
						mTextUnUploadCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kb_autoupload_icon2), null, null, null);
					} else {
						String format = getString(R.string.autobackup_state_prompt_first);
						mTextUnUploadCount.setText(String.format(format, unUploaded));
						mTextUnUploadCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kb_autoupload_icon1), null, null, null);
					}
				}
			}

		}

	}

	/** 存储空间进度条 */
	private void setSpaceProgress() {
		// The stored reward value is multiplied by 1024*1024, so a stored 1536 becomes 1536 MiB in
		// bytes. The remainder is measured against a 5 GiB cap.
		long rewardSpace = mUserInfoPref.getAutoBackupSettingInfo().getRewardSpace() * 1024L * 1024;
		long canRewardSpace = 5l * 1024 * 1024 * 1024 - rewardSpace;
		// Each image step is 512 MiB. 1536 MiB gives index 3, progress_3, and 5120 MiB gives index
		// 10, the last image. Anything above 5 GiB gives index 11 or more, which falls back to
		// image 0.
		int spaceIndex = (int) (rewardSpace / (512 * 1024 * 1024));
		int[] spaceResource = {
				R.drawable.kb_autoupload_progress_0, R.drawable.kb_autoupload_progress_1, R.drawable.kb_autoupload_progress_2,
				R.drawable.kb_autoupload_progress_3, R.drawable.kb_autoupload_progress_4, R.drawable.kb_autoupload_progress_5,
				R.drawable.kb_autoupload_progress_6, R.drawable.kb_autoupload_progress_7, R.drawable.kb_autoupload_progress_8,
				R.drawable.kb_autoupload_progress_9, R.drawable.kb_autoupload_progress_10
		};
		if (spaceIndex >= spaceResource.length) {
			spaceIndex = 0;
		}
		mRewardSpace.setImageResource(spaceResource[spaceIndex]);

		// Exactly 5 GiB gets its own message. Otherwise the text shows the earned size and the
		// remaining size, both formatted by Common.formatRewardSize.
		if (rewardSpace == 5l * 1024 * 1024 * 1024) {
			mTextRewardSpace.setText(R.string.autobackup_status_space_status_last);
		} else {
			String strReward = Common.formatRewardSize(rewardSpace);
			String strCanReward = Common.formatRewardSize(canRewardSpace);
			mTextRewardSpace.setText(String.format(getString(R.string.autobackup_status_space_status), strReward, strCanReward));
		}
	}

	/**
	 * Runs through the handler so that listener callbacks update the button via the handler. The
	 * button is enabled only when auto backup is on, no upload is running and checkNetWork passes.
	 */
	private void refreshButton(boolean isUploading) {
		final boolean sUploading = isUploading;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (AutoUploadUtil.getInstance().isOpenAutoBackup()) {
					if (sUploading) {
						btnStateBackup.setEnabled(false);
					} else {
						if (checkNetWork()) {
							btnStateBackup.setEnabled(true);
						} else {
							btnStateBackup.setEnabled(false);
						}
					}
				} else {
					btnStateBackup.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.autobackup_status_btn_backup: {
				NornevikUIAction.insertUIaction(1004);
				// Without an SD card the click only records UI action 1004 and does nothing else.
				if (Common.isSDCardAvailable()) {
					boolean closePrompt = mUserInfoPref.getAutoBackupSettingInfo().isCloseStartUploadingPrompt();
					if (!closePrompt) {
						// Unless the user has turned the prompt off, low battery or a network
						// check failure shows a dialog instead. The dialog's answer continues in
						// onClick(DialogInterface, int, int).
						if (!(AutoUploadUtil.getInstance().electricIsEnough() && AutoUploadUtil.getInstance().netIsEnough())) {
							createDialog(DialogId.DIALOG_AUTOUPLOAD_PROMPT);
							return;
						}
					}
					refreshAutoUpload();
				}

				break;
			}
		}
	}

	private void refreshAutoUpload() {
		// If the service is not available, the start command is skipped without notice.
		if (NornevikServiceManager.getInstance().getNornevikService() != null) {
			NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(true);
		}
	}

	private boolean checkNetWork() {
		final NetworkStatus netStatus = AppInitializer.getInstance().getNetworkStatus();
		// The network counts as unusable when its state code is 2 or it is not connected.
		final boolean netWorkUnAvilable = (netStatus.getNetWorkState() == 2) || !netStatus.isConnected();
		if (netWorkUnAvilable) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int dialogId, int which) {
		// Positive starts the upload. Neutral also saves the choice so the click handler skips the
		// prompt from then on. Any other button only passes the event to the superclass.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			refreshAutoUpload();
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			mUserInfoPref.getAutoBackupSettingInfo().setCloseStartUploadingPrompt(true);
			mUserInfoPref.save();
			refreshAutoUpload();
		}
		super.onClick(dialog, dialogId, which);
	}
}

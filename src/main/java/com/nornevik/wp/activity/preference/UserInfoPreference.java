/*
 * Shows the account screen: user name, storage usage, cache folder, a clear-cache entry, a logout
 * entry and an offline switch. onCreate registers a controller listener, and onDestroy removes it.
 * createPreference fills the summaries from stored user info and asks the controller for fresh
 * account data; the completed callback is forwarded through PrefHandler so the name summary is
 * rebuilt on the handler's thread. Clear-cache and logout each pass through a confirmation dialog
 * whose positive button starts ClearCacheUtil or NornevikService.Logout. Their listener callbacks
 * show and dismiss a progress dialog, then show a toast or return to login.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.listener.LogoutListener;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.ClearCacheUtil;
import com.nornevik.wp.view.KbCheckBoxPreference;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class UserInfoPreference extends PreferenceBase implements DialogInterface.OnClickListener{
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT_WARN = 1;
	private static final int DIALOG_CLEAR_LOCAL_DATA = 2;

	// dialog
	private Dialog dialogLogout;
	
	/**
	 * Kept so the same instance can be removed from the controller in onDestroy.
	 */
	private AccountInfoNornevikListener mAccountInfoNornevikListener;
	private PrefHandler mHandler;
	/**
	 * Created lazily on the first confirmed clear and reused afterwards.
	 */
	private ClearCacheUtil mClearCacheUtil;
	
	private KbCheckBoxPreference mCloseServicePref;
	private Dialog dialogClearLocalData;
	
	public static Intent actionUserInfoPreference(final Context context) {
		Intent sIntent = new Intent(context, UserInfoPreference.class);
		return sIntent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Handler built here binds to the thread running onCreate, which is where account
		// refreshes are later delivered.
		mHandler = new PrefHandler();
		mAccountInfoNornevikListener = new AccountInfoNornevikListener();
		NornevikController.getInstance().addListener(mAccountInfoNornevikListener);
		// Records a numeric UI action code when the screen is created.
		NornevikUIAction.insertUIaction(1047);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 设置脱机的显示
		mCloseServicePref.setChecked(mUserInfoPref.getUserSettingInfo().isCloseService());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate so account callbacks stop reaching this
		// finished screen.
		NornevikController.getInstance().removeListener(mAccountInfoNornevikListener);
	}

	@Override
	protected void createPreference() {
		addPreferencesFromResource(R.xml.kb_pref_userinfo);

		// 用户的明称
		setAccountInfo();
		// The summary is first filled from stored data, then a fresh fetch is requested; when it
		// completes, PrefHandler rebuilds the summary.
		getAccountInfo();
		
		// 空间信息
		setUserSpaceInfo();
		
		// 本地缓存保存的目录	
		String cacheSummary = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();
		findPreference(getString(R.string.key_pref_userinfo_cachedir)).setSummary(cacheSummary);
		
		// 清空本地缓存
		findPreference(getString(R.string.key_pref_userinfo_clearcache))
			.setOnPreferenceClickListener(this);
		
		// 退出账号
		findPreference(getString(R.string.key_pref_userinfo_logout))
			.setOnPreferenceClickListener(this);

		// 脱机模式
		mCloseServicePref = (KbCheckBoxPreference)findPreference(getString(R.string.key_pref_userinfo_closeservice));
		mCloseServicePref.setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(getString(R.string.key_pref_userinfo_clearcache))) {
			showDialog(DIALOG_CLEAR_LOCAL_DATA);
		} else if (key.equals(getString(R.string.key_pref_userinfo_logout))) {
			NornevikUIAction.insertUIaction(1056);
			showDialog(DIALOG_LOGOUT_WARN);
		} 
		// Both keys only open a confirmation dialog here; the actual work runs from onClick after
		// the positive button.
		return super.onPreferenceClick(preference);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		boolean check = (Boolean) newValue;
		if (key.equals(getString(R.string.key_pref_userinfo_closeservice))) {
			// 脱机的信息并刷新
			mUserInfoPref.getUserSettingInfo().setCloseService(check);
			mUserInfoPref.save();
			mCloseServicePref = (KbCheckBoxPreference)findPreference(getString(R.string.key_pref_userinfo_closeservice));
			mCloseServicePref.setChecked(check);
		}
		
		return super.onPreferenceChange(preference, newValue);
	}
	
	/**
	 * 清空缓存
	 */
	private void clearCache() {
		if (mClearCacheUtil == null) {
			mClearCacheUtil = new ClearCacheUtil(new KbClearCacheListener());
		}
		mClearCacheUtil.clearLocalCache();
	}

	private void getAccountInfo() {
		String uid = mUserInfoPref.getUserInfo().getUid();
		String sid = mUserInfoPref.getUserInfo().getSid();
		NornevikController.getInstance().getAccountInfo(uid, sid);
	}
	
	private void setAccountInfo() {
		String userNameSummary = mUserInfoPref.getUserInfo().getUsername();
		// Name choice: a non-empty username, suffixed with the not-activated text when the email
		// status is 0; otherwise the phone; otherwise a fixed placeholder. For example, username
		// "a" with status 0 shows "a" followed by that text.
		if (userNameSummary != null && userNameSummary.length() != 0) {
			userNameSummary = mUserInfoPref.getUserInfo().getUsername();
			if (mUserInfoPref.getUserInfo().getEmailStatus() == 0) {
				userNameSummary += getString(R.string.setting_not_active);
			}
		} else {
			userNameSummary = mUserInfoPref.getUserInfo().getphone();
			if (userNameSummary == null || userNameSummary.length() == 0) {
				userNameSummary = "无名";
			}
		}
		findPreference(getString(R.string.key_pref_userinfo_username)).setSummary(userNameSummary);
		
	}
	
	private void setUserSpaceInfo() {
		String userSpaceSummary;
		UserSpaceInfo userspace = mUserInfoPref.getUserspaceInfo();
		// A used amount of zero also counts as unknown, so an account with nothing stored shows
		// the placeholder rather than a usage figure.
		if (userspace == null || userspace.getTotal() <= 0 || userspace.getUsed() <= 0) {
			userSpaceSummary = "未知";
		} else {
			userSpaceSummary = AndroidUtils.convertStorage(userspace.getUsed())
				+ " / " + AndroidUtils.convertStorage(userspace.getTotal());
		}
		
		findPreference(getString(R.string.key_pref_userinfo_space)).setSummary(userSpaceSummary);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT_WARN:
			dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.app_name)
				.setMessage(R.string.setting_message_logout_warn)
				.setPositiveButton(R.string.btn_ok, this)
				.setNegativeButton(R.string.btn_cancel, this).create();
			
			// The built dialog is remembered so onClick can tell the two confirmations apart by
			// identity.
			dialogLogout = dialog;
			break;
		case DIALOG_CLEAR_LOCAL_DATA:
			dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.app_name)
				.setMessage(R.string.setting_claer_local_data_msg)
				.setPositiveButton(R.string.btn_ok, this)
				.setNegativeButton(R.string.btn_cancel, this).create();
			dialogClearLocalData = dialog;
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == dialogLogout) {
			// Only the positive button acts; the negative button takes no action here.
			if (which == Dialog.BUTTON_POSITIVE) {
				//logout
				new NornevikService.Logout(new NornevikLogoutListener()).start();
			}
		} else if (dialog == dialogClearLocalData) {
			if (which == Dialog.BUTTON_POSITIVE) {
				clearCache();
			}
		}
	}
	
	/**
	 * 退出登陆并finish activity
	 */
	private void finishLogout() {
		// Reached only from logoutDone, after the progress dialog has been dismissed.
		Login.actionLogin(this);
		ActivityMonitor.getInstance().finishActivity();
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.logout_ok);
	}
	
	class NornevikLogoutListener extends LogoutListener {

		@Override
		public void logoutStart() {
			// Shown for the whole logout and dismissed in logoutDone before leaving the screen.
			showProgressDialog(R.string.progressdialog_exit);
		}

		@Override
		public void logoutDone() {
			dismissProgressDialog();
			finishLogout();
		}
	}
	
	class KbClearCacheListener implements ClearCacheUtil.ClearCackeListener {

		@Override
		public void clearCacheStart() {
			// The progress dialog stays up until clearCacheEnd dismisses it and shows the success
			// toast.
			showProgressDialog(R.string.progressdialog_clear_sdcard);
		}

		@Override
		public void clearCacheEnd() {
			dismissProgressDialog();
			Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.setting_clear_local_data_ok);
		}
	}
	
	
	class AccountInfoNornevikListener extends NornevikListener {

		@Override
		public void accountInfoCallback(MessagingException result, int progress) {
			super.accountInfoCallback(result, progress);
			// Only the completed callback, progress 100, triggers a refresh; partial progress is
			// ignored.
			if (progress == 100) {
				mHandler.refreshAccountInfo();
			}
		}

	}
	
	class PrefHandler extends Handler {

		private static final int HANDLER_GET_ACCOUNT_INFO = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_GET_ACCOUNT_INFO:
				setAccountInfo();
				break;
			}
			super.handleMessage(msg);
		}

		public void refreshAccountInfo() {
			// Dropping any pending message first collapses several quick callbacks into a single
			// summary rebuild.
			removeMessages(HANDLER_GET_ACCOUNT_INFO);
			sendEmptyMessage(HANDLER_GET_ACCOUNT_INFO);
		}

	}
	

	
	
}

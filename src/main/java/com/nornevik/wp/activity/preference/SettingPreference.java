/*
 * Shows the settings screen. It loads the setting preferences from XML and links the user-info,
 * favorites and auto-upload entries to their own screens. It handles two entries itself. The
 * auto-upload switch is synced from the stored backup setting in onResume, and toggling it turns
 * automatic backup on or off through AutoUploadUtil. The about entry opens a managed dialog built
 * in onCreateDialog, which both ways of closing it remove so it is rebuilt each time it is shown.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.KbSwitchPreference;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class SettingPreference extends PreferenceBase {
	
	/** 提示关于kanbox的dialog */
	private static final int DIALOG_ABOUT = 1;
	/**
	 * Assigned in createPreference and read in onResume, so createPreference must have run before
	 * the activity resumes.
	 */
	private KbSwitchPreference mAutouploadPref;

	/**
	 * Unlike the sibling screens' helpers, which return an Intent, this one starts the activity
	 * itself from the given context.
	 */
	public static void actionSettingPreference(final Context context) {
		Intent sIntent = new Intent(context, SettingPreference.class);
		context.startActivity(sIntent);
	}
	
	@Override
	protected void createPreference() {
		addPreferencesFromResource(R.xml.kb_pref_setting);
		
		// 用户信息
		findPreference(getString(R.string.key_pref_userinfo)).setIntent(
			UserInfoPreference.actionUserInfoPreference(this));
		
		// 收藏的文件夹
		findPreference(getString(R.string.key_pref_favor)).setIntent(
			FavorPreference.actionFavorPreference(SettingPreference.this));
		
		// 关于kanbox
		findPreference(getString(R.string.key_pref_about))
			.setOnPreferenceClickListener(this);
		
		// 自动上传开关
		mAutouploadPref = (KbSwitchPreference) findPreference(getString(R.string.key_pref_autoupload));
		mAutouploadPref.setIntent(AutouploadPreference.actionAutouploadPreference(SettingPreference.this));
		mAutouploadPref.setOnPreferenceChangeListener(this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 设置scheckbox 显示信息
		boolean isOpenAutoUpload = mUserInfoPref.getAutoBackupSettingInfo().isOpenAutoBackup();
		// Re-reads the stored backup flag on each resume, so the switch matches the saved state
		// after returning from another screen.
		mAutouploadPref.setChecked(isOpenAutoUpload);
	};
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals(getString(R.string.key_pref_autoupload))) {
			boolean isCheck = (Boolean) newValue;
			refreshActionBarCheckbox(isCheck);
			// Returning true lets the switch keep its new value; any other key is left to the base
			// class to accept or reject.
			return true;
		}
		return super.onPreferenceChange(preference, newValue);
	}
	
	/**
	 * 设置上传或者关闭自动上传
	 */
	private void refreshActionBarCheckbox(final boolean check) {
		if (check) {
			// 开启自动备份
			AutoUploadUtil.openAutoBackup(false);
		} else {
			// 关闭自动备份
			AutoUploadUtil.closeAutoBackup();
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// 只有“关于kanbox”注册了点击监听
		showDialog(DIALOG_ABOUT);
		return super.onPreferenceClick(preference);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			LayoutInflater inflater = getLayoutInflater();
			View aboutView = inflater.inflate(R.layout.kb_dialog_about, null);
			// The inflated about layout is wrapped in a LinearLayout that fills its parent before
			// it becomes the dialog's view.
			LinearLayout slayout = new LinearLayout(this);
			slayout.addView(aboutView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// The version row reads as the localized prefix followed by the installed version
			// name.
			String versionName = Common.getSoftwareVersionName(this);
			versionName = getString(R.string.about_nornevik_version) + versionName;
			((TextView) aboutView.findViewById(R.id.tv_about_version)).setText(versionName);
			dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.setting_about_info)
				.setView(slayout)
				.setPositiveButton(R.string.btn_ok, this)
				.setOnCancelListener(this)
				.create();
			
			break;
		}
		
		// Any id other than DIALOG_ABOUT yields null.
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Removing rather than only dismissing discards the managed dialog, so the next showDialog
		// calls onCreateDialog again and reads the version anew.
		removeDialog(DIALOG_ABOUT);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		removeDialog(DIALOG_ABOUT);
	}
	

}

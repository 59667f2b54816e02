/*
 * Edits general preferences: the screen lock, LAN download, image compression and what tapping a
 * file does. Lock and LAN use checkbox preferences. Compression and file-tap behaviour use managed
 * dialogs that are removed after each choice, so they are rebuilt from stored values. Choices are
 * written to mUserSettingInfo and persisted with mUserInfoPref.save(), and the matching summary is
 * then refreshed.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.wp.activity.LockScreenActivity;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.view.KbCheckBoxPreference;
import com.nornevik.wp.view.KbPreference;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class FavorPreference extends PreferenceBase implements DialogInterface.OnClickListener, View.OnClickListener {

    private static final int DIALOG_IMAGE_COMPRESS = 1;

    private static final int DIALOG_CLICKFILE_OPERATE = 2;

    private Dialog dialogImgCompress;

    private Dialog dialogClickFileOperate;

    private KbCheckBoxPreference mOpenLock;

    /**
     * Taken from AppInitializer in onCreate; the LAN, compression and file-tap setters write
     * through this object.
     */
    private UserSettingInfo mUserSettingInfo;

    public static Intent actionFavorPreference(Context context) {
        Intent sIntent = new Intent(context, FavorPreference.class);
        return sIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserSettingInfo = AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
        NornevikUIAction.insertUIaction(1049);
    }

    @Override
    protected void createPreference() {
        addPreferencesFromResource(R.xml.kb_pref_favor);
        findPreference(getString(R.string.key_pref_favor_changelock)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_pref_favor_lan)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.key_pref_favor_photocompress)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_pref_favor_clickfileoperate)).setOnPreferenceClickListener(this);
        mOpenLock = (KbCheckBoxPreference) findPreference(getString(R.string.key_pref_favor_openlock));
        mOpenLock.setOnPreferenceClickListener(this);
        mOpenLock.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked states and summaries are reloaded on every resume, so a change made in
        // LockScreenActivity shows up on return.
        mOpenLock.setChecked(mUserInfoPref.getUserSettingInfo().isPin_open());
        refreshImgCompress();
        refreshClickFilePref();

        boolean isOpenLanDownload = mUserInfoPref.getUserSettingInfo().isLanDownload();
        ((KbCheckBoxPreference) findPreference(getString(R.string.key_pref_favor_lan)))
                .setChecked(isOpenLanDownload);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_favor_changelock))) {
            LockScreenActivity.actionInputLockScreen(this);
        } else if (key.equals(getString(R.string.key_pref_favor_openlock))) {
            // The checkbox state at click time chooses the activity: checked starts lock
            // configuration, unchecked starts lock cancellation.
            if (mOpenLock.isChecked()) {
                LockScreenActivity.actionConfigLockScreen(this);
            } else {
                LockScreenActivity.actionCancelLockScreen(this);
            }
        } else if (key.equals(getString(R.string.key_pref_favor_photocompress))) {
            showDialog(DIALOG_IMAGE_COMPRESS);
        } else if (key.equals(getString(R.string.key_pref_favor_clickfileoperate))) {
            showDialog(DIALOG_CLICKFILE_OPERATE);
        }
        return super.onPreferenceClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String key = preference.getKey();
        // Both preferences given a change listener in createPreference are checkbox preferences,
        // whose new value arrives as a Boolean.
        boolean check = (Boolean) newValue;
        if (key.equals(getString(R.string.key_pref_favor_openlock))) {
            openLock(check);
        } else if (key.equals(getString(R.string.key_pref_favor_lan))) {
            changeLanSetting(check);
        }
        return super.onPreferenceChange(preference, newValue);
    }

    /**
     * Only sets the checkbox. Nothing is stored here; the stored lock state is reloaded from
     * isPin_open in onResume.
     */
    private void openLock(boolean check) {
        ((KbCheckBoxPreference) findPreference(getString(R.string.key_pref_favor_openlock))).setChecked(check);
    }

    private void changeLanSetting(boolean check) {
        ((KbCheckBoxPreference) findPreference(getString(R.string.key_pref_favor_lan))).setChecked(check);
        mUserSettingInfo.setLanDownload(check);
        mUserInfoPref.save();
    }

    private void refreshClickFileOperate(boolean batchDownload) {
        mUserSettingInfo.setBatchDownload(batchDownload);
        mUserInfoPref.save();
        refreshClickFilePref();
    }

    private void refreshClickFilePref() {
        boolean batchDownload = mUserSettingInfo.isBatchDownload();
        KbPreference sPreference = (KbPreference) findPreference(getString(R.string.key_pref_favor_clickfileoperate));
        if (batchDownload) {
            sPreference.setSummary(R.string.setting_favor_clickfileoperate_favorites_summary);
        } else {
            sPreference.setSummary(R.string.setting_favor_clickfileoperate_download_summary);
        }

    }

    private void refreshImgCompress() {
        // The stored type is used as an index into the same string array the compression dialog
        // lists, so it must lie within that array's bounds.
        int compressType = mUserSettingInfo.getImageCompressType();
        Preference compressImgPref = findPreference(getString(R.string.key_pref_favor_photocompress));
        compressImgPref.setSummary(getResources().getStringArray(R.array.kb_imagecompress_type)[compressType]);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_IMAGE_COMPRESS:
            dialog = createImageCompressDialog();
            break;
        case DIALOG_CLICKFILE_OPERATE:
            dialog = createClickFileOperate();
            break;
        }
        return dialog;
    }

    private Dialog createImageCompressDialog() {
        int imageCompressType = mUserSettingInfo.getImageCompressType();
        // The stored type preselects the matching item. Selecting an item sends its index to
        // onClick as which.
        return dialogImgCompress = new NornevikAlertDialogBuilder(this).setTitle(R.string.app_name)
                .setSingleChoiceItems(R.array.kb_imagecompress_type, imageCompressType, this)
                .setOnCancelListener(this).create();
    }

    private Dialog createClickFileOperate() {
        View sView = LayoutInflater.from(this).inflate(R.layout.kb_dialog_clickfile_operate, null);
        UiUtilities.getView(sView, R.id.rl_download).setOnClickListener(this);
        UiUtilities.getView(sView, R.id.rl_favorites).setOnClickListener(this);
        CheckBox cbDownload = (CheckBox) UiUtilities.getView(sView, R.id.cb_download);
        CheckBox cbFavorites = (CheckBox) UiUtilities.getView(sView, R.id.cb_favorites);
        boolean isBatchDownlaod = mUserInfoPref.getUserSettingInfo().isBatchDownload();
        cbFavorites.setChecked(isBatchDownlaod);
        // Exactly one of the two checkboxes is checked, reflecting the current batch-download
        // flag.
        cbDownload.setChecked(!isBatchDownlaod);
        // The dialog has no buttons. It closes when a row is tapped (handled by onClick(View)) or
        // when it is cancelled.
        return dialogClickFileOperate = new NornevikAlertDialogBuilder(this).setTitle(R.string.setting_favor_clickfileoperate)
                .setView(sView).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the compression dialog has an item listener, so which is always a list index. For
        // example, tapping the second item stores type 1, and the summary shows element 1.
        removeAllDialog();
        if (dialog == dialogImgCompress) {
            mUserSettingInfo.setImageCompressType(which);
            mUserInfoPref.save();
            refreshImgCompress();

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        removeAllDialog();
    }

    private void removeAllDialog() {
        removeDialog(DIALOG_IMAGE_COMPRESS);
        removeDialog(DIALOG_CLICKFILE_OPERATE);
    }

    @Override
    public void onClick(View v) {
        // The download row stores false for batch download and the favorites row stores true; both
        // close the dialog first and then refresh the summary.
        switch (v.getId()) {
        case R.id.rl_download:
            removeDialog(DIALOG_CLICKFILE_OPERATE);
            refreshClickFileOperate(false);
            break;

        case R.id.rl_favorites:
            removeDialog(DIALOG_CLICKFILE_OPERATE);
            refreshClickFileOperate(true);
            break;
        }
    }
}

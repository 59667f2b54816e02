/*
 * Edits the auto-backup settings: the minimum battery level, the allowed networks, the
 * notification toggle and the upload directory. Values are read from and written back to
 * mUserInfoPref, and the screen rereads them whenever it resumes. The battery and network values
 * are chosen in managed dialogs that are rebuilt on every showDialog call. After either is
 * confirmed, a running upload is stopped if it no longer qualifies, and the service is sent an
 * autoUploadCommand. A directory change goes to NornevikController, which answers through
 * MyNornevikListener and mMainHandler.
 */
package com.nornevik.wp.activity.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.KbCheckBoxPreference;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.nornevik.wp.view.selectview.NumberSelectorAdapter;
import com.nornevik.wp.view.selectview.NumberSelectorView;

public class AutouploadPreference extends PreferenceBase implements CompoundButton.OnCheckedChangeListener {

    /**
     * Dialog ids shared by showDialog, onCreateDialog and removeAllDialog; onClick tells the two
     * dialogs apart by reference, not by id.
     */
    private static final int DIALOG_NET_SETTING = 1;

    private static final int DIALOG_SELECT_ELECTRIC = 2;

    /**
     * Lowest battery limit the selector offers. Selector positions are offsets from it, so
     * position 0 means 15 and the last position means 100.
     */
    private static final int ELECTRIC_LIMIT_MIN = 15;

    /**
     * Posted by MyNornevikListener once the new upload directory is confirmed, and handled in
     * handleMessage.
     */
    private static final int MSG_UPDATE_AUTO_DIR = 30001;

    /**
     * The activity itself is the handler's callback, so posted messages end up in handleMessage.
     */
    private Handler mMainHandler = new Handler(this);

    private MyNornevikListener mMyNornevikListener;

    private KbCheckBoxPreference prefNotification;

    /**
     * 设置电池电量的选取栏
     */
    private NumberSelectorView mNumberSelectorView;

    private Preference prefUploadDir;

    private Preference prefNetwork;

    private Preference prefElectric;

    private Dialog dialogSelectElectric;

    private Dialog dialogNetSetting;

    /**
     * Two flags decoded from the stored net mode by getNetLimit and encoded back by saveNetLimit.
     * Only index 1 is bound to a checkbox, so index 0 keeps whatever value was decoded.
     */
    private boolean[] netLimitCheckedItems;

    /**
     * Loaded when the battery dialog is built and overwritten with the selected value when OK is
     * pressed.
     */
    private int electricLimit;

    public static Intent actionAutouploadPreference(Context context) {
        Intent sIntent = new Intent(context, AutouploadPreference.class);
        return sIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyNornevikListener = new MyNornevikListener();
        // This listener is paired with removeListener in onDestroy, so the controller stops
        // calling into this activity once it is destroyed.
        NornevikController.getInstance().addListener(mMyNornevikListener);
        NornevikUIAction.insertUIaction(1048);

    }

    @Override
    protected void onDestroy() {
        NornevikController.getInstance().removeListener(mMyNornevikListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries and enabled states are rebuilt from stored settings on every resume, so they
        // match whatever was saved while the screen was hidden.
        refreshElectricSetting();
        refershNetSetting();
        prefUploadDir.setSummary(mUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir());
        boolean isOpenAutoUpload = mUserInfoPref.getAutoBackupSettingInfo().isOpenAutoBackup();

        prefNotification.setChecked(mUserInfoPref.getAutoBackupSettingInfo().isNotifyBackup());

        // While auto backup is off, all four sub-settings stay disabled; refreshActionBarCheckbox
        // applies the same rule when the switch changes.
        enableSubSettings(isOpenAutoUpload);
    }

    @Override
    protected void createPreference() {
        addPreferencesFromResource(R.xml.kb_pref_autoupload);
        prefNotification = (KbCheckBoxPreference) findPreference(getString(R.string.key_pref_autoupload_notify));
        prefNotification.setOnPreferenceClickListener(this);

        prefElectric = findPreference(getString(R.string.key_pref_autoupload_electric));
        prefElectric.setOnPreferenceClickListener(this);

        prefNetwork = findPreference(getString(R.string.key_pref_autoupload_network));
        prefNetwork.setOnPreferenceClickListener(this);

        prefUploadDir = findPreference(getString(R.string.key_pref_autoupload_uploaddir));
        prefUploadDir.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_autoupload_electric))) {
            showDialog(DIALOG_SELECT_ELECTRIC);
        } else if (key.equals(getString(R.string.key_pref_autoupload_network))) {
            showDialog(DIALOG_NET_SETTING);
        } else if (key.equals(getString(R.string.key_pref_autoupload_uploaddir))) {
            String autouploadPath = mUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir();
            // Request code 0 is not checked in onActivityResult, which accepts any OK result.
            startActivityForResult(SelectNornevikDir.actionSelectUpDir(this, autouploadPath, 3),
                    0);
        } else if (key.equals(getString(R.string.key_pref_autoupload_notify))) {
            // The preference's checked state at click time is what gets stored and applied.
            boolean check = prefNotification.isChecked();
            onNotificationPrefClick(check);
        }
        return super.onPreferenceClick(preference);
    }

    private void onNotificationPrefClick(boolean openNotification) {
        // The setting is saved before the notification is shown or hidden.
        mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(openNotification);
        mUserInfoPref.save();
        if (openNotification) {
            AutoUploadUtil.openAutoBackupNotification();
        } else {
            AutoUploadUtil.closeAutoBackupNotification();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // The selector returns the chosen directory in the "path" extra. Cancelled results
            // leave the stored directory unchanged.
            String path = data.getStringExtra("path");
            setAutoUploadDir(path);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAutoUploadDir(String path) {
        // This progress dialog stays up until MyNornevikListener reports completion or an error.
        showProgressDialog(R.string.kb_message_setautodir_hint);
        // The new path is not stored here. The summary changes only after the controller reports
        // progress 100 and MSG_UPDATE_AUTO_DIR is handled.
        NornevikController.getInstance().setPhotoPath(mUserInfoPref.getUserInfo().getUid(),
                mUserInfoPref.getUserInfo().getSid(), path);
    }

    /**
     * removeAllDialog removes both dialogs after each click or cancel, so this runs on every
     * showDialog and always starts from the stored values.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

        case DIALOG_NET_SETTING:
            // This must run before the checkbox reads netLimitCheckedItems[1].
            getNetLimit();
            View sNetLimitView = LayoutInflater.from(this).inflate(R.layout.kb_dialog_autoupload_net_limit, null);
            CheckBox check3G = (CheckBox) sNetLimitView.findViewById(R.id.autobackup_net_limit_3g);
            check3G.setChecked(netLimitCheckedItems[1]);
            check3G.setOnCheckedChangeListener(this);
            dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.dialog_setting_net_limit)
                    .setView(sNetLimitView).setPositiveButton(R.string.btn_ok, this)
                    .setNegativeButton(R.string.btn_cancel, this).setOnCancelListener(this).create();
            dialogNetSetting = dialog;
            break;
        case DIALOG_SELECT_ELECTRIC:
            // Rotation is locked while the battery dialog is open and unlocked again in
            // removeAllDialog.
            setScreenOrientationEnable(false);
            electricLimit = mUserInfoPref.getAutoBackupSettingInfo().getElectricLimit();
            mNumberSelectorView = new NumberSelectorView(this);
            mNumberSelectorView.setAdapter(new NumberSelectorAdapter(ELECTRIC_LIMIT_MIN, 100));
            mNumberSelectorView.setCyclic(true);
            // Maps the stored limit to a selector position. For example, a limit of 40 selects
            // position 25.
            mNumberSelectorView.setCurrentItem(electricLimit - ELECTRIC_LIMIT_MIN);
            dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.dialog_setting_electric_limit)
                    .setView(mNumberSelectorView).setPositiveButton(R.string.btn_ok, this)
                    .setNegativeButton(R.string.btn_cancel, this).setOnCancelListener(this).create();
            dialogSelectElectric = dialog;
            break;
        }

        return dialog;
    }

    // net limit modes: 0 wifi only, 1 wifi and 3g, 2 wifi and gprs, 3 all
    private void getNetLimit() {
        // Index 1 tracks the 3G option and index 0 the GPRS option. For example, mode 2 decodes to
        // {true, false} and mode 1 to {false, true}.
        int netLimitMode = mUserInfoPref.getAutoBackupSettingInfo().getNetLimit();
        switch (netLimitMode) {
        case 3:
            netLimitCheckedItems = new boolean[] {
                    true, true
            };
            break;

        case 0:
            netLimitCheckedItems = new boolean[2];
            break;

        case 1:
            netLimitCheckedItems = new boolean[2];
            netLimitCheckedItems[1] = true;
            break;

        case 2:
            netLimitCheckedItems = new boolean[2];
            netLimitCheckedItems[0] = true;
            break;
        }
    }

    /**
     * Inverse of getNetLimit. For example, {true, false} is saved as mode 2 and {false, true} as
     * mode 1.
     */
    private void saveNetLimit() {
        int netLimitMode;
        if (netLimitCheckedItems[0]) {
            if (netLimitCheckedItems[1]) {
                netLimitMode = 3;
            } else {
                netLimitMode = 2;
            }
        } else {
            if (netLimitCheckedItems[1]) {
                netLimitMode = 1;
            } else {
                netLimitMode = 0;
            }
        }
        mUserInfoPref.getAutoBackupSettingInfo().setNetLimit(netLimitMode);
        mUserInfoPref.save();
        refershNetSetting();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handles both the action-bar switch and the 3G checkbox inside the network dialog.
        switch (buttonView.getId()) {
        case R.id.actionbar_checkbox:
            refreshActionBarCheckbox(isChecked);
            break;
        case R.id.autobackup_net_limit_3g:
            // Only the in-memory flag changes here; it is persisted only when the dialog's OK
            // button calls saveNetLimit.
            netLimitCheckedItems[1] = isChecked;
            break;
        }
    }

    private void refershNetSetting() {
        int netLimitMode = mUserInfoPref.getAutoBackupSettingInfo().getNetLimit();
        int sSummary;
        switch (netLimitMode) {
        case 3:
            sSummary = R.string.net_all;
            break;

        case 0:
            sSummary = R.string.net_wifi;
            break;

        case 1:
            sSummary = R.string.net_wifi_and_3g;
            break;

        case 2:
            sSummary = R.string.net_wifi_and_gprs;
            break;

        // Any unrecognised stored mode is shown as Wi-Fi only.
        default:
            sSummary = R.string.net_wifi;
            break;
        }
        prefNetwork.setSummary(sSummary);
    }

    private void refreshElectricSetting() {
        int sElectricLimit = mUserInfoPref.getAutoBackupSettingInfo().getElectricLimit();
        String formatInfo = getString(R.string.setting_autobackup_electric_setting_summary);
        // The percent sign is appended before formatting. For example, a limit of 40 fills the
        // summary template with "40%".
        prefElectric.setSummary(String.format(formatInfo, sElectricLimit + "%"));
    }

    /**
     * Switches auto backup on or off through AutoUploadUtil and enables or disables the
     * sub-settings to match.
     */
    private void refreshActionBarCheckbox(boolean check) {
        if (check) {
            AutoUploadUtil.openAutoBackup(false);
        } else {
            AutoUploadUtil.closeAutoBackup();
        }
        enableSubSettings(check);
    }

    private void enableSubSettings(boolean enabled) {
        prefNotification.setEnabled(enabled);
        prefElectric.setEnabled(enabled);
        prefNetwork.setEnabled(enabled);
        prefUploadDir.setEnabled(enabled);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialogs are removed and rotation is unlocked before any branch runs, so Cancel (the
        // negative button) just closes the dialog without saving.
        removeAllDialog();
        if (dialog == dialogNetSetting) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveNetLimit();
                // After the new limit is saved, an upload in progress is stopped if the current
                // network no longer satisfies it.
                if (!AutoUploadUtil.getInstance().netIsEnough()) {
                    AutoUploadManager.getInstance().stopUpload();
                }

                // The service may not be running, so it is checked for null before the command is
                // sent.
                if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                    NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
                }

                break;
            }
        } else if (dialog == dialogSelectElectric) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Inverse of the offset used when the dialog was built. For example, position 25
                // becomes 25 + 15 = 40.
                electricLimit = mNumberSelectorView.getCurrentItem() + ELECTRIC_LIMIT_MIN;
                mUserInfoPref.getAutoBackupSettingInfo().setElectricLimit(electricLimit);
                mUserInfoPref.save();
                refreshElectricSetting();
                // A running upload is stopped if the battery is now below the newly saved limit.
                if (!AutoUploadUtil.getInstance().electricIsEnough()) {
                    AutoUploadManager.getInstance().stopUpload();
                }

                if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                    NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
                }

            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        removeAllDialog();
    }

    private void removeAllDialog() {
        setScreenOrientationEnable(true);
        removeDialog(DIALOG_NET_SETTING);
        removeDialog(DIALOG_SELECT_ELECTRIC);
    }

    private void setScreenOrientationEnable(boolean enable) {
        if (enable) {
            UiUtilities.lockScreenRotation(0, this);
        } else {
            UiUtilities.lockScreenRotation(1, this);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at each message; MSG_UPDATE_AUTO_DIR is checked
        // only if the base class does not handle it.
        if (super.handleMessage(msg)) {
            return false;
        }
        switch (msg.what) {
        case MSG_UPDATE_AUTO_DIR:
            // Reads the directory back from stored settings instead of using the path that was
            // sent.
            prefUploadDir.setSummary(mUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir());
            return true;
        }
        return false;
    }

    /**
     * Receives the controller's result for setPhotoPath and clears the progress dialog shown by
     * setAutoUploadDir.
     */
    class MyNornevikListener extends NornevikListener {

        @Override
        public void setPhotoPathCallBack(MessagingException result, int progress) {
            // Progress 100 means success: the summary refresh is posted and the progress dialog is
            // dismissed. A non-null result below 100 only dismisses the dialog. Any other callback
            // leaves the progress dialog showing.
            if (progress == 100) {
                mMainHandler.sendEmptyMessage(MSG_UPDATE_AUTO_DIR);
                dismissProgressDialog();
            } else if (result != null) {
                dismissProgressDialog();
            }

        }
    }

}

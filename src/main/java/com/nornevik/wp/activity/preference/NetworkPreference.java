/*
 * Network settings screen whose auto-upload entry opens a dialog for the auto-backup network
 * limit. The limit is stored as a mode from 0 to 3; getNetLimit unpacks it into two flags and
 * saveNetLimit packs it back. The dialog exposes only the second flag, as a 3G checkbox, and its
 * changes stay in the flag array until the positive button saves them. Saving also refreshes the
 * entry's summary, stops auto upload when AutoUploadUtil reports the network is not enough, and
 * sends the service an auto-upload command.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import bnu.box.R;

import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.KbCheckBoxPreference;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

/**
 * Acts as the button, cancel and checkbox listener for its own dialog.
 */
public class NetworkPreference extends PreferenceBase implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener, CompoundButton.OnCheckedChangeListener {

    private final static int DIALOG_NET_SETTING = 1;


    public static Intent actionNetworkPreference(Context context) {
        Intent sIntent = new Intent(context, NetworkPreference.class);
        return sIntent;
    }

    /**
     * Only the auto-upload entry gets a click listener here.
     */
    protected void createPreference() {
        addPreferencesFromResource(R.xml.kb_pref_network);
        findPreference(getString(R.string.key_pref_network_autoupload)).setOnPreferenceClickListener(
                this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_network_autoupload))) {
            showDialog(DIALOG_NET_SETTING);
        }

        return super.onPreferenceClick(preference);
    }

    /**
     * Because the base returns false, the preference does not apply the change itself, so for the
     * manual-upload entry the checkbox is set here by hand and the value is passed to
     * saveManualUploadSetting.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_network_manualupload))) {
            boolean check = (Boolean) newValue;
            ((KbCheckBoxPreference) findPreference(getString(R.string.key_pref_network_manualupload)))
                    .setChecked(check);
            saveManualUploadSetting(check);
        }

        return super.onPreferenceChange(preference, newValue);
    }

    private void saveManualUploadSetting(boolean check) {
    }

    /**
     * Reloads the flags from saved settings each time the dialog is built; since every click and
     * cancel removes the dialog, unsaved checkbox toggles are discarded by the next show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_NET_SETTING:
                getNetLimit();
                View sNetLimitView = LayoutInflater.from(this).inflate(
                        R.layout.kb_dialog_autoupload_net_limit, null);
                CheckBox check3G = (CheckBox) sNetLimitView.findViewById(R.id.autobackup_net_limit_3g);
                // Index 1 of the flags is the 3G flag; index 0 has no control here and is saved
                // back as loaded.
                check3G.setChecked(netLimitCheckedItems[1]);
                check3G.setOnCheckedChangeListener(this);
                dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.dialog_setting_net_limit)
                        .setView(sNetLimitView).setPositiveButton(R.string.btn_ok, this)
                        .setNegativeButton(R.string.btn_cancel, this).setOnCancelListener(this).create();
                // Kept so onClick can still recognise this dialog after removeDialog.
                dialogNetSetting = dialog;
                break;
        }
        return dialog;
    }

    /**
     * The negative button and cancel only close the dialog; nothing is saved.
     */
    public void onClick(DialogInterface dialog, int which) {
        removeAllDialog();
        if (dialog == dialogNetSetting) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    saveNetLimit();
                    // After saving, auto upload is stopped if AutoUploadUtil reports the network
                    // is not enough, and the running service, if any, is sent
                    // autoUploadCommand(false).
                    if (!AutoUploadUtil.getInstance().netIsEnough()) {
                        AutoUploadManager.getInstance().stopUpload();
                    }
                    if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                        NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
                    }
                    break;

            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The 3G checkbox writes straight into the flag array; actionbar_checkbox switches auto
        // backup on or off at once.
        switch (buttonView.getId()) {
            case R.id.actionbar_checkbox:
                refreshActionBarCheckbox(isChecked);
                break;

            case R.id.autobackup_net_limit_3g:
                netLimitCheckedItems[1] = isChecked;
                break;
        }
    }

    private void refreshActionBarCheckbox(boolean check) {
        if (check) {
            AutoUploadUtil.openAutoBackup(false);
        } else {
            AutoUploadUtil.closeAutoBackup();
        }

    }

    public void onCancel(DialogInterface dialog) {
        removeAllDialog();
    }

    private void removeAllDialog() {
        removeDialog(DIALOG_NET_SETTING);
    }

    private boolean[] netLimitCheckedItems;
    private Dialog dialogNetSetting;

    /**
     * Unpacks the saved mode: the value-2 bit sets flag 0 and the value-1 bit sets flag 1, e.g.
     * mode 1 gives false, true. Values outside 0 to 3 leave the array as it was.
     */
    private void getNetLimit() {
        final int netLimitMode = mUserInfoPref.getAutoBackupSettingInfo().getNetLimit();
        switch (netLimitMode) {
            case 0:
                netLimitCheckedItems = new boolean[] {
                        false, false
                };
                break;

            case 1:
                netLimitCheckedItems = new boolean[] {
                        false, true
                };
                break;

            case 2:
                netLimitCheckedItems = new boolean[] {
                        true, false
                };
                break;

            case 3:
                netLimitCheckedItems = new boolean[] {
                        true, true
                };
                break;
        }
    }

    /**
     * Inverse of getNetLimit: flag 0 adds 2 and flag 1 adds 1, e.g. true, false gives mode 2. The
     * mode is saved before the summary is refreshed from it.
     */
    private void saveNetLimit() {
        int netLimitMode = 0;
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

    /**
     * Maps the saved mode to the entry summary: 1 net_wifi_and_3g, 2 net_wifi_and_gprs, 3 net_all,
     * and 0 or any other value net_wifi.
     */
    private void refershNetSetting() {
        final int netLimitMode = mUserInfoPref.getAutoBackupSettingInfo().getNetLimit();
        int sSummary = R.string.net_wifi;
        switch (netLimitMode) {
            case 1:
                sSummary = R.string.net_wifi_and_3g;
                break;

            case 2:
                sSummary = R.string.net_wifi_and_gprs;
                break;

            case 3:
                sSummary = R.string.net_all;
                break;
        }
        findPreference(getString(R.string.key_pref_network_autoupload)).setSummary(sSummary);
    }
}

/*
 * Confirmation dialog for leaving, dismissing or removing someone from a shared group, with a
 * check box whose state goes back to the caller as retainFolder. newInstance puts the message text
 * and type into the arguments and records the caller as target fragment. The dialog text is chosen
 * by type, and both buttons report to the target fragment, or to the activity when no target was
 * set.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class SharedGroupOptDialog extends DialogFragmentBase implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Mirrors the check box through onCheckedChanged and starts false.
     */
    private boolean retainFolder;
    private Bundle args;

    public static final int TYPE_EXIT_SHAREDGROUP = 1;
    public static final int TYPE_DISMISS_SHAREDGROUP = 2;
    public static final int TYPE_KICK_MEMBER = 3;

    /**
     * msg fills the title's format string. type should be one of the TYPE_ constants, or the title
     * and prompt come out empty. A null callbackFragment makes the activity the callback.
     */
    public static SharedGroupOptDialog newInstance(Fragment callbackFragment, String msg, int type) {
        SharedGroupOptDialog sDialog = new SharedGroupOptDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putInt("type", type);
        sDialog.setArguments(args);
        if (callbackFragment != null)
            sDialog.setTargetFragment(callbackFragment, 0);
        return sDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the arguments come from the saved bundle filled by onSaveInstanceState,
        // which holds the same msg and type keys.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies msg and type into the saved state so onCreate can restore them after recreation.
        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflter = LayoutInflater.from(getActivity());
        View sCustomView = inflter.inflate(R.layout.kb_dialog_kickmember, null);
        UiUtilities.setText(sCustomView, R.id.tv_title, getDialogTilte());
        UiUtilities.setText(sCustomView, R.id.tv_prompt, getDialogPrompt());
        CheckBox cbRetainFolder = (CheckBox) UiUtilities
                .getView(sCustomView, R.id.cb_retain_folder);
        cbRetainFolder.setOnCheckedChangeListener(this);
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
                getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setView(sCustomView);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }

    /**
     * Picks the title format for the type and fills its placeholder with msg; for example,
     * TYPE_KICK_MEMBER with a username gives the kick title naming that user. An unknown type
     * yields an empty title.
     */
    private String getDialogTilte() {
        String strFormat = "";
        switch (args.getInt("type")) {
            case TYPE_EXIT_SHAREDGROUP:
                strFormat = getString(R.string.message_exit_group_dialog_title);
                break;
            case TYPE_DISMISS_SHAREDGROUP:
                strFormat = getString(R.string.message_dismiss_group_dialog_title);
                break;
            case TYPE_KICK_MEMBER:
                strFormat = getString(R.string.message_kick_member_dialog_title);
                break;
        }
        String formatMsg = args.getString("msg");
        String message = String.format(strFormat, formatMsg);
        return message;
    }

    private String getDialogPrompt() {
        String message = "";
        switch (args.getInt("type")) {
            case TYPE_EXIT_SHAREDGROUP:
                message = getString(R.string.message_exit_group_dialog_prompt);
                break;
            case TYPE_DISMISS_SHAREDGROUP:
                message = getString(R.string.message_dismiss_group_dialog_prompt);
                break;
            case TYPE_KICK_MEMBER:
                message = getString(R.string.message_kick_member_dialog_prompt);
                break;
        }

        return message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CallBack sCallBack = getCallBack();
        if (sCallBack != null) {
            sCallBack.onExitGroupDialogClick(dialog, which, args.getInt("type"),
                    retainFolder);
        }
    }

    /**
     * Prefers the target fragment set in newInstance. If the chosen object does not implement
     * CallBack, the cast fails, the exception is swallowed, and null is returned.
     */
    private CallBack getCallBack() {
        CallBack back = null;
        try {
            Fragment callbackFragment = getTargetFragment();
            back = callbackFragment == null ? (CallBack) getActivity()
                    : (CallBack) callbackFragment;
        } catch (Exception e) {
        }
        return back;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        retainFolder = isChecked;
    }

    public interface CallBack {
        void onExitGroupDialogClick(DialogInterface dialog, int which, int type, boolean retainFolder);
    }
}

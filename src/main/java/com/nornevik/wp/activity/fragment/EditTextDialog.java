/*
 * Asks the user for a line of text under an optional title and a message, then hands back the
 * trimmed text, the pressed button and an action key to a CallBack. newInstance packs the title,
 * message and action into the arguments. onCreate reads them from there or, after recreation, from
 * the saved state, which onSaveInstanceState fills from the same bundle. onCreateDialog builds the
 * view and keeps the EditText that onClick later reads.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class EditTextDialog extends DialogFragmentBase implements DialogInterface.OnClickListener {

    private EditText etContent;

    private Bundle args;



    /**
     *示例：EditTextDialog.newInstance("创建新文件夹", "请填写文件夹名", "newFolder", null);
     */
    public static EditTextDialog newInstance(String title, String message, String action, Fragment callBackFragment) {
        EditTextDialog sDialog = new EditTextDialog();
        Bundle sBundle = new Bundle();
        sBundle.putString("title", title);
        sBundle.putString("message", message);
        sBundle.putString("action", action);
        sDialog.setArguments(sBundle);
        if (callBackFragment != null) {
            sDialog.setTargetFragment(callBackFragment, 0);
        }
        return sDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start uses the arguments. After recreation the saved bundle already carries all
        // three keys, because onSaveInstanceState copied args into it.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copying args keeps the title, message and action available to onCreateDialog and onClick
        // after the fragment is rebuilt.
        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = args.getString("title");
        String message = args.getString("message");
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_edittext_contentview, null);
        UiUtilities.setText(contentView, R.id.tv_message, message);
        etContent = (EditText) UiUtilities.getView(contentView, R.id.et_content);
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        // A null title leaves the dialog without one.
        if (title != null) {
            sBuilder.setTitle(title);
        }
        sBuilder.setView(contentView);
        // Both buttons share this listener, and onClick tells them apart by which, e.g.
        // DialogInterface.BUTTON_POSITIVE for OK.
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        CallBack sCallBack = getCallBack();
        if (sCallBack != null) {
            String content = etContent.getText().toString().trim();
            String action = args.getString("action");
            sCallBack.onEdittextDialogCallBack(dialog, which, content, action);
        }
    }

    /**
     * Uses the target fragment when one is set, else the activity. A failing cast yields null
     * instead of throwing, so a target fragment that does not implement CallBack gives null rather
     * than falling back to the activity.
     */
    private CallBack getCallBack() {
        CallBack mCallBack = null;
        try {
            CallBack sCallBack = (CallBack)getTargetFragment();
            if (sCallBack != null) {
                mCallBack = sCallBack;
            } else {
                mCallBack = (CallBack)getActivity();
            }
        } catch (Exception e) {
            mCallBack = null;
        }
        return mCallBack;
    }



    public interface CallBack {
        public void onEdittextDialogCallBack(DialogInterface dialog, int which, String content, String action);
    }
}

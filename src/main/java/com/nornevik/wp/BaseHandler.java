/*
 * Any thread can ask for the progress dialog to be shown or dismissed by posting a message.
 * handleMessage then builds or dismisses the dialog on the handler's own thread. mProgressDialog
 * and mDialogAction pair the visible dialog with the caller's action code, and both are reset
 * whenever the dialog is dismissed or cancelled. A cancel by the user clears that pair first and
 * then hands the action to cancelProgressDialog.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

/**
 * UI-thread handler of an activity that shows one progress dialog at a time; subclasses call
 * super.handleMessage first and get cancelProgressDialog(action) when the user cancels it.
 */
public class BaseHandler extends Handler implements DialogInterface.OnCancelListener {
    private static final int MSG_SHOW_PROGRESSDIALOG = 1001;
    private static final int MSG_DISMISS_PROGRESSDIALOG = 1002;

    protected Activity mActivity;
    private Dialog mProgressDialog;
    private int mDialogAction = -1;

    public BaseHandler(Activity activity) {
        mActivity = activity;
    }

    public void sendShowProgressDialog(int msgRes, int action) {
        // Dropping a show request still queued keeps only the latest one, so two quick calls
        // produce one dialog carrying the second message and action.
        removeMessages(MSG_SHOW_PROGRESSDIALOG);
        sendMessage(obtainMessage(MSG_SHOW_PROGRESSDIALOG, msgRes, action));
    }

    public void sendDismissProgressDialog() {
        removeMessages(MSG_DISMISS_PROGRESSDIALOG);
        sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
    }

    /** Called with the action given to sendShowProgressDialog when the user cancels the dialog. */
    public void cancelProgressDialog(int dialogAction) {
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_SHOW_PROGRESSDIALOG:
            // Any dialog still up is dismissed first, so at most one exists. Its action is dropped
            // without a cancelProgressDialog call.
            dismissProgress();
            // A finishing activity can no longer host a window, so the request is dropped, after
            // the old dialog is gone.
            if (mActivity.isFinishing()) {
                break;
            }
            mDialogAction = msg.arg2;
            View sView = LayoutInflater.from(mActivity).inflate(R.layout.kb_progressdialog, null, false);
            TextView sMessage = (TextView) UiUtilities.getView(sView, R.id.kb_message);
            // arg1 is a string resource id; 0 means no text, and the message view is hidden.
            if (msg.arg1 == 0) {
                sMessage.setVisibility(View.GONE);
            } else {
                sMessage.setText(msg.arg1);
            }
            NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(mActivity);
            sBuilder.setView(sView);
            mProgressDialog = sBuilder.create();
            // Touching outside does not cancel the dialog; a cancel (such as the back key) reaches
            // onCancel through the next line.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(this);
            mProgressDialog.show();
            break;
        case MSG_DISMISS_PROGRESSDIALOG:
            dismissProgress();
            break;
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mDialogAction = -1;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the tracked dialog counts. The fields are cleared before the callback, so a
        // subclass may show a new dialog from cancelProgressDialog without it being cleared
        // afterwards.
        if (dialog == mProgressDialog) {
            int sAction = mDialogAction;
            mProgressDialog = null;
            mDialogAction = -1;
            cancelProgressDialog(sAction);
        }
    }
}

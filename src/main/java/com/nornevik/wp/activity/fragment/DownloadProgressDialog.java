/*
 * Shows a download dialog with the file's name, a type icon chosen from that name and a percent
 * progress bar, and tells its host when the download is cancelled. The factory stores the name and
 * tag in the arguments. onCreateDialog builds the view from them and keeps the progress bar, which
 * refreshProgress then updates from byte counts. Both the Cancel button and a cancel of the dialog
 * go through getCallback to the target fragment, or to the activity when no target is set.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class DownloadProgressDialog extends DialogFragmentBase implements DialogInterface.OnClickListener {
    public final static int STATE_DOWNLOAD_START = 1;
    public final static int STATE_DOWNLOAD_PROGRESS = 2;
    public final static int STATE_DOWNLOAD_SUCCESS = 3;
    public final static int STATE_DOWNLOAD_FAIL = 4;

    /**
     * Read in onCreateDialog; holds the "path" and "tag" keys written by newInstance.
     */
    private Bundle args;
    private Dialog mDialog;
    private LayoutInflater mLayoutInflater;
    private ProgressBar mProgress;

    /**
     * Stores fileName under "path" and tag under "tag". With a null callbackFragment no target is
     * set, so cancel events go to the hosting activity instead.
     */
    public static DownloadProgressDialog newInstance(Fragment callbackFragment, String fileName, String tag) {
        DownloadProgressDialog dialog = new DownloadProgressDialog();
        if (callbackFragment != null) {
            dialog.setTargetFragment(callbackFragment, 0);
        }

        Bundle bundle = new Bundle();
        bundle.putString("path", fileName);
        bundle.putString("tag", tag);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Turns byte counts into a whole percent for the bar. Multiplying by 100 before dividing keeps
     * precision in long arithmetic, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
     */
    public void refreshProgress(long totalSize, long progressSize, int state) {
        // Skips updates while the fragment is not attached to an activity.
        if (!isAdded()) {
            return;
        }
        // mProgress is set only in onCreateDialog, so calls made before the dialog is built change
        // nothing.
        if (mProgress != null) {
            int progress = (int)(100 * progressSize / totalSize);
            mProgress.setProgress(progress);
         }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        args = getArguments();
        String fileName = args.getString("path");
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_download, null);
        mProgress = (ProgressBar) UiUtilities.getView(contentView, R.id.kb_progress);
        UiUtilities.setText(contentView, R.id.kb_filename, fileName);
        ImageView ivType = (ImageView) UiUtilities.getView(contentView, R.id.kb_iv_type);
        ivType.setImageResource(FileType.getIconFromFileName(fileName));
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.notification_download_info);
        sBuilder.setView(contentView);
        // This object listens both to the negative button and to cancel, so either path ends in
        // onDownlaodDialogCancel.
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        sBuilder.setOnCancelListener(this);
        mDialog = sBuilder.create();
        // Touches outside the dialog do not cancel it. The Cancel button and a cancel such as the
        // back key still reach the callback.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        Callback sCallback = getCallback();
        sCallback.onDownlaodDialogCancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Callback sCallback = getCallback();
        sCallback.onDownlaodDialogCancel();
    }

    /**
     * Prefers the target fragment set in newInstance, else the activity. Whichever is chosen must
     * implement Callback, or the cast throws ClassCastException.
     */
    private Callback getCallback() {
        Callback mCallback;
        Fragment mTargetFragment = getTargetFragment();
        if (mTargetFragment != null) {
            mCallback = (Callback) mTargetFragment;
        } else {
            mCallback = (Callback) getActivity();
        }
        return mCallback;
    }

    public interface Callback {
        public void onDownlaodDialogCancel();
    }
}

/*
 * Shows a progress dialog with an optional message and reports cancellation to a callback.
 * newInstance stores the message resource id in the arguments and records the callback fragment as
 * the target. onCreateDialog reads that id back, inflates the progress layout and wraps it in an
 * alert dialog. When the dialog is cancelled, onCancel resolves the callback from the target
 * fragment or, without one, from the activity.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class KBProgressDialog extends DialogFragmentBase {

	public interface Callback {
		/** Called when the dialog is cancelled. */
		void onProgressDialogCancel();
	}

	/**
	 * Argument key for the message string resource id; 0 means no message.
	 */
	private static final String MESSAGE_HINT = "message_hint";

	private Dialog mProgressDialog;

    private ProgressBar mProgress;

    private TextView mMessageView;

	/**
	 * Creates a new {@link KBProgressDialog} instance with the specified body text hint. {@code callbackFragment}, or the
	 * activity if it is null, must implement {@link Callback}.
	 */
	public static KBProgressDialog newInstance(int message, Fragment callbackFragment) {
		KBProgressDialog f = new KBProgressDialog();
		Bundle args = new Bundle();
		args.putInt(MESSAGE_HINT, message);
		f.setArguments(args);

		if (callbackFragment != null) {
			// Request code 0 is passed; in this class the target is only read back by getCallback.
			f.setTargetFragment(callbackFragment, 0);
		}

		return f;
	}

	public static KBProgressDialog newInstance(Fragment callbackFragment) {
		return newInstance(0, callbackFragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        View sView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_progressdialog, null, false);

		int message = getArguments().getInt(MESSAGE_HINT);

 		mProgress = (ProgressBar) UiUtilities.getView(sView, R.id.kb_progress);
		mMessageView = (TextView)UiUtilities.getView(sView,R.id.kb_message);

	    // A resource id of 0, as passed by the one-argument newInstance, hides the message view
	    // instead of setting text.
	    if (message != 0){
		    mMessageView.setText(message);
	    } else {
		    mMessageView.setVisibility(View.GONE);
	    }

        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setView(sView);
		mProgressDialog = sBuilder.create();
		// Touches outside the dialog do not cancel it, so that path never reaches onCancel.
		mProgressDialog.setCanceledOnTouchOutside(false);
		return mProgressDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getCallback().onProgressDialogCancel();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only let super.onDismiss() run while a fragment manager is attached.
		if (getFragmentManager() != null) {
			super.onDismiss(dialog);
		}
	}

	private Callback getCallback() {
		Fragment targetFragment = getTargetFragment();
		// Casts without checking, so whichever of the target fragment or the activity is used must
		// implement Callback or a ClassCastException is thrown.
		return targetFragment != null ? (Callback) targetFragment : (Callback) getActivity();
	}
}

/*
 * Shows a one-field text dialog that serves both for naming a new folder and for renaming an item,
 * choosing its title and prompt from the dialog id in its arguments. The bundle built by
 * newInstance is kept in args and written back into the saved state, so onCreate can read the same
 * keys after recreation. Both buttons are routed to onClick, which trims the entry, validates it
 * and passes it to a Callback found by fragment tag or, failing that, the host activity.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.DialogId;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class RenameDialogFragment extends DialogFragmentBase implements DialogInterface.OnClickListener
{

	private Dialog mDialog;

	private Callback mCallback;

	/**
	 * Holds dialogId, isDir and the optional fileName and tag; it is filled in onCreate, which the
	 * fragment lifecycle runs before onCreateDialog and every other reader.
	 */
	private Bundle args;

	private View mFileOperationView;

	public interface Callback
	{
		/*
		 * Called when a button of the rename dialog is clicked.
		 */
		public void onRenameDialogClick(DialogInterface dialog, int dialogId, int which, String newName);
	}

	/**
	 * A null fileName or tag is simply left out of the bundle, so later getString calls on those
	 * keys return null.
	 */
	public static RenameDialogFragment newInstance(int dialogId, String fileName, boolean isDir, String tag)
	{
		RenameDialogFragment dialog = new RenameDialogFragment();
		Bundle sBundle = new Bundle();
		sBundle.putInt("dialogId", dialogId);
		sBundle.putBoolean("isDir", isDir);
		if (fileName != null)
		{
			sBundle.putString("fileName", fileName);
		}
		if (tag != null)
		{
			sBundle.putString("tag", tag);
		}
		dialog.setArguments(sBundle);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A saved state exists only after recreation, and onSaveInstanceState copied every
		// argument into it, so either bundle carries the same keys.
		if (savedInstanceState == null)
		{
			args = getArguments();
		}
		else
		{
			args = savedInstanceState;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putAll(args);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mFileOperationView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_fileoperation, null);
		UiUtilities.setText(mFileOperationView, R.id.tv_dialog_fileOperation_prompt, getDialogMessage());
		if (args.getInt("dialogId") == DialogId.DIALOG_RENAME)
		{
			setRenameText(mFileOperationView);
		}

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		sBuilder.setTitle(getDialogTitle());
		sBuilder.setView(mFileOperationView);
		sBuilder.setPositiveButton(R.string.btn_ok, this);
		sBuilder.setNegativeButton(R.string.btn_cancel, this);
		mDialog = sBuilder.create();
		requestInputMethod(mDialog);
		return mDialog;
	}

	// 设置需要重命名文件的原文件名
	private void setRenameText(View parentView)
	{
		String fileName = args.getString("fileName");
		EditText etDirName = (EditText) UiUtilities.getView(parentView, R.id.et_dialog_fileOperation_input);
		// The length cap is the larger of 32 and the current name's length, so an existing long
		// name is never cut; a 40-character name gets a limit of 40.
		etDirName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(fileName.length() > 32 ? fileName.length() : 32) });
		etDirName.setText(fileName);
		boolean isDir = args.getBoolean("isDir");
		// Only the base name is preselected: for "notes.old.txt" the last dot is at 9, so
		// "notes.old" is selected and the extension stays as typed. Names without a dot, and
		// directories, get the whole name selected.
		int dotPos = fileName.lastIndexOf('.');
		if ((dotPos == -1) || isDir)
		{
			dotPos = fileName.length();
		}
		etDirName.setSelection(0, dotPos);
	}

	private String getDialogTitle()
	{
		int dialogId = args.getInt("dialogId");
		String sString;
		switch (dialogId)
		{
			case DialogId.DIALOG_MAKE_DIR:
				sString = getString(R.string.makedir);
				break;
			case DialogId.DIALOG_RENAME:
				sString = getString(R.string.rename);
				break;
			default:
				sString = getString(R.string.rename);
		}
		return sString;
	}

	private String getDialogMessage()
	{

		int dialogId = args.getInt("dialogId");
		String sString;
		switch (dialogId)
		{
			case DialogId.DIALOG_MAKE_DIR:
				sString = getString(R.string.dirname);
				break;
			case DialogId.DIALOG_RENAME:
				sString = getString(R.string.rename_message);
				break;
			default:
				sString = getString(R.string.rename_message);
		}

		return sString;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		EditText sEditText = (EditText) UiUtilities.getView(mFileOperationView, R.id.et_dialog_fileOperation_input);
		String content = sEditText.getText().toString().trim();

		// Both buttons go through the same check, so the callback runs for either button only when
		// the text is non-empty and differs from any original name; a positive click on empty text
		// shows a toast instead.
		if (checkFileName(content, which))
		{
			Callback sCallback = getCallBack();

			if (sCallback != null)
			{
				sCallback.onRenameDialogClick(dialog, args.getInt("dialogId"), which, content);
			}
		}
	}

	private boolean checkFileName(String newName, int which)
	{
		boolean result = false;

		if ((newName == null) || (newName.trim().length() == 0))
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				showToast(R.string.message_make_dir_empty);
			}
		}
		else
		{
			String oldFileName = args.getString("fileName");
			if ((oldFileName == null) || !oldFileName.equals(newName))
			{
				result = true;
			}
		}

		return result;
	}

	private Callback getCallBack()
	{
		// A fragment registered under the stored tag takes priority over the activity; if the
		// chosen object does not implement Callback, the cast exception is swallowed and null is
		// returned, so the click is dropped.
		Fragment sFragment = getFragmentManager().findFragmentByTag(args.getString("tag"));
		Callback callback = null;
		try
		{
			if (sFragment == null)
			{
				mCallback = (Callback) getActivity();
			}
			else
			{
				mCallback = (Callback) sFragment;
			}
			callback = mCallback;
		}
		catch (Exception e)
		{
		}

		return callback;
	}

	private void requestInputMethod(Dialog dialog)
	{
		Window sWindow = dialog.getWindow();
		sWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}

/*
 * Shows a two-page prompt that turns on automatic photo backup and lets the user pick the upload
 * folder. It records the prompt time and the settings in the shared user preferences. The fragment
 * builds an inner Dialog: on the first page, Next switches to the second page and stores backup as
 * enabled, and the second page shows the current folder and can launch a folder picker. A picked
 * folder comes back through onActivityResult and is sent to the NornevikController while a
 * progress dialog shows. The controller's callback, routed through MyHandler, refreshes the shown
 * path from preferences, and the current page survives recreation through the saved instance
 * state.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class AutouploadDialogFragment extends DialogFragmentBase
        implements DialogInterface.OnCancelListener {
    private static final int PAGE_FIRST = 0;
    private static final int PAGE_SECOND = 1;

    private static final String SAVE_KEY_CURRENTPAGE = "currentpage";

    /**
     * Request code that routes the folder picker's result to the ACTIVITY_SELECT_DIR case in
     * onActivityResult.
     */
    public static final int ACTIVITY_SELECT_DIR = 1;

    private AutoBackupDialog mDialog;

    private MyHandler mHandler;
    private MyNornevikListener mListener;
    /**
     * Holds the arguments on first creation, or the whole saved state on recreation;
     * onSaveInstanceState copies it forward, so the tag and the page survive repeated recreation.
     */
    private Bundle args;

    /**
     * Shared by the fragment and its inner dialog: showNextView sets it, onSaveInstanceState
     * writes it, and the dialog's constructor reads it back.
     */
    private int currPage = PAGE_FIRST;

    /**
     * The tag goes into the arguments only when non-null; a Bundle is set either way, so onCreate
     * finds arguments.
     */
    public static AutouploadDialogFragment newInstance(String tag) {
        AutouploadDialogFragment dialog = new AutouploadDialogFragment();
        Bundle sBundle = new Bundle();
        if (tag != null) {
            sBundle.putString("tag", tag);
        }
        dialog.setArguments(sBundle);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On first creation the arguments hold no page key, so the dialog constructor's getInt
        // falls back to 0, which is PAGE_FIRST.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The handler binds to the looper of the thread running onCreateView, so controller
        // callbacks posted through it touch views on that thread.
        mHandler = new MyHandler();
        mListener = new MyNornevikListener();
        // Paired with the removal in onDestroyView, so the listener stays registered only while
        // the view exists.
        NornevikController.getInstance().addListener(mListener);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NornevikController.getInstance().removeListener(mListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copying args first keeps the tag; the page key written after it replaces any older page
        // value copied from args.
        outState.putAll(args);
        outState.putInt(SAVE_KEY_CURRENTPAGE, currPage);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Runs every time the dialog is built, including after recreation, so the prompt time is
        // stamped again then.
        saveAutoBackupInfo();

        mDialog = new AutoBackupDialog(this.getActivity());
        mDialog.setCanceledOnTouchOutside(false);
        // The dialog's cancel and finish buttons both call cancel(), which reaches onCancel below
        // through this listener.
        mDialog.setOnCancelListener(this);
        // Calls the inner dialog's no-argument setContentView, which inflates both pages and
        // restores the saved page.
        mDialog.setContentView();
        return mDialog;
    }

    /**
     * Stamps the current time as the last prompt time and clears the by-hand photo flag, then
     * persists both with one save.
     */
    private void saveAutoBackupInfo() {
        UserInfoPreference sUserInfoPref = AppInitializer.getInstance()
                .getUserInfoPreference();

        sUserInfoPref.getAutoBackupSettingInfo().setLastPromptTime(
                System.currentTimeMillis());
        sUserInfoPref.getAutoBackupSettingInfo().setBackupPhotoByHand(false);

        sUserInfoPref.save();
    }

    /**
     * A non-static inner dialog: it reads and writes the fragment's currPage and args, and it
     * starts the folder picker through the fragment so the result reaches the fragment's
     * onActivityResult.
     */
    public class AutoBackupDialog extends Dialog implements
            View.OnClickListener {
        public static final int DIALOG_AUTO_BACKUP_PROMPT = 40001;

        public static final int ACTIVITY_SELECT_UP_DIR = 40001;
        private Button btnNext;
        private Button btnFinish;
        private TextView textCancel;
        private TextView textPath;
        private View autoBackupPromptView;
        private View layoutOne;
        private View layoutTwo;
        private View layoutSetUpDir;
        private LayoutInflater mLayoutInflater;
        private Activity mActivity;

        public AutoBackupDialog(Activity activity) {
            super(activity, R.style.kb_AutouploadDialog);

            mActivity = activity;
            mLayoutInflater = LayoutInflater.from(mActivity);

            // Reads the page kept in args; this is 0 (PAGE_FIRST) when no page was saved.
            currPage = args.getInt(SAVE_KEY_CURRENTPAGE);
        }

        /**
         * Called from MyHandler once the controller reports completion; it shows the path and
         * writes it back to the preferences.
         */
        public void refreshPath(String path) {
            textPath.setText(path);
            setAutoUploadDir(path);
        }

        private void setAutoUploadDir(String path) {

            UserInfoPreference sUserInfoPre = AppInitializer.getInstance()
                    .getUserInfoPreference();
            sUserInfoPre.getAutoBackupSettingInfo().setAutoUploadDir(path);
            sUserInfoPre.save();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.autobackup_prompt_btn_next:

                // Moves to the second page and persists backup as switched on; a later cancel from
                // either page goes through onCancel, which checks that state.
                showNextView();
                openAutoBackupSetting();

                break;
            // Cancel and finish both cancel the dialog rather than dismiss it, so the fragment's
            // onCancel runs.
            case R.id.autobackup_prompt_btn_cancel:
                cancel();
                break;
            case R.id.autobackup_prompt_set_dir:
                selectUpDir();
                break;
            case R.id.autobackup_prompt_btn_finish:
                cancel();
                break;
            default:
                break;
            }
        }

        private void selectUpDir() {

            String autoUploadPath = AppInitializer.getInstance()
                    .getUserInfoPreference().getAutoBackupSettingInfo()
                    .getAutoUploadDir();

            // Opens the picker at the currently stored upload folder.
            Intent sIntent = SelectNornevikDir.actionSelectUpDir(mActivity,
                    autoUploadPath, 4);

            // Started from the fragment, not the activity, so the result arrives in
            // AutouploadDialogFragment.onActivityResult with request code ACTIVITY_SELECT_DIR.
            AutouploadDialogFragment.this.startActivityForResult(sIntent,
                    ACTIVITY_SELECT_DIR);
        }

        private void openAutoBackupSetting() {
            UserInfoPreference mUserInfoPrefe = AppInitializer.getInstance()
                    .getUserInfoPreference();
            mUserInfoPrefe.getAutoBackupSettingInfo().setOpenAutoBackup(true);
            mUserInfoPrefe.save();
        }

        private void showNextView() {

            // Recording the page here lets onSaveInstanceState restore the second page after
            // recreation.
            currPage = PAGE_SECOND;
            layoutTwo.setVisibility(View.VISIBLE);
            layoutOne.setVisibility(View.GONE);
        }

        private void setContentView() {

            autoBackupPromptView = mLayoutInflater.inflate(
                    R.layout.kb_autoupload_prompt, null);
            setContentView(autoBackupPromptView);
            // Both pages must be looked up before showNextView, which changes the visibility of
            // layoutOne and layoutTwo.
            initFirstPage();
            initSecondPage();
            setDialogSize();

            // Example: if the dialog is recreated while on the second page, currPage reads 1 from
            // saved state, so the second page is shown again.
            if (currPage == PAGE_SECOND) {
                showNextView();
            }
        }

        private void initFirstPage() {

            layoutOne = autoBackupPromptView
                    .findViewById(R.id.autobackup_layout_one);
            layoutOne.setVisibility(View.VISIBLE);

            btnNext = (Button) autoBackupPromptView
                    .findViewById(R.id.autobackup_prompt_btn_next);
            btnNext.setOnClickListener(this);

            textCancel = (TextView) autoBackupPromptView
                    .findViewById(R.id.autobackup_prompt_btn_cancel);

            textCancel.setOnClickListener(this);

            // Once getPromptTime returns more than 3 (4 or higher), the cancel label becomes the
            // no-prompt text; the click still only cancels.
            if (getPromptTime() > 3) {
                textCancel.setText(R.string.btn_autoupload_no_prompt);
            }
        }

        private void initSecondPage() {

            layoutTwo = autoBackupPromptView
                    .findViewById(R.id.autobackup_layout_two);
            // makeInAnimation with false slides the second page in from the right.
            layoutTwo.setAnimation(AnimationUtils.makeInAnimation(mActivity,
                    false));

            btnFinish = (Button) autoBackupPromptView
                    .findViewById(R.id.autobackup_prompt_btn_finish);
            layoutSetUpDir = autoBackupPromptView
                    .findViewById(R.id.autobackup_prompt_set_dir);
            btnFinish.setOnClickListener(this);

            layoutSetUpDir.setOnClickListener(this);

            textPath = (TextView) autoBackupPromptView
                    .findViewById(R.id.autobackup_prompt_text_path);
            // Shows the stored folder as it stands when the dialog is built.
            textPath.setText(AppInitializer.getInstance()
                    .getUserInfoPreference().getAutoBackupSettingInfo()
                    .getAutoUploadDir());
        }

        private void setDialogSize() {
            // getOrientation returns the display rotation, not portrait or landscape: rotations 0
            // and 180 take a 90% width, 90 and 270 take 80%, and any other value falls back to
            // 90%.
            int orientation = getWindow().getWindowManager()
                    .getDefaultDisplay().getOrientation();

            switch (orientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                setPortraitSize();
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                setLandscapeSize();
                break;
            default:
                setPortraitSize();
                break;
            }
        }

        private void setPortraitSize() {
            WindowManager m = mActivity.getWindowManager();
            Display sDisplay = m.getDefaultDisplay();

            WindowManager.LayoutParams sLayoutParams = getWindow()
                    .getAttributes();

            // Example: a display 1080 pixels wide gives a dialog 972 wide; the height follows the
            // content.
            sLayoutParams.width = (int) (sDisplay.getWidth() * 0.9);
            sLayoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(sLayoutParams);
        }

        private void setLandscapeSize() {

            WindowManager m = mActivity.getWindowManager();
            Display sDisplay = m.getDefaultDisplay();

            WindowManager.LayoutParams sLayoutParams = getWindow()
                    .getAttributes();

            // Example: a display 1920 pixels wide gives a dialog 1536 wide.
            sLayoutParams.width = (int) (sDisplay.getWidth() * 0.8);
            sLayoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(sLayoutParams);
        }

        /**
         * Value stored in the backup settings under getPromptOpenTime; initFirstPage compares it
         * with 3.
         */
        private int getPromptTime() {
            return AppInitializer.getInstance().getUserInfoPreference()
                    .getAutoBackupSettingInfo().getPromptOpenTime();
        }
    }

    /**
     * Dismissing the fragment directly calls openAutoBackup(false) when AutoUploadUtil reports
     * isOpenAutoBackup as true, just as cancelling does.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (AutoUploadUtil.getInstance().isOpenAutoBackup()) {
            AutoUploadUtil.openAutoBackup(false);
        }
    }

    /**
     * Reached through the dialog's cancel listener, from the back key or from the cancel and
     * finish buttons, since touching outside does not cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (AutoUploadUtil.getInstance().isOpenAutoBackup()) {
            AutoUploadUtil.openAutoBackup(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result is handled, so a cancelled picker leaves the folder unchanged; the
        // call below resolves to the fragment's private setAutoUploadDir.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
            case ACTIVITY_SELECT_DIR:
                String path = data
                        .getStringExtra("path");
                setAutoUploadDir(path);
                break;
            }
        }
    }

    /**
     * Unlike the dialog's method of the same name, this one shows progress and hands the path to
     * the controller. The displayed path is refreshed only when MyNornevikListener reports
     * completion.
     */
    private void setAutoUploadDir(String path) {
        // The show request is posted through the handler, so the progress dialog appears when the
        // handler processes the message.
        mHandler.showProgressDialog(R.string.kb_message_setautodir_hint);
        UserInfoPreference sUserInfoPref = AppInitializer.getInstance()
                .getUserInfoPreference();
        // The chosen path is not kept in this class; on completion, MSG_UPDATE_AUTO_DIR shows
        // whatever the preferences then hold.
        NornevikController.getInstance().setPhotoPath(
                sUserInfoPref.getUserInfo().getUid(),
                sUserInfoPref.getUserInfo().getSid(), path);
    }

    /**
     * Runs the UI work for the controller callbacks: refreshing the dialog's path and showing or
     * dismissing the progress dialog.
     */
    class MyHandler extends Handler {
        public static final int MSG_UPDATE_AUTO_DIR = 1;
        public static final int MSG_SHOW_PROGRESS_DIALOG = 2;
        public static final int MSG_DISMISS_PROGRESS_DIALOG = 3;

        private Dialog mProgressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Reads the path back from preferences, because the message carries no path.
            case MSG_UPDATE_AUTO_DIR:

                UserInfoPreference sUserInfoPref = AppInitializer
                        .getInstance().getUserInfoPreference();
                String path = sUserInfoPref.getAutoBackupSettingInfo()
                        .getAutoUploadDir();
                mDialog.refreshPath(path);

                break;
            case MSG_SHOW_PROGRESS_DIALOG: {
                // Rotation is locked while the progress dialog is up and unlocked only when one is
                // dismissed below.
                UiUtilities.setEnabledScreenRotation(false, getActivity());
                mProgressDialog = createProgressDialog(msg.arg1);
                mProgressDialog.show();
            }
                break;
            case MSG_DISMISS_PROGRESS_DIALOG: {
                // The null check makes a second dismiss message do nothing, leaving rotation as it
                // is.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    UiUtilities.setEnabledScreenRotation(true, getActivity());
                }
            }
                break;
            }
        }

        public void showProgressDialog(int message) {
            Message sMessage = obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
            // arg1 carries the string resource id; 0 hides the message line in
            // createProgressDialog.
            sMessage.arg1 = message;
            sendMessage(sMessage);
        }

        public void dismissProgressDialog() {
            sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
        }

        private Dialog createProgressDialog(int message) {
            View sView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.kb_progressdialog, null, false);
            TextView mMessageView = (TextView) UiUtilities.getView(sView,
                    R.id.kb_message);
            if (message != 0) {
                mMessageView.setText(message);
            } else {
                mMessageView.setVisibility(View.GONE);
            }

            NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
                    getActivity());
            sBuilder.setView(sView);
            Dialog sDialogd = sBuilder.create();
            // Touching outside does not close the progress dialog; MSG_DISMISS_PROGRESS_DIALOG
            // closes it.
            sDialogd.setCanceledOnTouchOutside(false);
            return sDialogd;
        }
    }

    class MyNornevikListener extends NornevikListener {
        @Override
        public void setPhotoPathCallBack(MessagingException result,
                int progress) {
            // Progress 100 is checked first, so completion wins even when result is non-null. A
            // non-null result at any other progress closes the progress dialog and shows a failure
            // toast. A null result below 100 changes nothing and leaves the progress dialog up.
            if (progress == 100) {
                mHandler.sendEmptyMessage(MyHandler.MSG_UPDATE_AUTO_DIR);
                mHandler.dismissProgressDialog();
            } else if (result != null) {
                mHandler.dismissProgressDialog();
                Nornevik.getInstance()
                        .getNornevikHandler()
                        .sendToastMsg(R.string.message_operation_fail);
            }
        }
    }

}

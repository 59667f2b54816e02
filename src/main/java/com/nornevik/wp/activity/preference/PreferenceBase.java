/*
 * Base class for the preference screens. onCreate sets up the activity controller, the shared user
 * preferences, the progress handler and the up button, then calls the subclass's createPreference,
 * so subclasses can use mUserInfoPref there. Resume and pause are reported to LockScreen and
 * tracked in mResumed. A progress dialog can be requested from any thread: the show and dismiss
 * methods post messages to MyHandler, which builds and closes the dialog on the thread that
 * created it. Listener methods have empty or false defaults for subclasses to override.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.ActivityBaseController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public abstract class PreferenceBase extends SherlockPreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, Handler.Callback,
        ActivityBaseController.NetworkChanged, DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * True between onResume and onPause; read through checkResumed.
     */
    private boolean mResumed;

    protected ActivityBaseController mActivityBaseController;

    /**
     * Package-private so subclasses in this package read the shared user settings; set in onCreate
     * before createPreference runs.
     */
    UserInfoPreference mUserInfoPref;

    /**
     * Called once at the end of onCreate to load and wire the screen's preferences.
     */
    protected abstract void createPreference();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityBaseController = new ActivityBaseController(this, this);
        mActivityBaseController.activityOnCreate();
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        // Created in onCreate, so it is bound to the main thread's looper, where the progress
        // dialog is built and shown.
        mHandler = new MyHandler();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        createPreference();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LockScreen.getInstance().onResume(this);
        mResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        LockScreen.getInstance().onPause(this);
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivityBaseController != null) {
            mActivityBaseController.activityOnDestroy();
        }
        // Drops any queued show or dismiss and closes an open progress dialog, so no dialog is
        // shown for an activity being destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.dismissProgress();
        }
    }

    protected boolean checkResumed() {
        return mResumed;
    }

    public void setEnabledScreenRotation(boolean enabled) {
        mActivityBaseController.setEnabledScreenRotation(enabled);
    }

    public boolean getScreenOrientation() {
        // Defaults to true while no controller exists.
        return mActivityBaseController != null ? mActivityBaseController.getScreenOrientation() : true;
    }

    @Override
    public void connectionStateChanged(int connectionType) {

    }

    public boolean getNetworkConnection() {
        if (mActivityBaseController != null)
            return mActivityBaseController.getNetworkConnection();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen; the item is still passed to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The default listeners return false, so a click is not consumed and a change is not applied
     * unless a subclass overrides them.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Progress Dialog code.
     */
    private MyHandler mHandler;

    /**
     * Owns at most one progress dialog at a time and remembers the action code it was shown with,
     * reporting that code to cancelProgressDialog if the user cancels.
     */
    class MyHandler extends Handler implements DialogInterface.OnCancelListener {
        protected static final int MSG_SHOW_PROGRESSDIALOG = 1001;
        protected static final int MSG_DISMISS_PROGRESSDIALOG = 1002;

        protected Dialog mProgressDialog;
        /**
         * Holds -1 while no dialog is shown.
         */
        protected int mDialogAction = -1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESSDIALOG: {
                    String sMessage = String.valueOf(msg.obj);
                    int sDialogAction = msg.arg1;
                    showProgress(sMessage, sDialogAction);
                }
                    break;
                case MSG_DISMISS_PROGRESSDIALOG:
                    dismissProgress();
                    break;
            }
        }

        /**
         * Replaces any open progress dialog; the cancel listener is attached after show.
         */
        void showProgress(String message, int dialogAction) {
            dismissProgress();
            mDialogAction = dialogAction;
            mProgressDialog = createProgressDialog(PreferenceBase.this, message);
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener(this);
        }

        /**
         * Does nothing when no dialog is shown; the action code is reset only when a dialog is
         * closed.
         */
        void dismissProgress() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mDialogAction = -1;
                mProgressDialog = null;
            }
        }

        Dialog createProgressDialog(Context context, String message) {
            View sView = LayoutInflater.from(context).inflate(R.layout.kb_progressdialog, null, false);
            TextView sMessageView = (TextView) UiUtilities.getView(sView, R.id.kb_message);
            sMessageView.setText(message);
            NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(context);
            sBuilder.setView(sView);
            return sBuilder.create();
        }

        /**
         * When the user cancels, the dialog is cleared and the subclass hook gets the action it
         * was shown with; the next showProgress overwrites mDialogAction.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (dialog == mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                cancelProgressDialog(mDialogAction);
            }
        }
    }

    /**
     * Shows with action 0, which the cancel hook receives if the user cancels.
     */
    public void showProgressDialog(int message) {
        showProgressDialog(message, 0);
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, 0);
    }

    public void showProgressDialog(int message, int dialogAction) {
        showProgressDialog(getString(message), dialogAction);
    }

    /**
     * A pending show that has not been handled yet is replaced by this one, so only the latest
     * message appears; a show and a dismiss posted in that order still run in that order.
     */
    public void showProgressDialog(String message, int dialogAction) {
        mHandler.removeMessages(MyHandler.MSG_SHOW_PROGRESSDIALOG);
        Message msg = mHandler.obtainMessage(MyHandler.MSG_SHOW_PROGRESSDIALOG);
        msg.obj = message;
        msg.arg1 = dialogAction;
        mHandler.sendMessage(msg);
    }

    public void dismissProgressDialog() {
        mHandler.removeMessages(MyHandler.MSG_DISMISS_PROGRESSDIALOG);
        Message msg = mHandler.obtainMessage(MyHandler.MSG_DISMISS_PROGRESSDIALOG);
        mHandler.sendMessage(msg);
    }

    /**
     * Hook called on the handler thread when the user cancels the progress dialog; does nothing by
     * default.
     */
    public void cancelProgressDialog(int dialogAction) {

    }

    public void onCancel(DialogInterface dialog) {

    }

    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Toasts go through the application-wide handler, not through this activity.
     */
    public void showToast(int stringId) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(stringId);
    }

    public void showToast(String string) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(string);
    }
}

/*
 * Base fragment that tracks connectivity, shows progress dialogs through a Handler and sends
 * toasts through the application's handler. mMainHandler uses the fragment itself as its Callback,
 * so subclasses override handleMessage, call super first, and handle their own codes when it
 * returns false. Connection state is read in onCreate and kept current through ConnectionMonitor
 * callbacks until onDestroy, while mResumed mirrors onResume and onPause.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityBaseController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class FragmentBase extends SherlockFragment implements ConnectionListener, Handler.Callback,
        NornevikDialogFragment.DialogClickListener, ActivityBaseController.NetworkChanged, KBProgressDialog.Callback {

    /**
     * Built when the fragment is constructed, so messages run on that thread's Looper.
     */
    protected Handler              mMainHandler                   = new Handler(this);

    /**
     * Carries the message string id in arg1; 0 means no text.
     */
    protected static final int     MSG_SHOW_PROGRESS_DIALOG       = 10001;

    protected static final int     MSG_DISMISS_PROGRESS_DIALOG    = 10002;

    private Dialog                 mProgressDialog;

    protected boolean              mIsConnection;

    /**
     * True between onResume and onPause; read through checkResumed.
     */
    protected boolean              mResumed;

    protected boolean              mIsPortrait;

    protected UserInfoPreference   mUserInfoPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsPortrait = isPort();
        // Seeds the connection flag; connectionStateChanged keeps it current afterwards.
        mIsConnection = Common.checkNetWorkState();
        // Paired with the unregister call in onDestroy.
        ConnectionMonitor.registerConnectionMonitor(this);
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
    }

    protected boolean checkResumed() {
        return mResumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectionMonitor.unregisterConnectionMonitor(this);
    }

    private boolean isPort() {
        Configuration sConfiguration = getResources().getConfiguration();
        // Any orientation other than landscape, including undefined, counts as portrait.
        return sConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE ;
    }

    public void setEnabledScreenRotation(boolean enabledRotation) {
        UiUtilities.setEnabledScreenRotation(enabledRotation, getActivity());
    }

    public Context getNornevikAppContext() {
        return Nornevik.getInstance().getApplicationContext();
    }

    public String getStringRecource(int resId) {
        return getNornevikAppContext().getString(resId);
    }

    @Override
    public void connectionStateChanged(int connectionstate) {
        // -1 means no connection
        mIsConnection = connectionstate == -1 ? false : true;
    }

    public void showDialog(int id, Bundle param) {
        NornevikDialogFragment newFragment = NornevikDialogFragment.newInstance(id, getTag());
        newFragment.show(getSherlockActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onClick(DialogInterface dialog, int id, int which) {
    }

    @Override
    public void onCancel(DialogInterface dialog, int id) {
    }

    @Override
    public void onDismiss(DialogInterface dialog, int id) {

    }

    public void showToast(int id) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(id);
    }

    public void showToast(String msg) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(msg);
    }

    public void showProgressDialog() {
        showProgressDialog(0);
    }

    /**
     * Drops an earlier queued show request so only the latest message id is displayed.
     */
    public void showProgressDialog(int msgId) {
        Message msg = mMainHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
        msg.arg1 = msgId;
        mMainHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
        mMainHandler.sendMessage(msg);
    }

    public void dismissProgressDialog() {
        Message msg = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.sendMessage(msg);
    }
    
    @Override
    public void onProgressDialogCancel() {
        // A user cancel is handled exactly like dismissProgressDialog.
        Message msg = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_PROGRESS_DIALOG:
                // Rotation stays locked while a dialog is up and is unlocked on dismiss.
                setEnabledScreenRotation(false);
                // A new show replaces any dialog already on screen.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = createProgressDialog(msg.arg1);
                mProgressDialog.show();
                return true;
            case MSG_DISMISS_PROGRESS_DIALOG:
                // Rotation is re-enabled only when a dialog was actually showing.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    setEnabledScreenRotation(true);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Inflates the shared progress layout; id 0 hides the message view, and outside touches do not
     * cancel the dialog.
     */
    private Dialog createProgressDialog(int id) {
        View sView = LayoutInflater.from(getNornevikAppContext()).inflate(R.layout.kb_progressdialog, null, false);
        TextView mMessageView = (TextView) UiUtilities.getView(sView, R.id.kb_message);
        if (id != 0) {
            mMessageView.setText(id);
        }else{
            mMessageView.setVisibility(View.GONE);
        }
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setView(sView);
        Dialog sDialogd = sBuilder.create();
        sDialogd.setCanceledOnTouchOutside(false);
        return sDialogd;
    }

}

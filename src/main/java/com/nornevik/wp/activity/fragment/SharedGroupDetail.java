/*
 * Shows one shared group's creator, last change time and name, taken from the host
 * SharedGroupManage activity. For role "1" it also shows an invite switch and a dismiss button,
 * and onStart asks the controller to open the group's shared URL. Exit and dismiss open
 * SharedGroupOptDialog, and only a positive answer sends the group operation. Controller results
 * reach SharedGroupOptListener, which is registered from onStart to onStop. It closes the progress
 * dialog, posts switch updates through MyHandler, and finishes the activity once the group
 * operation succeeds.
 */
package com.nornevik.wp.activity.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import bnu.box.R;

import com.actionbarsherlock.app.ActionBar;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.SharedGroupManage;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class SharedGroupDetail extends FragmentBase implements View.OnClickListener, SharedGroupOptDialog.CallBack {

    /**
     * Taken from the host activity, which must be SharedGroupManage or the cast throws
     * ClassCastException.
     */
    private SharedGroupList.SharedGroupInfo mSharedGroupInfo;

    private CheckBox cbRightSwitch;

    private String publicSharedLink;

    private MyHandler mHandler;

    /**
     * A new listener is made and registered on each onStart and removed on onStop, so callbacks
     * reach this fragment only while it is started.
     */
    private SharedGroupOptListener mGroupOptListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.title_group_detail);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View sView = inflater.inflate(R.layout.kb_sharedgroupdetail, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The group info must be set before initView and onStart, which both read mRole.
        mSharedGroupInfo = ((SharedGroupManage)getActivity()).getSharedGroupInfo();
        mHandler = new MyHandler();
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        mGroupOptListener = new SharedGroupOptListener();
        // The listener is registered before the request is sent, so its result is received. For
        // role "1" the URL request is repeated on every start.
        NornevikController.getInstance().addListener(mGroupOptListener);
        if(mSharedGroupInfo.mRole.equals("1")) {
            openSharedLink(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        NornevikController.getInstance().removeListener(mGroupOptListener);
    }

    private void initView() {
        UiUtilities.setText(getView(), R.id.tv_sharedgroup_creator, mSharedGroupInfo.mCreateAccount);
        String lastRefreshDate = Common.formatDate(mSharedGroupInfo.mLastModifyTime, "yyyy-MM-dd HH:mm");
        UiUtilities.setText(getView(), R.id.tv_last_refresh_date, lastRefreshDate);
        String groupName = Common.getFileName(mSharedGroupInfo.mPath);
        UiUtilities.setText(getView(), R.id.tv_sharedgroup_name, groupName);


        // For roles other than "1", the switch row and dismiss button are hidden; the listeners
        // below are still attached.
        if(!mSharedGroupInfo.mRole.equals("1")) {
            UiUtilities.setVisibilitySafe(getView(), R.id.ll_right_switch, View.GONE);
            UiUtilities.setVisibilitySafe(getView(), R.id.btn_dismiss_sharedgroup, View.GONE);
        }

        UiUtilities.getView(getView(), R.id.btn_exit_sharedgroup).setOnClickListener(this);
        UiUtilities.getView(getView(), R.id.btn_dismiss_sharedgroup).setOnClickListener(this);
        cbRightSwitch = (CheckBox)UiUtilities.getView(getView(), R.id.cb_right_switch);
        cbRightSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_right_switch:
                CheckBox cbRightSwitch = (CheckBox)UiUtilities.getView(getView(), R.id.cb_right_switch);
                // The click has already toggled the checkbox, so isChecked is the new value
                // requested. setAllowInviteCallBack confirms it or puts the old value back.
                setAllowInvite(cbRightSwitch.isChecked());
                break;
            case R.id.btn_exit_sharedgroup:
                exitSharedGroup();
                break;

            case R.id.btn_dismiss_sharedgroup:
                dismissSharedGroup();
                break;
        }
    }

    private void exitSharedGroup() {
        String msg = mSharedGroupInfo.mPath;
        // Type 1 marks exit and type 2 marks dismiss; the dialog hands the type back to
        // onExitGroupDialogClick, together with the group path passed as its message.
        int type = 1;
        SharedGroupOptDialog.newInstance(this, msg, type).show(getFragmentManager(), null);
    }

    private void dismissSharedGroup() {
        String msg = mSharedGroupInfo.mPath;
        int type = 2;
        SharedGroupOptDialog.newInstance(this, msg, type).show(getFragmentManager(), null);
    }

    private void openSharedLink(boolean forceNew) {
        // The progress dialog is closed by openSharedGroupUrlCallBack, on progress 100 or on an
        // error.
        showProgressDialog(R.string.message_progress_operate);
        String path = mSharedGroupInfo.mPath;
        String shareId = mSharedGroupInfo.mNsid;
        NornevikController.getInstance().openSharedGroupUrl(path, shareId, "3", forceNew);
    }

    private void setAllowInvite(boolean invite) {
        showProgressDialog(R.string.message_progress_operate);
        String shareId = mSharedGroupInfo.mNsid;
        NornevikController.getInstance().setAllowInvite(shareId, invite);
    }

    /**
     * Created in onActivityCreated, so its messages are handled on the UI thread, where the
     * checkbox is changed.
     */
    class MyHandler extends Handler {

        public static final int MSG_REFRESH_SWITCH = 1;

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_REFRESH_SWITCH:
                    cbRightSwitch.setChecked(msg.getData().getBoolean("open"));
                    break;
            }
        }

        public void refreshRightSwitch(boolean open) {
            // Drops any pending update so only the latest switch state is applied.
            removeMessages(MSG_REFRESH_SWITCH);
            Message sMessage = obtainMessage(MSG_REFRESH_SWITCH);
            sMessage.getData().putBoolean("open", open);
            sendMessage(sMessage);
        }
    }

    class SharedGroupOptListener extends NornevikListener {
        @Override
        public void openSharedGroupUrlCallBack(
                MessagingException result, int progress, String sharedUrl,
                String sharedUrlType) {
            // A null result means success; only progress 100 closes the dialog, and earlier
            // progress values leave it open.
            if(result == null) {
                if(progress == 100) {
                    dismissProgressDialog();
                    publicSharedLink = sharedUrl;
                    mHandler.refreshRightSwitch(true);
                }
            } else {
                dismissProgressDialog();
                mHandler.refreshRightSwitch(false);
            }
        }

        @Override
        public void setAllowInviteCallBack(MessagingException result,
                int progress, boolean invite) {
            if(result == null) {
                if(progress == 100) {
                    dismissProgressDialog();
                    showToast(R.string.message_operation_ok);
                    mHandler.refreshRightSwitch(invite);
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
                // On failure the switch returns to the state it had before the click.
                mHandler.refreshRightSwitch(!invite);
            }
        }

        @Override
        public void shareGroupOptCallBack(MessagingException result, int progress) {
            if(result == null) {
                if(progress == 100) {
                    dismissProgressDialog();
                    showToast(R.string.message_operation_ok);
                    // Once exit or dismiss succeeds, the activity is closed.
                    getActivity().finish();
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
            }
        }
    }


    @Override
    public void onExitGroupDialogClick(DialogInterface dialog, int which, int type,
            boolean retainFolder) {
        // Only the positive button sends a request; any other type does nothing.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // The retain-folder choice is sent as "1" to keep the folder or "0" otherwise.
            String keepFolder = retainFolder ? "1" : "0";
            switch (type) {
                // Dismiss (type 2) sends "302" and exit (type 1) sends "303". The outcome arrives
                // in shareGroupOptCallBack.
                case 2:
                    showProgressDialog(R.string.message_progress_operate);
                    NornevikController.getInstance().shareGroupOpt(mSharedGroupInfo.mNsid, "302", keepFolder);
                    break;
                case 1:
                    showProgressDialog(R.string.message_progress_operate);
                    NornevikController.getInstance().shareGroupOpt(mSharedGroupInfo.mNsid, "303", keepFolder);
                    break;
            }
        }
    }
}

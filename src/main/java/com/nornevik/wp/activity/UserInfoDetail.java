/*
 * Shows the user's nickname and lets them change it through a text dialog. The change is sent to
 * NornevikController, and the result comes back through a listener registered in onCreate and
 * removed in onDestroy. The dialog's positive button leads to modifyNickName, which checks the
 * length, keeps the pending name, shows progress and sends the request. On a completed callback
 * the name is saved into the user-info preference and posted to MyHandler, which updates the
 * TextView on the main thread. An error callback dismisses progress and shows a failure toast.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.wp.activity.fragment.EditTextDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

/**
 * 设置昵称和观察者模式
 * 
 * 
 */
public class UserInfoDetail extends ActivityFragmentLoginBase implements View.OnClickListener, EditTextDialog.CallBack {

    /**
     * The pending name, set just before the request and read back in the success callback.
     */
    private String mNewNickName;

    private KanobxListenerImpl mKanobxListenerImpl;

    public static void actionUserInfoDetail(Context ctx) {
        Intent sIntent = new Intent(ctx, UserInfoDetail.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        setContentView(R.layout.kb_userinfo_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before the listener is registered, so a callback can always post to it; it is
        // bound to the main thread's looper.
        mHandler = new MyHandler();
        mKanobxListenerImpl = new KanobxListenerImpl();
        NornevikController.getInstance().addListener(mKanobxListenerImpl);

        initView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops controller callbacks from reaching this destroyed activity.
        NornevikController.getInstance().removeListener(mKanobxListenerImpl);
    }

    private void initView() {
        

        UiUtilities.getView(this, R.id.btn_modify_icon).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_modify_nick).setOnClickListener(this);

        // mUserInfoPre is inherited, not declared here; it supplies the nickname shown on open.
        UiUtilities.setText(this, R.id.tv_nick, mUserInfoPre.getUserInfo().mNickName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_modify_icon:
            modifyIcon();
            break;

        case R.id.btn_modify_nick:
            modifyNickname();
            break;
        }
    }

    private void modifyIcon() {
    }

    private void modifyNickname() {
        String title = getString(R.string.dialog_tille_modify_nick);
        String message = getString(R.string.dialog_message_modify_nick);
        // The typed text comes back through onEdittextDialogCallBack.
        EditTextDialog.newInstance(title, message, null, null).show(getSupportFragmentManager(),
                null);
    }

    private void modifyNickName(String newNick) {
        // For example, an empty string is ignored, 18 characters are sent, and 19 or more only
        // show the too-long toast.
        if (newNick != null && newNick.length() > 0) {
            if (newNick.length() < 19) {
                mNewNickName = newNick;
                showProgressDialog(R.string.message_progress_operate);
                NornevikController.getInstance().setUserNickName(newNick);
            } else {
                showToast(R.string.message_nickname_long);
            }

        }
    }

    class KanobxListenerImpl extends NornevikListener {

        // 后台设置昵称回调
        @Override
        public void setUserNickNameCallBack(MessagingException result, int progress) {
            // No error at progress 0 does nothing, progress 100 completes the change, and other
            // values are ignored.
            if (result == null) {
                if (progress == 0) {

                } else if (progress == 100) {
                    dismissProgressDialog();
                    showToast(R.string.message_operation_ok);
                    // The local copy is updated and saved only after the controller reports
                    // completion.
                    mUserInfoPre.getUserInfo().mNickName = mNewNickName;
                    mUserInfoPre.save();
                    mHandler.sendRefreshNick(mNewNickName);
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
            }
        }

    }

    private MyHandler mHandler;

    class MyHandler extends Handler {
        public static final int MSG_REFRESH_NICK = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_NICK:
                refreshNickName(msg);
                break;
            }
        }

        // 另一个线程请求
        public void sendRefreshNick(String nickName) {
            // Drops any refresh still queued, so only the latest name is shown.
            removeMessages(MSG_REFRESH_NICK);
            Message sMessage = obtainMessage(MSG_REFRESH_NICK);
            sMessage.getData().putString("nickname", nickName);
            sendMessage(sMessage);
        }

        void refreshNickName(Message msg) {
            String nickName = msg.getData().getString("nickname");
            // Runs on the main thread through the handler, so touching the view is allowed here.
            TextView tvNick = (TextView) UiUtilities.getView(UserInfoDetail.this, R.id.tv_nick);
            tvNick.setText(nickName);
        }
    }

    @Override
    public void onEdittextDialogCallBack(DialogInterface dialog, int which, String content,
            String action) {
        // Only the positive button acts; cancel or dismiss leaves the nickname unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            modifyNickName(content);
        }
    }

}

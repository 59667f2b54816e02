/*
 * Searches for a user by an entered account and offers to add the found user as a friend.
 * searchFriend and addFriend show a progress dialog and call the NornevikController singleton. The
 * results arrive in NornevikListenerImpl, which is registered in onCreate and removed in
 * onDestroy. A successful search goes through MyHandler, which fills the contact panel and records
 * searchFriendId, the id that addFriend later sends. Callbacks with progress 0 do nothing;
 * progress 100 or an exception dismisses the dialog and shows a toast.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class SearchFriends extends ActivityFragmentLoginBase implements View.OnClickListener {
    /**
     * Holds 0 until a search succeeds; addFriend sends whatever value is stored.
     */
    private long searchFriendId;

    private MyHandler mHandler;

    private NornevikListenerImpl mNornevikListenerImpl;

    public static void actionSearchFriends(Context ctx) {
        Intent sIntent = new Intent(ctx, SearchFriends.class);
        // NEW_TASK lets a non-activity Context start this activity. CLEAR_TOP brings an existing
        // instance forward by closing the activities above it.
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new MyHandler();
        mNornevikListenerImpl = new NornevikListenerImpl();
        // Paired with removeListener in onDestroy, so the controller stops calling back into a
        // destroyed activity.
        NornevikController.getInstance().addListener(mNornevikListenerImpl);

        setContentView(R.layout.kb_search_kanboxfriend);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NornevikController.getInstance().removeListener(mNornevikListenerImpl);
    }

    private void initView() {
        UiUtilities.getView(this, R.id.btn_search).setOnClickListener(this);
        UiUtilities.getView(this, R.id.iv_addfriend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                searchFriend();
                break;
            case R.id.iv_addfriend:
                addFriend();
                break;
        }
    }

    private void searchFriend() {
        EditText etAccount = (EditText) UiUtilities.getView(this, R.id.et_account);
        // Trimming means input made only of spaces sends no request.
        String account = etAccount.getText().toString().trim();
        if (account != null && account.length() > 0) {
            showProgressDialog(R.string.message_progress_operate);
            NornevikController.getInstance().getFriendUserInfo(account);
        }
    }

    private void addFriend() {
        showProgressDialog(R.string.message_progress_operate);
        // Sends the id from the last successful search, with the literal arguments 1 and "".
        NornevikController.getInstance().addFriendInfo(searchFriendId, 1, "");
    }

    class NornevikListenerImpl extends NornevikListener {
        @Override
        public void getFriendUserInfoCallBack(MessagingException result, int progress,
                FriendInfo friendInfo) {
            // A null result means no error. Only progress 100 marks the final answer.
            if (result == null) {
                if (progress == 0) {
                } else if (progress == 100) {
                    dismissProgressDialog();
                    // errno 0 means a user was found; any other value shows the no-such-friend
                    // toast.
                    if (friendInfo.getErrno() == 0) {
                        SearchFriends.this.showToast(R.string.message_operation_ok);
                        // MyHandler was created in onCreate on the main thread, so the view
                        // updates run there whichever thread calls this.
                        mHandler.refreshFriendsInfo(friendInfo);
                    } else {
                        SearchFriends.this.showToast(R.string.message_no_such_friend);
                    }
                }
            } else {
                dismissProgressDialog();
                SearchFriends.this.showToast(R.string.message_operation_fail);
            }
        }

        @Override
        public void addFriendInfoCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress == 0) {
                } else if (progress == 100) {
                    dismissProgressDialog();
                    SearchFriends.this.showToast(R.string.message_operation_ok);
                }
            } else {
                dismissProgressDialog();
                SearchFriends.this.showToast(R.string.message_operation_fail);
            }
        }
    }

    class MyHandler extends Handler {
        public static final int MSG_REFRESH_FRIENDS_INFO = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_FRIENDS_INFO:
                    refreshFriendInfo(msg);
                    break;
            }
        }

        public void refreshFriendsInfo(FriendInfo friendInfo) {
            // Drops a refresh still waiting in the queue, so only the latest search result is
            // drawn.
            removeMessages(MSG_REFRESH_FRIENDS_INFO);
            Message sMessage = obtainMessage(MSG_REFRESH_FRIENDS_INFO);
            sMessage.getData().putString("nick", friendInfo.mNickName);
            // Shows the email when there is one, and the phone otherwise.
            String s = friendInfo.mEmail == null ? friendInfo.mPhone : friendInfo.mEmail;
            sMessage.getData().putString("username", s);
            sMessage.getData().putLong("friendId", friendInfo.mFriendId);
            sendMessage(sMessage);
        }

        void refreshFriendInfo(Message msg) {
            // Records the id here, on the main thread, so addFriend uses the result that is on
            // screen.
            searchFriendId = msg.getData().getLong("friendId");
            UiUtilities.setVisibilitySafe(SearchFriends.this, R.id.rl_contactinfo, View.VISIBLE);
            TextView tvNick = (TextView) UiUtilities.getView(SearchFriends.this, R.id.tv_nickname);
            TextView tvAccount = (TextView) UiUtilities.getView(SearchFriends.this,
                    R.id.tv_account);
            tvNick.setText(msg.getData().getString("nick"));
            tvAccount.setText(msg.getData().getString("username"));
        }
    }

}

/*
 * Lists the message rows whose delete column is 0, newest first. The list reloads on resume and
 * whenever the messageboxchange broadcast arrives while the screen is in front. Deleting sets the
 * row's delete column to 1 instead of removing the row, then reloads. A tap builds a dialog
 * according to the message type; upgrade messages go to NornevikUpgradeController's dialogs
 * through onCreateDialog. Answering a share invitation calls acceptShareGroup and keeps the
 * message in mShareMessage. MessageBoxListener then shows progress on the first callback and, when
 * the answer succeeds, deletes the message.
 */
package com.nornevik.wp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.message.MessageController;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.wp.activity.controller.NornevikUpgradeController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

import java.util.ArrayList;

/**
 * The message box: the Message rows not deleted, newest first. A tap opens one (upgrade, push
 * message, share invitation to accept or decline, hint); a long press deletes it.
 */
public class MessageBox extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /** Answers to a share invitation (acceptShareGroup actiontype). */
    private static final int SHARE_ACCEPT = 1;
    private static final int SHARE_REFUSE = 2;

    /**
     * Holds the rows in query order and backs the adapter, so list positions index straight into
     * it.
     */
    private final ArrayList<NornevikContent.Message> mMessages = new ArrayList<NornevikContent.Message>();
    private MessageAdapter mAdapter;
    /**
     * The share message waiting for a server answer. While it is null, MessageBoxListener ignores
     * callbacks.
     */
    private NornevikContent.Message mShareMessage;
    private MessageBoxListener mListener;
    private BroadcastReceiver mChangeReceiver;

    public static Intent actionMessageBox(Context context) {
        return new Intent(context, MessageBox.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_messagebox);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_messagebox);
        ListView sList = (ListView) UiUtilities.getView(this, R.id.lv_messagebox);
        sList.setEmptyView(UiUtilities.getView(this, R.id.tv_messagebox_empty));
        mAdapter = new MessageAdapter();
        sList.setAdapter(mAdapter);
        sList.setOnItemClickListener(this);
        sList.setOnItemLongClickListener(this);
        mListener = new MessageBoxListener();
        NornevikController.getInstance().addListener(mListener);
        // Created once here, but registered only between onResume and onPause.
        mChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadMessages();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter sFilter = new IntentFilter("com.nornevik.broadcast.messageboxchange");
        // From API 33 a runtime receiver must say whether other apps may reach it; this one is app-internal.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mChangeReceiver, sFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mChangeReceiver, sFilter);
        }
        // Opening the box clears the message-box status-bar notification.
        NornevikNotificationManager.getInstance().cancel(NornevikNotificationManager.NOTIFICATION_ID_MESSAGEBOX);
        loadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mChangeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NornevikUpgradeController.getInstance(this).onDestory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener lives from onCreate to onDestroy, so share results still arrive while the
        // screen is paused.
        NornevikController.getInstance().removeListener(mListener);
    }

    private void loadMessages() {
        // The list is cleared before the query, so a null cursor leaves it empty and the empty
        // view shows.
        mMessages.clear();
        Cursor c = getContentResolver().query(NornevikContent.Message.CONTENT_URI,
                NornevikContent.Message.CONTENT_PROJECTION, NornevikContent.Message.COLUMNS_DELETE + "=?",
                new String[] { "0" }, NornevikContent.Message.COLUMNS_DATETIME + " desc");
        if (c != null) {
            while (c.moveToNext()) {
                mMessages.add(NornevikContent.getContent(c, NornevikContent.Message.class));
            }
            c.close();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void deleteMessage(NornevikContent.Message message) {
        ContentValues sValues = new ContentValues();
        // The row stays in the provider with delete = 1 and simply drops out of the query in
        // loadMessages.
        sValues.put(NornevikContent.Message.COLUMNS_DELETE, 1);
        getContentResolver().update(ContentUris.withAppendedId(NornevikContent.Message.CONTENT_URI, message.mId),
                sValues, null, null);
        loadMessages();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NornevikUIAction.insertUIaction(1054);
        // A long press deletes at once, with no confirmation. Returning true keeps onItemClick
        // from firing as well.
        deleteMessage(mMessages.get(position));
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NornevikUIAction.insertUIaction(1053);
        final NornevikContent.Message sMessage = mMessages.get(position);
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(this).setTitle(sMessage.title);
        switch (sMessage.msgType) {
        case NornevikContent.Message.TYPE_UPGRADE:
            // The upgrade case bypasses the builder; the activity's managed-dialog mechanism
            // creates the dialog in onCreateDialog below.
            showDialog(NornevikUpgradeController.DIALOG_HAVE_NEW_VERSION);
            return;
        case NornevikContent.Message.TYPE_FILESHARED:
            // The second line becomes the format argument of the invitation text.
            sBuilder.setMessage(String.format(getString(R.string.msgbox_share_invite), sMessage.twotitle));
            sBuilder.setPositiveButton(R.string.msgbox_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answerShare(sMessage, SHARE_ACCEPT);
                }
            });
            sBuilder.setNegativeButton(R.string.msgbox_refuse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answerShare(sMessage, SHARE_REFUSE);
                }
            });
            // A share invitation gets no delete button; it is removed only after an answer
            // succeeds.
            break;
        case NornevikContent.Message.TYPE_PUSHMESSAGE:
            // detail holds the push payload, and its msgId is what gets reported as opened.
            final MessageController.PushMessage sPush = MessageController.PushMessage.parserContent(sMessage.detail);
            NornevikController.getInstance().statisticsMessageOpen(getUserInfo().getUid(), String.valueOf(sPush.msgId));
            // When the push has no content, the dialog shows the second line.
            sBuilder.setMessage(TextUtils.isEmpty(sPush.content) ? sMessage.twotitle : sPush.content);
            if (!TextUtils.isEmpty(sPush.webUrl)) {
                sBuilder.setPositiveButton(R.string.msgbox_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.openUrl(MessageBox.this, sPush.webUrl);
                    }
                });
            } else {
                // A null listener makes OK just close the dialog.
                sBuilder.setPositiveButton(R.string.btn_ok, null);
            }
            setDeleteButton(sBuilder, sMessage);
            break;
        default:
            // Alert (4) and confirm (5) hints: the second line, plus the detail of a confirm hint.
            String sText = sMessage.twotitle;
            if (sMessage.msgType == NornevikContent.Message.TYPE_CONFIRM_HINT && !TextUtils.isEmpty(sMessage.detail)) {
                sText = sText + "\n" + sMessage.detail;
            }
            sBuilder.setMessage(sText);
            sBuilder.setPositiveButton(R.string.btn_ok, null);
            setDeleteButton(sBuilder, sMessage);
            break;
        }
        sBuilder.create().show();
    }

    private void setDeleteButton(NornevikAlertDialogBuilder builder, final NornevikContent.Message message) {
        builder.setNegativeButton(R.string.msgbox_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NornevikUIAction.insertUIaction(1054);
                deleteMessage(message);
            }
        });
    }

    private UserInfo getUserInfo() {
        return mUserInfoPre.getUserInfo();
    }

    private void answerShare(NornevikContent.Message message, int actionType) {
        // Without a network nothing is sent, and mShareMessage is left unchanged.
        if (!getNetworkConnection()) {
            showToast(R.string.net_connect_unlink);
            return;
        }
        mShareMessage = message;
        // The share id sent to the server comes from the message's detail payload.
        String sNsid = MessageController.FileShare.parserContent(message.detail).mnSId;
        // The result comes back later through MessageBoxListener.acceptShareGroupCallback.
        NornevikController.getInstance().acceptShareGroup(getUserInfo().getUid(), getUserInfo().getSid(), sNsid,
                null, actionType, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These four upgrade dialog ids are all built by the upgrade controller; any other id
        // falls through to the base class.
        switch (id) {
        case NornevikUpgradeController.DIALOG_HAVE_NEW_VERSION:
        case NornevikUpgradeController.DIALOG_UPGRADE:
        case NornevikUpgradeController.DIALOG_DOWNLOAD_PACKAGE_OK:
        case NornevikUpgradeController.DIALOG_UPGRADE_FAIL:
            return NornevikUpgradeController.getInstance(this).onCreateDialog(id);
        }
        return super.onCreateDialog(id);
    }

    class MessageBoxListener extends NornevikListener {
        @Override
        public void acceptShareGroupCallback(MessagingException result, int progress, int type) {
            if (mShareMessage == null) {
                return;
            }
            // A callback with no error and progress 0 is the start signal, so the progress dialog
            // is shown and the result awaited.
            if (result == null && progress == 0) {
                showProgressDialog(R.string.message_progress_operate);
                return;
            }
            dismissProgressDialog();
            if (result == null) {
                // The message is captured before mShareMessage is cleared below, because the
                // runnable runs later.
                final NornevikContent.Message sMessage = mShareMessage;
                // deleteMessage queries the provider and refreshes the adapter, so it is posted to
                // mMainHandler rather than run directly inside the callback.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteMessage(sMessage);
                    }
                });
                showToast(R.string.message_operation_ok);
            } else {
                showToast(R.string.message_operation_fail);
            }
            // Cleared on both success and failure, so a later answer starts fresh and stray
            // callbacks are ignored.
            mShareMessage = null;
        }
    }

    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public NornevikContent.Message getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The provider row id serves as the item id.
            return mMessages.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is; a new row is inflated only when there is none to
                // reuse.
                convertView = LayoutInflater.from(MessageBox.this).inflate(R.layout.kb_messagebox_item, parent, false);
            }
            NornevikContent.Message sMessage = getItem(position);
            UiUtilities.setText(convertView, R.id.tv_msg_title, sMessage.title);
            UiUtilities.setText(convertView, R.id.tv_msg_twotitle, sMessage.twotitle);
            UiUtilities.setText(convertView, R.id.tv_msg_time, Common.formatDate(sMessage.dateTime, "yyyy-MM-dd HH:mm"));
            return convertView;
        }
    }
}

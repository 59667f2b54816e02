/*
 * Shows the members of one shared group, grouped under role headers, with per-row actions to add a
 * friend, change a member's right or remove a member. Rows come from the local content provider
 * through LoadMemberTask. The first load also asks NornevikController to fetch members from the
 * server, and when that fetch reports progress 100 the listener queues a second local reload
 * without a fetch. Controller results arrive on LoadGroupMemberListener, which is registered only
 * between onStart and onStop and hands UI work to MyHandler. Kick and role changes store their
 * target in mOptMemberInfo, and on success re-run the server fetch, which in turn reloads the
 * list.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.GroupMembersUserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.FolderShareInvite;
import com.nornevik.wp.activity.SharedGroupManage;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.CursorLoadTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the callback for both the right-picker list dialog and the kick confirmation dialog, and
 * as the click listener for the action-bar add-members button.
 */
public class SharedGroupMemberList extends FragmentBase implements ListSelectDialog.ListSelectDialogCallBack,
        SharedGroupOptDialog.CallBack, View.OnClickListener {

    /**
     * Action tag passed to ListSelectDialog and checked in onListSelectDialogItemClick, so a
     * selection from any other list dialog is ignored.
     */
    private static final String DIALOG_ACTION_CHANGE_RIGHT = "action_change_right";

    /**
     * Group being shown, taken from the hosting SharedGroupManage in onCreateView; its mNsid keys
     * the queries and controller requests, and its mRole decides what the viewer may do.
     */
    private SharedGroupList.SharedGroupInfo mSharedGroupInfo;
    private ListView memberList;
    private View progressView;
    private View mEmptyView;
    private Button btnAddMembers;
    private LoadGroupMemberListener mLoadGroupMemberListener;
    private MyHandler mHandler;
    private MemberListAdapter mListAdapter;
    private LoadMemberTask mLoadMemberTask;
    /**
     * Member the pending add-friend, kick or right change applies to; it is set when the action
     * starts and read when its dialog answers, so it always holds the member chosen last.
     */
    private GroupMemberInfo mOptMemberInfo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created here on the main thread, so messages posted from controller callbacks are
        // handled on that thread.
        mHandler = new MyHandler();
        // The cast requires the host activity to be SharedGroupManage; this must run before
        // onActivityCreated, which reads mRole.
        mSharedGroupInfo = ((SharedGroupManage) getActivity()).getSharedGroupInfo();
        // show home | show custom view
        getSherlockActivity().getSupportActionBar().setDisplayOptions(18);
        getSherlockActivity().getSupportActionBar()
                .setCustomView(R.layout.kb_custom_actionbar_contain_button);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View sView = inflater.inflate(R.layout.kb_sharedgroupmemberlist, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because it creates the adapter and the add-members button that
        // the handler and bindData use.
        initView();
        // A viewer with role "1" gets the add-members button at once; anyone else waits for
        // checkSharedLink, whose callback enables the button only when a non-empty shared URL
        // comes back.
        if (mSharedGroupInfo.mRole.equals("1")) {
            mHandler.refreshAddMembersBtn(true);
        } else {
            checkSharedLink();
        }
        // true means show cached rows first and then fetch the member list from the server.
        bindData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new listener object is made on each start and onStop removes that same instance, so
        // results that arrive while stopped are not handled.
        mLoadGroupMemberListener = new LoadGroupMemberListener();
        NornevikController.getInstance().addListener(mLoadGroupMemberListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        NornevikController.getInstance().removeListener(mLoadGroupMemberListener);
    }

    @Override
    public void onDestroyView() {
        // Stops any running query before the views go away, then changeCursor(null) closes the
        // adapter's current cursor.
        AndroidUtils.cancelTask(mLoadMemberTask, true);
        if (mListAdapter != null) {
            mListAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private void initView() {
        memberList = (ListView) UiUtilities.getView(getView(), R.id.list_sharedgroupmember);
        // The adapter starts with no cursor; rows appear only after LoadMemberTask delivers one.
        mListAdapter = new MemberListAdapter(getActivity());
        memberList.setAdapter(mListAdapter);
        mEmptyView = UiUtilities.getView(getView(), R.id.empty_view);
        memberList.setEmptyView(mEmptyView);
        progressView = UiUtilities.getView(getView(), R.id.kb_progress);
        // The add-members button and title live in the action bar's custom view set in
        // onCreateView, not in the fragment layout; the button stays disabled until the role check
        // or the shared-link check enables it.
        btnAddMembers = (Button) UiUtilities.getView(getSherlockActivity()
                .getSupportActionBar().getCustomView(), R.id.button);
        btnAddMembers.setOnClickListener(this);
        btnAddMembers.setText(R.string.btn_add_members);
        btnAddMembers.setEnabled(false);
        TextView tvTitle = (TextView) UiUtilities.getView(getSherlockActivity()
                .getSupportActionBar().getCustomView(), R.id.title);
        tvTitle.setText(R.string.title_group_members);
    }

    /**
     * Hides the list behind the progress view and hands any earlier LoadMemberTask to cancelTask
     * before starting a new one; the flag travels to the task's onPostExecute.
     */
    private void bindData(boolean loadNetworkMembers) {
        setListShown(false);
        mEmptyView.setVisibility(View.GONE);
        AndroidUtils.cancelTask(mLoadMemberTask, true);
        mLoadMemberTask = new LoadMemberTask();
        mLoadMemberTask.execute(loadNetworkMembers);
    }

    private void setListShown(boolean show) {
        if (show) {
            UiUtilities.setVisibilitySafe(memberList, View.VISIBLE);
            UiUtilities.setVisibilitySafe(progressView, View.GONE);
        } else {
            UiUtilities.setVisibilitySafe(memberList, View.GONE);
            UiUtilities.setVisibilitySafe(progressView, View.VISIBLE);
        }
    }

    /**
     * Asks the controller for the group's shared URL; the result lands in
     * openSharedGroupUrlCallBack, which closes this progress dialog and sets the add-members
     * button.
     */
    private void checkSharedLink() {
        showProgressDialog(R.string.message_progress_operate);
        String path = mSharedGroupInfo.mPath;
        String sharedId = mSharedGroupInfo.mNsid;
        String type = "3";
        NornevikController.getInstance().openSharedGroupUrl(path, sharedId, type, false);
    }

    /**
     * Starts a server fetch of the group's members; getGroupMembersCallBack reloads the list from
     * the provider once it reports progress 100.
     */
    private void downMemberUserInfo() {
        String nsid = mSharedGroupInfo.mNsid;
        String status = "4";
        NornevikController.getInstance().getGroupMembers(nsid, status);
    }

    /**
     * Keeps the member and shows a progress dialog that addFriendInfoCallBack closes.
     */
    private void addFriend(GroupMemberInfo info) {
        mOptMemberInfo = info;
        showProgressDialog(R.string.message_progress_operate);
        NornevikController.getInstance().addFriendInfo(0L, 0, "");
    }

    /**
     * Does not kick yet: it opens a confirm dialog naming the member, and the kick happens in
     * onExitGroupDialogClick only on the positive button.
     */
    private void deleteMember(GroupMemberInfo info) {
        mOptMemberInfo = info;
        SharedGroupOptDialog.newInstance(this, info.mUserName,
                SharedGroupOptDialog.TYPE_KICK_MEMBER).show(getFragmentManager(), null);
    }

    /**
     * Sends a one-entry account list with retainFolder encoded as "1" or "0"; kickMemberCallBack
     * closes the progress dialog and re-fetches members on success. Nothing is sent if no member
     * was chosen.
     */
    private void kickMember(boolean retainFolder) {
        if (mOptMemberInfo != null) {
            showProgressDialog(R.string.message_progress_operate);
            ArrayList<String> accounts = new ArrayList<String>();
            accounts.add(mOptMemberInfo.mUserName);
            String nsid = mSharedGroupInfo.mNsid;
            String retainValue = retainFolder ? "1" : "0";
            NornevikController.getInstance().kickMember(nsid, accounts, retainValue);
        }
    }

    /**
     * Opens a single-choice list that preselects item 0 when the member's role is "3" and item 1
     * otherwise; onListSelectDialogItemClick maps the choice back the same way.
     */
    private void changeMemberRight(GroupMemberInfo info) {
        mOptMemberInfo = info;
        String title = getString(R.string.dialog_title_right_modify);
        String[] array = getResources().getStringArray(R.array.sharedgroup_right_select);
        ListSelectDialog.newInstance(title, array,
                DIALOG_ACTION_CHANGE_RIGHT,
                mOptMemberInfo.mRole.equals("3") ? 0 : 1, this).show(
                getFragmentManager(), null);
    }

    @Override
    public void onClick(View v) {
        // Only the action-bar button is routed here; row buttons use the adapter's own listener.
        switch (v.getId()) {
            case R.id.button:
                FolderShareInvite.actionFolderShare(getActivity(), mSharedGroupInfo.mPath,
                        mSharedGroupInfo.mNsid);
                break;
        }
    }

    /**
     * Item 0 sets role "3" and any other item sets role "2", sent as a single username-to-role
     * entry; setRoleCallBack re-fetches members on success. For example, picking item 1 for a
     * member whose role is "2" sends role "2" again.
     */
    @Override
    public void onListSelectDialogItemClick(DialogInterface dialog, int which, String action) {
        if (mOptMemberInfo != null) {
            if (action.equals(DIALOG_ACTION_CHANGE_RIGHT)) {
                HashMap<String, String> accounts = new HashMap<String, String>();
                String role = which == 0 ? "3" : "2";
                accounts.put(mOptMemberInfo.mUserName, role);
                NornevikController.getInstance().setRole(mSharedGroupInfo.mNsid, accounts);
            }
        }
    }

    @Override
    public void onExitGroupDialogClick(DialogInterface dialog, int which, int type,
            boolean retainFolder) {
        // The dialog calls back for both buttons, so only BUTTON_POSITIVE acts; cancel sends
        // nothing and leaves mOptMemberInfo as it was.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // 踢出成员
            kickMember(retainFolder);
        }
    }

    /**
     * Each handler acts only on success at progress 100 or on an error; success reports with any
     * other progress value are ignored.
     */
    class LoadGroupMemberListener extends NornevikListener {

        @Override
        public void getGroupMembersCallBack(MessagingException result, int progress,
                Group<GroupMembersUserInfo> userInfos) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    // false means reload from the provider without another fetch; passing true
                    // here would make each fetch start the next.
                    mHandler.sendRefreshMemberList(false);
                }
            } else {
                dismissProgressDialog();
            }
        }

        @Override
        public void kickMemberCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    showToast(R.string.message_operation_ok);
                    // Success re-fetches members from the server via the handler, and that fetch's
                    // completion reloads the list through getGroupMembersCallBack.
                    mHandler.sendEmptyMessage(MyHandler.MSG_DOWN_MEMBER_LIST);
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
            }
        }

        @Override
        public void setRoleCallBack(MessagingException result,
                int progress) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    showToast(R.string.message_operation_ok);
                    mHandler.sendEmptyMessage(MyHandler.MSG_DOWN_MEMBER_LIST);
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
            }
        }

        @Override
        public void openSharedGroupUrlCallBack(MessagingException result,
                int progress, String sharedUrl, String sharedUrlType) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    // The button is enabled only for a non-null, non-empty shared URL, and an
                    // error disables it.
                    mHandler.refreshAddMembersBtn(sharedUrl != null && sharedUrl.length() > 0);
                }
            } else {
                dismissProgressDialog();
                mHandler.refreshAddMembersBtn(false);
            }
        }

        @Override
        public void addFriendInfoCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    showToast(R.string.message_operation_ok);
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
            }
        }
    }

    /**
     * Queries the provider in doInBackground for this group's member rows sorted by role
     * ascending, so rows with the same role are adjacent, which the header logic in bindView
     * relies on.
     */
    class LoadMemberTask extends CursorLoadTask<Boolean, String> {

        private boolean loadNetworkMembers;

        @Override
        protected Cursor doInBackground(Boolean... params) {
            // Kept in a field because onPostExecute receives only the cursor.
            loadNetworkMembers = params[0];
            ContentResolver sContentResolver = getNornevikAppContext().getContentResolver();
            Uri sUri = NornevikContent.GroupMembersUserInfo.CONTENT_URI;
            String[] projection = NornevikContent.GroupMembersUserInfo.CONTENT_PROJECTION;
            String selection = "nsid = ?";
            String[] selectionArgs = new String[] {
                mSharedGroupInfo.mNsid
            };
            String sortOrder = "role asc";
            Cursor sCursor = sContentResolver.query(sUri, projection, selection, selectionArgs,
                    sortOrder);
            return sCursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // changeCursor closes the previous cursor; if loadNetworkMembers is set, a server
            // fetch follows, and its completion reloads this list with the flag false.
            setListShown(true);
            mListAdapter.changeCursor(result);
            if (loadNetworkMembers) {
                downMemberUserInfo();
            }
        }
    }

    /**
     * Each clicked row view carries its row's GroupMemberInfo as its tag, and one onClick
     * dispatches on the view id.
     */
    class MemberListAdapter extends CursorAdapter implements View.OnClickListener {
        LayoutInflater mLayoutInflater;

        public MemberListAdapter(Context context) {
            // No cursor yet and flags false, so the adapter neither auto-requeries nor registers a
            // content observer; fresh data comes only through changeCursor.
            super(context, null, false);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View sView = mLayoutInflater
                    .inflate(R.layout.kb_sharedgroupmemberlistitem, null);
            // Looks the row's views up once and stores them in the tag, so bindView on a recycled
            // row does no lookups.
            ViewHolder sViewHolder = new ViewHolder();
            sViewHolder.ivPhoto = (ImageView) UiUtilities.getView(sView,
                    R.id.iv_photo);
            sViewHolder.ivAddFriend = (ImageView) UiUtilities.getView(sView,
                    R.id.iv_add_friend);
            sViewHolder.tvNick = (TextView) UiUtilities.getView(sView,
                    R.id.tv_member_nick);
            sViewHolder.tvUsername = (TextView) UiUtilities.getView(sView,
                    R.id.tv_member_username);
            sViewHolder.btnChangeRight = (Button) UiUtilities.getView(sView,
                    R.id.btn_change_right);
            sViewHolder.ivDeleteMember = (ImageView) UiUtilities.getView(sView,
                    R.id.iv_delete_member);
            sViewHolder.viewOpt = UiUtilities.getView(sView, R.id.ll_opt);
            sViewHolder.tvAlpha = (TextView) UiUtilities.getView(sView, R.id.alpha);
            sView.setTag(sViewHolder);
            return sView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder sViewHolder = (ViewHolder) view.getTag();
            GroupMemberInfo sGroupMemberInfo = GroupMemberInfo.format(cursor);
            sViewHolder.tvNick.setText(sGroupMemberInfo.mUserName);
            // 非群主时不显示操作项
            if (mSharedGroupInfo.mRole.equals("1")) {
                // For an owner viewer, members with role "2" or "3" get the operation area, with
                // the right button labelled by their current role; any other role, including
                // another "1", gets none.
                if (sGroupMemberInfo.mRole.equals("2")) {
                    sViewHolder.btnChangeRight.setText(R.string.sharefolder_right_editor);
                    sViewHolder.viewOpt.setVisibility(View.VISIBLE);
                } else if (sGroupMemberInfo.mRole.equals("3")) {
                    sViewHolder.btnChangeRight.setText(R.string.sharefolder_right_normal);
                    sViewHolder.viewOpt.setVisibility(View.VISIBLE);
                } else {
                    sViewHolder.viewOpt.setVisibility(View.GONE);
                }
            } else {
                sViewHolder.viewOpt.setVisibility(View.GONE);
            }
            // Tags and listeners are set on every bind because rows are recycled, and a stale tag
            // would act on the wrong member.
            sViewHolder.ivAddFriend.setTag(sGroupMemberInfo);
            sViewHolder.btnChangeRight.setTag(sGroupMemberInfo);
            sViewHolder.ivDeleteMember.setTag(sGroupMemberInfo);
            sViewHolder.ivAddFriend.setOnClickListener(this);
            sViewHolder.btnChangeRight.setOnClickListener(this);
            sViewHolder.ivDeleteMember.setOnClickListener(this);
            // This must follow the format call above, because getInfoItem moves the same cursor
            // the adapter passed in. A header shows when the previous row's role differs or that
            // row can't be read; for sorted roles "1","2","2","3", rows 1 and 3 show headers and
            // row 2 does not.
            GroupMemberInfo tempInfo = getInfoItem(cursor.getPosition() - 1);
            if (tempInfo == null) {
                sViewHolder.tvAlpha.setVisibility(View.VISIBLE);
                sViewHolder.tvAlpha.setText(getAlphaString(sGroupMemberInfo));
            } else {
                if (sGroupMemberInfo.mRole.equals(tempInfo.mRole)) {
                    sViewHolder.tvAlpha.setVisibility(View.GONE);
                } else {
                    sViewHolder.tvAlpha.setVisibility(View.VISIBLE);
                    sViewHolder.tvAlpha.setText(getAlphaString(sGroupMemberInfo));
                }
            }
        }

        /**
         * Moves mCursor to position and formats that row, leaving the cursor there; any exception
         * during the read is swallowed and yields null.
         */
        private GroupMemberInfo getInfoItem(int position) {
            GroupMemberInfo info = null;
            try {
                mCursor.moveToPosition(position);
                info = GroupMemberInfo.format(mCursor);
            } catch (Exception e) {
            }

            return info;
        }

        /**
         * Header text: role "1" gets the creator label, "2" the editor label, and every other
         * value the normal label.
         */
        private String getAlphaString(GroupMemberInfo info) {
            String alpha = "";
            if (info.mRole.equals("1")) {
                alpha = mContext.getString(R.string.sharefolder_right_creator);
            } else if (info.mRole.equals("2")) {
                alpha = mContext.getString(R.string.sharefolder_right_editor);
            } else {
                alpha = mContext.getString(R.string.sharefolder_right_normal);
            }
            return alpha;
        }

        @Override
        public void onClick(View v) {
            // The tag was set in bindView, so the click acts on the member of the row as it was
            // last bound.
            GroupMemberInfo sGroupMemberInfo = (GroupMemberInfo) v.getTag();
            switch (v.getId()) {
                case R.id.iv_add_friend:
                    addFriend(sGroupMemberInfo);
                    break;
                case R.id.btn_change_right:
                    changeMemberRight(sGroupMemberInfo);
                    break;
                case R.id.iv_delete_member:
                    deleteMember(sGroupMemberInfo);
                    break;
            }
        }
    }

    class ViewHolder {
        ImageView ivPhoto;
        ImageView ivAddFriend;
        TextView tvNick;
        TextView tvUsername;
        Button btnChangeRight;
        ImageView ivDeleteMember;
        View viewOpt;
        TextView tvAlpha;
    }

    /**
     * Plain snapshot of one member row, built by restoring the provider's GroupMembersUserInfo,
     * and parcelable.
     */
    static class GroupMemberInfo implements Parcelable {
        String nsid;
        String mUserName;
        String mShareStatus;
        String mRole;
        long mLastModifyTime;

        public static GroupMemberInfo format(Cursor cursor) {
            GroupMemberInfo sGroupMemberInfo = new GroupMemberInfo();
            NornevikContent.GroupMembersUserInfo sUserInfo = new NornevikContent.GroupMembersUserInfo();
            sUserInfo.restore(cursor);
            sGroupMemberInfo.mUserName = sUserInfo.mUserName;
            sGroupMemberInfo.mShareStatus = sUserInfo.mShareStatus;
            sGroupMemberInfo.mRole = sUserInfo.mRole;
            sGroupMemberInfo.mLastModifyTime = sUserInfo.mLastModifyTime;
            sGroupMemberInfo.nsid = "nsid";
            return sGroupMemberInfo;
        }

        public GroupMemberInfo() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the parcel constructor below (name, share status, role,
            // time, nsid); changing one needs the same change in the other.
            dest.writeString(mUserName);
            dest.writeString(mShareStatus);
            dest.writeString(mRole);
            dest.writeLong(mLastModifyTime);
            dest.writeString(nsid);
        }

        private GroupMemberInfo(Parcel in) {
            mUserName = in.readString();
            mShareStatus = in.readString();
            mRole = in.readString();
            mLastModifyTime = in.readLong();
            nsid = in.readString();
        }

        /**
         * Parcelable requires this creator so the system can rebuild single instances and arrays.
         */
        public static final Parcelable.Creator<GroupMemberInfo> CREATOR = new Parcelable.Creator<GroupMemberInfo>() {
            @Override
            public GroupMemberInfo[] newArray(int size) {
                return new GroupMemberInfo[size];
            }

            @Override
            public GroupMemberInfo createFromParcel(Parcel source) {
                return new GroupMemberInfo(source);
            }
        };
    }

    /**
     * The two send helpers drop any pending message with the same code before posting, so only the
     * latest value is applied.
     */
    class MyHandler extends Handler {
        public static final int MSG_REFRESH_LIST = 1;
        public static final int MSG_DOWN_MEMBER_LIST = 2;
        public static final int MSG_REFRESH_ADD_MEMBERS_BTN = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWN_MEMBER_LIST:
                    downMemberUserInfo();
                    break;
                case MSG_REFRESH_ADD_MEMBERS_BTN:
                    btnAddMembers.setEnabled(msg.getData().getBoolean("enable"));
                    break;
                // 10002 is the code sendRefreshMemberList uses; its "load" flag becomes bindData's
                // argument.
                case 10002:
                    bindData(msg.getData().getBoolean("load"));
                    break;
            }
        }

        public void sendRefreshMemberList(boolean loadNetworkMembers) {
            removeMessages(10002);
            Message sMessage = obtainMessage(10002);
            sMessage.getData().putBoolean("load", loadNetworkMembers);
            sendMessage(sMessage);
        }

        public void refreshAddMembersBtn(boolean enable) {
            removeMessages(MSG_REFRESH_ADD_MEMBERS_BTN);
            Message sMessage = obtainMessage(MSG_REFRESH_ADD_MEMBERS_BTN);
            sMessage.getData().putBoolean("enable", enable);
            sendMessage(sMessage);
        }
    }
}

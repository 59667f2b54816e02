/*
 * Shows the user's shared folders as a list read from the local shared-group content provider, and
 * lets the user open a folder, open its management screen, or start sharing a new folder. On
 * resume, bindData either asks NornevikController for the server list when connected, or loads the
 * local rows in BindDataTask. The controller's callbacks reach SharedGroupOptListener, which posts
 * to MyHandler so the local list is reloaded without another download. Creating a share is a
 * chain: the folder picker result, then a server check that keeps the chosen path in
 * newSharedFolderPath, then the invite screen opened from the handler.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.ShareGroupInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.FolderShareInvite;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.SharedGroupManage;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.CursorLoadTask;

public class SharedGroupList extends FragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener,
        MainActivity.IKeyPressListener {

    private ListView mSharedGroupList;
    private SharedGroupListAdapter mListAdapter;
    private BindDataTask mBindDataTask;
    private SharedGroupOptListener mListener;
    /**
     * Path picked for a new share, kept from checkSharedFolder until the check callback; a second
     * pick before that callback arrives replaces it, so the invite opens for the latest path.
     */
    private String newSharedFolderPath;

    private View mEmptyView;

    /**
     * Built in onActivityCreated without a Looper argument, so it runs its messages on the thread
     * that created it, the main thread for a fragment lifecycle call.
     */
    private MyHandler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sView = inflater.inflate(R.layout.sharedgrouplist, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handler and listener must exist before onStart registers the listener and onResume calls
        // bindData, both of which come after this method.
        mHandler = new MyHandler();
        mListener = new SharedGroupOptListener();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground refreshes, asking for a server download when the
        // connection allows it.
        bindData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so controller callbacks that arrive while the
        // fragment is stopped are not received here.
        NornevikController.getInstance().addListener(mListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        NornevikController.getInstance().removeListener(mListener);
    }

    private void initView() {
        // 初始化视图
        UiUtilities.getView(getView(), R.id.btn_new_sharedfolder).setOnClickListener(this);
        mSharedGroupList = (ListView) UiUtilities.getView(getView(), R.id.lv_sharedgrouplist);
        mListAdapter = new SharedGroupListAdapter(getActivity());
        mSharedGroupList.setAdapter(mListAdapter);
        mSharedGroupList.setOnItemClickListener(this);
        mEmptyView = (View) UiUtilities.getView(getView(), R.id.empty_view);
        mSharedGroupList.setEmptyView(mEmptyView);
    }

    private void bindData(boolean downloadGroupList) {
        // Progress replaces the list and the empty view is hidden so neither shows beside the
        // spinner while data loads.
        setListShown(false);
        mEmptyView.setVisibility(View.GONE);

        // Any earlier load is cancelled first so a slower, older query does not replace the cursor
        // after a newer one.
        AndroidUtils.cancelTask(mBindDataTask, true);
        // When connected with a download wanted, the local rows are not loaded first; the spinner
        // stays until the download callback triggers bindData(false). Otherwise the local rows
        // load, and because the flag goes into the task, a download still follows in
        // onPostExecute.
        if (mIsConnection && downloadGroupList) {
            downSharedGroupList();
        } else {
            mBindDataTask = new BindDataTask();
            mBindDataTask.execute(downloadGroupList);
        }
    }

    private void setListShown(boolean show) {
        if (show) {
            // 显示群组列表
            UiUtilities.setVisibilitySafe(mSharedGroupList, View.VISIBLE);
            UiUtilities.setVisibilitySafe(getView(), R.id.kb_progress, View.GONE);
        } else {
            // 显示进度
            UiUtilities.setVisibilitySafe(mSharedGroupList, View.GONE);
            UiUtilities.setVisibilitySafe(getView(), R.id.kb_progress, View.VISIBLE);
        }
    }

    // 下载最新的群组列表
    private void downSharedGroupList() {
        String status = "3";
        NornevikController.getInstance().getShareGroupInfo(status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_sharedfolder: {
                // 新建共享文件夹
                Intent sIntent = SelectNornevikDir.actionSelectUpDir(getActivity(), Const.ROOT_DIR, 7);
                startActivityForResult(sIntent, 0);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a CursorAdapter, getItem returns the shared cursor moved to this position, so format
        // reads the clicked row.
        Cursor cursor = (Cursor) mListAdapter.getItem(position);
        SharedGroupInfo sInfo = SharedGroupInfo.format(cursor);

        // 点击进入共享文件夹
        ((MainActivity) getActivity()).actionNornevikList(sInfo.mPath);
    }

    private void onOperateViewClick(View view) {
        if (mIsConnection) {
            // 更多操作
            SharedGroupInfo sharedGroupInfo = (SharedGroupInfo) view.getTag();
            if (sharedGroupInfo != null) {
                SharedGroupManage.actionSharedGroupManage(getActivity(), sharedGroupInfo);
            }
        } else {
            showToast(R.string.net_error);
        }
    }

    private void checkSharedFolder(String path) {
        newSharedFolderPath = path;
        // 判断这个文件夹是否是共享文件夹
        showProgressDialog(R.string.message_progress_operate);

        // Both values come from the user info preference held by the base class and are sent with
        // the path to the server check.
        String uid = mUserInfoPref.getUserInfo().getUid();
        String sid = mUserInfoPref.getUserInfo().getSid();
        NornevikController.getInstance().checkSharedFolder(uid, sid, newSharedFolderPath);
    }

    private void shareFolder(String path) {
        FolderShareInvite.actionFolderShare(getActivity(), path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any OK result is handled as the picker's answer,
        // with the chosen folder in the "path" extra.
        if (resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            checkSharedFolder(path);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 列表适配器
    class SharedGroupListAdapter extends CursorAdapter {

        private LayoutInflater mLayoutInflater;

        public SharedGroupListAdapter(Context context) {
            // Starts with no cursor and no auto-requery; rows arrive only when BindDataTask calls
            // changeCursor.
            super(context, null, false);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View sView = mLayoutInflater.inflate(R.layout.kb_sharedgrouplist_item, null);

            ViewHolder sViewHolder = new ViewHolder();
            sViewHolder.ivIcon = (ImageView) UiUtilities.getView(sView, R.id.iv_icon);
            sViewHolder.ivOperate = (ImageView) UiUtilities.getView(sView, R.id.iv_operate);
            sViewHolder.tvFolderName = (TextView) UiUtilities.getView(sView, R.id.tv_foldername);
            // Storing the holder in the tag lets bindView reuse the found child views instead of
            // looking them up for every row.
            sView.setTag(sViewHolder);
            return sView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder sViewHolder = (ViewHolder) view.getTag();
            if (sViewHolder != null) {
                SharedGroupInfo sInfo = SharedGroupInfo.format(cursor);

                if (sInfo != null) {
                    // Only the last part of the stored path is shown, as the folder name.
                    sViewHolder.tvFolderName.setText(Common.getFileName(sInfo.mPath));
                    // Each bind overwrites the tag and listener, so a recycled row view always
                    // acts on the row it currently shows.
                    sViewHolder.ivOperate.setTag(sInfo);
                    sViewHolder.ivOperate.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onOperateViewClick(v);
                        }
                    });
                }
            }
        }
    }

    class ViewHolder {
        ImageView ivIcon;
        ImageView ivOperate;
        TextView tvFolderName;
    }

    // EXTERNAL传递的数据
    public static class SharedGroupInfo implements Parcelable {

        public long mId;

        public String mNsid;

        public String mPath;

        public String mCreateAccount;

        public long mCreateAccountId;

        public int mMembersCount;

        public String mSharedStatus;

        public String mRole;

        public long mFolderSize;

        public long mLastModifyTime;

        public int mInvite;


        /**
         * Reads whatever row the cursor is currently on; the caller must position it first.
         */
        public static SharedGroupInfo format(Cursor cursor) {
            NornevikContent.SharedGroup sharedGroup = new NornevikContent.SharedGroup();
            sharedGroup.restore(cursor);

            SharedGroupInfo sInfo = new SharedGroupInfo();
            sInfo.mId = sharedGroup.mId;
            sInfo.mNsid = sharedGroup.mNsid;
            sInfo.mPath = sharedGroup.mPath;
            sInfo.mCreateAccount = sharedGroup.mCreateAccount;
            sInfo.mCreateAccountId = sharedGroup.mCreateAccountId;
            sInfo.mMembersCount = sharedGroup.mMembersCount;
            sInfo.mSharedStatus = sharedGroup.mSharedStatus;
            sInfo.mRole = sharedGroup.mRole;
            sInfo.mFolderSize = sharedGroup.mFolderSize;
            sInfo.mLastModifyTime = sharedGroup.mLastModifyTime;
            sInfo.mInvite = sharedGroup.mInvite;
            return sInfo;
        }

        public SharedGroupInfo() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields must be written in exactly the order and types the Parcel constructor reads
            // them; swapping the two string writes for mNsid and mPath, for example, would give
            // the receiver each one's value in the other's field.
            dest.writeLong(mId);
            dest.writeString(mNsid);
            dest.writeString(mPath);
            dest.writeString(mCreateAccount);
            dest.writeLong(mCreateAccountId);
            dest.writeInt(mMembersCount);
            dest.writeString(mSharedStatus);
            dest.writeString(mRole);
            dest.writeLong(mFolderSize);
            dest.writeLong(mLastModifyTime);
            dest.writeInt(mInvite);
        }

        /**
         * Android looks up this public static CREATOR field to rebuild objects from a Parcel.
         */
        public static Parcelable.Creator<SharedGroupInfo> CREATOR = new Parcelable.Creator<SharedGroupInfo>() {

            @Override
            public SharedGroupInfo[] newArray(int size) {
                return new SharedGroupInfo[size];
            }

            @Override
            public SharedGroupInfo createFromParcel(Parcel source) {
                return new SharedGroupInfo(source);
            }
        };

        private SharedGroupInfo(Parcel in) {
            mId = in.readLong();
            mNsid = in.readString();
            mPath = in.readString();
            mCreateAccount = in.readString();
            mCreateAccountId = in.readLong();
            mMembersCount = in.readInt();
            mSharedStatus = in.readString();
            mRole = in.readString();
            mFolderSize = in.readLong();
            mLastModifyTime = in.readLong();
            mInvite = in.readInt();
        }

    }

    /*************************************************************** 请求群组列表 ***********************************************************************************/

    class SharedGroupOptListener extends NornevikListener {

        /**
         * 获取共享群组信息回调
         */
        @Override
        public void getShareGroupInfoCallBack(MessagingException result, int progress,
                Group<ShareGroupInfo> shareGroupInfo) {
            // A progress report below 100 without an error is ignored; at 100, or on any error,
            // the dialog closes and the local list is reloaded with false, so this reload never
            // starts another download.
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    mHandler.sendRefreshMemberList(false);
                }
            } else {
                dismissProgressDialog();
                mHandler.sendRefreshMemberList(false);
            }
        }

        /*************************************************************** 操作共享文件夹 ***********************************************************************************/

        /**
         * 检查共享文件夹回调
         */
        @Override
        public void checkSharedFolderCallback(MessagingException result, int progress,
                boolean isShared) {
            // Only a finished check without an error opens the invite; the screen opens through
            // the handler, and a folder the check reports as not shared gives a no-right toast
            // instead.
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    if (isShared) {
                        // 分享这个文件
                        mHandler.sendEmptyMessage(MyHandler.MSG_ACTION_FOLDERSHAREINVITE);
                    } else {
                        showToast(R.string.message_noright_create_sharedfolder);
                    }
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.message_operation_fail);
            }
        }

    }

    class BindDataTask extends CursorLoadTask<Boolean, String> {

        private boolean downloadGroupList;

        @Override
        protected Cursor doInBackground(Boolean... params) {
            // Saved here because onPostExecute receives only the cursor and still needs to know
            // whether to download afterwards.
            downloadGroupList = params[0];
            ContentResolver sContentResolver = getNornevikAppContext().getContentResolver();
            Uri uri = NornevikContent.SharedGroup.CONTENT_URI;
            String[] projection = NornevikContent.SharedGroup.CONTENT_PROJECTION;

            // No selection or sort order, so every row is returned in the provider's default
            // order.
            Cursor sCursor = sContentResolver.query(uri, projection, null, null, null);
            return sCursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            setListShown(true);
            // CursorAdapter.changeCursor also closes the previous cursor, so no older cursor is
            // left open here.
            mListAdapter.changeCursor(result);
            if (downloadGroupList) {
                downSharedGroupList();
            }
        }

    }

    class MyHandler extends Handler {

        public static final int MSG_REFRESH_LIST = 0x1;

        public static final int MSG_DOWN_SHAREDGROUP_LIST = 0x2;

        public static final int MSG_ACTION_FOLDERSHAREINVITE = 0x3;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWN_SHAREDGROUP_LIST:
                    downSharedGroupList();
                    break;
                case MSG_ACTION_FOLDERSHAREINVITE:
                    // Uses the path saved by checkSharedFolder, which the check callback has just
                    // approved.
                    shareFolder(newSharedFolderPath);
                    break;
                // 10002 is the refresh message built by sendRefreshMemberList, carrying the
                // download flag under "load".
                case 10002:
                    // 重新加载本地列表
                    bindData(msg.getData().getBoolean("load"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        public void sendRefreshMemberList(boolean loadNetworkMembers) {
            // Pending refreshes are removed first, so a burst of callbacks collapses into one
            // reload that carries the latest flag.
            removeMessages(10002);
            Message sMessage = obtainMessage(10002);
            sMessage.getData().putBoolean("load", loadNetworkMembers);
            sendMessage(sMessage);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key press, so no key is handled by this fragment.
        return false;
    }
}

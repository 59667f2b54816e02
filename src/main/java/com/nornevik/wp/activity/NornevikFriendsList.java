/*
 * Shows the signed-in user's friends grouped under header rows, and lets the user rename, regroup
 * or delete a friend and create a new group. The list is always drawn first from the local content
 * provider, and a server download is started only after that. Server results arrive through
 * NornevikListenerImpl and are sent back through MyHandler to bindData, which reloads the cursor.
 * A numeric type passed along this chain decides what happens next: on resume, type 1 loads
 * locally and downloads friends, which triggers type 2 to reload and download groups, and that
 * triggers type 0, a plain reload. Each friend action records the chosen friend in
 * mCurrOptFriendsInfo so the later dialog callback knows which friend to act on.
 */
package com.nornevik.wp.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.fragment.EditTextDialog;
import com.nornevik.wp.activity.fragment.ListSelectDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.CursorLoadTask;
import com.nornevik.wp.view.NornevikListMenu;

import java.util.ArrayList;

public class NornevikFriendsList extends ActivityFragmentLoginBase implements View.OnClickListener,
		NornevikListMenu.OnContextMenuClickListener, NornevikListMenu.OnDismissListener,
		EditTextDialog.CallBack, ListSelectDialog.ListSelectDialogCallBack,
		ConfirmDialog.Callback {
	/**
	 * Action tags passed to the dialogs and handed back in their callbacks, so the shared callback
	 * methods can tell which request a dialog belonged to.
	 */
	private static final String DIALOGACTION_MODIFY_REMARK = "modify_nick";
	private static final String DIALOGACTION_NEW_GROUP = "new_group";
	private static final String DIALOGACTION_DELETE_FRIEND = "delete_friend";

	public static void actionNornevikFriendsList(Context context) {
		Intent intent = new Intent(context, NornevikFriendsList.class);
		// NEW_TASK lets a non-activity context start this screen; CLEAR_TOP brings an existing
		// instance forward and finishes activities above it instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	private ListView lvFriends;
	private View emptyView;
	private NornevikListMenu mNornevikListMenu;
	/**
	 * Friend picked from the row menu; dialogs return only an action string, so modifyRemark,
	 * modifyGroup and deleteFriend read the target from here.
	 */
	private FriendsInfo mCurrOptFriendsInfo;
	/**
	 * Groups in the order shown by the last select-group dialog, so a clicked index maps back to a
	 * group id.
	 */
	private ArrayList<NornevikContent.FriendGroupInfo> groupInfos;
	private View progressView;

	private MyHandler mHandler;

	private NornevikListenerImpl mNornevikListenerImpl;
	private FriendsListAdapter mListAdapter;
	private LoadFriendsTask mLoadFriendsTask;
	private ShowSelectGroupDialogTask mShowSelectGroupDialogTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so it is bound to the UI thread's looper; listener callbacks use it to run
		// refreshes on that thread.
		mHandler = new MyHandler();

		mNornevikListenerImpl = new NornevikListenerImpl();
		// Registered for the activity's lifetime and removed in onDestroy, so controller callbacks
		// stop reaching this screen once it is destroyed.
		NornevikController.getInstance().addListener(mNornevikListenerImpl);

		setContentView(R.layout.kb_friendslist);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(
				R.layout.kb_custom_actionbar_contain_button);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Type 1 starts the full chain on each resume: local load, then friend download, then
		// group download.
		bindData(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NornevikController.getInstance().removeListener(mNornevikListenerImpl);
		AndroidUtils.cancelTaskInterrupt(mLoadFriendsTask);
		// CursorAdapter.changeCursor closes the old cursor, so this releases the last loaded
		// friend cursor.
		mListAdapter.changeCursor(null);
	}

	private void initView() {
		View actionBarView = getSupportActionBar().getCustomView();
		((TextView) UiUtilities.getView(actionBarView, R.id.title))
				.setText(R.string.title_kanboxfriendslist);
		Button btnAddFriends = (Button) UiUtilities.getView(actionBarView,
				R.id.button);
		btnAddFriends.setText(R.string.btn_add_friends);
		btnAddFriends.setOnClickListener(this);

		emptyView = UiUtilities.getView(this, R.id.empty_view);
		progressView = UiUtilities.getView(this, R.id.kb_progress);

		lvFriends = (ListView) UiUtilities.getView(this, R.id.lv_friendslist);
		mListAdapter = new FriendsListAdapter(this);
		lvFriends.setAdapter(mListAdapter);
		// Shown by the ListView only while the adapter is empty; bindData hides it again before
		// each reload.
		lvFriends.setEmptyView(emptyView);
	}

	/**
	 * Type 1 hides the list behind the progress view; other types keep the current list visible
	 * during the reload. The type then goes to LoadFriendsTask, which chooses the next download
	 * from it.
	 */
	private void bindData(int type) {
		emptyView.setVisibility(View.GONE);
		if (type == 1) {
			setListShown(false);
		} else {
			progressView.setVisibility(View.GONE);
		}

		// Cancels any load still running before the reference is replaced.
		AndroidUtils.cancelTaskInterrupt(mLoadFriendsTask);
		mLoadFriendsTask = new LoadFriendsTask();
		mLoadFriendsTask.execute(type);
	}

	private void setListShown(boolean isListShown) {
		if (isListShown) {
			UiUtilities.setVisibilitySafe(lvFriends, View.VISIBLE);
			UiUtilities.setVisibilitySafe(progressView, View.GONE);
		} else {
			UiUtilities.setVisibilitySafe(lvFriends, View.GONE);
			UiUtilities.setVisibilitySafe(progressView, View.VISIBLE);
		}
	}

	private void downloadFriendList() {
		NornevikController.getInstance().getFriendList();
	}

	private void downloadGroupList() {
		NornevikController.getInstance().getFriendGroup();
	}

	/*
	 * UI事件处理
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			SearchFriends.actionSearchFriends(this);
			break;
		}
	}

	private void onOperateViewClick(View v) {
		// The tag is the FriendsInfo that bindMemberView attached to this row's operation icon.
		FriendsInfo sFriendsInfo = (FriendsInfo) v.getTag();
		if (sFriendsInfo != null) {
			showPopupMenu(v, R.menu.friendslist_menu);
		}
	}

	/*
	 * 菜单事件处理
	 */

	private void showPopupMenu(View v, int menuRes) {
		dismissPopupMenu();

		// Each call builds a fresh menu after dismissing the previous one, so at most one menu is
		// referenced at a time.
		mNornevikListMenu = new NornevikListMenu(this, 1);
		mNornevikListMenu.setMenuItems(menuRes);
		mNornevikListMenu.setOnMenuItemClickListener(this);
		mNornevikListMenu.setOnDismissListener(this);
		mNornevikListMenu.show(v);
	}

	private void dismissPopupMenu() {
		if (mNornevikListMenu != null) {
			mNornevikListMenu.dismiss();
		}
	}

	@Override
	public void onContextMenuItemClick(MenuItem item, View v) {
		int itemID = item.getItemId();
		switch (itemID) {
		case R.id.menu_modify_remark:
			modifyRemark((FriendsInfo) v.getTag());
			break;
		case R.id.menu_delete_friends:
			deleteFriends((FriendsInfo) v.getTag());
			break;
		case R.id.menu_modify_group:
			modifyGroup((FriendsInfo) v.getTag());
			break;
		}
	}

	@Override
	public void onNornevikListMenuDismiss(View anchor) {
	}

	private void modifyRemark(FriendsInfo info) {
		mCurrOptFriendsInfo = info;
		String caption = getString(R.string.dialog_tille_modify_nick);
		String message = getString(R.string.dialog_message_modify_nick);
		EditTextDialog.newInstance(caption, message,
				NornevikFriendsList.DIALOGACTION_MODIFY_REMARK, null).show(
				getSupportFragmentManager(), null);
	}

	private void modifyGroup(FriendsInfo info) {
		mCurrOptFriendsInfo = info;

		// The group list is read off the UI thread; the dialog is shown in the task's
		// onPostExecute.
		AndroidUtils.cancelTaskInterrupt(mShowSelectGroupDialogTask);
		mShowSelectGroupDialogTask = new ShowSelectGroupDialogTask();
		mShowSelectGroupDialogTask.execute();
	}

	private void newGroup() {
		String caption = getString(R.string.dialog_title_new_group);
		String message = getString(R.string.dialog_message_new_group);
		EditTextDialog.newInstance(caption, message,
				NornevikFriendsList.DIALOGACTION_NEW_GROUP, null).show(
				getSupportFragmentManager(), null);
	}

	private void deleteFriends(FriendsInfo info) {
		mCurrOptFriendsInfo = info;
		ConfirmDialog.newInstanceByConfirm(
				R.string.dialog_message_delete_friend,
				R.string.dialog_title_delete_friend, R.string.btn_ok,
				R.string.btn_cancel, NornevikFriendsList.DIALOGACTION_DELETE_FRIEND)
				.show(getSupportFragmentManager(), null);
	}

	/**
	 * Only sends the request; the list is refreshed from delFriendCallBack once the server reports
	 * completion.
	 */
	private void deleteFriend() {
		if (mCurrOptFriendsInfo != null) {
			showProgressDialog(R.string.message_progress_operate);
			NornevikController.getInstance().delFriend(mCurrOptFriendsInfo.mFriendId);
		}
	}

	@Override
	public void onEdittextDialogCallBack(DialogInterface dialog, int which,
			String filepath, String action) {
		if (action != null && action.equals(DIALOGACTION_MODIFY_REMARK)) {
			if (which == DialogInterface.BUTTON_POSITIVE && filepath != null
					&& filepath.length() > 0) {
				if (filepath.length() < 19){
					modifyRemark(filepath);
				}else{
					showToast(R.string.message_nickname_long);
				}
			}
		} else if (action != null && action.equals(DIALOGACTION_NEW_GROUP)) {
			// The name is passed as entered; addFriendGroupCallBack then moves the current friend
			// into the new group.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				addGroup(filepath);
			}
		}

	}

	@Override
	public void onConfirmDialogOk(String action) {
		if (action != null && action.equals(DIALOGACTION_DELETE_FRIEND)) {
			deleteFriend();
		}
	}

	@Override
	public void onConfirmDialogCancel(String action) {
	}

	@Override
	public void onListSelectDialogItemClick(DialogInterface dialog, int which,
			String action) {
		int groupNum = groupInfos == null ? 0 : groupInfos.size();
		if (which > groupNum - 1) {
			newGroup();
		} else {
			int groupID = groupInfos.get(which).mGroupId;
			modifyGroup(groupID);
		}

	}

	/*
	 * 网络操作
	 */

	private void modifyRemark(String remark) {
		if (mCurrOptFriendsInfo != null) {
			showProgressDialog(R.string.message_progress_operate);
			long friendId = mCurrOptFriendsInfo.mFriendId;
			NornevikController.getInstance().setFriendRamarkInfo(friendId, remark);
		}
	}

	private void addGroup(String name) {
		showProgressDialog(R.string.message_progress_operate);
		NornevikController.getInstance().addFriendGroup(name);
	}

	/**
	 * Overload for the second step of regrouping, once a group id is known from the select dialog
	 * or from a newly created group.
	 */
	private void modifyGroup(int groupID) {
		if (mCurrOptFriendsInfo != null) {
			showProgressDialog(R.string.message_progress_operate);
			long friendId = mCurrOptFriendsInfo.mFriendId;
			NornevikController.getInstance().setFriendGroupinfo(friendId, groupID);
		}
	}

	/*
	 * Handler
	 */

	class MyHandler extends Handler {

		/**
		 * What arrives as a message is only the type for bindData.
		 */
		public static final int MSG_REFRESH_LIST = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				refreshList(msg);
				break;
			default:
				break;
			}
		}

		public void sendRefreshList(int type) {
			// Pending refreshes are dropped first, so several callbacks in a row give one reload
			// with the latest type.
			removeMessages(MSG_REFRESH_LIST);
			Message sMessage = obtainMessage(MSG_REFRESH_LIST);
			sMessage.getData().putInt("type", type);
			sendMessage(sMessage);
		}

		void refreshList(Message msg) {
			int type = msg.getData().getInt("type");
			bindData(type);
		}
	}

	/*
	 * 事件监听
	 */

	class NornevikListenerImpl extends NornevikListener {
		/**
		 * Callbacks follow one pattern: a null result with progress 100 means success, progress 0
		 * or other values are ignored, and a non-null result ends the operation by hiding the
		 * progress dialog.
		 */
		@Override
		public void getFriendListCallBack(MessagingException result,
				int progress, Group<FriendInfo> friends) {
			if (result == null) {
				if (progress != 0) {
					if (progress == 100) {
						dismissProgressDialog();
						// Step two of the resume chain: reload from the provider, then fetch
						// groups.
						mHandler.sendRefreshList(2);
					}
				}
			} else {
				dismissProgressDialog();
			}
		}

		@Override
		public void getFriendGroupCallBack(MessagingException result,
				int progress, Group<FriendGroupInfo> friendGroupInfo) {
			if (result == null) {
				if (progress != 0) {
					if (progress == 100) {
						// Type 0 ends the chain, because LoadFriendsTask starts no download for
						// it.
						mHandler.sendRefreshList(0);
						dismissProgressDialog();
					}
				}
			} else {
				dismissProgressDialog();
			}
		}

		@Override
		public void delFriendCallBack(MessagingException result, int progress) {
			if (result == null) {
				if (progress != 0) {
					if (progress == 100) {
						dismissProgressDialog();
						showToast(R.string.message_operation_ok);
						// Type 1 reloads and downloads the friends again, which chains on to the
						// groups, so the deletion shows up from server data.
						mHandler.sendRefreshList(1);
					}
				}
			} else {
				showToast(R.string.message_operation_fail);
				dismissProgressDialog();
			}
		}

		@Override
		public void setFriendRamarkInfoCallBack(MessagingException result,
				int progress) {
			if (result == null) {
				if (progress != 0) {
					if (progress == 100) {
						dismissProgressDialog();
						showToast(R.string.message_operation_ok);
						mHandler.sendRefreshList(1);
					}
				}
			} else {
				showToast(R.string.message_operation_fail);
				dismissProgressDialog();
			}
		}

		@Override
		public void addFriendGroupCallBack(MessagingException result,
				int progress, FriendGroupInfo friendGroupInfo) {
			if (result == null) {
				if (progress != 0) {
					if (progress == 100) {
						dismissProgressDialog();
						showToast(R.string.message_operation_ok);
						// Chains straight into regrouping: mCurrOptFriendsInfo still holds the
						// friend whose select dialog led to creating the group, so it moves into
						// the new group and setFriendGroupinfoCallBack refreshes.
						modifyGroup(friendGroupInfo.mGroupId);
					}
				}
			} else {
				showToast(R.string.message_operation_fail);
				dismissProgressDialog();
			}
		}

		@Override
		public void setFriendGroupinfoCallBack(MessagingException result,
				int progress) {
			if (result == null) {
				if (progress != 0) {
					if (progress == 100) {
						dismissProgressDialog();
						showToast(R.string.message_operation_ok);
						mHandler.sendRefreshList(1);
					}
				}
			} else {
				showToast(R.string.message_operation_fail);
				dismissProgressDialog();
			}
		}
	}

	/*
	 * 异步任务
	 */

	class LoadFriendsTask extends CursorLoadTask<Integer, String> {
		/**
		 * Recorded in doInBackground and read in onPostExecute, which AsyncTask runs after it, to
		 * pick the follow-up download.
		 */
		private int mType = 0;

		@Override
		protected Cursor doInBackground(Integer... arg0) {
			mType = arg0[0];
			return NornevikContent.FriendInfo.getFriendListByGroup();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			setListShown(true);
			// changeCursor closes the previous cursor, so each reload releases the last one.
			mListAdapter.changeCursor(result);

			// 1 fetches friends, 2 fetches groups, and any other value, such as 0, stops here.
			if (mType == 1) {
				downloadFriendList();
			} else if (mType == 2) {
				downloadGroupList();
			}
		}
	}

	class ShowSelectGroupDialogTask extends AsyncTask<String, String, String[]> {
		@Override
		protected String[] doInBackground(String... arg0) {
			ContentResolver sContentResolver = getContentResolver();
			Uri sUri = NornevikContent.FriendGroupInfo.CONTENT_URI;
			String[] sProjection = NornevikContent.FriendGroupInfo.CONTENT_PROJECTION;
			Cursor sCursor = sContentResolver.query(sUri, sProjection, null,
					null, null);
			// A null cursor counts as zero groups, giving a one-element array that holds only the
			// custom entry.
			int count = sCursor == null ? 0 : sCursor.getCount();
			String[] result = new String[count + 1];
			if (count > 0) {
				// Replaced only when groups exist, so indexes map to the same rows written into
				// result below.
				groupInfos = new ArrayList<NornevikContent.FriendGroupInfo>();
				while (sCursor.moveToNext()) {
					NornevikContent.FriendGroupInfo sFriendGroupInfo = new NornevikContent.FriendGroupInfo();
					sFriendGroupInfo.restore(sCursor);
					groupInfos.add(sFriendGroupInfo);
					// Cursor positions run from 0 to count - 1, filling every slot but the last,
					// which holds the custom entry.
					result[sCursor.getPosition()] = sFriendGroupInfo.mGroupName;
				}
			}
			if (sCursor != null) {
				sCursor.close();
			}

			// last entry lets the user create a new group
			result[result.length - 1] = getString(R.string.menu_custom);

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			String caption = getString(R.string.dialog_title_select_group);
			ListSelectDialog.newInstance(caption, result, null, null).show(
					getSupportFragmentManager(), null);
		}
	}

	/*
	 * 数据界面适配器
	 */

	class FriendsListAdapter extends CursorAdapter {
		private LayoutInflater mLayoutInflater;

		public FriendsListAdapter(Context context) {
			// Starts without a cursor and with auto-requery off; LoadFriendsTask supplies each
			// cursor through changeCursor.
			super(context, null, false);
			this.mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// All child views are looked up once here and cached in the tag, so bindView does no
			// lookups when rows are recycled.
			View sView = mLayoutInflater.inflate(R.layout.kb_friendslist_item,
					null);
			ViewHolder sViewHolder = new ViewHolder();
			sViewHolder.tvGroup = (TextView) UiUtilities.getView(sView,
					R.id.tv_group);
			sViewHolder.rlMember = (RelativeLayout) UiUtilities.getView(sView,
					R.id.rl_member);
			sViewHolder.ivFrame = (ImageView) UiUtilities.getView(sView,
					R.id.iv_frame);
			sViewHolder.ivIcon = (ImageView) UiUtilities.getView(sView,
					R.id.iv_icon);
			sViewHolder.ivOperation = (ImageView) UiUtilities.getView(sView,
					R.id.iv_operation);
			sViewHolder.tvRemark = (TextView) UiUtilities.getView(sView,
					R.id.tv_nick);
			sViewHolder.tvUsername = (TextView) UiUtilities.getView(sView,
					R.id.tv_username);

			sView.setTag(sViewHolder);
			return sView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder sViewHolder = (ViewHolder) view.getTag();
			if (sViewHolder != null) {
				// A new FriendsInfo is built for every bind, so the tag set on a member row is
				// never reused for another row.
				FriendsInfo sFriendsInfo = FriendsInfo.format(cursor);
				// rows without a friend id are group headers
				if (sFriendsInfo.mFriendId == 0) {
					bindGroupView(sViewHolder, sFriendsInfo);
				} else {
					bindMemberView(sViewHolder, sFriendsInfo);
				}
			}
		}

		/**
		 * Header rows show their group name taken from the nickname column; the member block is
		 * hidden since a recycled view may have shown a friend before.
		 */
		private void bindGroupView(ViewHolder holder, FriendsInfo info) {
			holder.tvGroup.setVisibility(View.VISIBLE);
			holder.rlMember.setVisibility(View.GONE);

			holder.tvGroup.setText(info.mNickName);
		}

		private void bindMemberView(ViewHolder holder, FriendsInfo info) {
			holder.tvGroup.setVisibility(View.GONE);
			holder.rlMember.setVisibility(View.VISIBLE);

			holder.tvRemark.setText(getRemark(info));
			holder.tvUsername.setText(getAccount(info));
			// The tag carries the friend to onOperateViewClick and from there, as the menu anchor,
			// to onContextMenuItemClick.
			holder.ivOperation.setTag(info);
			holder.ivOperation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOperateViewClick(v);
				}
			});
		}

		/**
		 * Shows the email, falling back to the phone number when the email is null or empty.
		 */
		private String getAccount(FriendsInfo info) {
			return (info.mEmail == null || info.mEmail.length() == 0) ? (info.mPhone)
					: (info.mEmail);
		}

		/**
		 * Shows the user-set remark, falling back to the nickname when the remark is null or
		 * empty.
		 */
		private String getRemark(FriendsInfo info) {
			return (info.mRemark == null || info.mRemark.length() <= 0) ? (info.mNickName)
					: (info.mRemark);
		}
	}

	/**
	 * Per-row cache of child views, created in newView and stored as the row view's tag.
	 */
	class ViewHolder {
		TextView tvGroup;
		RelativeLayout rlMember;
		ImageView ivFrame;
		ImageView ivIcon;
		ImageView ivOperation;
		TextView tvRemark;
		TextView tvUsername;
	}

	/*
	 * 实体类
	 */

	static class FriendsInfo implements Parcelable {

		public long mFriendId;
		public String mNickName;
		public String mEmail;
		public String mPhone;
		public String mEmAct;
		public String mPhAct;
		public String mIcon;
		public String mIconHost;
		public int mGroupId;
		public String mRemark;

		/**
		 * Reads the row through NornevikContent.FriendInfo.restore and copies its fields into this
		 * Parcelable form.
		 */
		public static FriendsInfo format(Cursor cursor) {
			NornevikContent.FriendInfo tempInfo = new NornevikContent.FriendInfo();
			tempInfo.restore(cursor);

			FriendsInfo sFriendsInfo = new FriendsInfo();
			sFriendsInfo.mFriendId = tempInfo.mFriendId;
			sFriendsInfo.mNickName = tempInfo.mNickName;
			sFriendsInfo.mEmail = tempInfo.mEmail;
			sFriendsInfo.mPhone = tempInfo.mPhone;
			sFriendsInfo.mEmAct = tempInfo.mEmAct;
			sFriendsInfo.mPhAct = tempInfo.mPhAct;
			sFriendsInfo.mIcon = tempInfo.mIcon;
			sFriendsInfo.mIconHost = tempInfo.mIconHost;
			sFriendsInfo.mGroupId = tempInfo.mGroupId;
			sFriendsInfo.mRemark = tempInfo.mRemark;
			return sFriendsInfo;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in a fixed order that the Parcel constructor reads back in
			// exactly the same order; changing one side without the other scrambles the fields.
			dest.writeLong(mFriendId);
			dest.writeString(mNickName);
			dest.writeString(mEmail);
			dest.writeString(mPhone);
			dest.writeString(mEmAct);
			dest.writeString(mPhAct);
			dest.writeString(mIcon);
			dest.writeString(mIconHost);
			dest.writeInt(mGroupId);
			dest.writeString(mRemark);
		}

		public static final Parcelable.Creator<FriendsInfo> CREATOR = new Parcelable.Creator<FriendsInfo>() {
			@Override
			public FriendsInfo createFromParcel(Parcel source) {
				return new FriendsInfo(source);
			}

			@Override
			public FriendsInfo[] newArray(int size) {
				return new FriendsInfo[size];
			}
		};

		public FriendsInfo() {

		}

		private FriendsInfo(Parcel in) {
			mFriendId = in.readLong();
			mNickName = in.readString();
			mEmail = in.readString();
			mPhone = in.readString();
			mEmAct = in.readString();
			mPhAct = in.readString();
			mIcon = in.readString();
			mIconHost = in.readString();
			mGroupId = in.readInt();
			mRemark = in.readString();
		}
	}
}

/*
 * Lists friends grouped by group from the local provider, lets the user tick members, and narrows
 * the list by email as text is typed into the search box. Starting the fragment loads the stored
 * list, then chains two server refreshes: a type 1 load asks the controller for friend groups, the
 * group callback reloads with type 2, which asks for the friend list, and that callback reloads
 * with type 0, which ends the chain. Callbacks reach the list through MyHandler, so reloads run on
 * the thread that created it. Selection lives in ContactListAdapter and is read back through
 * getSelectedContacts.
 */
package com.nornevik.wp.activity.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.CursorLoadTask;

import java.util.ArrayList;

public class SelectNornevikFriendsFragment extends FragmentBase implements TextWatcher, AdapterView.OnItemClickListener
{
	/**
	 * Only one load runs at a time; bindData passes the previous task to cancelTaskInterrupt
	 * before replacing it.
	 */
	private BindFriendListTask mBindFriendListTask;

	private ContactListAdapter mListAdapter;

	private ListView mListView;

	private View progressView;

	private View emptyView;

	private NornevikListenerImpl mNornevikListenerImpl;

	private MyHandler mHandler;

	/**
	 * Only progress 100 counts as completion; progress 0 and intermediate values are ignored, and
	 * any error dismisses the progress dialog and shows a failure toast without reloading.
	 */
	class NornevikListenerImpl extends NornevikListener
	{
		@Override
		public void getFriendGroupCallBack(MessagingException result, int progress, Group<FriendGroupInfo> friendGroupInfo)
		{
			if (result == null)
			{
				if (progress != 0)
				{
					if (progress == 100)
					{
						dismissProgressDialog();
						mHandler.sendRefreshList(2);
					}
				}
			}
			else
			{
				dismissProgressDialog();
				showToast(R.string.message_operation_fail);
			}
		}

		@Override
		public void getFriendListCallBack(MessagingException result, int progress, Group<FriendInfo> friends)
		{
			if (result == null)
			{
				if (progress != 0)
				{
					if (progress == 100)
					{
						dismissProgressDialog();
						mHandler.sendRefreshList(0);
					}
				}
			}
			else
			{
				dismissProgressDialog();
				showToast(R.string.message_operation_fail);
			}
		}

	}

	class MyHandler extends Handler
	{
		public static final int MSG_REFRESH_LIST = 1;

		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
				case MSG_REFRESH_LIST:
					refreshList(msg);
					break;
			}
		}

		public void sendRefreshList(int type)
		{
			// Dropping pending refreshes first means a burst of callbacks leads to one reload with
			// the last requested type.
			removeMessages(MSG_REFRESH_LIST);
			Message sMessage = this.obtainMessage(MSG_REFRESH_LIST);
			sMessage.getData().putInt("type", type);
			this.sendMessage(sMessage);
		}

		void refreshList(Message msg)
		{
			bindData(msg.getData().getInt("type"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View sView = inflater.inflate(R.layout.kb_fragment_select_kanboxfriends, container,
				false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Created here, on the thread running the lifecycle callback, so the reloads it triggers
		// touch views on that same thread.
		mHandler = new MyHandler();
		initView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A fresh listener is registered on every start and removed in onStop, so server callbacks
		// are only handled between the two.
		mNornevikListenerImpl = new NornevikListenerImpl();
		NornevikController.getInstance().addListener(mNornevikListenerImpl);
		bindData(1);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		NornevikController.getInstance().removeListener(mNornevikListenerImpl);
	}

	private void initView()
	{
		EditText etSearchContent = (EditText) UiUtilities.getView(getView(), R.id.et_search_content);
		etSearchContent.addTextChangedListener(this);
		mListAdapter = new ContactListAdapter(getActivity());
		mListView = (ListView) UiUtilities.getView(getView(), R.id.list_contacts);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		progressView = UiUtilities.getView(getView(), R.id.kb_progress);
		emptyView = UiUtilities.getView(getView(), R.id.empty_view);
	}

	private void bindData(int downloadType)
	{
		emptyView.setVisibility(View.GONE);
		// Only the first load of the chain hides the list behind the progress view; the type 2 and
		// type 0 reloads swap the cursor in place.
		if (downloadType == 1)
		{
			setListShown(false);
		}
		AndroidUtils.cancelTaskInterrupt(mBindFriendListTask);
		mBindFriendListTask = new BindFriendListTask();
		mBindFriendListTask.execute(downloadType);
	}

	private void setListShown(boolean shown)
	{
		if (shown)
		{
			mListView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
		else
		{
			mListView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		}
	}

	private void downloadFriendList()
	{
		NornevikController.getInstance().getFriendGroup();
	}

	private void downloadGroupList()
	{
		NornevikController.getInstance().getFriendList();
	}

	class BindFriendListTask extends CursorLoadTask<Integer, String>
	{

		private int downloadType;

		@Override
		protected Cursor doInBackground(Integer... params)
		{
			// The type is stored on the task so onPostExecute, on the UI thread, can decide which
			// download to start next.
			downloadType = params[0];
			return NornevikContent.FriendInfo.getFriendListByGroup();
		}

		@Override
		protected void onPostExecute(Cursor result)
		{
			setListShown(true);
			// changeCursor closes the previous cursor, as CursorAdapter does.
			mListAdapter.changeCursor(result);

			// Type 0 matches neither branch, so the reload after the friend list arrives starts no
			// further download.
			if (downloadType == 1)
			{
				downloadFriendList();
			}
			else if (downloadType == 2)
			{
				downloadGroupList();
			}
		}

	}

	/**
	 * Selection is kept as three id lists: members ticked one by one, groups ticked as a whole,
	 * and members unticked out of a ticked group. isSelected combines them, and checkboxes are
	 * recomputed from it on each bind rather than kept in the views.
	 */
	class ContactListAdapter extends CursorAdapter implements FilterQueryProvider
	{
		private ArrayList<Long> selectedMembers = new ArrayList<Long>();

		private ArrayList<Integer> selectedGroups = new ArrayList<Integer>();

		private ArrayList<Long> filterMembers = new ArrayList<Long>();

		private LayoutInflater mLayoutInflater;

		public ContactListAdapter(Context context)
		{
			super(context, null, false);
			setFilterQueryProvider(this);
			mLayoutInflater = LayoutInflater.from(context);

		}

		/**
		 * Group rows (friend id 0) ignore clicks. For a member of a ticked group, the first click
		 * finds it selected, removes nothing from selectedMembers and adds it to filterMembers, so
		 * it shows unticked; the second click adds it to selectedMembers and removes it from
		 * filterMembers, so it shows ticked again.
		 */
		public void onItemClick(int position)
		{
			Cursor sCursor = (Cursor) getItem(position);
			FriendsInfo sFriendsInfo = FriendsInfo.format(sCursor);

			if (sFriendsInfo.mFriendId != 0)
			{
				if (isSelected(sFriendsInfo))
				{
					// mFriendId is a long, so it is boxed and remove(Object) is called, removing
					// the id rather than an index.
					selectedMembers.remove(sFriendsInfo.mFriendId);

					if (selectedGroups.contains(sFriendsInfo.mGroupId))
					{
						filterMembers.add(sFriendsInfo.mFriendId);
					}
				}
				else
				{
					selectedMembers.add(sFriendsInfo.mFriendId);
					filterMembers.remove(sFriendsInfo.mFriendId);
				}
				notifyDataSetChanged();
			}
		}

		public ArrayList<ContactsEntry> getSelectedContact()
		{
			ArrayList<ContactsEntry> selectedContacts = new ArrayList<ContactsEntry>();

			if (mCursor != null)
			{
				// Rewinds the adapter's own cursor to before the first row so the loop visits
				// every row; the cursor is left past the end afterwards.
				mCursor.moveToPosition(-1);
				while (mCursor.moveToNext())
				{
					FriendsInfo sFriendsInfo = FriendsInfo.format(mCursor);
					// Group rows of a ticked group also pass isSelected, so they are added too,
					// keyed by the name shown for the group.
					if (isSelected(sFriendsInfo))
					{
						ContactsEntry sContactsEntry = new ContactsEntry();
						sContactsEntry.key = sFriendsInfo.mNickName;
						sContactsEntry.value = getAccount(sFriendsInfo);
						selectedContacts.add(sContactsEntry);
					}
				}
			}
			else
			{
				return selectedContacts;
			}

			return selectedContacts;
		}

		// A friend id of 0 marks a group row; members of a selected group count as selected unless filtered out
		public boolean isSelected(FriendsInfo info)
		{
			long friendId = info.mFriendId;

			if (friendId == 0)
			{
				return selectedGroups.contains(info.mGroupId);
			}
			else if (selectedMembers.contains(friendId))
			{
				return true;
			}
			else if (selectedGroups.contains(info.mGroupId))
			{
				return !filterMembers.contains(info.mFriendId);
			}

			return false;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// One layout serves both row kinds by toggling its group and member sections; the
			// ViewHolder in the tag saves bindView from repeating the view lookups.
			View sView = mLayoutInflater.inflate(
					R.layout.kb_list_selectkanboxfriends_item, null);
			ViewHolder sViewHolder = new ViewHolder();
			sViewHolder.llGroup = (LinearLayout) UiUtilities.getView(sView, R.id.ll_group);
			sViewHolder.tvGroupName = (TextView) UiUtilities.getView(sView, R.id.tv_group);
			sViewHolder.cbGroupSelect = (CheckBox) UiUtilities.getView(sView,
					R.id.cb_select_group);
			sViewHolder.rlMember = (RelativeLayout) UiUtilities.getView(sView, R.id.rl_member);
			sViewHolder.ivFrame = (ImageView) UiUtilities.getView(sView, R.id.iv_frame);
			sViewHolder.ivIcon = (ImageView) UiUtilities.getView(sView, R.id.iv_icon);
			sViewHolder.tvNick = (TextView) UiUtilities.getView(sView, R.id.tv_nick);
			sViewHolder.tvAccount = (TextView) UiUtilities.getView(sView, R.id.tv_account);
			sViewHolder.cbMemberSelect = (CheckBox) UiUtilities.getView(sView,
					R.id.cb_select_member);
			sView.setTag(sViewHolder);
			return sView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder sViewHolder = (ViewHolder) view.getTag();

			if (sViewHolder != null)
			{
				FriendsInfo sFriendsInfo = FriendsInfo.format(cursor);

				if (sFriendsInfo.mFriendId == 0)
				{
					bindGroupView(sFriendsInfo, sViewHolder);
				}
				else
				{
					bindMemberView(sFriendsInfo, sViewHolder);
				}
			}
		}

		private void bindGroupView(FriendsInfo info, ViewHolder holder)
		{
			holder.llGroup.setVisibility(View.VISIBLE);
			holder.rlMember.setVisibility(View.GONE);
			holder.tvGroupName.setText(info.mNickName);
			holder.cbGroupSelect.setChecked(isSelected(info));
		}

		private void bindMemberView(FriendsInfo info, ViewHolder holder)
		{
			holder.llGroup.setVisibility(View.GONE);
			holder.rlMember.setVisibility(View.VISIBLE);
			holder.tvNick.setText(getRemark(info));
			holder.tvAccount.setText(getAccount(info));
			holder.cbMemberSelect.setChecked(isSelected(info));
		}

		@Override
		public Cursor runQuery(CharSequence constraint)
		{
			Cursor sCursor;
			// The adapter's filter calls this off the UI thread and swaps in the returned cursor.
			// An empty search returns the full grouped list; otherwise rows whose email contains
			// the trimmed text are queried, so typing " ann " selects with email like "%ann%".
			if (constraint == null || constraint.length() == 0)
			{
				sCursor = NornevikContent.FriendInfo.getFriendListByGroup();
			}
			else
			{
				ContentResolver sContentResolver = mContext.getContentResolver();
				Uri uri = NornevikContent.FriendInfo.CONTENT_URI;
				String[] projection = NornevikContent.FriendInfo.CONTENT_PROJECTION;
				String selection = "email like ?";
				String[] selectionArgs = { "%" + constraint.toString().trim() + "%" };
				sCursor = sContentResolver.query(uri, projection, selection, selectionArgs,
						null);
			}
			return sCursor;
		}

		private String getAccount(FriendsInfo info)
		{
			// Falls back to the phone number when the email is null or empty.
			return (info.mEmail == null || info.mEmail.length() == 0) ? info.mPhone
					: info.mEmail;
		}

		private String getRemark(FriendsInfo info)
		{
			return (info.mRemark == null || info.mRemark.length() <= 0) ? info.mNickName
					: info.mRemark;
		}

	}

	class ViewHolder
	{
		LinearLayout llGroup;

		TextView tvGroupName;

		CheckBox cbGroupSelect;

		RelativeLayout rlMember;

		ImageView ivFrame;

		ImageView ivIcon;

		TextView tvNick;

		TextView tvAccount;

		CheckBox cbMemberSelect;
	}

	/**
	 * Copy of one provider row: format reads the cursor's current row through restore, so the
	 * caller chooses the row by positioning the cursor first.
	 */
	static class FriendsInfo implements Parcelable
	{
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

		public static FriendsInfo format(Cursor cursor)
		{
			NornevikContent.FriendInfo tempInfo = new com.nornevik.lib.provider.NornevikContent.FriendInfo();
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

		public FriendsInfo()
		{
		}

		/**
		 * Fields are read in exactly the order writeToParcel writes them; a change to one must be
		 * mirrored in the other.
		 */
		private FriendsInfo(Parcel in)
		{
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

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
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

		public static final Parcelable.Creator<FriendsInfo> CREATOR = new Parcelable.Creator<FriendsInfo>()
		{
			public FriendsInfo createFromParcel(Parcel in)
			{
				return new FriendsInfo(in);
			}

			public FriendsInfo[] newArray(int size)
			{
				return new FriendsInfo[size];
			}
		};
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// The ticked state survives filtering because it is held by id, not by list position.
		mListAdapter.getFilter().filter(s);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mListAdapter.onItemClick(position);
	}

	/**
	 * Only the adapter's current cursor is walked, so rows hidden by an active search filter are
	 * left out of the result.
	 */
	public ArrayList<ContactsEntry> getSelectedContacts()
	{
		return mListAdapter.getSelectedContact();
	}
}

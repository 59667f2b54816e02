/*
 * Backs a file-browser list with a database cursor and can show an extra "go up" row at position 0
 * when a parent folder is set. Each list position is mapped to a cursor row, shifted by one when
 * that parent row exists, and turned into a FileInfo that is cached per position until the cursor
 * changes. In edit mode, rows show checkboxes, and the selection is kept as a list of database ids
 * whose meaning flips when select-all is on. Outside edit mode, a touch on the right 40dp of a row
 * calls CallBack.onViewClick and pauses pull-to-refresh while the finger is down.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class NornevikListAdapter extends CursorAdapter implements View.OnTouchListener
{
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	private FileIconHelper mFileIconHelper;

	/**
	 * Cache keyed by list position, not by cursor row, so with a parent row the entry for position
	 * 1 holds cursor row 0. changeCursor empties it, because positions point at different rows
	 * after a swap.
	 */
	private HashMap<Integer, FileInfo> mFileList = new HashMap<Integer, NornevikListAdapter.FileInfo>();

	/**
	 * When non-null, this is shown as the first row and shifts every cursor row down by one list
	 * position.
	 */
	private FileInfo parentFile;

	private static final String KEY_IS_SELECTALL = "is_selectall";
	private static final String KEY_IS_EDITMODE = "is_editmode";
	private static final String KEY_SELECTED_ITEMS = "selecteditems";

	private boolean mIsSelectAll;
	private boolean mIsEditMode;

	// 只有在编辑模式下此列表才有用
	private ArrayList<Long> mSelectedItems = new ArrayList<Long>();

	private CallBack mListener;

	private UserInfoPreference mUserInfoPref;

	/**
	 * Static so that FileInfo.conversionsToFileInfo(Cursor) can build local paths. It is set by
	 * each adapter constructor, so conversions from a cursor need an adapter to have been built
	 * first.
	 */
	private static String localDataPath;
	
	private RefreshableListView mListView;
	private boolean mDownEvent;

	public NornevikListAdapter(Context context, CallBack listener)
	{
		super(context, null, false);
		mContext = context;
		mListener = listener;
		mLayoutInflater = LayoutInflater.from(mContext);
		mFileIconHelper = FileIconHelper.getInstance();
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
		localDataPath = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		mIsSelectAll = savedInstanceState.getBoolean(KEY_IS_SELECTALL);
		mIsEditMode = savedInstanceState.getBoolean(KEY_IS_EDITMODE);
		// Ids are appended to whatever mSelectedItems already holds.
		for (long id : savedInstanceState.getLongArray(KEY_SELECTED_ITEMS))
		{
			mSelectedItems.add(id);
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(KEY_IS_SELECTALL, mIsSelectAll);
		outState.putBoolean(KEY_IS_EDITMODE, mIsEditMode);
		outState.putLongArray(KEY_SELECTED_ITEMS, AndroidUtils.toPrimitiveLongArray(mSelectedItems));
	}

	public void setEditMode(boolean editMode)
	{
		// Switching modes in either direction drops the selection and select-all, then redraws so
		// checkboxes appear or hide.
		if (mIsEditMode != editMode)
		{
			clearSelect();
			mIsEditMode = editMode;
			notifyDataSetChanged();
		}
	}

	/**
	 * 当此列表支持 返回上一层 的功能时， 调用此方法传进来一个 parent 文件夹，作为列表的第一项显示。
	 * 如果 parent 为 null 则表示不需要返回上一层目录
	 * 
	 * @param parent
	 */
	public void addParent(FileInfo parent)
	{
		parentFile = parent;
	}

	private boolean isSelected(long position)
	{
		return mSelectedItems.contains(position);
	}

	public void addSelectItem(long position)
	{
		mSelectedItems.add(position);
	}

	private void removeSelectItem(long position)
	{
		mSelectedItems.remove((Long)position);
	}

	public void clearSelect()
	{
		mIsSelectAll = false;
		mSelectedItems.clear();
	}

	/**
	 * Select-all empties the exception list, so at first every row counts as selected; later
	 * clicks add ids that are then read as deselected.
	 */
	public void selectAll()
	{
		mIsSelectAll = true;
		mSelectedItems.clear();
	}

	public boolean isSelectAll()
	{
		return mIsSelectAll;
	}

	public int getSelectedCount()
	{
		// With no cursor the row count is 0, so in select-all mode the result is minus the number
		// of stored exceptions.
		int count = mCursor == null ? 0 : mCursor.getCount();

		// Example: 10 rows with select-all and 3 ids stored gives 7; without select-all, 3 ids
		// gives 3. The parent row is not counted because mCursor.getCount excludes it.
		return mIsSelectAll ? (count - mSelectedItems.size()) : mSelectedItems.size();
	}

	/**
	 * 全选时候有些 item 取不到，需要第一次取出后保存在 cache 中
	 */
	public ArrayList<FileInfo> getAllItems()
	{
		ArrayList<FileInfo> allFiles = new ArrayList<FileInfo>();

		// List positions: with a parent row, the cursor's rows start at position 1.
		for (int pos = parentFile == null ? 0 : 1; pos < getCount(); pos++)
		{
			// Uncached positions are read through getFileItem, which converts the cursor row and
			// also adds it to the cache.
			if (mFileList.containsKey(pos))
			{
				allFiles.add(mFileList.get(pos));
			}
			else
			{
				allFiles.add(getFileItem(pos));
			}
		}

		return allFiles;
	}

	/**
	 * 编辑模式点击时，checkbox 和多选的相关处理
	 * 
	 * @param view
	 * @param position
	 */
	public void onItemClickInEditMode(View view, int position)
	{
		FileInfo sFileInfo = getFileItem(position);

		// The parent row is never selectable.
		if (sFileInfo.fileType == FileInfo.DIR_BACK)
		{
			// 返回上一层按钮不参与多选
			return;
		}

		CheckBox sCheckBox = (CheckBox)UiUtilities.getView(view, R.id.cb_file_select);

		// Membership in mSelectedItems is toggled, and the checkbox shows the opposite of
		// membership when select-all is on. Example: with select-all on, clicking an unlisted item
		// adds its id and unchecks the box.
		if (isSelected(sFileInfo.dbId))
		{
			removeSelectItem(sFileInfo.dbId);
			sCheckBox.setChecked(mIsSelectAll ? true : false);
		}
		else
		{
			addSelectItem(sFileInfo.dbId);
			sCheckBox.setChecked(mIsSelectAll ? false : true);
		}
	}

	public ArrayList<Long> getSelectedItems()
	{
		ArrayList<Long> sSelectedItems = new ArrayList<Long>();

		// Walks every cursor row and compares column 0 with the stored ids. Stored ids that are
		// not among the rows are never returned.
		for (int pos = 0; pos < mCursor.getCount(); pos++)
		{
			mCursor.moveToPosition(pos);
			long index = mCursor.getLong(0);
			if (mIsSelectAll)
			{
				if (!mSelectedItems.contains(index))
				{
					sSelectedItems.add(index);
				}
			}
			else
			{
				if (mSelectedItems.contains(index))
				{
					sSelectedItems.add(index);
				}
			}
		}

		return sSelectedItems;
	}

	@Override
	public void changeCursor(Cursor cursor)
	{
		// Cleared before the swap so that no cached FileInfo from the old cursor is served for the
		// new positions.
		mFileList.clear();
		super.changeCursor(cursor);
	}

	@Override
	public int getCount()
	{
		// 考虑到要展示返回上一层的layout 放在第一项，Cursor 和 Listview item 的位置不一致
		// 所以这里将 Cursor 向后移动一个位置，通过传递进来的 position 并一减去动态去执行不同的view
		if (!mDataValid)
		{
			return 0;
		}

		if (mCursor == null)
		{
			return 0;
		}

		if (parentFile == null)
		{
			return mCursor.getCount();
		}
		else
		{
			// The extra row is the parent folder, e.g. 5 cursor rows plus a parent gives 6 list
			// rows.
			return mCursor.getCount() + 1;
		}
	}

	@Override
	public Object getItem(int position)
	{
		if (!mDataValid)
		{
			return null;
		}

		if (mCursor == null)
		{
			return null;
		}

		if (parentFile == null)
		{
			mCursor.moveToPosition(position);
			return mCursor;
		}
		else
		{
			// Position 0 is the parent row and has no cursor row; getFileItem turns this null into
			// parentFile.
			if (position == 0)
			{
				return null;
			}
			// Example: with a parent row, list position 3 reads cursor row 2. The cursor itself is
			// returned, positioned, and is only valid until the next move.
			mCursor.moveToPosition(position - 1);
			return mCursor;
		}
	}

	public FileInfo getFileItem(int position)
	{
		FileInfo sFileInfo;

		if (mFileList.containsKey(position))
		{
			sFileInfo = mFileList.get(position);
		}
		else
		{
			Cursor sCursor = (Cursor)getItem(position);
			// A null here means either the parent row or an adapter with no valid cursor; in both
			// cases parentFile is returned, which may itself be null.
			if (sCursor == null)
			{
				sFileInfo = parentFile;
			}
			else
			{
				sFileInfo = new FileInfo().conversionsToFileInfo(sCursor);
				// Only cursor-backed items are cached; the parent row is always read from
				// parentFile.
				mFileList.put(position, sFileInfo);
			}
		}

		return sFileInfo;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (view == null) {
            // Rows are inflated once and then reused. Binding goes through the position overload
            // below, so the parent-row offset in getFileItem applies instead of the cursor's own
            // position.
            view = newView(mContext, mCursor, parent);
        }

        bindView(view, mContext, position);

        return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{

	}

	public void bindView(View view, Context context, int position)
	{
		ViewHolder sViewHolder = (ViewHolder)view.getTag();

		FileInfo sFileInfo = getFileItem(position);

		// Reached when the position maps to no cursor row and no parent was set; the reused row
		// keeps its old content.
		if (sFileInfo == null)
		{
			return;
		}
		else if (mIsEditMode)
		{
			// The right-edge touch zone is turned off while selecting, so touches there do not
			// fire the operation callback.
			view.setOnTouchListener(null);
			// 编辑模式的样式
			if (mSelectedItems.contains(sFileInfo.dbId))
			{
				// The same inverted reading of mSelectedItems as in onItemClickInEditMode, so a
				// reused row shows the current selection state.
				sViewHolder.cbFileSelect.setChecked(mIsSelectAll ? false : true);
			}
			else
			{
				sViewHolder.cbFileSelect.setChecked(mIsSelectAll ? true : false);
			}
			sViewHolder.ivFileOperation.setVisibility(View.GONE);
			sViewHolder.cbFileSelect.setVisibility(View.VISIBLE);
		}
		else
		{
			// 非编辑模式的样式
			if (sFileInfo.fileType == FileInfo.DIR_BACK)
			{
				// The parent row gets no touch listener and no operation icon, so the callback can
				// never fire for position 0 when a parent is shown.
				view.setOnTouchListener(null);
			}
			else
			{
				view.setOnTouchListener(this);
			}
			if (sFileInfo.fileType == FileInfo.DIR_BACK)
			{
				sViewHolder.ivFileOperation.setVisibility(View.GONE);
			}
			else
			{
				sViewHolder.ivFileOperation.setVisibility(View.VISIBLE);
			}
			sViewHolder.cbFileSelect.setVisibility(View.GONE);
		}

		if (sFileInfo.fileType == FileInfo.FILE)
		{
			bindFileView(sFileInfo, sViewHolder);
		}
		else
		{
			bindDirView(sFileInfo, sViewHolder);
		}
		// onTouch reads this tag back to learn which list position the touched row shows.
		sViewHolder.ivFileOperation.setTag(position);

		UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite, (sFileInfo.isDownloaded) ? View.VISIBLE : View.GONE);
	}

	private void bindDirView(FileInfo fileInfo, ViewHolder holder)
	{
		holder.tvFileSize.setVisibility(View.GONE);
		holder.tvFileModifyTime.setVisibility(View.GONE);

		holder.ivFileFrame.setVisibility(View.GONE);

		holder.tvFileName.setText(fileInfo.fileName);

		if (fileInfo.fileType == FileInfo.DIR_BACK)
		{
			holder.ivFileOperation.setVisibility(View.GONE);
			holder.cbFileSelect.setVisibility(View.GONE);
		}

		mFileIconHelper.setIcon(fileInfo, holder.ivFileType, holder.ivFileFrame);
	}

	private void bindFileView(FileInfo fileInfo, ViewHolder holder)
	{
		holder.tvFileSize.setVisibility(View.VISIBLE);
		holder.tvFileModifyTime.setVisibility(View.VISIBLE);

		holder.tvFileName.setText(fileInfo.fileName);
		holder.tvFileSize.setText(Common.parseFileSizeWithDecimal(fileInfo.fileSize));
		// modifiedDate is treated as seconds and scaled to milliseconds, e.g. 1 becomes 1000.
		holder.tvFileModifyTime.setText(Common.formatDate(fileInfo.modifiedDate * 1000L, "yyyy-MM-dd HH:mm:ss"));

		mFileIconHelper.setIcon(fileInfo, holder.ivFileType, holder.ivFileFrame);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// Each new row gets a ViewHolder stored as its tag, so bindView and onTouch find child
		// views without searching again.
		View sView = mLayoutInflater.inflate(R.layout.kb_kanboxlist_item, null);
		ViewHolder sViewHolder = new ViewHolder();
		sViewHolder.ivFileType = (ImageView)UiUtilities.getView(sView, R.id.iv_file_type);
		sViewHolder.ivFileFrame = (ImageView)UiUtilities.getView(sView, R.id.iv_file_frame);
		sViewHolder.tvFileName = (TextView)UiUtilities.getView(sView, R.id.tv_file_name);
		sViewHolder.tvFileSize = (TextView)UiUtilities.getView(sView, R.id.tv_file_size);
		sViewHolder.tvFileModifyTime = (TextView)UiUtilities.getView(sView, R.id.tv_file_modifytime);
		sViewHolder.ivFileOperation = (ImageView)UiUtilities.getView(sView, R.id.iv_file_option);
		sViewHolder.cbFileSelect = (CheckBox)UiUtilities.getView(sView, R.id.cb_file_select);
		sViewHolder.kb_favorite = (ImageView)UiUtilities.getView(sView, R.id.kb_favorite);
		sView.setTag(sViewHolder);

		return sView;
	}

	static class ViewHolder
	{
		ImageView ivFileType;
		ImageView ivFileFrame;
		TextView tvFileName;
		TextView tvFileSize;
		TextView tvFileModifyTime;
		ImageView ivFileOperation;
		CheckBox cbFileSelect;
		ImageView ivFileTypeFrame;
		ImageView kb_favorite;
	}

	public static class FileInfo extends LoadIconFileInfo implements Parcelable
	{
		/**
		 * fileType values: FILE is drawn with size and date, and DIR_BACK marks the parent row.
		 * Any other value is drawn as a directory.
		 */
		public static final int FILE = 0;

		public static final int DIR = 1;

		public static final int DIR_BACK = 2012;

		public boolean favorite;

		public boolean isDownloaded;

		public int fileType;
		// nodeId
		public String nodeId;
		// 父节点nodeId
		public String parentNodeId;

		public long outsideChain;// 外链此字段标识

		public String shareId;

		public int hostId;

		public FileInfo()
		{
			// Sets the inherited type field, which is separate from fileType. Both are written to
			// the parcel.
			type = DIR;
		}

		/**
		 * Fills this instance from the cursor's current row and returns it. The full path is built
		 * from the stored directory path and the name.
		 */
		public FileInfo conversionsToFileInfo(Cursor cursor)
		{
			if (cursor == null)
			{
				return null;
			}

			NornevikContent.File sFile = new NornevikContent.File();
			sFile.restore(cursor);
			dbId = sFile.mId;
			fileType = sFile.fileType;

			fileName = sFile.fileName;
			filePath = Common.getFileFullPath(sFile.filePath, sFile.fileName);

			gcid = sFile.gcid;
			fileSize = sFile.fileLength;
			modifiedDate = sFile.lastModifyDate;

			shareId = sFile.shareId;
			hostId = sFile.hostId;
			nodeId = sFile.nodeID;
			parentNodeId = sFile.parentNodeID;
			writable = sFile.writable;
			outsideChain = sFile.outsideChain;

			// Favorite and downloaded flags are only computed for files. The download check uses
			// localDataPath joined with filePath and compares against fileSize.
			if (this.fileType == FileInfo.FILE)
			{
				this.favorite = NornevikContent.Favorites.checkFavoritesFile(this.nodeId) == null ? false : true;
				this.isDownloaded = Common.fileIsDownloaded(localDataPath + this.filePath, this.fileSize);
			}
			else
			{
				this.IsDir = true;
				// A directory with no shareId, or with shareId "0", gets dirType 0; any other
				// shareId gives 1.
				if (shareId == null || shareId.equals("0"))
				{
					dirType = 0;
				}
				else
				{
					dirType = 1;
				}
			}

			return this;
		}

		/**
		 * Unlike the cursor version, this sets IsDir true and dirType 2 for every input, whatever
		 * its fileType, and leaves favorite and isDownloaded false.
		 */
		public static FileInfo conversionsToFileInfo(NornevikContent.File sFile)
		{
			if (sFile == null)
			{
				return null;
			}

			FileInfo fileInfo = new FileInfo();
			fileInfo.dbId = sFile.mId;
			fileInfo.fileType = sFile.fileType;

			fileInfo.fileName = sFile.fileName;
			fileInfo.filePath = Common.getFileFullPath(sFile.filePath, sFile.fileName);

			fileInfo.gcid = sFile.gcid;
			fileInfo.fileSize = sFile.fileLength;
			fileInfo.modifiedDate = sFile.lastModifyDate;

			fileInfo.shareId = sFile.shareId;
			fileInfo.hostId = sFile.hostId;

			fileInfo.nodeId = sFile.nodeID;
			fileInfo.parentNodeId = sFile.parentNodeID;

			fileInfo.IsDir = true;
			fileInfo.dirType = 2;
			fileInfo.writable = sFile.writable;
			fileInfo.outsideChain = sFile.outsideChain;
			return fileInfo;

		}

		public NornevikDownload.DownloadTaskInfo conversionsToTaskInfo()
		{
			NornevikDownload.DownloadTaskInfo sDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();

			sDownloadTaskInfo.fileName = fileName;
			// The task gets the parent folder as its local path and the full remote path as
			// serverPath.
			sDownloadTaskInfo.filePath = Common.getParentPathFromPath(filePath);
			sDownloadTaskInfo.fileLength = fileSize;
			sDownloadTaskInfo.serverPath = filePath;
			sDownloadTaskInfo.gcid = gcid;

			sDownloadTaskInfo.hostId = hostId;
			sDownloadTaskInfo.lastModifyDate = modifiedDate;
			sDownloadTaskInfo.shareId = shareId;

			return sDownloadTaskInfo;
		}

		private FileInfo(Parcel in)
		{
			// Reads must follow the exact order and types of writeToParcel. favorite and
			// isDownloaded are not in the parcel, so an unparcelled FileInfo has both false.
			dbId = in.readLong();
			type = in.readInt();
			fileName = in.readString();
			filePath = in.readString();

			gcid = in.readString();
			fileSize = in.readLong();
			modifiedDate = in.readLong();

			fileType = in.readInt();
			shareId = in.readString();
			hostId = in.readInt();
			nodeId = in.readString();
			parentNodeId = in.readString();
			writable = in.readInt();
			outsideChain = in.readLong();
		}

		public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>()
		{
			@Override
			public FileInfo createFromParcel(Parcel source)
			{
				return new FileInfo(source);
			}

			@Override
			public FileInfo[] newArray(int size)
			{
				return new FileInfo[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeLong(dbId);
			dest.writeInt(type);
			dest.writeString(fileName);
			dest.writeString(filePath);

			dest.writeString(gcid);
			dest.writeLong(fileSize);
			dest.writeLong(modifiedDate);

			dest.writeInt(fileType);
			dest.writeString(shareId);
			dest.writeInt(hostId);
			dest.writeString(nodeId);
			dest.writeString(parentNodeId);
			dest.writeInt(writable);
			dest.writeLong(outsideChain);
		}

	}

	public void setListview(RefreshableListView listview)
	{
		mListView = listview;
	}

	@Override
    public boolean onTouch(View v, MotionEvent event)
    {
		boolean needConsume = false;
    	int x = (int) event.getX();
    	// The active zone is the last 40dp of the row. Example: width 720px at density 2 gives
    	// 80px, so starLeft is 640 and a touch at x 700 counts.
    	int starLeft = (int)(v.getWidth() - Common.dip2px(mContext, 40.0f));
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		if (x > starLeft) {
    			// Pull-to-refresh is paused from the press until the gesture ends. Returning true
    			// here keeps the later events of this gesture coming to the listener.
    			mDownEvent = true;
    			if (x > starLeft) {
    				if (mListView != null) {
	    				mListView.setRefreshable(false);
    				}
	    			needConsume = true;
	    		}
    		}
    		break;
    	case MotionEvent.ACTION_CANCEL:
    		// Refresh is only turned back on if this listener turned it off on the matching press.
    		if (mDownEvent && mListView != null) {
    			mListView.setRefreshable(true);
    		}
    		mDownEvent = false;
    		break;
    	case MotionEvent.ACTION_UP:
    		if (mDownEvent && mListView != null) {
    			mListView.setRefreshable(true);
    		}
    		// Fires only if the press also started in the zone.
    		if (mDownEvent && x > starLeft) {
    			ViewHolder tag = (ViewHolder) v.getTag();
    			if (tag != null) {
    				// The position comes from the tag set in bindView, so the callback gets the
    				// list position, which includes the parent-row offset.
    				int position = (Integer) tag.ivFileOperation.getTag();
    				if (mListener != null) {
	    				mListener.onViewClick(tag.ivFileOperation, position);
    				}
	    			needConsume = true;
    			}
    		}
    		break;
    	default:
    		break;
    	}
    	// Redraws the row only when the event was handled here.
    	if (needConsume) {
    		v.invalidate();
    	}
		return needConsume;
    }

	/**
	 * Implemented by the screen that owns the list. It receives the operation icon view and the
	 * list position of the row tapped in its right-edge zone.
	 */
	public interface CallBack
	{
		void onViewClick(View view, int position);
	}
}

/*
 * Shows file rows from a database cursor as list items, with an optional extra parent row at
 * position 0 that is not part of the cursor. Each row is turned into a FileInfo on first use and
 * cached by list position until the cursor changes. The selection is a list of FileInfo matched
 * with equals, and it can be saved to and restored from a Bundle because FileInfo is Parcelable.
 * getView binds by list position instead of by cursor so the parent-row offset holds for counting,
 * fetching and binding.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectNornevikFileListAdapter extends CursorAdapter {
    private static final String KEY_SELECTED_ITEMS = "selecteditems";
    private static final String KEY_IS_SELECT_ALL = "select_all";
    private Context mContext;
    private CallBack mListener;
    private int mType;
    private LayoutInflater mLayoutInflater;
    /**
     * Cache of converted rows keyed by list position, so with a parent row the first cursor row is
     * stored under key 1; changeCursor empties it so stale positions are never reused.
     */
    private HashMap<Integer, FileInfo> mFileList = new HashMap<Integer, FileInfo>();
    private FileIconHelper mFileIconHelper;
    /**
     * Selected items, matched through FileInfo.equals rather than identity, so a freshly converted
     * copy of a row counts as selected.
     */
    private ArrayList<FileInfo> mSelectedItems = new ArrayList<FileInfo>();
    /**
     * Set by selectAll and cleared by any removal or clearSelect; isSelectAll reports true while
     * it is set even if the list sizes differ.
     */
    private boolean isSelectedAll;

    public interface CallBack {
        void onViewClick(View v, int position);
    }

    public SelectNornevikFileListAdapter(Context context, CallBack listener, int type) {
        super(context, null, false);
        mType = type;
        mContext = context;
        this.mListener = listener;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFileIconHelper = FileIconHelper.getInstance();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces the whole selection with the saved list; the cached mFileList is not restored
        // and is rebuilt from the cursor on demand.
        mSelectedItems = savedInstanceState.getParcelableArrayList(KEY_SELECTED_ITEMS);
        isSelectedAll = savedInstanceState.getBoolean(KEY_IS_SELECT_ALL);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(KEY_SELECTED_ITEMS, mSelectedItems);
        outState.putBoolean(KEY_IS_SELECT_ALL, isSelectedAll);
    }

    /**
     * Stores the row shown at position 0; from then on getCount adds one and every cursor row is
     * shifted down by one position.
     */
    public void addParent(FileInfo parnet) {
        this.parentFile = parnet;
    }

    private boolean isSelected(FileInfo fileInfo) {
        return mSelectedItems.contains(fileInfo);
    }

    public static class FileInfo extends LoadIconFileInfo implements Parcelable {
        public static final int FILE = 0;
        public static final int DIR = 1;
        public static final int DIR_BACK = 2012;
        public int fileType;
        public String shareId;
        public int hostId;
        public String nodeId;
        public String parentNodeId;
        public long outsideChain;

        public boolean favorite;

        public FileInfo() {
            // Sets the inherited type field to DIR; this is separate from fileType, which the
            // converters fill from the database row.
            type = DIR;
        }

        /**
         * Reads the current cursor row into a File record and copies its fields; the cursor must
         * already be positioned on the wanted row, which getItem does.
         */
        public static FileInfo conversionsToFileInfo(Cursor c) {
            if (c == null)
                return null;
            NornevikContent.File sFile = new NornevikContent.File();
            sFile.restore(c);
            FileInfo sFileInfo = new FileInfo();
            sFileInfo.dbId = sFile.mId;
            sFileInfo.fileType = sFile.fileType;
            sFileInfo.fileName = sFile.fileName;
            sFileInfo.filePath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
            sFileInfo.gcid = sFile.gcid;
            sFileInfo.fileSize = sFile.fileLength;
            sFileInfo.modifiedDate = sFile.lastModifyDate;
            sFileInfo.shareId = sFile.shareId;
            sFileInfo.hostId = sFile.hostId;
            sFileInfo.nodeId = sFile.nodeID;
            sFileInfo.parentNodeId = sFile.parentNodeID;
            sFileInfo.writable = sFile.writable;
            sFileInfo.outsideChain = sFile.outsideChain;
            if (sFileInfo.fileType == FILE) {
                // Only plain files get a favorite lookup by node id; any other fileType is treated
                // as a directory.
                sFileInfo.favorite = NornevikContent.Favorites.checkFavoritesFile(sFileInfo.nodeId) == null ? false : true;
            } else {
                sFileInfo.IsDir = true;
                // A directory with no share id or a share id of "0" gets dirType 0, any other
                // share id gets dirType 1.
                if (sFileInfo.shareId == null || sFileInfo.shareId.equals("0")) {
                    sFileInfo.dirType = 0;
                } else {
                    sFileInfo.dirType = 1;
                }
            }
            return sFileInfo;
        }

        /**
         * Unlike the cursor overload, this always marks the result as a directory with dirType 2
         * whatever the record's fileType, and it does no favorite lookup.
         */
        public static FileInfo conversionsToFileInfo(NornevikContent.File sFile) {
            if (sFile == null)
                return null;
            FileInfo sFileInfo = new FileInfo();
            sFileInfo.dbId = sFile.mId;
            sFileInfo.fileType = sFile.fileType;
            sFileInfo.fileName = sFile.fileName;
            sFileInfo.filePath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
            sFileInfo.gcid = sFile.gcid;
            sFileInfo.fileSize = sFile.fileLength;
            sFileInfo.modifiedDate = sFile.lastModifyDate;
            sFileInfo.shareId = sFile.shareId;
            sFileInfo.hostId = sFile.hostId;
            sFileInfo.nodeId = sFile.nodeID;
            sFileInfo.parentNodeId = sFile.parentNodeID;
            sFileInfo.writable = sFile.writable;
            sFileInfo.outsideChain = sFile.outsideChain;
            sFileInfo.IsDir = true;
            sFileInfo.dirType = 2;
            return sFileInfo;
        }

        public NornevikDownload.DownloadTaskInfo conversionsToTaskInfo() {
            NornevikDownload.DownloadTaskInfo sDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();
            sDownloadTaskInfo.fileName = fileName;
            // The local target path is the parent of the stored full path, while the full path
            // itself becomes the server path.
            sDownloadTaskInfo.filePath = Common.getParentPathFromPath(filePath);
            sDownloadTaskInfo.fileLength = fileSize;
            sDownloadTaskInfo.serverPath = filePath;
            sDownloadTaskInfo.gcid = gcid;
            sDownloadTaskInfo.hostId = hostId;
            sDownloadTaskInfo.lastModifyDate = modifiedDate;
            sDownloadTaskInfo.shareId = shareId;
            return sDownloadTaskInfo;
        }

        public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
            public FileInfo createFromParcel(Parcel source) {
                return new FileInfo(source);
            }

            public FileInfo[] newArray(int size) {
                return new FileInfo[size];
            }
        };

        /**
         * Fields must be read in exactly the order writeToParcel writes them; adding or reordering
         * a field in one method without the other corrupts every later field.
         */
        private FileInfo(Parcel in) {
            this.dbId = in.readLong();
            this.type = in.readInt();
            this.fileName = in.readString();
            this.filePath = in.readString();
            this.gcid = in.readString();
            this.fileSize = in.readLong();
            this.modifiedDate = in.readLong();
            this.fileType = in.readInt();
            this.shareId = in.readString();
            this.hostId = in.readInt();
            this.nodeId = in.readString();
            this.parentNodeId = in.readString();
            this.writable = in.readInt();
            this.outsideChain = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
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

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FileInfo other = (FileInfo) obj;
            if (favorite != other.favorite)
                return false;
            if (fileType != other.fileType)
                return false;
            if (hostId != other.hostId)
                return false;
            if (nodeId == null) {
                if (other.nodeId != null)
                    return false;
            } else if (!nodeId.equals(other.nodeId))
                return false;
            if (parentNodeId == null) {
                if (other.parentNodeId != null)
                    return false;
            } else if (!parentNodeId.equals(other.parentNodeId))
                return false;
            if (shareId == null) {
                if (other.shareId != null)
                    return false;
            } else if (!shareId.equals(other.shareId))
                return false;
            if (writable != other.writable)
                return false;
            if (outsideChain != other.outsideChain)
                return false;
            return true;
        }
    }

    /**
     * Holds the child views found once in newView and attached as the row's tag, so binding avoids
     * repeated lookups.
     */
    static class ViewHolder {
        ImageView ivFileType;
        ImageView ivFileFrame;
        ImageView kb_favorite;
        TextView tvFileName;
        TextView tvFileSize;
        TextView tvFileModifyTime;
        CheckBox cbFileSelect;
        ImageView ivFileTypeFrame; //type frame

    }

    private void removeSelectItem(FileInfo fileInfo) {
        // Any removal drops the select-all flag, so isSelectAll then depends only on the count
        // comparison.
        mSelectedItems.remove(fileInfo);
        isSelectedAll = false;
    }

    public void addSelectItem(FileInfo fileInfo) {
        // Skips the add when an equal entry is already selected, keeping the list free of
        // duplicates.
        if (isSelected(fileInfo)) {
        } else {
            mSelectedItems.add(fileInfo);
        }
    }

    public void clearSelect() {
        isSelectedAll = false;
        mSelectedItems.clear();
    }

    /**
     * Walks every list position, including the parent row if present, but adds only plain files
     * that are not favorites; directories, favorites and already selected entries are skipped
     * while the flag is still set to true.
     */
    public void selectAll() {
        isSelectedAll = true;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            FileInfo sFileInfo = getFileItem(i);
            if (sFileInfo.fileType == FileInfo.FILE && sFileInfo.favorite == false && !isSelected(sFileInfo)) {
                mSelectedItems.add(sFileInfo);
            }
        }
    }

    public boolean isSelectAll() {
        if (mSelectedItems == null || mSelectedItems.size() == 0) {
            return false;
        }
        // With three rows and three selected entries this returns true; with three rows and two
        // selected it returns true only if selectAll set the flag.
        if (mSelectedItems.size() == getCount() || isSelectedAll) {
            return true;
        }
        return false;
    }

    /**
     * Cached rows are taken from mFileList; the rest are converted, and getFileItem adds them to
     * the cache as it goes.
     */
    public ArrayList<FileInfo> getAllItems() {
        ArrayList<FileInfo> allFiles = new ArrayList<FileInfo>();
        // List positions: with a parent row, the cursor's rows start at position 1.
        for (int i = parentFile == null ? 0 : 1; i < getCount(); i++) {
            if (mFileList.containsKey(i)) {
                allFiles.add(mFileList.get(i));
            } else {
                allFiles.add(getFileItem(i));
            }
        }
        return allFiles;
    }

    public int getSelectedCount() {
        return mSelectedItems == null ? 0 : mSelectedItems.size();
    }

    /**
     * DIR_BACK rows are never selectable; for any other row the click toggles selection and sets
     * the row's checkbox directly so the change shows without rebinding.
     */
    public void onItemClickInEditMode(View v, int position) {
        FileInfo sFileInfo = getFileItem(position);
        if (sFileInfo.fileType != FileInfo.DIR_BACK) {
            CheckBox sCheckBox = (CheckBox) UiUtilities.getView(v, R.id.cb_file_select);
            if (isSelected(sFileInfo)) {
                removeSelectItem(sFileInfo);
                sCheckBox.setChecked(false);
            } else {
                addSelectItem(sFileInfo);
                sCheckBox.setChecked(true);
            }
        }
    }

    /**
     * Returns selected entries in current list order and only those still present in the current
     * cursor; cursor index i maps to list position i + 1 when a parent row exists.
     */
    public ArrayList<FileInfo> getSelectedItems() {
        ArrayList<FileInfo> sSelectedItems = new ArrayList<FileInfo>();
        for (int i = 0; i < mCursor.getCount(); i++) {
            mCursor.moveToPosition(i);
            FileInfo sFileInfo = getFileItem(parentFile == null ? i : i + 1);
            if (mSelectedItems.contains(sFileInfo)) {
                sSelectedItems.add(sFileInfo);
            }
        }
        return sSelectedItems;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The position cache is cleared before the cursor swap so positions from the old data
        // cannot be returned for the new one.
        mFileList.clear();
        super.changeCursor(cursor);
    }

    private FileInfo parentFile;

    @Override
    public int getCount() {
        // With five cursor rows this returns 6 when a parent row is set and 5 without; an invalid
        // or missing cursor gives 0.
        if (mDataValid && mCursor != null) {
            if (parentFile == null) {
                return mCursor.getCount();
            } else {
                return mCursor.getCount() + 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (mDataValid && mCursor != null) {
            if (parentFile == null) {
                mCursor.moveToPosition(position);
                return mCursor;
            } else {
                // Position 0 is the parent row, which has no cursor row, so null is returned and
                // getFileItem maps it to parentFile.
                if (position == 0) {
                    return null;
                } else {
                    // Shifts by one past the parent row, so list position 3 reads cursor row 2.
                    mCursor.moveToPosition(position - 1);
                    return mCursor;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the cached entry if present, otherwise converts the cursor row and caches it; the
     * parent row is returned directly and is never put in the cache.
     */
    public FileInfo getFileItem(int position) {

        FileInfo sFileInfo;
        if (mFileList.containsKey(position)) {
            sFileInfo = mFileList.get(position);
        } else {
            Cursor sCursor = (Cursor) getItem(position);
            if (sCursor == null) {
                sFileInfo = parentFile;
            } else {
                sFileInfo = FileInfo.conversionsToFileInfo(sCursor);
                mFileList.put(position, sFileInfo);
            }
        }
        return sFileInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaces the cursor-based flow so binding can use the list position, which is what keeps
        // the parent-row offset consistent.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (convertView == null) {
            // A fresh row is inflated only when no recycled view is given; newView does not read
            // the cursor argument.
            convertView = newView(mContext, mCursor, parent);
        }
        bindView(convertView, mContext, position);
        return convertView;
    }

    /*
     * different to bindView(view, context, cursor), offer data position to find data
     * in cursor
     */
    public void bindView(View view, Context context, int position) {
        ViewHolder sViewHolder = (ViewHolder) view.getTag();
        FileInfo sFileInfo = getFileItem(position);
        // A null entry, such as position 0 when no parent row is set and the cursor is invalid,
        // leaves the recycled view as it was.
        if (sFileInfo != null) {
            if (sFileInfo.fileType == FileInfo.FILE) {
                bindFileView(sFileInfo, sViewHolder);
            } else {
                bindDirView(sFileInfo, sViewHolder);
            }
            // Uses the safe setter because the favorite marker may be missing from the layout.
            UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite, sFileInfo.favorite ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    private void bindDirView(FileInfo fileInfo, ViewHolder holder) {
        // Directories hide the size, date, frame and checkbox, which may have been shown when a
        // recycled view held a file row.
        holder.tvFileSize.setVisibility(View.GONE);
        holder.tvFileModifyTime.setVisibility(View.GONE);
        holder.ivFileFrame.setVisibility(View.GONE);

        holder.tvFileName.setText(fileInfo.fileName);
        holder.cbFileSelect.setVisibility(View.GONE);
        if (fileInfo.fileType == FileInfo.DIR_BACK) {
            holder.cbFileSelect.setVisibility(View.GONE);
        }

        mFileIconHelper.setIcon(fileInfo, holder.ivFileType, holder.ivFileFrame);

    }

    private void bindFileView(FileInfo fileInfo, ViewHolder holder) {
        holder.tvFileSize.setVisibility(View.VISIBLE);
        holder.tvFileModifyTime.setVisibility(View.VISIBLE);
        holder.tvFileName.setText(fileInfo.fileName);
        // The stored date is multiplied by 1000, so it is held in seconds and formatted as
        // milliseconds.
        holder.tvFileSize.setText(Common.parseFileSizeWithDecimal(fileInfo.fileSize));
        holder.tvFileModifyTime.setText(Common.formatDate(fileInfo.modifiedDate * 1000l,
                "yyyy-MM-dd HH:mm:ss"));
        mFileIconHelper.setIcon(fileInfo, holder.ivFileType, holder.ivFileFrame);
        // The checkbox is synced and shown only when mType is 6; for other types it keeps whatever
        // state the recycled view had.
        if (mType == 6) {
            holder.cbFileSelect.setChecked(isSelected(fileInfo));
            holder.cbFileSelect.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the layout's root parameters are not applied.
        View sView = mLayoutInflater.inflate(R.layout.kb_selectkanboxlist_item, null);
        ViewHolder sViewHolder = new ViewHolder();
        sViewHolder.ivFileType = (ImageView) UiUtilities.getView(sView, R.id.iv_file_type);
        sViewHolder.ivFileFrame = (ImageView) UiUtilities.getView(sView, R.id.iv_file_frame);
        sViewHolder.tvFileName = (TextView) UiUtilities.getView(sView, R.id.tv_file_name);
        sViewHolder.tvFileSize = (TextView) UiUtilities.getView(sView, R.id.tv_file_size);
        sViewHolder.tvFileModifyTime = (TextView) UiUtilities.getView(sView,
                R.id.tv_file_modifytime);
        sViewHolder.cbFileSelect = (CheckBox) UiUtilities.getView(sView, R.id.cb_file_select);
        sViewHolder.kb_favorite = (ImageView) UiUtilities.getView(sView, R.id.kb_favorite);
        sView.setTag(sViewHolder);
        return sView;
    }

}

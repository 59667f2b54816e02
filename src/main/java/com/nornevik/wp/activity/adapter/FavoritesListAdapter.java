/*
 * Binds a cursor of favorites rows to list items, turning each row into a FavoritesInfo on first
 * use and caching it by cursor position until changeCursor clears the cache. bindView fills in
 * name, size, time and icon, then replaces the size and time text according to the row's download
 * status. For the row being downloaded, it shows a percentage from the last refreshProgress call.
 * Touches in the right-hand strip of a row go through onTouch to the CallBack, using the position
 * stored on the operation icon's tag. refreshDataSetChanged merges redraw requests through a
 * Handler before notifyDataSetChanged runs.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesListAdapter extends CursorAdapter implements Handler.Callback, View.OnTouchListener {

    //UI
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private FileIconHelper mFileIconHelper;
    private static final int MSG_REFRESH = 10001;
    /**
     * Cache of converted rows keyed by cursor position; entries are only meaningful for the
     * current cursor, which is why changeCursor empties it.
     */
    private HashMap<Integer, FavoritesInfo> mFavoriteList = new HashMap<Integer, FavoritesInfo>();
    private CallBack mListener;

    /**
     * Bytes done for the task in mCurDownloadFavorites; both are written by refreshProgress and
     * read while binding a row with status 1.
     */
    private long mProgress;
    private NornevikContent.Favorites mCurDownloadFavorites;
    
    //Data
    public static class FavoritesInfo extends LoadIconFileInfo implements Parcelable {
        
        public String parentPath;
        public long fileSize;
        public int status; // 0: 无状态,1:正在下载,2:等待下载,3:暂停下载,4:取消下载
        public String nodeId;
        public int hostId;
        
        public FavoritesInfo() {
            this.type = 1;
        }
        
        /**
         * Returns null when the row cannot be read as a Favorites record. filePath is computed
         * last, so parentPath and fileName must already be copied.
         */
        public static FavoritesInfo conversionsToFavoritesInfo(Cursor c) {
            NornevikContent.Favorites sfavorites = NornevikContent.Favorites.getContent(c, NornevikContent.Favorites.class);
            if (null == sfavorites) {
                return null;
            } 
            FavoritesInfo sFavoritesInfo = new FavoritesInfo();
            sFavoritesInfo.dbId = sfavorites.mId;
            sFavoritesInfo.gcid = sfavorites.gcid;
            sFavoritesInfo.parentPath = sfavorites.parentPath;
            sFavoritesInfo.fileName = sfavorites.fileName;
            sFavoritesInfo.modifiedDate = sfavorites.dateTime;
            sFavoritesInfo.fileSize = sfavorites.fileSize;
            sFavoritesInfo.status = sfavorites.status;
            sFavoritesInfo.nodeId = sfavorites.nodeId;
            sFavoritesInfo.hostId = sfavorites.hostId;
            sFavoritesInfo.filePath = AndroidUtils.makePath(sFavoritesInfo.parentPath, sFavoritesInfo.fileName);
            return sFavoritesInfo;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a field added to one method
         * must be added at the same place in the other, or every later field is misread.
         */
        private FavoritesInfo(Parcel in) {
            dbId = in.readLong();
            gcid = in.readString();
            parentPath = in.readString();
            fileName = in.readString();
            modifiedDate = in.readLong();
            fileSize = in.readLong();
            status = in.readInt();
            nodeId = in.readString();
            hostId = in.readInt();
            filePath = in.readString();
        }

        /**
         * No file descriptors are written, so 0 is reported.
         */
        @Override
        public int describeContents() {
            
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(dbId);
            dest.writeString(gcid);
            dest.writeString(parentPath);
            dest.writeString(fileName);
            dest.writeLong(modifiedDate);
            dest.writeLong(fileSize);
            dest.writeInt(status);
            dest.writeString(nodeId);
            dest.writeInt(hostId);
            dest.writeString(filePath);
        }
        
        /**
         * Parcelable needs this static CREATOR to rebuild objects and arrays from a Parcel.
         */
        public static final Parcelable.Creator<FavoritesInfo> CREATOR = new Parcelable.Creator<FavoritesInfo>() {
            
            @Override
            public FavoritesInfo createFromParcel(Parcel source) {
                
                return new FavoritesInfo(source);
            }
            
            @Override
            public FavoritesInfo[] newArray(int size) {
                return new FavoritesInfo[size];
            }
        };
    }
    
    public FavoritesListAdapter(Context context, CallBack listener) {
        // Starts with no cursor and no auto-requery; rows arrive only through changeCursor.
        super(context, null, false);
        
        mContext = context;
        mListener = listener;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFileIconHelper = FileIconHelper.getInstance();
    }
    /**
     * Only changes which label a status-3 row shows.
     */
    private boolean mFavoritesDownlaods = false;
    public void setFavoritesDownloads(boolean favoritesDownlaods) {
        mFavoritesDownlaods = favoritesDownlaods;
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        
    }

    public void onSaveInstanceState(Bundle outState) {
        
    }
    
    /**
     * Only stores the values and does not redraw; the new percentage appears when rows are next
     * bound, for example after refreshDataSetChanged.
     */
    public synchronized void refreshProgress(NornevikContent.Favorites sFavoritesTaskInfo, long progress) {
        mProgress = progress;
        mCurDownloadFavorites = sFavoritesTaskInfo;
    }

    /**
     * Walks every cursor position, reusing cached entries and converting and caching the rest.
     * Rows that fail conversion are skipped, so the list can be shorter than the cursor count.
     */
    public ArrayList<FavoritesInfo> getAllItems() {
        ArrayList<FavoritesInfo> allFiles = new ArrayList<FavoritesInfo>();
        for (int i = 0; i < mCursor.getCount(); i++) {
            if (mFavoriteList.containsKey(i)) {
                allFiles.add(mFavoriteList.get(i));
            } else {
                FavoritesInfo sfinfo = getFavoriteItem(i);
                if (null != sfinfo) {
                    allFiles.add(sfinfo);
                }
            }
        }
        return allFiles;
    }
    
    /**
     * The cache must be cleared before the swap, because its positions would otherwise point at
     * rows of the old cursor.
     */
    public void changeCursor(Cursor cursor) {
        mFavoriteList.clear();
        super.changeCursor(cursor);
    }
    
    /**
     * Reports zero while no valid cursor is held, so the list shows nothing instead of reading a
     * closed or missing cursor.
     */
    public int getCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Returns the adapter's single shared cursor moved to the position, so the caller must read it
     * before anything moves it again.
     */
    public Object getItem(int position) {
        if (mDataValid && mCursor != null) {
            mCursor.moveToPosition(position);
            return mCursor;
        } else {
            return null;
        }
    }
    
    /**
     * On a cache miss, converts the cursor row. A null result is not cached, so that position is
     * tried again on the next call.
     */
    public FavoritesInfo getFavoriteItem(int position) {
        if (mFavoriteList.containsKey(position)) {
            return mFavoriteList.get(position);
        }else {
            Cursor sCursor = (Cursor) getItem(position);
            FavoritesInfo sFavoriteInfo = FavoritesInfo.conversionsToFavoritesInfo(sCursor);
            if (null != sFavoriteInfo) {
                mFavoriteList.put(position, sFavoriteInfo);
            }
            return sFavoriteInfo;
        }
    }

    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to the row being bound, so its position is
        // the list position.
        int position = cursor.getPosition();

        ViewHolder sViewHolder = (ViewHolder) view.getTag();
        FavoritesInfo sFavoriteInfo = getFavoriteItem(position);
        if (null != sFavoriteInfo) {
            bindFileView(sFavoriteInfo, sViewHolder);
            // onTouch reads this tag on ACTION_UP to know which row was tapped.
            sViewHolder.ivFileOperation.setTag(position);
        }
    }
    
    private void bindFileView(FavoritesInfo favoriteInfo, ViewHolder holder) {
        holder.tvFileName.setText(favoriteInfo.fileName);
        holder.tvFileSize.setText(Common.parseFileSizeWithDecimal(favoriteInfo.fileSize));
        // modifiedDate is treated as seconds and scaled to milliseconds for formatting.
        holder.tvFileModifyTime.setText(Common.formatDate(favoriteInfo.modifiedDate * 1000, "yyyy-MM-dd HH:mm:ss"));
        mFileIconHelper.setIcon(favoriteInfo, holder.ivFileType, holder.ivFileFrame);
        int status = favoriteInfo.status;
        // The status overrides the default texts set above. Recycled views keep earlier text and
        // visibility, so each case sets both.
        switch (status) {
          case 1:
              holder.tvFileModifyTime.setText(R.string.status_favorites_download_ongoing);
              long totalSize = favoriteInfo.fileSize;
              long progress = mProgress;
              // Progress belongs only to the task whose id matches this row; any other downloading
              // row shows no percentage.
              if (mCurDownloadFavorites == null || mCurDownloadFavorites.mId != favoriteInfo.dbId) {
                  progress = 0;
              }
              // Zero progress or unknown size leaves the text blank, which also keeps a zero size
              // from reaching the division below.
              if (progress == 0 || totalSize == 0) {
                  holder.tvFileSize.setText("");
              } else {
                  // Integer percentage, truncated: progress 250 of totalSize 1000 gives
                  // 250*100/1000 = 25, shown as "25%".
                  holder.tvFileSize.setText(progress*100/totalSize+"%");
              }
              holder.tvFileSize.setVisibility(View.VISIBLE);
              break;
          case 2:
              holder.tvFileModifyTime.setText(R.string.status_favorites_download_wait);
              holder.tvFileSize.setVisibility(View.GONE);
              break;
          case 3:
              holder.tvFileModifyTime.setText(mFavoritesDownlaods?R.string.status_favorites_download_wait:R.string.status_favorites_download_change);
              holder.tvFileSize.setVisibility(View.GONE);
              break;
          case 4:
              holder.tvFileModifyTime.setText(R.string.status_favorites_download_cancel);
              holder.tvFileSize.setVisibility(View.GONE);
              break;
    
          // Restores size, time and visibility in full, since a recycled view may have had them
          // changed or hidden by a status case.
          default:
              holder.tvFileSize.setText(Common.parseFileSizeWithDecimal(favoriteInfo.fileSize));
              holder.tvFileModifyTime.setText(Common.formatDate(favoriteInfo.modifiedDate * 1000, "yyyy-MM-dd HH:mm:ss"));
              holder.tvFileSize.setVisibility(View.VISIBLE);
              break;
        }    
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View sView = mLayoutInflater.inflate(R.layout.kb_favoriteslist_item,null);
        
        ViewHolder sViewHolder = new ViewHolder();
        sViewHolder.ivFileType = (ImageView)UiUtilities.getView(sView, R.id.iv_file_type);
        sViewHolder.ivFileFrame = (ImageView)UiUtilities.getView(sView, R.id.iv_file_frame);
        sViewHolder.tvFileName = (TextView)UiUtilities.getView(sView, R.id.tv_file_name);
        sViewHolder.tvFileSize = (TextView)UiUtilities.getView(sView, R.id.tv_file_size);
        sViewHolder.tvFileModifyTime = (TextView)UiUtilities.getView(sView, R.id.tv_file_modifytime);
        sViewHolder.ivFileOperation = (ImageView)UiUtilities.getView(sView, R.id.iv_file_option);
        // Every row shares this adapter as its touch listener, so mDownEvent is one flag for all
        // rows.
        sView.setOnTouchListener(this);
        sView.setTag(sViewHolder);
        return sView;
    }

    static class ViewHolder {
        ImageView ivFileType;
        ImageView ivFileFrame;
        ImageView ivFileTypeFrame;
        TextView tvFileName;
        TextView tvFileSize;
        TextView tvFileModifyTime;
        ImageView ivFileOperation;
    }


    
    /**
     * Set when a press starts inside the right-hand strip; ACTION_UP triggers the callback only
     * while it is set.
     */
    private boolean mDownEvent;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Touch x is relative to the row, so it can be compared with the row width.
        int scrollerX = (int)event.getX();
        // touches in the rightmost 60dp act as a click on the operation icon
        int starLeft = v.getWidth() - Common.dip2px(mContext, 60);
        // Returning true on a press inside the strip claims the gesture so the matching ACTION_UP
        // reaches this listener. For example, a 1080px row at density 3 gives 1080 - 180 = 900, so
        // a press at x=950 qualifies.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollerX > starLeft) {
                    mDownEvent = true;
                    if(scrollerX > starLeft) result = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownEvent = false;
                break;
            case MotionEvent.ACTION_UP:
                if (mDownEvent&&scrollerX > starLeft) {
                    ViewHolder sViewHolder = (ViewHolder)v.getTag();
                    // Position comes from the tag set in bindView for this recycled view.
                    int position = (Integer)sViewHolder.ivFileOperation.getTag();
                    mListener.onViewClick(sViewHolder.ivFileOperation, position);
                    result = true;
                }
                break;
        }
        // Redraws only when the event was consumed here.
        if(result) {
            v.invalidate();
        }
        return result;
    }
    
    
    /**
     * Removing any pending message first means several calls made before the handler runs produce
     * a single notifyDataSetChanged.
     */
    public void refreshDataSetChanged() {
        mHandler.removeMessages(MSG_REFRESH);
        mHandler.sendEmptyMessage(MSG_REFRESH);
    }
    
    /**
     * Created in a field initializer, so it posts to the Looper of the thread that constructs the
     * adapter.
     */
    Handler mHandler = new Handler(this);

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH:
                notifyDataSetChanged();
                break;

            default:
                break;
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    /**
     * Receives the operation icon view and the list position of the tapped row.
     */
    public interface CallBack {
        public void onViewClick(View view, int position);
    }
}

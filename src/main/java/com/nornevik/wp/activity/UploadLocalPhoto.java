/*
 * Shows the device's pictures in a grid of checkable thumbnails and hands the checked file paths,
 * plus a chosen server folder, to an upload controller. A background LoadGridTask queries picture
 * files, and PhotoGridCursorAdapter binds the resulting cursor. The adapter tracks selection
 * either as a set of chosen database ids or, in select-all mode, as a set of excluded ids. The
 * selected count drives the title text and whether the upload button is enabled. The server folder
 * is stored in activity preferences under a per-user key and replaced by the folder picker's
 * result. Loads are started from onCreate, onResume and storage mount broadcasts, and onStop
 * cancels them; once an upload completes, the activity finishes and opens the upload task screen.
 */
package com.nornevik.wp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileCategoryHelper;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.CursorLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Grid taps toggle selection, button clicks are routed through onClick, and both confirm dialog
 * callbacks here do nothing.
 */
public class UploadLocalPhoto extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener, ConfirmDialog.Callback, View.OnClickListener {
	private final static String TAG = UploadLocalPhoto.class.getSimpleName();
	/**
	 * Suffix appended to mUserDir to form the preferences key, so each user directory keeps its
	 * own upload folder; for example, a user dir of "u1" gives the key "u1path_photo".
	 */
	private static final String PATH_PHOTO = "path_photo";
	private final static int NUM_COLUMN_PORT = 3;
	private final static int NUM_COLUMN_LAND = 4;
	private final static int REQUEST_CODE_SELECTION_DIR = 1;
	private final static String BUNDLE_LIST_STATE = "com.nornevik.wp.activity.UploadLocalphoto.gridState";
	private String mUserDir;
	/**
	 * Server folder for the upload; onCreate replaces it with the stored value through
	 * showSelectionUploadDir, so this initial value only holds before that call.
	 */
	private String mUploadPath = Const.ROOT_DIR;
	private TextView mUploadDir;
	/**
	 * True once the grid has replaced the progress bar; setGridShown uses it to skip repeated
	 * transitions, and onResume uses it to tell whether a load ever finished.
	 */
	private boolean mGridShown;
	private View mEmpty_view;
	private ImageView mEmpty_icon;
	private ProgressBar mProgressContainer;
	private Button mButSelect;
	private TextView mtv_title;
	private GridView mGridView;
	private PhotoGridCursorAdapter mPhotoGridCursorAdapter;
	/**
	 * Non-null only while a load is pending; onPostExecute and onStop reset it to null, and
	 * onRefreshFileList starts a new task only when it is null.
	 */
	private LoadGridTask mLoadGridTask;
	/**
	 * Scroll state captured in onPause or read from the saved bundle, applied once after the next
	 * load finishes and then dropped.
	 */
	private Parcelable mSavedGridState;
	private FileCategoryHelper mFileCagetoryHelper;
	private ActionMode mSelectionMode;
	private UploadSelectedModeCallback mSelectionModeCallback;
	private UploadControllerCallback mUploadControllerCallback;
	private UploadController mUploadController;
	private AndroidUtils.SortMethod mSortMethod = AndroidUtils.SortMethod.date;
	/**
	 * Pixel width of one square cell; it must be computed before the adapter is built, because the
	 * adapter's constructor sizes its layout params from it.
	 */
	private int mGridItemWidth;
	/**
	 * Set before the folder picker opens, so that onResume redraws the grid cells once on return.
	 */
	private boolean needRefresh = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			Log.info(TAG, "received broadcast:" + intent.toString());
			// Refresh the grid when storage mounts/unmounts.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				// Queues updateUI on the UI thread, because it changes views and may start a load.
				runOnUiThread(new Runnable() {
					public void run() {
						updateUI();
					}
				});
			}
		}
	};

	/**
	 * NEW_TASK lets a non-activity context start this screen; CLEAR_TOP closes any activities that
	 * sit above an existing instance in the task.
	 */
	public static void actionUploadLocalPhoto(final Context context) {
		Intent intent = new Intent(context, UploadLocalPhoto.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_uploadlocalphoto);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.kb_uploadlocalphoto_title);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file-scheme data URI, so without this scheme the filter
		// would not match them.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
		mUploadControllerCallback = new UploadControllerCallback();
		mUserDir = mUserInfoPre.getUserInfo().getUserDir();
		mEmpty_view = UiUtilities.getView(this, R.id.empty_view);
		mEmpty_icon = (ImageView) UiUtilities.getView(this, R.id.empty_icon);
		mProgressContainer = (ProgressBar) UiUtilities.getView(this, R.id.kb_progress);
		mtv_title = (TextView) UiUtilities.getView(this, R.id.tv_title);
		mButSelect = (Button) UiUtilities.getView(this, R.id.btn_select);
		mButSelect.setOnClickListener(this);
		UiUtilities.getView(this, R.id.but_cancel).setOnClickListener(this);
		UiUtilities.getView(this, R.id.but_upload).setOnClickListener(this);
		UiUtilities.getView(this, R.id.selection_folder).setOnClickListener(this);
		// Upload stays disabled until the selected count rises above zero.
		UiUtilities.setEnable(this, R.id.but_upload, false);
		mUploadDir = (TextView) UiUtilities.getView(this, R.id.selection_folder_result);
		mFileCagetoryHelper = new FileCategoryHelper(this);
		mGridView = (GridView) UiUtilities.getView(this, R.id.photo_local_grid);
		mGridView.setEmptyView(mEmpty_view);
		mGridView.setOnItemClickListener(this);
		// A true result is treated as portrait, which gives 3 columns instead of 4.
		boolean isPort = getScreenOrientation();
		int newWidth = getWindowManager().getDefaultDisplay().getWidth() - mGridView.getListPaddingLeft()
				- mGridView.getListPaddingRight();
		// Example: a 720 px wide display with no padding gives 720 / 3 = 240 px cells in portrait;
		// a 1280 px width in landscape gives 1280 / 4 = 320 px.
		mGridItemWidth = isPort ? newWidth / NUM_COLUMN_PORT : newWidth / NUM_COLUMN_LAND;
		mGridView.setNumColumns(isPort ? NUM_COLUMN_PORT : NUM_COLUMN_LAND);
		mGridView.setColumnWidth(mGridItemWidth);
		// Starts with no cursor; LoadGridTask supplies one through changeCursor when the query
		// finishes.
		mPhotoGridCursorAdapter = new PhotoGridCursorAdapter(this, null);
		mGridView.setAdapter(mPhotoGridCursorAdapter);
		// Selection ids and scroll state are restored before the first load starts, so the load's
		// result is shown with the checks and position already in place.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
		showSelectionUploadDir();
		updateUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After returning from the folder picker, existing cells are rebound without querying
		// again.
		if (needRefresh) {
			needRefresh = false;
			mPhotoGridCursorAdapter.notifyDataSetChanged();
		}
		// A load stopped in onStop before it finished is started again.
		if (mLoadGridTask == null && !mGridShown) {
			updateUI();
		}
	}

	/**
	 * Switches the button label between select-all and unselect-all for the given mode, then
	 * recomputes the title and upload button; every selection change passes through here.
	 */
	private void refreshButSelect(boolean isSelect) {
		if (mButSelect != null) {
			mButSelect.setText(isSelect ? R.string.btn_unselect_all : R.string.btn_select_all);
		}
		updateSelectionModeView();
	}

	/**
	 * Hides the empty view, shows the progress bar and starts a query; while a load is pending
	 * this does nothing, so repeated broadcasts do not stack tasks.
	 */
	protected void onRefreshFileList() {
		if (mLoadGridTask == null) {
			mEmpty_view.setVisibility(View.GONE);
			setGridShown(false, true);
			mLoadGridTask = new LoadGridTask();
			mLoadGridTask.execute();
		}
	}

	private void onRefreshPhotoGrid() {
		if (mLoadGridTask == null) {
			mLoadGridTask = new LoadGridTask();
		}
		if (mLoadGridTask.getStatus() != AsyncTask.Status.RUNNING) {
			mLoadGridTask.execute();
		}
	}

	/**
	 * Checks storage readiness on each call; if the card is not ready, no load runs, the spinner
	 * is hidden and the empty icon switches to the storage-unavailable image.
	 */
	private void updateUI() {
		boolean sdcardReady = AndroidUtils.isSDCardReady();
		mGridView.setVisibility(sdcardReady ? View.VISIBLE : View.GONE);
		if (sdcardReady) {
			mEmpty_icon.setImageResource(R.drawable.kb_ic_folder_empty_icon);
			onRefreshFileList();
		} else {
			mProgressContainer.setVisibility(View.GONE);
			mEmpty_icon.setImageResource(R.drawable.kb_ic_sd_not_available);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captured here so that a load cancelled in onStop and restarted in onResume can return
		// the grid to the same scroll position.
		mSavedGridState = mGridView.onSaveInstanceState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nulling the task lets onResume start the load again, because mGridShown is still false
		// when a load did not finish.
		if (mLoadGridTask != null) {
			AndroidUtils.cancelTaskInterrupt(mLoadGridTask);
			mLoadGridTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the selection and detaches the cursor, which closes it and resets mItemCount to
		// 0.
		if (mPhotoGridCursorAdapter != null) {
			mPhotoGridCursorAdapter.clearSelection();
			mPhotoGridCursorAdapter.changeCursor(null);
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Swaps the progress bar and the grid, fading them when animate is true and clearing any
	 * running animation otherwise; a call that asks for the current state returns early.
	 */
	private void setGridShown(boolean shown, boolean animate) {
		if (mProgressContainer == null) {
			throw new IllegalStateException("Can't be used with a custom content view");
		}
		if (mGridShown == shown) {
			return;
		}
		mGridShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				mGridView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
				mGridView.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				mGridView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mGridView.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select:
			// Toggles select-all mode on and off.
			if (mPhotoGridCursorAdapter != null) {
				mPhotoGridCursorAdapter.setSelectedAll();
			}
			break;
		case R.id.selection_folder:
			selectionDir();
			break;
		case R.id.but_upload:
			// Logs a UI statistics event before the upload starts.
			NornevikUIAction.insertUIaction(1058);
			addUpload();
			break;
		case R.id.but_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker leaves the previous folder unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECTION_DIR:
				if (data != null && data.hasExtra("path")) {
					mUploadPath = data.getStringExtra("path");
					// The path is saved first, because showSelectionUploadDir reads the folder
					// back from preferences and overwrites mUploadPath with it.
					saveDefaultUploadPath(mUploadPath);
					showSelectionUploadDir();
				}
				break;
			default:
				break;
			}
		}
	}

	private void showSelectionUploadDir() {
		mUploadPath = getDefaultUploadPath();
		// The root folder is shown as the default-folder label; any other folder is shown as its
		// raw path.
		mUploadDir.setText(mUploadPath.equals(Const.ROOT_DIR) ? getString(R.string.kb_view_default_folder) : mUploadPath);
	}

	protected void selectionDir() {
		needRefresh = true;
		Intent intent = SelectNornevikDir.actionSelectUpDir(this, getDefaultUploadPath(), 5);
		startActivityForResult(intent, REQUEST_CODE_SELECTION_DIR);
	}

	/**
	 * Looks up the per-user key; when no folder has been saved yet, a fixed built-in folder path
	 * is returned, so the result is never null.
	 */
	private String getDefaultUploadPath() {
		SharedPreferences sPreferences = getPreferences(MODE_PRIVATE);
		String sPath = sPreferences.getString(mUserDir + PATH_PHOTO, null);
		if (sPath == null) {
			sPath = "/\u624b\u673a\u5907\u4efd/\u56fe\u7247";
		}
		return sPath;
	}

	private void saveDefaultUploadPath(String path) {
		// A null path is ignored, which leaves the stored folder as it was.
		if (path != null) {
			SharedPreferences.Editor sEditor = getPreferences(MODE_PRIVATE).edit();
			sEditor.putString(mUserDir + PATH_PHOTO, path);
			sEditor.commit();
		}
	}

	static class FileInfo extends LoadIconFileInfo {
	}

	/**
	 * Binds cursor rows to square thumbnail cells, reading column 0 as the id, column 1 as the
	 * path and column 2 as the size. It caches FileInfo objects by position and holds the
	 * selection state.
	 */
	class PhotoGridCursorAdapter extends CursorAdapter {
		private FileIconHelper mFileIconHelper;
		/**
		 * Position-to-FileInfo cache; it is cleared on every cursor change because positions only
		 * refer to the cursor they came from.
		 */
		private HashMap<Integer, FileInfo> mFileNameList = new HashMap<Integer, FileInfo>();
		/**
		 * Row count of the current cursor; getSelectedCount needs it in select-all mode.
		 */
		private int mItemCount;
		private static final String STATE_CHECKED_ITEMS = "checkedItems";
		private static final String STATE_SELECTION_ALL = "selectionall";
		/**
		 * Database ids whose meaning depends on mSelectionAll: chosen rows when it is off,
		 * excluded rows when it is on.
		 */
		private HashSet<Long> mSelectionItems = new HashSet<Long>();
		private boolean mSelectionAll = false;
		private LayoutInflater mFactory;
		private Context mContext;
		private final static int IMAGE_PADDING_DIP = 2;
		private RelativeLayout.LayoutParams frameParams;
		private RelativeLayout.LayoutParams photoParams;
		private android.widget.AbsListView.LayoutParams contentParams;

		public PhotoGridCursorAdapter(Context context, Cursor c) {
			// Passing false turns auto-requery off.
			super(context, c, false);
			mFactory = LayoutInflater.from(context);
			mFileIconHelper = FileIconHelper.getInstance();
			mContext = context;
			// Example: for a 240 px cell, if 2 dip converts to 4 px, the image is 240 - 8 = 232 px
			// square and centred in the cell.
			int imgIconWidth = mGridItemWidth - Common.dip2px(mContext, IMAGE_PADDING_DIP) * 2;
			frameParams = new RelativeLayout.LayoutParams(mGridItemWidth, mGridItemWidth);
			frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			photoParams = new RelativeLayout.LayoutParams(imgIconWidth, imgIconWidth);
			photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentParams = new android.widget.AbsListView.LayoutParams(mGridItemWidth, mGridItemWidth);
		}

		public void onSaveInstanceState(Bundle outState) {
			// In select-all mode the saved array holds the excluded ids, so the mode flag must be
			// saved with it.
			outState.putLongArray(STATE_CHECKED_ITEMS, AndroidUtils.toPrimitiveLongArray(getSelectedSet()));
			outState.putBoolean(STATE_SELECTION_ALL, mSelectionAll);
		}

		/**
		 * Expects a bundle written by onSaveInstanceState; the saved ids replace the current set,
		 * and upload is enabled only if the restored count is above zero.
		 */
		public void loadState(Bundle savedInstanceState) {
			Set<Long> checkedset = getSelectedSet();
			checkedset.clear();
			for (long itemId : savedInstanceState.getLongArray(STATE_CHECKED_ITEMS))
				checkedset.add(itemId);
			mSelectionAll = savedInstanceState.getBoolean(STATE_SELECTION_ALL);
			if (this.getSelectedCount() > 0) {
				UiUtilities.setEnable(UploadLocalPhoto.this, R.id.but_upload, true);
			}
			notifyDataSetChanged();
		}

		private Set<Long> getSelectedSet() {
			return mSelectionItems;
		}

		/**
		 * Each press empties the set and flips the mode, so afterwards either every row is checked
		 * or none is.
		 */
		public void setSelectedAll() {
			mSelectionItems.clear();
			mSelectionAll = !mSelectionAll;
			refreshButSelect(mSelectionAll);
			notifyDataSetChanged();
		}

		public void clearSelection() {
			mSelectionItems.clear();
			mSelectionAll = false;
			refreshButSelect(mSelectionAll);
			notifyDataSetChanged();
		}

		/**
		 * Adds or removes the row's id; in select-all mode the same toggle unchecks a row.
		 * Example: with 10 rows in select-all mode, tapping the row with id 7 gives the set {7}
		 * and a count of 9.
		 */
		public void addSelectionItem(int pos) {
			FileInfo sFileInfo = getFileItem(pos);
			if (sFileInfo != null) {
				if (mSelectionItems.contains(sFileInfo.dbId)) {
					mSelectionItems.remove(sFileInfo.dbId);
				} else {
					mSelectionItems.add(sFileInfo.dbId);
				}
				refreshButSelect(mSelectionAll);
				notifyDataSetChanged();
			}
		}

		// In select-all mode the set holds the items the user deselected.
		private boolean checkSelection(long pos) {
			// Example: with the mode off and the set {4}, id 4 is checked and id 5 is not; with
			// the mode on, the result is the reverse.
			boolean sflag = false;
			if (mSelectionAll) {
				sflag = mSelectionItems.contains(pos) ? false : true;
			} else {
				sflag = mSelectionItems.contains(pos) ? true : false;
			}
			return sflag;
		}

		/**
		 * Example: with select-all on, 12 rows and 2 excluded ids, the count is 12 - 2 = 10.
		 */
		public int getSelectedCount() {
			int sflag = 0;
			if (mSelectionAll) {
				sflag = mItemCount - mSelectionItems.size();
			} else {
				sflag = mSelectionItems.size();
			}
			return sflag;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each cell is a square of mGridItemWidth, and the image is the smaller inner square
			// set up in the constructor.
			View sView = mFactory.inflate(R.layout.kb_uploadlocalphoto_item, parent, false);
			ImageView ivPhoto = (ImageView) UiUtilities.getView(sView, R.id.photo_image);
			ivPhoto.setLayoutParams(photoParams);
			sView.setLayoutParams(contentParams);
			return sView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds a fresh FileInfo from the cursor's current row; the checkbox state is
			// recomputed on every bind, because cells are reused.
			FileInfo fileInfo = getFileInfo(cursor);
			if (fileInfo != null) {
				ImageView ivPhoto = (ImageView) UiUtilities.getView(view, R.id.photo_image);
				CheckBox cbSelect = (CheckBox) UiUtilities.getView(view, R.id.photo_cb_select);
				if (checkSelection(fileInfo.dbId)) {
					cbSelect.setChecked(true);
				} else {
					cbSelect.setChecked(false);
				}
				mFileIconHelper.setIcon(fileInfo, ivPhoto, null);
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			mFileNameList.clear();
			mItemCount = cursor == null ? 0 : cursor.getCount();
			refreshButSelect(mSelectionAll);
			super.changeCursor(cursor);
		}

		/**
		 * Returns the cached entry, or moves the cursor to pos through getItem, builds the entry
		 * and caches it; returns null when no row is available.
		 */
		public FileInfo getFileItem(int pos) {
			FileInfo info = null;
			Integer position = Integer.valueOf(pos);
			if (mFileNameList.containsKey(position)) {
				info = mFileNameList.get(position);
			} else {
				Cursor cursor = (Cursor) getItem(pos);
				if (cursor != null && cursor.getCount() != 0) {
					FileInfo fileInfo = getFileInfo(cursor);
					if (fileInfo != null) {
						mFileNameList.put(position, fileInfo);
						info = fileInfo;
					}
				}
			}
			return info;
		}

		/**
		 * Reads the cursor's current row, so the caller must have positioned the cursor first; the
		 * name is derived from the path.
		 */
		public FileInfo getFileInfo(Cursor cursor) {
			FileInfo fileInfo = new FileInfo();
			fileInfo.dbId = cursor.getLong(0);
			fileInfo.filePath = cursor.getString(1);
			fileInfo.fileName = AndroidUtils.getNameFromFilepath(fileInfo.filePath);
			fileInfo.fileSize = cursor.getLong(2);
			return fileInfo;
		}

		/**
		 * Select-all walks the whole cursor and skips excluded ids. Otherwise the selected rows are
		 * cached by position first, and the position cache is scanned for selected ids.
		 */
		public ArrayList<FileInfo> getSelectedFileInfo() {
			ArrayList<FileInfo> sInfo = new ArrayList<FileInfo>();
			if (mSelectionAll) {
				Cursor sCursor = getCursor();
				if (sCursor != null && sCursor.moveToFirst()) {
					do {
						Integer position = sCursor.getPosition();
						long dbId = mCursor.getLong(0);
						if (!mSelectionItems.contains(dbId)) {
							FileInfo sFileInfo = getFileItem(position);
							if (sFileInfo != null) {
								sInfo.add(sFileInfo);
							}
						}
					} while (sCursor.moveToNext());
				}
			} else {
				Cursor sCursor = getCursor();
				if (sCursor != null && sCursor.moveToFirst()) {
					do {
						// Fills the position cache for the selected rows, so the scan below can
						// find them.
						if (mSelectionItems.contains(sCursor.getLong(0))) {
							getFileItem(sCursor.getPosition());
						}
					} while (sCursor.moveToNext());
				}
				// Results follow HashMap iteration order, which is not guaranteed to match grid
				// order.
				Iterator<Integer> sIterator = mFileNameList.keySet().iterator();
				while (sIterator.hasNext()) {
					FileInfo sFileInfo = mFileNameList.get(sIterator.next());
					Log.info(TAG, "sFileInfo==" + (sFileInfo == null) + " dd=" + mFileNameList.size());
					if (mSelectionItems.contains(sFileInfo.dbId)) {
						sInfo.add(sFileInfo);
					}
				}
			}
			return sInfo;
		}
	}

	/**
	 * Queries picture files in the background, sorted by mSortMethod (date by default), and hands
	 * the cursor to the adapter on the UI thread.
	 */
	class LoadGridTask extends CursorLoadTask<String, Void> {
		/**
		 * Set by onCancelled and reset when doInBackground starts.
		 */
		boolean sCancel;

		@Override
		protected Cursor doInBackground(String... params) {
			sCancel = false;
			return mFileCagetoryHelper.query(FileCategoryHelper.FileCategory.Picture, mSortMethod);
		}

		@Override
		protected void onCancelled() {
			sCancel = true;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// Cleared first, so a later refresh can start a new task whatever the outcome.
			mLoadGridTask = null;
			if (sCancel) {
				// A cancelled result is closed here, because no adapter takes ownership of it.
				if (result != null) {
					result.close();
				}
			} else {
				mPhotoGridCursorAdapter.changeCursor(result);
				// Fades in only while the activity is resumed; otherwise the grid is switched in
				// instantly.
				if (checkResumed()) {
					setGridShown(true, true);
				} else {
					setGridShown(true, false);
				}
				// Scroll state is applied after the data is bound, so the saved positions exist.
				if (mSavedGridState != null) {
					mGridView.onRestoreInstanceState(mSavedGridState);
				}
				mSavedGridState = null;
			}
		}
	}

	/**
	 * While the action mode is open, its title shows the selected count, and closing it with
	 * mClosedByUser true clears the selection.
	 */
	class UploadSelectedModeCallback implements ActionMode.Callback {
		boolean mClosedByUser = true;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mSelectionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int count = mPhotoGridCursorAdapter.getSelectedCount();
			mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_image), count));
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulling the mode before onDeselectAll stops that call from finishing the mode a
			// second time.
			mSelectionMode = null;
			if (mClosedByUser) {
				onDeselectAll();
			}
		}
	}

	private void finishSelectionMode() {
		if (isInSelectionMode()) {
			mSelectionMode.finish();
		}
	}

	private boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	/**
	 * Clearing comes first, and finishing the mode afterwards triggers onDestroyActionMode, which
	 * finds no mode left to finish.
	 */
	private void onDeselectAll() {
		mPhotoGridCursorAdapter.clearSelection();
		if (isInSelectionMode()) {
			finishSelectionMode();
		}
	}

	/**
	 * Nothing happens when the selection is empty; otherwise the button is disabled against a
	 * second press, and the controller is given the callback whose onUploadControllerLoadData
	 * supplies the paths.
	 */
	protected void addUpload() {
		if (mPhotoGridCursorAdapter.getSelectedCount() > 0) {
			showProgressDialog(R.string.progress_upload_prepare);
			mUploadController = new UploadController(mUploadControllerCallback);
			UiUtilities.setEnable(this, R.id.but_upload, false);
			mUploadController.loadData();
		}
	}

	@Override
	public void onProgressDialogCancel() {
		super.onProgressDialogCancel();
		if (mUploadController != null) {
			mUploadController.cancel();
			mUploadController = null;
			finishSelectionMode();
			updateSelectionModeView();
		}
	}

	class UploadControllerCallback implements UploadController.UploadCallback {
		/**
		 * Packs the selected file paths, in getSelectedFileInfo order, together with the current
		 * server folder.
		 */
		public UploadController.UploadInfo onUploadControllerLoadData() {
			UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
			ArrayList<FileInfo> sInfo = mPhotoGridCursorAdapter.getSelectedFileInfo();
			if (sInfo != null) {
				int scount = sInfo.size();
				String[] sPath = new String[scount];
				for (int i = 0; i < scount; i++) {
					sPath[i] = sInfo.get(i).filePath;
				}
				sUploadInfo.mUploadFilePath = sPath;
			}
			sUploadInfo.mServerPath = mUploadPath;
			return sUploadInfo;
		}

		public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {
		}

		/**
		 * Closes the progress dialog and this screen, then opens the upload task screen.
		 */
		public void onUploadControllerDone(UploadController.UploadResultInfo result) {
			dismissProgressDialog();
			finishSelectionMode();
			finish();
			UploadTask.actionUploadTask(UploadLocalPhoto.this);
			mUploadController = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		mPhotoGridCursorAdapter.addSelectionItem(position);
	}

	/**
	 * Zero selected restores the plain title and disables upload; any other count shows that count
	 * in the title and enables upload.
	 */
	private void updateSelectionModeView() {
		int sSelectionCount = mPhotoGridCursorAdapter.getSelectedCount();
		if (sSelectionCount == 0) {
			UiUtilities.setEnable(UploadLocalPhoto.this, R.id.but_upload, false);
			if (mtv_title != null) {
				mtv_title.setText(R.string.kb_uploadlocalfile_title);
			}
		} else {
			UiUtilities.setEnable(UploadLocalPhoto.this, R.id.but_upload, true);
			if (mtv_title != null) {
				mtv_title.setText(String.format(getString(R.string.kb_selection_image), sSelectionCount));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the adapter's selection and the last captured scroll state; onRestoreInstanceState
		// reads both back.
		mPhotoGridCursorAdapter.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_LIST_STATE, mSavedGridState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mPhotoGridCursorAdapter.loadState(savedInstanceState);
		mSavedGridState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
	}

	@Override
	public void onConfirmDialogOk(String action) {
	}

	@Override
	public void onConfirmDialogCancel(String action) {
	}
}

/*
 * Lets the user browse folders on the SD card, tick files and hand the chosen paths to an
 * UploadController together with a server folder that is stored per user in preferences. updateUI
 * checks the card and calls onRefreshFileList, which updates a stack of scroll positions and
 * starts a LoadListTask. The task lists and sorts one folder off the main thread and gives the
 * rows to FileListAdapter, which fills the shared mList and keeps the selection as a set of paths.
 * Tapping a folder or pressing Back changes mCurrentDir and reloads; tapping a file toggles its
 * selection. The Upload button creates the controller, whose callback supplies the paths and, on
 * completion, closes this screen and calls UploadTask.actionUploadTask.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.FileSortHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.NornevikUIAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Both ConfirmDialog.Callback methods are empty here; item clicks on the file list come to
 * onItemClick.
 */
public class UploadLocalOtherFile extends ActivityFragmentLoginBase implements
		AdapterView.OnItemClickListener, ConfirmDialog.Callback {
	private static final String TAG = UploadLocalOtherFile.class
			.getSimpleName();

	/**
	 * Root of browsing: each fresh screen starts here, and Back moves up a level only while
	 * mCurrentDir differs from this string. It is static, so it is read once when the class loads.
	 */
	private static final String mSdDir = AndroidUtils.getSdDirectory();

	private static final int REQUEST_CODE_SELECTION_DIR = 1;

	/**
	 * Tracks whether the list or the progress bar is showing, so setListShown can skip repeat
	 * calls. It starts false, so the first setListShown(true) is not skipped.
	 */
	private boolean mListShown = false;

	private FileSortHelper mSort;
	private UploadControllerCallback mUploadControllerCallback;
	/**
	 * Folder of the previous load, which computeScrollPosition compares with the next path to tell
	 * going down from going up; it is null until the first load.
	 */
	private String mPreviousPath;
	private String mCurrentDir;
	private String mUserDir;
	/**
	 * ListView state captured in onPause or taken from the bundle. When it is set, the next
	 * finished load restores it instead of using the stack position, and then clears it.
	 * Navigation sets it to null so a new folder does not get the old folder's scroll.
	 */
	private Parcelable mSavedListState;
	/**
	 * Server folder that uploads go to; Const.ROOT_DIR is shown as the default-folder label by
	 * showSelectionUploadDir.
	 */
	private String mUploadPath = Const.ROOT_DIR;
	private TextView mtv_title;

	private static final String BUNDLE_LIST_STATE = "com.nornevik.wp.activity.UploadLocalFile.listState";

	private static final String CURRENT_PATH = "com.nornevik.wp.activity.UploadLocalFile.currentpath";

	private static final String UPLOAD_SELECTION_PATH = "com.nornevik.wp.activity.UploadLocalFile.uploaddir";

	private static final String LISTVIEW_POSITION = "com.nornevik.wp.activity.UploadLocalFile.listpostion";

	/**
	 * Reloads the view when storage is mounted or unmounted. It is registered in onCreate with the
	 * file scheme and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.info(TAG, "received broadcast:" + intent.toString());
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			}
		}
	};

	/**
	 * Stack of folder and first-visible-row pairs for folders the user has gone down from, oldest
	 * first. It is saved in the bundle, so returning to a parent keeps its scroll after the
	 * activity is recreated.
	 */
	private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();
	private View mEmpty_view;
	private ImageView mEmpty_icon;
	/**
	 * Appended to the user directory to form the preferences key, so each user keeps their own
	 * upload folder.
	 */
	private static final String PATH_FILE = "path_file";
	private FileListAdapter mAdapter;
	private Button mButCancel;
	private Button mButUpload;
	private ActionMode mSelectionMode;
	private View mSelectionDir;
	private TextView mUploadDir;
	private UploadController mUploadController;
	private ProgressBar mProgressContainer;
	private Button mButSelect;

	/**
	 * CLEAR_TOP closes any activities above an existing instance of this screen in the task rather
	 * than stacking them.
	 */
	public static void actionUploadLocalOtherFile(Activity context) {
		Intent sIntent = new Intent(context, UploadLocalOtherFile.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(sIntent);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_select:
				if (mAdapter != null) {

					// Flips between selecting all files and selecting none; see setSelectedAll.
					mAdapter.setSelectedAll();
				}
				break;
			case R.id.selection_folder:
				selectionDir();
				break;
			case R.id.but_upload:
				NornevikUIAction.insertUIaction(1063);
				addUpload();
				break;
			case R.id.but_cancel:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Backing list shared with FileListAdapter: the adapter is built over this same list, and
	 * changeListInfo replaces its contents in place instead of swapping the reference.
	 */
	private ArrayList<FileInfo> mList = new ArrayList<FileInfo>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_uploadlocalotherfile);

		getSupportActionBar().setDisplayOptions(18/* 0x00000012 */);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(
				R.layout.kb_uploadlocalotherfile_title);

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
		mUploadControllerCallback = new UploadControllerCallback();
		mSort = new FileSortHelper();
		// LoadListTask sorts every listing with this helper's comparator, so rows come out ordered
		// by date.
		mSort.setSortMethog(AndroidUtils.SortMethod.date);
		// mUserDir has to be set before showSelectionUploadDir, because the preference key for the
		// upload folder is built from it.
		mUserDir = this.mUserInfoPre.getUserInfo().getUserDir();

		mListView = (ListView) UiUtilities.getView(this, R.id.file_local_list);
		mButCancel = (Button) UiUtilities.getView(this, R.id.but_cancel);
		mButUpload = (Button) UiUtilities.getView(this, R.id.but_upload);
		mSelectionDir = UiUtilities.getView(this, R.id.selection_folder);
		mUploadDir = (TextView) UiUtilities
				.getView(this, R.id.selection_folder_result);
		mProgressContainer = (ProgressBar) UiUtilities.getView(this, R.id.kb_progress);
		mEmpty_view = (View) UiUtilities.getView(this, R.id.empty_view);
		mEmpty_icon = (ImageView) UiUtilities.getView(this, R.id.empty_icon);
		mtv_title = (TextView) UiUtilities.getView(this, R.id.tv_title);
		mButSelect = (Button) UiUtilities.getView(this, R.id.btn_select);
		mButSelect.setOnClickListener(mOnClickListener);
		mButCancel.setOnClickListener(mOnClickListener);
		mButUpload.setOnClickListener(mOnClickListener);
		mSelectionDir.setOnClickListener(mOnClickListener);
		// Upload stays disabled until something is selected; updateSelectionModeView and loadState
		// enable it.
		mButUpload.setEnabled(false);
		mAdapter = new FileListAdapter(this,
				R.layout.kb_uploadlocalotherfile_item, mList);
		mListView.setEmptyView(mEmpty_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Starts at the SD root; a restored bundle may replace this with the folder that was open.
		mCurrentDir = mSdDir;

		// Restoring before updateUI lets the first load use the saved folder, scroll stack and
		// selection.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);

		}

		// showSelectionUploadDir rereads the folder from preferences, so it replaces any
		// mUploadPath just taken from the bundle.
		showSelectionUploadDir();
		updateUI();
	}

	/**
	 * Labels the button unselect-all while select-all is on, and select-all otherwise. It also
	 * always refreshes the title and the Upload button from the current count.
	 */
	private void refreshButSelect(boolean isall) {
		if (mButSelect != null) {
			mButSelect.setText(isall ? R.string.btn_unselect_all
					: R.string.btn_select_all);
		}
		updateSelectionModeView();
	}

	private void showSelectionUploadDir() {
		mUploadPath = getDefaultUploadPath();
		mUploadDir.setText(mUploadPath.equals(Const.ROOT_DIR) ? getString(R.string.kb_view_default_folder)
				: mUploadPath);
	}

	/**
	 * Opens the server folder picker at the saved folder; the chosen path returns through
	 * onActivityResult under REQUEST_CODE_SELECTION_DIR.
	 */
	private void selectionDir() {
		Intent sIntent = SelectNornevikDir.actionSelectUpDir(this,
				getDefaultUploadPath(), 5);
		startActivityForResult(sIntent, REQUEST_CODE_SELECTION_DIR);
	}

	/**
	 * Reads this activity's private preferences under mUserDir + PATH_FILE. If there is no entry
	 * it returns Const.ROOT_DIR, so callers never get null.
	 */
	private String getDefaultUploadPath() {
		SharedPreferences sPreferences = getPreferences(Context.MODE_PRIVATE);
		String value = sPreferences.getString(mUserDir + PATH_FILE, null);

		if (value == null) {
			return Const.ROOT_DIR;
		}
		return value;
	}

	/**
	 * A null path is ignored, so the stored folder is not overwritten. commit writes synchronously
	 * on the calling thread.
	 */
	private void saveDefaultUploadPath(String path) {
		if (path != null) {
			SharedPreferences sPreferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor sEditor = sPreferences.edit();
			sEditor.putString(mUserDir + PATH_FILE, path);
			sEditor.commit();
		}
	}

	/**
	 * Does nothing when no file is selected. Otherwise it shows the progress dialog, disables
	 * Upload so it cannot be pressed twice, and starts a controller that is given
	 * UploadControllerCallback.
	 */
	private void addUpload() {
		if (mAdapter.getSelectedCount() > 0) {
			showProgressDialog(R.string.progress_upload_prepare);
			mUploadController = new UploadController(mUploadControllerCallback);
			mButUpload.setEnabled(false);
			mUploadController.loadData();
		}
	}

	@Override
	public void onConfirmDialogOk(String tag) {

	}

	@Override
	public void onConfirmDialogCancel(String tag) {

	}

	/**
	 * Cancelling the dialog during an upload cancels and drops the controller, ends any open
	 * action mode and refreshes the title and Upload button.
	 */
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the folder picker with a "path" extra changes the upload
		// folder; it is then saved for this user and displayed.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECTION_DIR:
				if (data != null && data.hasExtra("path")) {
					mUploadPath = data
							.getStringExtra("path");
					saveDefaultUploadPath(mUploadPath);
					showSelectionUploadDir();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A file toggles its selection. A folder is entered only when no action mode is open: the
		// saved list state, the selection and the cached icons are cleared so the new folder
		// starts fresh, and the list reloads.
		FileInfo sFileInfo = mAdapter.getItem(position);
		if (sFileInfo != null) {
			if (!sFileInfo.IsDir) {
				mAdapter.addSelectionItem(position);
			} else if (!isInSelectionMode() && sFileInfo.IsDir) {
				mCurrentDir = getAbsoluteName(mCurrentDir, sFileInfo.fileName);
				mSavedListState = null;
				mAdapter.clearSelection();
				FileIconHelper.getInstance().clear();
				updateUI();
			}
		}
	}

	/**
	 * Skips the separator when the parent equals the root string. Otherwise, for example, parent
	 * /mnt/sdcard and name DCIM give /mnt/sdcard/DCIM.
	 */
	private String getAbsoluteName(String currentDir, String fileName) {
		return currentDir.equals(Const.ROOT_DIR) ? (currentDir + fileName)
				: currentDir + File.separator + fileName;
	}

	private boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	/**
	 * With nothing selected, Upload is disabled and the title is the plain one. Otherwise Upload
	 * is enabled and the count fills the format string, so 3 selected files put 3 into the title.
	 */
	private void updateSelectionModeView() {
		int sSelectionCount = mAdapter.getSelectedCount();
		if (sSelectionCount == 0) {
			mButUpload.setEnabled(false);
			if (mtv_title != null)
				mtv_title.setText(R.string.kb_uploadlocalfile_title);
		} else {
			mButUpload.setEnabled(true);
			if (mtv_title != null)
				mtv_title.setText(String.format(
						getString(R.string.kb_selection_file),
						sSelectionCount));
		}
	}

	/**
	 * Runs when the action mode is closed; it clears the selection and ends the action mode if one
	 * is still open.
	 */
	private void onDeselectAll() {
		mAdapter.clearSelection();
		if (isInSelectionMode()) {
			finishSelectionMode();
		}
	}

	private void finishSelectionMode() {
		if (isInSelectionMode()) {
			mSelectionMode.finish();
		}
	}

	/**
	 * Captures the list scroll so the next load, or a saved bundle, can restore the exact
	 * position.
	 */
	protected void onPause() {
		super.onPause();
		mSavedListState = mListView.onSaveInstanceState();
	}

	/**
	 * Each key is read only if it is present, so a field without a saved key keeps the value set
	 * in onCreate. The adapter reads its checked paths and select-all flag from the same bundle.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(LISTVIEW_POSITION))
			mScrollPositionList = savedInstanceState
					.getParcelableArrayList(LISTVIEW_POSITION);
		if (savedInstanceState.containsKey(CURRENT_PATH))
			mCurrentDir = savedInstanceState.getString(CURRENT_PATH);
		if (savedInstanceState.containsKey(UPLOAD_SELECTION_PATH)) {
			mUploadPath = savedInstanceState
					.getString(UPLOAD_SELECTION_PATH);
		}
		if (mAdapter != null) {
			mAdapter.loadState(savedInstanceState);
		}
		if (savedInstanceState.containsKey(BUNDLE_LIST_STATE))
			mSavedListState = savedInstanceState
					.getParcelable(BUNDLE_LIST_STATE);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll stack is written only when it is not empty, and the list state only when one
		// was captured; the containsKey checks on restore match this.
		if (mScrollPositionList.size() > 0)
			outState.putParcelableArrayList(LISTVIEW_POSITION,
					mScrollPositionList);
		outState.putString(CURRENT_PATH, mCurrentDir);
		outState.putString(UPLOAD_SELECTION_PATH, mUploadPath);
		if (mAdapter != null) {
			mAdapter.onSaveInstanceState(outState);
		}
		if (mSavedListState != null)
			outState.putParcelable(BUNDLE_LIST_STATE, mSavedListState);
	}

	/**
	 * The Back key moves up one level while the current directory is below the SD root.
	 * Other keys, and Back at the root, are passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean sRet;
		// Going up clears cached icons, the saved scroll and the selection before reloading. The
		// parent path is not prefixed by the child, so computeScrollPosition takes its going-up
		// branch and pops the stack.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mSdDir.equals(mCurrentDir)) {
			FileIconHelper.getInstance().clear();
			File sCurFile = new File(mCurrentDir);
			mCurrentDir = sCurFile.getParent();
			mSavedListState = null;
			if (mAdapter != null) {
				mAdapter.clearSelection();
			}
			onRefreshFileList();
			// The superclass is not called for this key, so it does not act on this Back press.
			sRet = false;
		} else {
			sRet = super.onKeyDown(keyCode, event);
		}
		return sRet;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An unfinished load is cancelled while the screen is hidden, and mReloadOnRestart tells
		// onRestart to load again.
		if (mLoadListTask != null) {
			AndroidUtils.cancelTaskInterrupt(mLoadListTask);
			mReloadOnRestart = true;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mReloadOnRestart) {
			mReloadOnRestart = false;
			updateUI();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private LoadListTask mLoadListTask;
	private boolean mReloadOnRestart = false;
	private ListView mListView;

	private UploadSelectedModeCallback mSelectionModeCallback;

	protected void onRefreshFileList() {
		// Only one load runs at a time. A refresh asked for during a load cancels it and starts a
		// new one.
		if (mLoadListTask != null) {
			AndroidUtils.cancelTaskInterrupt(mLoadListTask);
		}
		mEmpty_view.setVisibility(View.GONE);
		// Shows the progress bar in place of the list until LoadListTask finishes.
		setListShown(false);
		mLoadListTask = new LoadListTask();
		// This runs on the main thread before the listing, so the scroll stack is updated even if
		// the task is cancelled afterwards.
		mLoadListTask.sListviewPostion = computeScrollPosition(mCurrentDir);
		mLoadListTask.execute(mCurrentDir);
	}

	protected void updateUI() {
		// Without a card the list and the progress bar are hidden and the empty icon changes to
		// the card-missing image. With a card, the empty-folder icon is set and a load starts.
		boolean sdCardReady = AndroidUtils.isSDCardReady();
		mListView.setVisibility(sdCardReady ? View.VISIBLE : View.GONE);
		if (sdCardReady) {
			mEmpty_icon.setImageResource(R.drawable.kb_ic_folder_empty_upload);
			onRefreshFileList();
		} else {
			mProgressContainer.setVisibility(View.GONE);
			mEmpty_icon.setImageResource(R.drawable.kb_ic_sd_not_available);
		}
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	private void setListShown(boolean shown, boolean animate) {
		// Throws if the layout has no progress bar. A call with the current value returns early,
		// so fades are not restarted. With animate, the list and progress bar cross-fade; without
		// it, pending animations are cleared and the views switch at once.
		if (mProgressContainer == null) {
			throw new IllegalStateException(
					"Can't be used with a custom content view");
		}
		if (mListShown == shown) {
			return;
		}

		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_out));
				mListView.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
				mListView.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_in));
				mListView.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mListView.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	// calculate the postion of listview
	private int computeScrollPosition(String path) {
		// Going down from /sd to /sd/a pushes /sd with its first visible row and returns 0 for the
		// new folder; if /sd is already on top, that entry's row is updated and that row is
		// returned. A reload of the same folder also takes this branch, because a path starts with
		// itself. The first load, with no previous path, returns 0 and only records the path. The
		// test is a plain string prefix.
		int pos = 0;
		if (mPreviousPath != null) {
			if (path.startsWith(mPreviousPath)) {
				// Going into current path, add current position to stack
				// either from top of stack or newly created
				int firstVisiblePosition = mListView.getFirstVisiblePosition();
				if (mScrollPositionList.size() == 0
						|| !mPreviousPath
								.equals(mScrollPositionList
										.get(mScrollPositionList.size() - 1).path)) {
					mScrollPositionList.add(new PathScrollPositionItem(
							mPreviousPath, firstVisiblePosition));
					Log.info(TAG, "computeScrollPosition: add item: "
							+ mPreviousPath + " " + firstVisiblePosition
							+ " stack count:" + mScrollPositionList.size());
				} else {
					mScrollPositionList.get(mScrollPositionList.size() - 1).pos = firstVisiblePosition;
					Log.info(TAG, "computeScrollPosition: update item: "
							+ mPreviousPath + " " + firstVisiblePosition
							+ " stack count:" + mScrollPositionList.size());
					pos = firstVisiblePosition;
				}
			} else {
				// Going back to parent path, remove entries from stack
				int i = 0;
				while (i < mScrollPositionList.size()
						&& path.startsWith(mScrollPositionList.get(i).path))
					i++;
				if (i > 0)
					pos = mScrollPositionList.get(i - 1).pos;

				for (int j = mScrollPositionList.size() - 1; j >= i - 1
						&& j >= 0; j--)
					mScrollPositionList.remove(j);
			}
		}
		Log.info(TAG, "computeScrollPosition: result pos: " + path + " " + pos
				+ " stack count:" + mScrollPositionList.size());
		mPreviousPath = path;
		return pos;
	}

	/**
	 * Lists one folder into its own sLoadList off the main thread and publishes it on the main
	 * thread. onRefreshFileList sets sListviewPostion before execute.
	 */
	class LoadListTask extends AsyncTask<String, Void, Boolean> {
		boolean sCancel;
		ArrayList<FileInfo> sLoadList = new ArrayList<FileInfo>();
		int sListviewPostion;

		@Override
		protected Boolean doInBackground(String... params) {
			// A false result shows nothing new: there was no argument, or the path is not an
			// existing folder, and the progress bar stays up.
			if (params == null || params.length < 1) {
				return false;
			}
			sLoadList.clear();
			String sPath = params[0];
			sCancel = false;
			File sFile = new File(sPath);
			if (!sFile.exists() || !sFile.isDirectory()) {
				return false;
			}
			// listFiles returns null on an I/O error; that case counts as success with an empty
			// list.
			File[] sListFile = sFile.listFiles();
			if (sListFile != null) {
				for (File f : sListFile) {

					String sFileName = f.getAbsolutePath();
					// An entry must pass both AndroidUtils filters. A folder whose own listing
					// fails gets null from GetFileInfo and is left out.
					if (AndroidUtils.isNormalFile(sFileName)
							&& AndroidUtils.shouldShowFile(sFileName)) {
						FileInfo lFileInfo = FileInfo.GetFileInfo(f);
						if (lFileInfo != null) {
							sLoadList.add(lFileInfo);
						}
					}
				}
			} else {
				return true;
			}
			Collections.sort(sLoadList, mSort.getComparator());
			return true;
		}

		@Override
		protected void onCancelled() {
			// This also clears mLoadListTask while it still refers to this task, so a newer task
			// started in its place is kept.
			sCancel = true;
			if (mLoadListTask == this)
				mLoadListTask = null;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The task reference is cleared first, since this load has finished.
			mLoadListTask = null;
			// A cancelled task or a failed listing leaves the old rows and the progress bar as
			// they are.
			if (!sCancel && result) {
				mAdapter.changeListInfo(sLoadList);
				// checkResumed chooses between the fading switch and the instant one.
				if (checkResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
				Log.info(TAG, "sListViewPos=" + sListviewPostion);
				// A saved ListView state takes priority over the stack position and is used only
				// once. setSelection is posted so it runs after the current message, once the list
				// has its new data.
				if (mSavedListState == null) {
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(sListviewPostion);
						}
					});
				} else {
					mListView.onRestoreInstanceState(mSavedListState);
					mSavedListState = null;
				}
			}
		}
	}

	/**
	 * One entry of the scroll stack. writeToParcel writes path then pos, and the Parcel
	 * constructor reads them in the same order, so the two must change together.
	 */
	static class PathScrollPositionItem implements Parcelable {
		String path;
		int pos;

		PathScrollPositionItem(String s, int p) {
			path = s;
			pos = p;
		}

		public static final Parcelable.Creator<PathScrollPositionItem> CREATOR = new Parcelable.Creator<PathScrollPositionItem>() {
			public PathScrollPositionItem createFromParcel(Parcel in) {
				return new PathScrollPositionItem(in);
			}

			@Override
			public PathScrollPositionItem[] newArray(int size) {
				return new PathScrollPositionItem[size];
			}
		};

		private PathScrollPositionItem(Parcel in) {
			path = in.readString();
			pos = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(path);
			dest.writeInt(pos);
		}
	}

	static class FileInfo extends LoadIconFileInfo {
		public boolean canRead;
		public boolean canWrite;
		public boolean isHidden;
		public int count;

		/**
		 * Fills the fields from a File on f's path; a file gets its length as fileSize. For a
		 * folder, count covers non-hidden children that pass isNormalFile, without the
		 * shouldShowFile check LoadListTask applies. A folder whose listing returns null makes
		 * this return null.
		 */
		public static FileInfo GetFileInfo(File f) {
			FileInfo lFileInfo = new FileInfo();
			String filePath = f.getPath();
			File lFile = new File(filePath);
			lFileInfo.canRead = lFile.canRead();
			lFileInfo.canWrite = lFile.canWrite();
			lFileInfo.isHidden = lFile.isHidden();
			lFileInfo.fileName = f.getName();
			lFileInfo.modifiedDate = lFile.lastModified();
			lFileInfo.IsDir = lFile.isDirectory();
			lFileInfo.filePath = filePath;
			if (lFileInfo.IsDir) {
				int lCount = 0;
				File[] files = lFile.listFiles();
				if (files == null) {
					return null;
				}
				for (File child : files) {
					if (child.isHidden()) {
						continue;
					}
					String file_name = child.getAbsolutePath();
					if (AndroidUtils.isNormalFile(file_name)) {
						lCount++;
					}
				}
				lFileInfo.count = lCount;
			} else {
				lFileInfo.fileSize = lFile.length();
			}
			return lFileInfo;
		}
	}

	/**
	 * While the action mode is open, mSelectionMode refers to it and its title shows the selected
	 * count. Item clicks are consumed and do nothing. mClosedByUser starts true, so closing the
	 * mode also clears the selection.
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
			mSelectionMode.setTitle(String.format(
					getString(R.string.kb_selection_file),
					mAdapter.getSelectedCount()));
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSelectionMode = null;
			if (mClosedByUser)
				onDeselectAll();
		}
	};

	class FileListAdapter extends ArrayAdapter<FileInfo> {
		private final LayoutInflater mFactory;
		private FileIconHelper mFileIconHelper;
		private Context mContext;

		private static final String STATE_CHECKED_ITEMS = "com.nornevik.wp.activity.FileListAdapter.checkedItems";

		private static final String STATE_SELECTION_ALL = "com.nornevik.wp.activity.FileListAdapter.selectionall";

		/**
		 * Holds paths. Normally these are the checked files; in select-all mode they are the
		 * unchecked exceptions, which is why switching modes clears the set.
		 */
		private final HashSet<String> mSelectionItems = new HashSet<String>();

		/**
		 * Row count copied from mList in changeListInfo; getSelectedCount reads rows up to this
		 * index.
		 */
		private int mItemCount;

		private boolean mSelectionAll = false;

		public FileListAdapter(Context context, int resource,
				List<FileInfo> objects) {
			super(context, resource, objects);
			mFactory = LayoutInflater.from(context);
			mFileIconHelper = FileIconHelper.getInstance();
			mContext = context;
		}

		/**
		 * The selection is kept across a reload; navigation clears it before the reload starts.
		 */
		public void changeListInfo(ArrayList<FileInfo> list) {
			mList.clear();
			mList.addAll(list);
			notifyDataSetChanged();

			/** set refresh state */
			mItemCount = mList.size();
			refreshButSelect(mSelectionAll);
		}

		/**
		 * Saves the raw set, which holds exceptions when select-all is on, together with the flag,
		 * so loadState rebuilds the same state.
		 */
		public void onSaveInstanceState(Bundle out) {
			out.putStringArray(FileListAdapter.STATE_CHECKED_ITEMS,
					getSelectedSet().toArray(new String[0]));
			out.putBoolean(FileListAdapter.STATE_SELECTION_ALL, mSelectionAll);
		}

		public void loadState(Bundle in) {
			Set<String> checkedset = getSelectedSet();
			checkedset.clear();
			for (String l : in
					.getStringArray(FileListAdapter.STATE_CHECKED_ITEMS)) {
				checkedset.add(l);
			}
			mSelectionAll = in.getBoolean(FileListAdapter.STATE_SELECTION_ALL);
			if (getSelectedCount() > 0)
				mButUpload.setEnabled(true);
			notifyDataSetChanged();
		}

		private Set<String> getSelectedSet() {
			return mSelectionItems;
		}

		/**
		 * Returns the paths to upload. In select-all mode it builds a new set of every file row
		 * not in the exception set and skips folders. Otherwise it returns the adapter's own set,
		 * not a copy.
		 */
		public Set<String> getSelectedFileInfo() {
			Set<String> sItems = new HashSet<String>();
			if (mSelectionAll) {
				if (mList == null || mList.size() <= 0)
					return sItems;
				int sCount = mList.size();
				for (int i = 0; i < sCount; i++) {
					FileInfo sFileInfo = mList.get(i);
					if (sFileInfo != null) {
						if (!sFileInfo.IsDir) {
							if (!mSelectionItems.contains(sFileInfo.filePath)) {
								sItems.add(sFileInfo.filePath);
							}
						}
					}
				}
			} else {
				sItems = mSelectionItems;
			}

			return sItems;
		}

		/**
		 * Clears the set in both directions, so pressing twice ends with nothing selected.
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
		 * Toggles the row's path. In select-all mode this adds or removes an exception, so the row
		 * is unchecked or checked again.
		 */
		public void addSelectionItem(int pos) {
			FileInfo sFileInfo = getItem(pos);
			if (sFileInfo == null)
				return;
			if (mSelectionItems.contains(sFileInfo.filePath)) {
				mSelectionItems.remove(sFileInfo.filePath);
			} else {
				mSelectionItems.add(sFileInfo.filePath);
			}
			refreshButSelect(mSelectionAll);
			notifyDataSetChanged();
		}

		/**
		 * Checked means the path is in the set in normal mode, or not in it in select-all mode.
		 */
		private boolean checkSelection(String pos) {
			boolean sflag;
			if (mSelectionAll) {
				sflag = mSelectionItems.contains(pos) ? false : true;
			} else {
				sflag = mSelectionItems.contains(pos);
			}
			return sflag;
		}

		/**
		 * In select-all mode the count is rows minus exceptions minus folders: 10 rows with 3
		 * folders and 2 unchecked files give 10 - 2 - 3 = 5. This works because onItemClick adds
		 * exceptions only for file rows.
		 */
		public int getSelectedCount() {
			int sflag;
			if (mSelectionAll) {
				sflag = mItemCount - mSelectionItems.size();
				for (int i = 0; i < mItemCount; i++) {
					if (mList.get(i).IsDir) {
						sflag--;
					}
				}
			} else {
				sflag = mSelectionItems.size();
			}
			return sflag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sBaseView;
			if (convertView != null) {
				sBaseView = convertView;
			} else {
				sBaseView = mFactory.inflate(
						R.layout.kb_uploadlocalotherfile_item, parent, false);
			}

			FileInfo fileInfo = getItem(position);
			if (fileInfo != null) {
				UiUtilities.setText(sBaseView, R.id.file_name, fileInfo.fileName);
				UiUtilities.setText(sBaseView, R.id.modified_time, AndroidUtils
						.formatDateString(mContext, fileInfo.modifiedDate));
				CheckBox scheckbox = (CheckBox) UiUtilities.getView(sBaseView, R.id.cb_file_select);
                // Only file rows get a checked state. Folder rows hide the box and show their
                // child count where a file shows its size.
                if (scheckbox != null && fileInfo.IsDir == false) {
					scheckbox.setChecked(checkSelection(fileInfo.filePath));
				}
				UiUtilities.setVisibilitySafe(scheckbox, (fileInfo.IsDir
						? View.GONE : View.VISIBLE));
				UiUtilities.setText(sBaseView, R.id.file_count, fileInfo.IsDir ? ("("
						+ fileInfo.count + ")") : "");
				UiUtilities.setText(sBaseView, R.id.file_size, fileInfo.IsDir ? "" : AndroidUtils
						.convertStorage(fileInfo.fileSize));

				ImageView sfile_image = (ImageView) UiUtilities.getView(sBaseView,
						R.id.file_image);
				ImageView sfile_image_frame = (ImageView) UiUtilities.getView(
						sBaseView, R.id.file_image_frame);

				// Folders get a fixed icon with the frame hidden; files get their icon through
				// FileIconHelper.
				if (fileInfo.IsDir) {
					sfile_image.setImageResource(R.drawable.kb_ic_folder);
					sfile_image_frame.setVisibility(View.GONE);
				} else {
					mFileIconHelper.setIcon(fileInfo, sfile_image,
							sfile_image_frame);
				}
			}
			return sBaseView;
		}
	}

	class UploadControllerCallback implements UploadController.UploadCallback {

		@Override
		public UploadController.UploadInfo onUploadControllerLoadData() {
			UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
			Set<String> sInfo = mAdapter.getSelectedFileInfo();
			if (sInfo != null) {
				sUploadInfo.mUploadFilePath = sInfo.toArray(new String[0]);
			}
			sUploadInfo.mServerPath = mUploadPath;
			sUploadInfo.mSource = 5;
			return sUploadInfo;
		}

		@Override
		public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {

		}

		@Override
		public void onUploadControllerDone(UploadController.UploadResultInfo result) {
			// finish only schedules the close, so the next call still has this activity as its
			// context.
			dismissProgressDialog();
			finishSelectionMode();
			finish();
			UploadTask.actionUploadTask(UploadLocalOtherFile.this);
			mUploadController = null;
		}

	}
}

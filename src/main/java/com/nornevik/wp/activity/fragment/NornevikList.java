/*
 * Shows the cloud file listing one folder at a time and runs the file actions on it: navigation,
 * sorting, favorites, sharing, rename, delete, copy, move, new folders and camera uploads. Each
 * display goes through bindData, which cancels earlier work and starts a BindDataTask. That task
 * reads the rows for currServerPath from the local NornevikContent provider and can then ask
 * NornevikController to refresh them from the network. Controller callbacks arrive at
 * NornevikListListener, which posts a database-only rebind through NornevikListHandler. File
 * operations follow the same route: the list is refreshed at progress 100. Shared state includes
 * currServerPath, the sort fields, the loading flags and a stack of per-folder scroll positions.
 * Listeners are registered in onStart and onResume and removed in the matching onStop and onPause.
 */
package com.nornevik.wp.activity.fragment;

import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityFragmentBase;
import com.nornevik.wp.activity.FolderShareInvite;
import com.nornevik.wp.activity.ImagePreview;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.Register;
import com.nornevik.wp.activity.SearchFileList;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.adapter.NornevikListAdapter;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.share.WeiboShare;
import com.nornevik.wp.share.file.SharedDialogFragment;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.CursorLoadTask;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;
import com.nornevik.wp.view.RefreshableListView;
import com.nornevik.wp.view.dialog.DialogId;
import com.nornevik.wp.view.menu.MenuPopupHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment itself receives list item clicks, pull-to-refresh, back and search keys forwarded
 * by MainActivity, rename and confirm dialog results, popup and context menu choices, and popup
 * dismissal, so most user input arrives at methods of this one class.
 */
public class NornevikList extends FragmentBase implements AdapterView.OnItemClickListener,
		NornevikListMenu.OnContextMenuClickListener, RefreshableListView.OnRefreshListener,
		MainActivity.IKeyPressListener, RenameDialogFragment.Callback, ConfirmDialog.Callback,
		View.OnClickListener, MenuPopupHelper.CallBack,
		View.OnCreateContextMenuListener, NornevikListMenu.OnDismissListener {

	private static final String TAG = "NornevikList";

	/**
	 * Request codes for startActivityForResult, numbered 1 to 5 in a chain; onActivityResult
	 * switches on them, so each must stay distinct.
	 */
	public static final int ACTIVITY_TAKE_PICTURE = 1;

	public static final int ACTIVITY_TAKE_VIDEO = ACTIVITY_TAKE_PICTURE + 1;

	public static final int ACTIVITY_SELECTDIR_MOVE = ACTIVITY_TAKE_VIDEO + 1;

	public static final int ACTIVITY_SELECTDIR_COPY = ACTIVITY_SELECTDIR_MOVE + 1;

	public static final int ACTIVITY_SEARCH = ACTIVITY_SELECTDIR_COPY + 1;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onReStoreInstanceState; both
	 * sides must use the same key.
	 */
	private static final String SAVE_KEY_CURRENTFOLDER = "currentFolder";

	private static final String SAVE_KEY_EDITMODE = "editmode";

	private static final String SAVE_KEY_CURRENTPOSTION = "listselectedpos";
	
	private static final String SAVE_KEY_LISTVIEW_STATE = "listviewState";

	private static final String SAVE_KEY_UPLOADMEDIA_PATH = "uploadmediapath";

	/**
	 * Fingerprint of the root path, computed by the same Common.computeFingerprint that
	 * BindDataTask uses to match a folder's rows through the fpid column.
	 */
	public static final String DIR_ROOT_NID = Common
			.computeFingerprint(Const.ROOT_DIR);

	/**
	 * Operation kinds passed to fileOptCallBack, which uses them to pick the success or failure
	 * toast and the local cleanup for each operation.
	 */
	private static final int FILEOPT_TYPE_RENAME = 1;

	private static final int FILEOPT_TYPE_DELETE = FILEOPT_TYPE_RENAME + 1;

	private static final int FILEOPT_TYPE_COPY = FILEOPT_TYPE_DELETE + 1;

	private static final int FILEOPT_TYPE_MOVE = FILEOPT_TYPE_COPY + 1;

	/**
	 * Selects the MediaStore content URI in getLastDateMediaFilePath and getMediaFilePathById: 0
	 * for images, anything else for video.
	 */
	private static final int TYPE_IMAGE = 0;

	private static final int TYPE_VIDEO = 1;

	private View mfooter_operation;

	private TextView mTvCurrentFolder;

	private RefreshableListView mListView;

	private ProgressBar mProgressContainer;

	private NornevikListHandler mHandler;

	private NornevikListListener mNornevikListListener;

	private NornevikListAdapter mListAdapter;

	/**
	 * Set as a side effect of getParentNode on every finished bind; loadNetworkList reads its
	 * shareId and modifiedDate.
	 */
	private NornevikListAdapter.FileInfo mParentFileInfo;

	/**
	 * Server path of the folder on screen. bindData changes it when moving down or up, and
	 * onReStoreInstanceState replaces it after recreation.
	 */
	private String currServerPath = Const.ROOT_DIR;

	/**
	 * Column name spliced into the BindDataTask ORDER BY. sort() can set it to fname, fsize or
	 * fdate.
	 */
	private String mSortColumnName = "fname";

	private boolean mSortIsAsc = true;

	/**
	 * Marks a rebind that was put off: onStop and a FavoritesDbObserver change during loading set
	 * it, onResume acts on it, and the four-argument bindData clears it.
	 */
	private boolean mRefresh;

	private NornevikListMenu mNornevikListMenu;

	/**
	 * Tracks whether the adapter is in multi-select mode. It is restored from the bundle, whereas
	 * the live action mode itself is held in mActionMode.
	 */
	private boolean mIsEditMode = false;

	private EditModeCallBack mEditModeCallBack;

	private FavoritesDbObserver mFavoritesDbObserver;

	private View mEmpty_view;

	private ImageView mEmpty_icon;

	/**
	 * File that the camera is asked to write to. It is saved in the instance state so the path is
	 * still known if the fragment is recreated before onActivityResult.
	 */
	private String uploadNewMediaPath = null;

	/**
	 * Local folder for this user, built in onCreate from the storage root plus the user directory.
	 * It is used to find downloaded copies and as the base for compressed images.
	 */
	private String localStorePath = Const.PATH_DIR_ROOT;

	/**
	 * Becomes true when the first BindDataTask finishes; refreshList does nothing before then.
	 * onResume clears it after navigating to a path requested by the activity.
	 */
	private boolean mSwitchTabRefresh = false;
	
	/**
	 * Time of the last item click. It is only used to print elapsed milliseconds in the debug
	 * logs.
	 */
	private long msd = 0;
	
	private UploadFileListener mUploadFileListener;
	
	private DownloadListener mDownloadListener;
	
	//only image,video type
	private UploadController mUploadController;
	
	/**
	 * Path read back by UploadControllerCallback.onUploadControllerLoadData when addPicUpload
	 * starts a new UploadController.
	 */
	private String mUploadMediaPath;
	
	private BindDataTask mBindDataTask;
	
	private UploadControllerCallback mUploadControllerCallback;

	private String mNewDirName;
	
	private boolean mListShown;
	
	/**
	 * True while a bind or network load is in flight. FavoritesDbObserver defers to mRefresh
	 * instead of rebinding while it is set.
	 */
	private boolean mLoading = true;

	/**
	 * True during a pull-to-refresh or search-triggered network load. onPostExecute then leaves
	 * pull-to-refresh disabled until completeRefreshList runs.
	 */
	private boolean mListLoading = false;
	
	private boolean mAnimationStart = true;
	
	private boolean mAnimationEnd = true;
	
	/**
	 * Row count of the last finished bind, reset to 0 when a bind starts. An empty view and an
	 * animated rebind both depend on it being 0.
	 */
	private int mcurrListCount = 0;
	
	/**
	 * Non-null exactly while the selection action mode is active. EditModeCallBack sets it on
	 * create and clears it on destroy.
	 */
	private ActionMode mActionMode;
	
	/**
	 * Scroll position for the next bind to restore. BindDataTask copies it when it starts, and
	 * null means scroll to the top.
	 */
	private PathScrollPositionItem mListSelectedPos;
	
	/**
	 * ListView state taken in onPause or from the bundle. When present, onPostExecute restores it
	 * instead of mListSelectedPos and then discards it.
	 */
	private Parcelable mSavedListState;
	
	/**
	 * Path last passed to computeScrollPosition, used to tell moving down from moving up.
	 */
	private String mPreviousPath = Const.ROOT_DIR;
	
	/**
	 * Stack of saved scroll positions, one per folder along the path that was opened. It is pushed
	 * and popped only by computeScrollPosition.
	 */
	private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is built on the thread running onCreate; listener callbacks later post UI
		// work to it.
		mHandler = new NornevikListHandler();
		// The adapter is created before any view exists so that onReStoreInstanceState can hand it
		// the saved selection.
		mListAdapter = new NornevikListAdapter(getActivity(),new ListAdapterCallBack());
		localStorePath = Const.PATH_DIR_ROOT
				+ "/"
				+ mUserInfoPref.getUserInfo().getUserDir();
		mFavoritesDbObserver = new FavoritesDbObserver(mMainHandler);
		mUploadFileListener = new UploadFileListener();
		mDownloadListener = new DownloadListener();
		mUploadControllerCallback = new UploadControllerCallback();
		mNornevikListListener = new NornevikListListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		getSherlockActivity().getSupportActionBar().setSplitBackgroundDrawable(
				getResources().getDrawable(R.drawable.kb_bg_mainmenu));
		// Returns the list layout without attaching it; initView looks its children up once
		// onActivityCreated runs.
		View sView = inflater.inflate(R.layout.kanboxlist, container, false);
		return sView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Upload and download listeners stay registered only between onStart and onStop, so
		// finished transfers refresh the list only while it is visible.
		UploadTask.getInstance().addListener(mUploadFileListener);
		SingleDownloadTask.getInstance().addListener(mDownloadListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		UploadTask.getInstance().removeListener(mUploadFileListener);
		SingleDownloadTask.getInstance().removeListener(mDownloadListener);
		// Any running bind is cancelled and mRefresh is set, so the next onResume reloads the
		// folder from the database.
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		mBindDataTask = null;
		mRefresh = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must exist before the saved state is applied. If edit mode was saved, the action
		// mode is started again right away.
		initView();
		onReStoreInstanceState(savedInstanceState);
		if (mIsEditMode) {
			updateSelectionModeView();
		}
		getNornevikAppContext().getContentResolver()
				.registerContentObserver(NornevikContent.Favorites.CONTENT_URI, true,
						mFavoritesDbObserver);
		setCurrentFolder(currServerPath);
		// The first bind reads the local rows and then asks the server for a fresh listing, with
		// the progress spinner shown.
		bindData(true, true);
	}

	/**
	 * Rebinds from the database only, with the spinner. It is ignored until a first bind has
	 * completed.
	 */
	public void refreshList(){
		if(mSwitchTabRefresh){
			bindData(false, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The controller listener is attached on each resume and detached in onPause, so network
		// callbacks only update the list while it is in the foreground.
		NornevikController.getInstance().addListener(mNornevikListListener);
		// Catches up on a rebind that was deferred while stopped or loading.
		if (mRefresh) {
			bindData(false, true);
		}
		MainActivity activity = (MainActivity)getActivity();
		// The requested path is consumed once and cleared, so a later resume does not navigate
		// there again. The tab switch that follows leaves its network load running.
		if(activity.actionNornevikListPath != null){
			bindData(false, activity.actionNornevikListPath);
			activity.actionNornevikListPath = null;
			mSwitchTabRefresh = false;
		}
	}

	@Override
	public void onPause() {
		// Cancels downloads started to open a file and drops any queued controller command with id
		// 10001, the same id removed before every bind and file operation.
		OpenFileUtil.getInstance().cancelDownload(true, true);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().removeListener(mNornevikListListener);
		if(mListView != null){
			// The list scroll state and first visible row are captured before pausing so that a
			// later bind or recreation can put the user back in place.
			mSavedListState = mListView.onSaveInstanceState();
		}
		mListSelectedPos = getListSelectedPosition(currServerPath);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		OpenFileUtil.getInstance().onDestory();
		// Matches the registration in onActivityCreated; without it the observer would keep a
		// reference to a fragment with no views.
		getNornevikAppContext().getContentResolver().unregisterContentObserver(
				mFavoritesDbObserver);
	}

	/**
	 * A null bundle means a fresh start, so nothing changes. The folder and edit flag are always
	 * written by onSaveInstanceState; the other keys are optional.
	 */
	private void onReStoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currServerPath = savedInstanceState
					.getString(SAVE_KEY_CURRENTFOLDER);
			mIsEditMode = savedInstanceState
					.getBoolean(SAVE_KEY_EDITMODE);
			if(savedInstanceState.containsKey(SAVE_KEY_CURRENTPOSTION)){
				mListSelectedPos = (PathScrollPositionItem) savedInstanceState.getParcelable(SAVE_KEY_CURRENTPOSTION);
			}
			if(savedInstanceState.containsKey(SAVE_KEY_LISTVIEW_STATE)){
				mSavedListState = savedInstanceState.getParcelable(SAVE_KEY_LISTVIEW_STATE);
			}
			if(savedInstanceState.containsKey(SAVE_KEY_UPLOADMEDIA_PATH)){
				uploadNewMediaPath = savedInstanceState.getString(SAVE_KEY_UPLOADMEDIA_PATH);
			}
			if (mListAdapter != null) {
				mListAdapter.onRestoreInstanceState(savedInstanceState);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVE_KEY_EDITMODE, mIsEditMode);
		outState.putString(SAVE_KEY_CURRENTFOLDER, currServerPath);
		if(mListView !=null){
			// The scroll position is read from the live list only when the view exists; the saved
			// list state from onPause is stored separately.
			outState.putParcelable(SAVE_KEY_CURRENTPOSTION, getListSelectedPosition(currServerPath));
		}
		if(mSavedListState != null){
			outState.putParcelable(SAVE_KEY_LISTVIEW_STATE, mSavedListState);
		}
		if(uploadNewMediaPath != null){
			outState.putString(SAVE_KEY_UPLOADMEDIA_PATH, uploadNewMediaPath);
		}
		if (mListAdapter != null) {
			mListAdapter.onSaveInstanceState(outState);
		}
	}

	/**
	 * Requires getView() to be non-null. It wires the four toolbar buttons, and the bottom
	 * operation footer is shown only in portrait.
	 */
	private void initView() {
		UiUtilities.getView(getView(), R.id.menu_kanboxlist_new).setOnClickListener(this);
		UiUtilities.getView(getView(), R.id.menu_kanboxlist_sort).setOnClickListener(this);
		UiUtilities.getView(getView(), R.id.menu_kanboxlist_search).setOnClickListener(this);
		UiUtilities.getView(getView(), R.id.menu_kanboxlist_edit).setOnClickListener(this);
		
		mProgressContainer = (ProgressBar) UiUtilities.getView(getView(), R.id.kb_progress);
		mEmpty_view = UiUtilities.getView(getView(), R.id.empty_view);
		mEmpty_icon = (ImageView) UiUtilities.getView(getView(), R.id.empty_icon);
		mfooter_operation = UiUtilities.getView(getView(), R.id.footer_operation);
		UiUtilities.setVisibilitySafe(mfooter_operation, mIsPortrait ? View.VISIBLE : View.GONE);
		
		mEmpty_icon.setImageResource(R.drawable.kb_ic_folder_empty_icon);
		mListView = (RefreshableListView) UiUtilities.getView(getView(), R.id.lv_kanboxlist);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setOnRefreshListener(this);
		// The adapter is given the list view as well, in addition to being set on it.
		mListView.setAdapter(mListAdapter);
		mListAdapter.setListview(mListView);
		
		mTvCurrentFolder = (TextView) UiUtilities.getView(getView(), R.id.tv_kanboxlist_currentfolder);
		
		// The action bar custom view may not contain a more-menu icon, hence the null-tolerant
		// lookup.
		View ivMoreMenu = UiUtilities.getViewOrNull(getSherlockActivity().getSupportActionBar().getCustomView(), R.id.iv_menu_more);
		if(ivMoreMenu != null){
			ivMoreMenu.setOnClickListener(this);
		}
	}

	/**
	 * List positions are shifted by one against adapter items, except position 0, which is used as
	 * is. Example: a tap at list position 3 reads adapter item 2. In edit mode a tap toggles
	 * selection; otherwise the parent entry goes up, a folder opens, an image is previewed and any
	 * other file is opened or downloaded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		msd = System.currentTimeMillis();
		int currPosition;
		if(position <1){
			currPosition = position;
		}else{
			currPosition = position -1;
		}
		NornevikListAdapter.FileInfo sFileInfo = mListAdapter.getFileItem(currPosition);
		if (sFileInfo != null) {
			if(mIsEditMode){
				mListAdapter.onItemClickInEditMode(v, currPosition);
				updateSelectionModeView();
			}else{
				FileIconHelper.getInstance().clear();
				// 2012 marks the "parent folder" entry, 1 a folder
				if (sFileInfo.fileType == 2012) {
					bindData(true, null);
				} else if (sFileInfo.fileType == 1) {
					NornevikUIAction.insertUIaction(1006);
					bindData(false, sFileInfo.filePath);
				} else if(FileType.getFileType(sFileInfo.fileName).equals("image")){
					NornevikUIAction.insertUIaction(1017);
					previewImage(sFileInfo);
				} else{
					NornevikUIAction.insertUIaction(1011);
					// With the batch-download setting on, tapping a file goes through the
					// favorites path instead of opening it immediately.
					if (mUserInfoPref.getUserSettingInfo().isBatchDownload()){
						batchDownloadFile(sFileInfo);
					} else{
						openFile(sFileInfo);
					}
				}
			}
		}
	}

	/**
	 * OpenFileUtil gets the hosting activity for its download UI before the file's task info is
	 * handed over.
	 */
	private void openFile(NornevikListAdapter.FileInfo fileInfo) {
		OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase)getActivity());
		OpenFileUtil.getInstance().openFile(fileInfo.conversionsToTaskInfo());
	}

	/**
	 * Pending list work is cancelled before the preview starts. The preview receives the parent
	 * node, the file's gcid and the current sort so it can order the images the same way.
	 */
	private void previewImage(NornevikListAdapter.FileInfo fileInfo) {
		NornevikController.getInstance().removeCommand(10001);
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		ImagePreview.actionImagePreview(getNornevikAppContext(), fileInfo.parentNodeId, fileInfo.gcid,
				mSortColumnName, mSortIsAsc);
	}

	/**
	 * The request goes to NornevikController for currServerPath; the result comes back through
	 * NornevikListListener.loadFileListCallback.
	 */
	private void loadNetworkList() {
		long modifiedDate = 0;
		if (mParentFileInfo != null) {
			if ("0".equals(mParentFileInfo.shareId)) {
				modifiedDate = mParentFileInfo.modifiedDate;
			}
		}
		NornevikController.getInstance().loadFileList(currServerPath,
				0, 0L);
	}

	/**
	 * Pull-to-refresh reloads from the server and clears the saved position so the reloaded list
	 * starts at the top. Offline, it only stops the refresh indicator.
	 */
	@Override
	public void onRefresh() {
		if (mIsConnection) {
			mListLoading = true;
			mListView.setRefreshable(false);
			loadNetworkList();
			mListSelectedPos = null;
		} else {
			mListView.completeRefreshing();
		}
	}


	/**
	 * Popup menu choices from MenuPopupHelper share the options-menu switch.
	 */
	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_kanboxlist_search:
			NornevikUIAction.insertUIaction(1032);
			startSearch();
			break;
		case R.id.menu_kanboxlist_edit:
			NornevikUIAction.insertUIaction(1033);
			// Selection mode is entered only when the list has items.
			if (mListAdapter.getCount() > 0) {
				updateSelectionModeView();
			}
			break;
		case R.id.menu_kanboxlist_new_image:
			NornevikUIAction.insertUIaction(1026);
			takePhoto();
			break;
		case R.id.menu_kanboxlist_new_video:
			NornevikUIAction.insertUIaction(1027);
			takeVideo();
			break;
		case R.id.menu_kanboxlist_new_folder:
			NornevikUIAction.insertUIaction(1028);
			showMakeDirDialog();
			break;
		case R.id.menu_kanboxlist_sort_name:
			NornevikUIAction.insertUIaction(1029);
			// Name sorts ascending, while size and time sort descending so the largest and newest
			// come first.
			sort("fname", true);
			break;
		case R.id.menu_kanboxlist_sort_size:
			NornevikUIAction.insertUIaction(1030);
			sort("fsize", false);
			break;
		case R.id.menu_kanboxlist_sort_time:
			NornevikUIAction.insertUIaction(1031);
			sort("fdate", false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onContextMenuItemClick (MenuItem menuItem, View anchor){
		// The tag is the adapter position stored by ListAdapterCallBack.onViewClick before the
		// popup opened.
		int position = (Integer)anchor.getTag();
		NornevikListAdapter.FileInfo selectedFile = mListAdapter.getFileItem(position);
		onContextItemSelected(selectedFile, menuItem.getItemId());
	}

	private void startSearch() {
		Intent sIntent = SearchFileList.actionSearchFile(getActivity(), currServerPath);
		startActivityForResult(sIntent, ACTIVITY_SEARCH);
	}

	/**
	 * A favorite whose local copy has the expected size is opened directly. A favorite not yet
	 * complete only shows the favorite toast. Anything else is added to favorites. The local copy
	 * is looked up at localStorePath plus the server file path.
	 */
	private void batchDownloadFile(NornevikListAdapter.FileInfo fileInfo) {
		if (fileInfo != null){
			if (fileInfo.favorite) {
				if (Common.fileIsDownloaded(localStorePath + fileInfo.filePath,fileInfo.fileSize)){
					openFile(fileInfo);
				} else{
					showToast(R.string.kb_favorite_success);
				}
			} else {
				NornevikUIAction.insertUIaction(1064);
				favoriteFile(fileInfo);
			}
		}
	}
	
	/**
	 * Only entries with fileType 0 are handled here; folders fall through both branches. An
	 * existing favorite is removed. Otherwise checkFavoritesCount decides whether another favorite
	 * fits before inserting, and a full list shows an alert. Successful changes rebind from the
	 * database without the spinner and keep the scroll position.
	 */
	private void favoriteFile(NornevikListAdapter.FileInfo fileInfo) {
		if (fileInfo != null) {
			if (fileInfo.favorite && fileInfo.fileType == 0) {
				NornevikUIAction.insertUIaction(1025);
				FavoritesManager.getInstance().deleteFavoritesFile(
						fileInfo.nodeId);
				mListSelectedPos = getListSelectedPosition(currServerPath);
				bindData(false, false);
			}else if (fileInfo.fileType == 0) {
				String parentPath = Common.getParentPathFromPath(fileInfo.filePath);
				if (FavoritesManager.getInstance().checkFavoritesCount()) {
					if(FileType.getFileType(fileInfo.fileName).equals("image")){
						NornevikUIAction.insertUIaction(1022);
					}else{
						NornevikUIAction.insertUIaction(1014);
					}
					boolean sflag = FavoritesManager
							.getInstance()
							.insertFavoritesFile(fileInfo.gcid,
									fileInfo.fileName,
									parentPath, fileInfo.modifiedDate, fileInfo.fileSize,
									fileInfo.nodeId, fileInfo.hostId);
					if (sflag) {
						mListSelectedPos = getListSelectedPosition(currServerPath);
						showToast(R.string.kb_favorite_success);
						bindData(false, false);
					} else {
						showToast(R.string.kb_favorite_failure);
					}
				} else {
					ConfirmDialog.newInstanceByAlert(R.string.kb_favorite_maxcount_hint).show(getFragmentManager(),"favoriteshint");
				}
			}
		}
	}

	/**
	 * File whose share was last requested. checkSharedFolderCallback reads it when the server
	 * answers.
	 */
	private NornevikListAdapter.FileInfo shareFile;

	private void shareFile(NornevikListAdapter.FileInfo shareFile) {
		// The dialog receives this fragment, the node id and the email-share dialog id.
		SharedDialogFragment sFragment = SharedDialogFragment.newInstance(this, shareFile.nodeId, DialogId.DIALOG_EMAILSHARED);
		sFragment.show(getFragmentManager(), "shareDialog");
	}
	
	private void shareFolder(NornevikListAdapter.FileInfo fileInfo){
		if(fileInfo != null){
			FolderShareInvite.actionFolderShare(getActivity(), fileInfo.filePath);
		}
	}
	
	/**
	 * The result arrives in checkSharedFolderCallback, which dismisses the progress dialog and
	 * opens the invite screen only if sharing is allowed.
	 */
	private void checkSharedFolder(NornevikListAdapter.FileInfo fileInfo){
		showProgressDialog(R.string.message_progress_operate);
		String uid = mUserInfoPref.getUserInfo().getUid();
		String sid = mUserInfoPref.getUserInfo().getSid();
		NornevikController.getInstance().checkSharedFolder(uid, sid, fileInfo.filePath);
	}

	private void shareToWeibo(NornevikListAdapter.FileInfo selectedFile) {
		NornevikUIAction.insertUIaction(1020);
		// Requires external storage, which is checked first.
		if (!Common.isSDCardAvailable()) {
			showToast(R.string.sdcard_err_no_thumb);
		} else if (selectedFile != null) {
			WeiboShare.actionWeiboShare(getActivity(), selectedFile.gcid, selectedFile.filePath);
		}
	}
	
	/**
	 * Swaps the spinner and the list. It throws if called before initView has found the progress
	 * bar.
	 */
	private void setListShown(boolean shown) {
		if (mProgressContainer == null) {
			throw new IllegalStateException(
					"Can't be used with a custom content view");
		}
		mListShown = shown;
		if (shown) {
			mProgressContainer.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mProgressContainer.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		Log.debug(TAG, "===setListShown====" + (System.currentTimeMillis() - msd) + "=======");
	}
	
	/**
	 * Entry point for navigation: it clears the saved position and always animates.
	 */
	private void bindData(boolean back, String serverPath) {
		mListSelectedPos = null;
		bindData(back, serverPath, true);
	}
	
	/**
	 * Going back trims the last path segment. Example: "/a/b" has its last separator at index 2,
	 * giving "/a"; "/a" has it at 0, giving the root. Going forward first records the scroll
	 * position of the folder being left, then switches to serverPath.
	 */
	private void bindData(boolean back, String serverPath, boolean animation) {
		if (back) {
			int pos = currServerPath.lastIndexOf(File.separator);
			if (pos == 0) {
				currServerPath = Const.ROOT_DIR;
			} else {
				currServerPath = currServerPath.substring(0, pos);
			}
			mListSelectedPos = computeScrollPosition(currServerPath);
			animation = true;
		} else {
			computeScrollPosition(currServerPath);
			currServerPath = serverPath;
			mListSelectedPos = null;
		}
		setCurrentFolder(currServerPath);
		bindData(true, animation);
	}
	
	public void bindData(boolean isLoadFileList, boolean animation) {
		// Marks network callbacks from earlier loads as stale until a new load reports progress 0,
		// so they cannot redraw a folder the user has left.
		mNornevikListListener.cancelLoadFileList = true;
		mRefresh = false;
		NornevikController.getInstance().removeCommand(10001);
		// Only one BindDataTask runs at a time; the previous one is interrupted before its
		// replacement starts.
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		completeRefreshList();
		mEmpty_view.setVisibility(View.GONE);
		mAnimationStart = animation;
		// An animated bind hides the list behind the spinner until onPostExecute or its posted
		// runnable calls setListShown(true).
		if(mAnimationStart){
			mAnimationEnd = true;
			setListShown(false);
		}else{
			mAnimationEnd = false;
		}
		mcurrListCount = 0;
		mLoading = true;
		dismissPopupMenu();
		// Pull-to-refresh stays disabled until onPostExecute re-enables it.
		mListView.setRefreshable(false);
		Log.debug(TAG, "===bindData====" + (System.currentTimeMillis() - msd) + "=======");
		mBindDataTask = new BindDataTask(isLoadFileList);
		mBindDataTask.execute();
	}
	
	/**
	 * Loads the database row for the current folder into the mParentFileInfo field, which
	 * loadNetworkList reads later. At the root it returns null so no "up" entry is added.
	 * Elsewhere, if there is no row, it builds a placeholder that points at the parent path. In
	 * both cases the entry is marked 2012 and labelled with the localized parent-folder string.
	 */
	private NornevikListAdapter.FileInfo getParentNode() {
		NornevikContent.File sFile = NornevikContent.File.loadFile(getNornevikAppContext(), Common.computeFingerprint(currServerPath));
		this.mParentFileInfo = NornevikListAdapter.FileInfo.conversionsToFileInfo(sFile);
		NornevikListAdapter.FileInfo mParentFileInfo;
		if (!currServerPath.equals("/")) {
			if(this.mParentFileInfo == null){
				this.mParentFileInfo = new NornevikListAdapter.FileInfo();
				this.mParentFileInfo.IsDir = true;
				this.mParentFileInfo.filePath = Common.getParentPathFromPath(currServerPath);
			}
			this.mParentFileInfo.fileType = 2012;
			this.mParentFileInfo.fileName = getStringRecource(R.string.ret_parent_folder);
			mParentFileInfo = this.mParentFileInfo;
		} else {
			mParentFileInfo = null;
		}
		return mParentFileInfo;
	}


	/**
	 * Posted to mHandler so that network callbacks can call it and the list view is still touched
	 * on the handler's thread.
	 */
	private void completeRefreshList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListLoading = false;
				mListView.setRefreshable(true);
				mListView.completeRefreshing();
			}
		});
	}

	private void setCurrentFolder(String folderName) {
		// The root path is shown as a localized label rather than the raw path.
		String s = folderName.equals(Const.ROOT_DIR) ? getStringRecource(R.string.folder_root)
				: folderName;
		mTvCurrentFolder.setText(s);
	}

	public boolean isInSelectionMode() {
		return mActionMode != null;
	}

	/**
	 * If the action mode is active, invalidate reruns onPrepareActionMode to update the count and
	 * the select-all button. Otherwise it starts one. EditModeCallBack.onCreateActionMode assigns
	 * mActionMode, which is then passed to MainActivity.
	 */
	private void updateSelectionModeView() {
		if(isInSelectionMode()){
			mActionMode.invalidate();
		}else{
			mIsEditMode = true;
			mListAdapter.setEditMode(true);
			mEditModeCallBack = new EditModeCallBack();
			getSherlockActivity().startActionMode(mEditModeCallBack);
			((MainActivity)getActivity()).setActionMode(mActionMode);
		}
	}
	
	/**
	 * Leaves edit mode and clears the selection. The action mode is finished only if it is still
	 * active.
	 */
	private void onDeselectAll() {
		mIsEditMode = false;
		mListAdapter.clearSelect();
		mListAdapter.setEditMode(false);
		if(isInSelectionMode()){
			finishSelectionMode();
		}
	}	

	private void finishSelectionMode(){
		if (isInSelectionMode()) {
			// Marks the close as deliberate so onDestroyActionMode also clears the selection.
			mEditModeCallBack.mClosedByUser = true;
			mActionMode.finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back below the root goes up one folder and consumes the key. At the root, and after
		// starting a search, false is returned so the activity handles the key.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!currServerPath.equals(Const.ROOT_DIR)) {
				bindData(true, null);
				return handled;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startSearch();
		}
		return false;
	}

	   @Override
	    public void onClick(DialogInterface dialog, int dialogId, int which) {
	        switch (dialogId) {
	            case DialogId.DIALOG_DELETE: // delete confirmation
	                if (which == DialogInterface.BUTTON_POSITIVE) {
	                    // Only a confirmed delete acts; the ids are whatever the adapter has
	                    // selected.
	                    delete(mListAdapter.getSelectedItems());
	                }
	                break;
	        }
	    }

   @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_kanboxlist_new:
			showNewPopupMenu(v);
			break;
		case R.id.menu_kanboxlist_sort:
			showSortPopupMenu(v);
			break;
		case R.id.menu_kanboxlist_search:
			NornevikUIAction.insertUIaction(1032);
			startSearch();
			break;
		case R.id.menu_kanboxlist_edit:
			NornevikUIAction.insertUIaction(1033);
			updateSelectionModeView();
			break;
		case R.id.iv_menu_more:
			showMorePopupMenu(v);
			break;
		}
	}
	
	private void showNewPopupMenu(View anchorView){
		MenuPopupHelper sNewHelper = new MenuPopupHelper(getActivity(), getMenu(R.menu.kanboxlist_menu_new), anchorView);
		sNewHelper.setCallBack(this);
		sNewHelper.show();
	}

	private void showSortPopupMenu(View anchorView){
		MenuPopupHelper sNewHelper = new MenuPopupHelper(getActivity(), getMenu(R.menu.kanboxlist_menu_sort), anchorView);
		sNewHelper.setCallBack(this);
		sNewHelper.show();
	}

	private void showMorePopupMenu(View anchorView){
		MenuPopupHelper sNewHelper = new MenuPopupHelper(getActivity(), getMenu(R.menu.kanboxlist_menu_operation), anchorView);
		sNewHelper.setCallBack(this);
		sNewHelper.show();
	}
	
	@Override
	public void onRenameDialogClick(DialogInterface dialog, int dialogId,
			int which, String content) {
		switch (dialogId) {
		case DialogId.DIALOG_MAKE_DIR: // new folder
			if (which == DialogInterface.BUTTON_POSITIVE) {
				makeDir(content);
			}
			break;
		case DialogId.DIALOG_RENAME: // rename
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Rename works on the first selected id; onContextItemSelected selects exactly the
				// clicked item before the dialog opens.
				long dbId = mListAdapter.getSelectedItems().get(0);
				rename(dbId, content);
			}
			break;
		}
	}
	
	/**
	 * The menu is inflated into a detached MenuBuilder so that MenuPopupHelper can show it
	 * anchored to a button.
	 */
	private MenuBuilder getMenu(int menuId){
		MenuBuilder sMenu = new MenuBuilder(getActivity());
		getSherlockActivity().getSupportMenuInflater().inflate(menuId, sMenu);
		return sMenu;
	}

	private void showRenameDialog(String fileName, boolean isDir) {
		// Passes the dialog id, the current name, the folder flag and this fragment's tag.
		RenameDialogFragment sFragment = RenameDialogFragment.newInstance(DialogId.DIALOG_RENAME, fileName, isDir, getTag());
		sFragment.show(getSherlockActivity().getSupportFragmentManager(), "renameDialog");
	}
	
	private void showMakeDirDialog() {
		RenameDialogFragment sFragment = RenameDialogFragment.newInstance(DialogId.DIALOG_MAKE_DIR, null, false, getTag());
		sFragment.show(getSherlockActivity().getSupportFragmentManager(), "renameDialog");
	}

	/**
	 * The new sort only takes effect on the next query, so a database-only animated rebind is
	 * posted.
	 */
	private void sort(String sortColumn, boolean asc) {
		mSortColumnName = sortColumn;
		mSortIsAsc = asc;
		mHandler.sendRefreshList(false, true);
	}

	/**
	 * The name is compared case-insensitively against the items already listed before the server
	 * is asked. Example: creating "Photos" next to "photos" dismisses the progress dialog and
	 * shows the exists message.
	 */
	private void makeDir(String folderName){
		mNewDirName = folderName;
		showProgressDialog(R.string.message_progress_makedir);
		String lowerCasePath = folderName.toLowerCase();
        for (NornevikListAdapter.FileInfo finfo : mListAdapter.getAllItems()) {
            if (finfo.fileName.toLowerCase().equals(lowerCasePath)) {
            	dismissProgressDialog();
                showToast(String.format(getStringRecource(R.string.makedir_exists), finfo.fileName));
                return;
            }
        }
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().makeDirFile(Common.getFileFullPath(currServerPath,folderName));
	}
	
	
	/**
	 * The database row supplies the old full path and type; the result comes back in
	 * renameFileCallBack.
	 */
	private void rename(long dbId, String newName){
		showProgressDialog(R.string.message_progress_rename);
		NornevikController.getInstance().removeCommand(10001);
		NornevikContent.File sFile = NornevikContent.File.loadFile(getNornevikAppContext(), dbId);
		String fullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
		NornevikController.getInstance().renameFile(fullPath, newName, sFile.fileType);
	}


	/**
	 * Sends the adapter's current selection to the folder chosen in SelectNornevikDir;
	 * copyFileCallBack reports the outcome.
	 */
	private void copy(ArrayList<Long> fileInfos, String destPath){
		ArrayList<Long> selectedItems = mListAdapter.getSelectedItems();
		showProgressDialog(R.string.message_progress_copy);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().copyFile(selectedItems, destPath);
	}
	
	/**
	 * Same as copy, but the controller moves the selection and moveFileCallBack reports the
	 * outcome.
	 */
	private void move(ArrayList<Long> fileInfos, String destPath){
		ArrayList<Long> selectedItems = mListAdapter.getSelectedItems();
		showProgressDialog(R.string.message_progress_move);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().moveFile(selectedItems, destPath);
	}
	
	/**
	 * The server deletes the adapter's selection; on success deleteFileCallBack removes the local
	 * rows.
	 */
	private void delete(ArrayList<Long> dbIds) {
		showProgressDialog(R.string.message_progress_delete);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().deleteFile(mListAdapter.getSelectedItems());
	}
	
	/**
	 * Run after a successful server delete so the local table matches without a network reload.
	 * All row deletions go into one batch, and favorites are cleared per file.
	 */
	private void deleteLocalData(ArrayList<Long> dbIds){
		ArrayList<NornevikContent.File> files = NornevikContent.File.loadFiles(getNornevikAppContext(), dbIds);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for(NornevikContent.File info:files){
			ops.add(ContentProviderOperation
					.newDelete(NornevikContent.File.CONTENT_URI)
					.withSelection(
							"fnid = ?",
							new String[] { String.valueOf(info.nodeID) })
					.build());
			// For a folder, every row whose fpath is the folder's full path or lies below it is
			// also deleted, which covers all its descendants.
			if (info.fileType == 1) {
				String fullPath = Common.getFileFullPath(info.filePath, info.fileName);
				ops.add(ContentProviderOperation
						.newDelete(NornevikContent.File.CONTENT_URI)
						.withSelection(
								"fpath = ? OR fpath LIKE ?",
								new String[] { fullPath, fullPath + "/%" }).build());
			}
			deleteFavouriteFile(info);
		}
		// A failed batch is only printed, so the list may keep stale rows until the next network
		// load.
		try {
			getNornevikAppContext().getContentResolver().applyBatch(
					"bnu.box.provider", ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ops.clear();
	}
	
	private void deleteFavouriteFiles(ArrayList<Long> dbIds){
		ArrayList<NornevikContent.File> files = NornevikContent.File.loadFiles(getNornevikAppContext(), dbIds);
		for(NornevikContent.File fInfo:files){
			deleteFavouriteFile(fInfo);
		}
	}
	
	/**
	 * Files are removed from favorites by node id, and folders by their full path.
	 */
	private void deleteFavouriteFile(NornevikContent.File fInfo){
		if(fInfo != null){
			if(fInfo.fileType == 0){
				FavoritesManager.getInstance().deleteFavoritesFile(fInfo.nodeID);
			}else{
				String fullPath = Common.getFileFullPath(fInfo.filePath, fInfo.fileName);
				FavoritesManager.getInstance().deleteFavoritesDir(fullPath);
			}
		}
	}

	/**
	 * A new UploadController is made for each media file. Its loadData asks
	 * UploadControllerCallback for mUploadMediaPath, so that field must be set first.
	 */
	private void addPicUpload(String path){
		Log.debug(TAG, "addPicUpload, imagepath " + path);
		mUploadMediaPath = path;
		mUploadController = new UploadController(mUploadControllerCallback);
		mUploadController.loadData();
	}
	
	/**
	 * Both confirm callbacks are empty; the alerts shown by this class need no follow-up.
	 */
	@Override
	public void onConfirmDialogOk(String action) {
		
	}

	@Override
	public void onConfirmDialogCancel(String action) {
   
	}

	/**
	 * Needs external storage and at least 4 MB free (1024 * 1024 * 4 = 4,194,304 bytes). Except on
	 * SDK 7, a timestamped JPEG path in a fixed album folder under the user directory is chosen
	 * and given to the camera. On SDK 7 the image is found afterwards through MediaStore instead.
	 */
	private void takePhoto() {
		if (!Common.isSDCardAvailable()) {
			showToast(R.string.sdcard_err);
		} else if (Common.getSDCardAvailableSpace() < 1024 * 1024 * 4) {// 4M
			showDialog(DialogId.DIALOG_LOCAL_NO_MORE_SPACE, null);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			if (Build.VERSION.SDK_INT != 7) {
				String path = Const.PATH_DIR_ROOT
						+ "/"
						+ mUserInfoPref.getUserInfo().getUserDir() + "/手机相册";
				Common.makeDir(path);
				String fileName = "aPic_"
						+ Common.getFormatDateFileName("yyyyMMdd_HHmmss_SSS",
								".jpg");
				File file = new File(path, fileName);
				uploadNewMediaPath = file.getAbsolutePath();
				Uri uploadNewMediaUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uploadNewMediaUri);
			}
			startActivityForResult(intent, ACTIVITY_TAKE_PICTURE);
		}
	}

	/**
	 * Needs 10 MB free. An output file is passed only on SDK 4 or lower; newer systems return the
	 * recorded clip as a content URI in the result.
	 */
	private void takeVideo() {
		if (!Common.isSDCardAvailable()) {
			showToast(R.string.sdcard_err);
		} else if (Common.getSDCardAvailableSpace() < 1024 * 1024 * 10) {// 10M
			showDialog(DialogId.DIALOG_LOCAL_NO_MORE_SPACE, null);
		} else {
			Intent vIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (Integer.parseInt(Build.VERSION.SDK) <= 4) {
				Common.makeDir(localStorePath);
				String fileName = Common.getFormatDateFileName(
						"yyyy-MM-dd HH.mm.ss", ".3gp");
				File vFile = new File(localStorePath, fileName);
				uploadNewMediaPath = vFile.getAbsolutePath();
				Uri uploadNewMediaUri = Uri.fromFile(vFile);
				vIntent.putExtra(MediaStore.EXTRA_OUTPUT, uploadNewMediaUri);
			}
			startActivityForResult(vIntent, ACTIVITY_TAKE_VIDEO);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == getActivity().RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_TAKE_PICTURE:
				onResultForTakePhoto(data);
				break;
			case ACTIVITY_TAKE_VIDEO:
				onResultForTakeVideo(data);
				break;
			case ACTIVITY_SELECTDIR_MOVE:
				String movePath = data.getStringExtra("path");
				move(mListAdapter.getSelectedItems(), movePath);
				break;
			case ACTIVITY_SELECTDIR_COPY:
				String copyPath = data.getStringExtra("path");
				copy(mListAdapter.getSelectedItems(), copyPath);
				break;
			case ACTIVITY_SEARCH:
				onResultForSearch(data);
				break;
			}
		}
	}

	/**
	 * On SDK 7 the newest MediaStore image is copied into the album folder under a new timestamped
	 * name; otherwise the path chosen in takePhoto is used. If neither applies, the path stays
	 * null and compressImage does nothing.
	 */
	private void onResultForTakePhoto(Intent result) {
		String imagePath = null;
		if (Build.VERSION.SDK_INT == 7) {
			imagePath = getLastDateMediaFilePath(TYPE_IMAGE);
			File srcFile = new File(imagePath);
			String path = Const.PATH_DIR_ROOT + "/"
					+ mUserInfoPref.getUserInfo().getUserDir() + "/手机相册";
			Common.makeDir(path);
			String fileName = "aPic_"
					+ Common.getFormatDateFileName("yyyyMMdd_HHmmss_SSS",
							".jpg");
			File destFile = new File(path, fileName);
			Common.copy(srcFile, destFile);
			imagePath = destFile.getPath();
		} else if (uploadNewMediaPath != null) {
			imagePath = uploadNewMediaPath;
		}
		compressImage(imagePath);
	}
	
	/**
	 * On SDK 4 or lower the clip is at the 3gp path chosen in takeVideo. Otherwise the id is the
	 * last segment of the returned URI, for example ".../video/media/42" gives "42", and that id
	 * is looked up in MediaStore.
	 */
	private void onResultForTakeVideo(Intent result) {
		if (Integer.parseInt(Build.VERSION.SDK) <= 4 && result != null
				&& uploadNewMediaPath.endsWith(".3gp")) {
			addPicUpload(uploadNewMediaPath);
		} else if (result != null && result.getData() != null) {
			String uriString = result.getData().toString();
			String fid = uriString.substring(uriString.lastIndexOf("/") + 1)
					.trim();
			String videoPath = getMediaFilePathById(TYPE_VIDEO, fid);
			addPicUpload(videoPath);
			if (!canTakeNewMedia(videoPath)) {
			}
		} else {
			showToast(R.string.message_fail_get_video);
		}
	}
	
	/**
	 * The search screen reports whether the listing changed. A network reload happens only then,
	 * and only when connected.
	 */
	private void onResultForSearch(Intent result) {
		boolean refresh = result.getBooleanExtra("refresh", false);
		if(refresh && mIsConnection){
			mListLoading = true;
			mListView.setRefreshable(false);
			loadNetworkList();
		}
	}
	
	/**
	 * Returns false only when the network state value is above 1 and the file exists and is larger
	 * than 1 MB.
	 */
	private boolean canTakeNewMedia(String path) {
		boolean canTake = true;
		if (AppInitializer.getInstance().getNetworkStatus().getNetWorkState() > 1) {
			File sFile = new File(path);
			if (sFile.exists()) {
				if (sFile.length() > 1024 * 1024) {
					canTake = false;
				}
			}
		}
		return canTake;
	}


	/**
	 * Queries every row of the image or video table and returns the DATA column of the last row.
	 * It returns an empty string when the table is empty.
	 */
	private String getLastDateMediaFilePath(int type) {
		String lastPicName = "";
		String uriString;
		if (type == TYPE_IMAGE) {
			uriString = "content://media/external/images/media";
		} else {
			uriString = "content://media/external/video/media";
		}
		Uri uri = Uri.parse(uriString);
		Cursor cur = getNornevikAppContext().getContentResolver()
				.query(uri, null, null, null, null);
		int imageCount = cur.getCount();
		if (imageCount > 0) {
			if (cur.moveToLast()) {
				int nameIdx = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				lastPicName = cur.getString(nameIdx);
			}
		}

		if (cur != null) {
			cur.close();
			cur = null;
		}
		return lastPicName;
	}

	/**
	 * Looks up a single media row by _ID and returns its DATA path, or an empty string when no row
	 * matches.
	 */
	private String getMediaFilePathById(int type, String fid) {
		String filePath = "";
		String uriString;
		if (type == TYPE_IMAGE) {
			uriString = "content://media/external/images/media";
		} else {
			uriString = "content://media/external/video/media";
		}
		Uri uri = Uri.parse(uriString);
		String selection = MediaStore.Images.Media._ID + " = ?";
		String[] selectionArgs = { fid };
		Cursor cur = getNornevikAppContext().getContentResolver()
				.query(uri, null, selection, selectionArgs, null);
		if (cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				int nameIdx = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				filePath = cur.getString(nameIdx);
			}
		}

		if (cur != null) {
			cur.close();
			cur = null;
		}
		return filePath;
	}
	
	/**
	 * Setting 0 uploads the original file. Otherwise a bounds-only decode reads the size without
	 * loading pixels. Setting 2 caps each side at 800 on its own, for example 3264x2448 becomes
	 * 800x800 and 640x1200 becomes 640x800. Other settings keep the size. The image is written to
	 * the album folder under localStorePath with the same file name and that copy is uploaded. On
	 * an exception nothing is uploaded.
	 */
	private void compressImage(String imgPath){
		Log.debug(TAG, "compressImage, imagepath " + imgPath);
		String sImagePath = imgPath;
		if(sImagePath != null){
			int compressType = mUserInfoPref.getUserSettingInfo().getImageCompressType();
			// 0: upload without compression, 2: scale down to at most 800x800
			if(compressType == 0){
				addPicUpload(sImagePath);
			}else{
			try {	
				BitmapFactory.Options options = new BitmapFactory.Options();  
				options.inJustDecodeBounds = true;  
				BitmapFactory.decodeFile(sImagePath,options); 
				options.inJustDecodeBounds = false;
				if(options != null){
					int sWidth;
					int sHeight;
					if(compressType == 2){
						int width = options.outWidth;
						int height = options.outHeight;
						if(width < 800){
							sWidth = width;
						}else{
							sWidth = 800;
						}
						if(height < 800){
							sHeight = height;
						}else{
							sHeight = 800;
						}
					}else{
						sWidth = options.outWidth;
						sHeight = options.outHeight;
					}
					String toFile = Common.getFileFullPath(localStorePath + "/手机相册", Common.getFileName(sImagePath));
					Common.transImage(sImagePath,toFile,sWidth,sHeight,80,true);
					addPicUpload(toFile);
				}
			} catch (Exception e) {
				Log.error(TAG, "compressImage", e);
			}
			}
		}
	}

	/**
	 * Same inflation as getMenu, returned as a Menu for NornevikListMenu.
	 */
	private Menu getMenuItems(int menuId){
		MenuBuilder sMenu = new MenuBuilder(getActivity());
		getSherlockActivity().getSupportMenuInflater().inflate(menuId, sMenu);
		return sMenu;
	}
	
	/**
	 * Any open popup is dismissed first, so at most one row popup is on screen.
	 */
	private void showPopupMenu(View anchor, Menu menu) {
		dismissPopupMenu();
		mNornevikListMenu = new NornevikListMenu(getSherlockActivity(), 1);
		mNornevikListMenu.setMenuItems(menu);
		mNornevikListMenu.setOnMenuItemClickListener(this);
		mNornevikListMenu.setOnDismissListener(this);
		mNornevikListMenu.show(anchor);
	}
	
	private void dismissPopupMenu() {
		if (mNornevikListMenu != null) {
			mNornevikListMenu.dismiss();
		}
	}
	
	/**
	 * Long-press menu. Positions are shifted as in onItemClick. Folders and files use different
	 * menus, the favorite item's title flips for favorites, and both sub-share entries are always
	 * removed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int currPosition;
		if(info.position <1){
			currPosition = info.position;
		}else{
			currPosition = info.position -1;
		}
		NornevikListAdapter.FileInfo sFileInfo = mListAdapter.getFileItem(currPosition);
		if (sFileInfo != null) {
			int menuId;
			if (sFileInfo.fileType == 1) {
				menuId = R.menu.kanboxlist_context_dialog_menu_folder;
			}else{
				menuId = R.menu.kanboxlist_context_dialog_menu_file;
			}
			if(!sFileInfo.IsDir){
				if(FileType.getFileType(sFileInfo.fileName).equals("image")){
					NornevikUIAction.insertUIaction(1069);
				}else{
					NornevikUIAction.insertUIaction(1070);
				}
			}else{
				NornevikUIAction.insertUIaction(1068);
			}
			getSherlockActivity().getMenuInflater().inflate(menuId, menu);
			if (sFileInfo.favorite) {
				android.view.MenuItem sMenuItemm = menu.findItem(R.id.contextmenu_kanboxlist_favourite);
				sMenuItemm.setTitle(R.string.operation_cancel_favourite);
			}
			menu.removeItem(R.id.contextmenu_sub_kanboxlist_weiboshare);
			menu.removeItem(R.id.contextmenu_sub_kanboxlist_emailshare);
		}
	}

	/**
	 * Shifts the position the same way as onItemClick, then shares the handler used by the row
	 * popup.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position;
		if(info.position <1){
			position = info.position;
		}else{
			position = info.position -1;
		}
		NornevikListAdapter.FileInfo selectedFile = mListAdapter.getFileItem(position);
		return onContextItemSelected(selectedFile, item.getItemId());
	}
	
	/**
	 * Replaces any selection with just this item, because rename, delete and their callbacks all
	 * read getSelectedItems. It returns true for a null file and false only for unknown item ids.
	 */
	private boolean onContextItemSelected(NornevikListAdapter.FileInfo selectedFile, int itemId){
		boolean handled = true;
		if (selectedFile != null) {
			mListAdapter.clearSelect();
			mListAdapter.addSelectItem(selectedFile.dbId);
			switch (itemId) {
			case R.id.contextmenu_sub_kanboxlist_weiboshare:
				shareToWeibo(selectedFile);
				break;
			case R.id.contextmenu_sub_kanboxlist_emailshare:
			case R.id.contextmenu_kanboxlist_emailshare:
				shareFile = selectedFile;
				if(FileType.getFileType(selectedFile.fileName).equals("image")){
					NornevikUIAction.insertUIaction(1021);
				}else{
					NornevikUIAction.insertUIaction(1013);
				}
				shareFile(shareFile);
				break;
			case R.id.contextmenu_kanboxlist_favourite:
				favoriteFile(selectedFile);
				break;
			case R.id.contextmenu_kanboxlist_rename:
				if(!selectedFile.IsDir){
					if(FileType.getFileType(selectedFile.fileName).equals("image")){
						NornevikUIAction.insertUIaction(1023);
					}else{
						NornevikUIAction.insertUIaction(1015);
					}
				}else{
					NornevikUIAction.insertUIaction(1009);
				}
				showRenameDialog(selectedFile.fileName, selectedFile.IsDir);
				break;
			case R.id.contextmenu_kanboxlist_delete:
				deleteFile();
				break;
			case R.id.contextmenu_kanboxlist_foldershare:
				shareFile = selectedFile;
				NornevikUIAction.insertUIaction(1008);
				checkSharedFolder(shareFile);
				break;
			default:
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Restores the row's operation icon that onViewClick switched to the selected look.
	 */
	@Override
	public void onNornevikListMenuDismiss(View anchor) {
		((ImageView)anchor).setImageResource(R.drawable.kb_ic_operation);
	}

	/**
	 * The delete confirmation opens only when something is selected; confirming it reaches
	 * onClick(DialogInterface, ...).
	 */
	private void deleteFile() {
		NornevikUIAction.insertUIaction(1036);
		if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
			showDialog(DialogId.DIALOG_DELETE, null);
		}
	}

	// Keeps a stack of scroll positions for the folders along the current path
	// and returns the position to restore when showing the given path.
	private PathScrollPositionItem computeScrollPosition(String path) {
		PathScrollPositionItem sPathScrollPositionItem = null;
		// Forward navigation calls this with the folder being left, while going back calls it with
		// the folder being returned to, so mPreviousPath is always the last folder passed in.
		if (mPreviousPath != null) {
			// The path is not below the previous one, as when going up past a saved level. The
			// loop counts the leading entries whose path is a prefix of path. The deepest of them
			// is returned, and it and everything above it are popped. Example: stack [/, /a],
			// previous /a, path / gives i=1, returns the / entry and empties the stack.
			if (!path.startsWith(mPreviousPath)) {
				int i;
				for (i = 0; i < mScrollPositionList.size() && path.startsWith(mScrollPositionList.get(i).path); i++) {
				}
				if (i > 0) {
					sPathScrollPositionItem = mScrollPositionList.get(i - 1);
				}
				for (int j = mScrollPositionList.size() - 1; j >= i - 1 && j >= 0; j--) {
					mScrollPositionList.remove(j);
				}
			} else {
				// The path is at or below the previous one. The list still shows the previous
				// folder, so its current scroll is captured. Example from the root: opening /a
				// pushes the / position, then opening /a/b pushes the /a position.
				PathScrollPositionItem firstVisiblePosition = getListSelectedPosition(mPreviousPath);
				if (mScrollPositionList.size() != 0) {
					if (!mPreviousPath.equals(path)) {
						// The captured position is stored under path itself.
						firstVisiblePosition.path = path;
						mScrollPositionList.add(firstVisiblePosition);
					} else if (mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).path)) {
						PathScrollPositionItem item = mScrollPositionList.get(mScrollPositionList.size() - 1);
						sPathScrollPositionItem = new PathScrollPositionItem(item.path, item.pos, item.top);
						item.pos = firstVisiblePosition.pos;
						item.top = firstVisiblePosition.top;
					}
				} else {
					mScrollPositionList.add(firstVisiblePosition);
					Log.info(TAG, "computeScrollPosition: add item: " + mPreviousPath + " " + firstVisiblePosition
							+ " stack count:" + mScrollPositionList.size());
				}
			}
		}
		mPreviousPath = path;
		return sPathScrollPositionItem;
	}

	/**
	 * Returns the first visible adapter position and the pixel top of the first child, so
	 * setSelectionFromTop can restore a partly scrolled row. Example: row 12 scrolled up 30 px
	 * gives (12, -30). With no list it gives (0, 0).
	 */
	private PathScrollPositionItem getListSelectedPosition(String path) {
		int selectedPos = 0;
		int top = 0;
		if (mListView != null) {
			selectedPos = mListView.getFirstVisiblePosition();
			View selectedView = mListView.getChildAt(0);
			if (selectedView == null) {
				top = 0;
			} else {
				top = selectedView.getTop();
			}
		}
		PathScrollPositionItem scrollPositionItem = new PathScrollPositionItem(path, selectedPos, top);
		return scrollPositionItem;
	}
	
	/**
	 * Runs on the thread that created it in onCreate, so controller and transfer callbacks route
	 * their UI updates and rebinds through it.
	 */
	class NornevikListHandler extends Handler {

		public static final int PROGRESS_MAKE_DIR = 10001;

		public static final int PROGRESS_RENAME = 10002;

		public static final int PROGRESS_FILE_OPERATION = 10003;

		public static final int HANDLER_DIR_IS_NULL = 2;

		public static final int HANDLER_AUTO_LOGIN = 3;

		public static final int HANDLER_RE_LOGIN = 4;

		public static final int HANDLER_RE_REGISTER = 5;
		
		public static final int HANDLER_SERVER_NO_MORE_SPACE = 6;

		public static final int HANDLER_REFRESH_LIST = 8;
		
		public static final int HANDLER_REFRESH_LIST_FOR_MAKEDIR = 9;
		
		public static final int PROGRESS_GET_FILE_LIST = 10005;
		
		public static final int PROGRESS_SHAREDFOLDER = 10006;
		
		public static final int HANDLER_CLEAR_SELECTED_ITEM = 10;
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_DIR_IS_NULL:
				// The empty view is shown only if the last bind found no rows; otherwise the
				// existing rows stay.
				if(mcurrListCount == 0){
					setListShown(true);
					mEmpty_view.setVisibility(View.VISIBLE);
				}
				break;
			case HANDLER_AUTO_LOGIN:
				Common.autoLogin();
				break;
			case HANDLER_RE_LOGIN:
				// Session expired: the user sees a toast, the login screen starts, this activity
				// finishes, and the account is logged out.
				showToast(R.string.session_invalid);
				Login.actionLogin(getActivity());
				getActivity().finish();
				new NornevikService.Logout(null).logout(true, false);
				break;
			case HANDLER_RE_REGISTER:
				showToast(R.string.user_not_exists);
				new NornevikService.Logout(null).logout(false, false);
				Register.actionRegister(getActivity());
				getActivity().finish();
				break;
			case HANDLER_SERVER_NO_MORE_SPACE:
				showDialog(DialogId.DIALOG_SERVER_NO_MORE_SPACE, null);
				break;
			case HANDLER_REFRESH_LIST:
				// The bundle carries the three flags set by sendRefreshList.
				if(msg.getData().getBoolean("finishMode")){
					finishSelectionMode();
				}
				bindData(msg.getData().getBoolean("update"),msg.getData().getBoolean("animation"));
				break;
			case HANDLER_REFRESH_LIST_FOR_MAKEDIR:
				// After a successful new folder, the list opens that folder.
				bindData(false, Common.getFileFullPath(currServerPath, mNewDirName));
				break;
			case HANDLER_CLEAR_SELECTED_ITEM:
				clearSelectFile();
				break;
			}
		}
		
		/**
		 * Each send method removes a pending message of the same kind first, so a burst of
		 * identical requests runs once.
		 */
		public void sendAutoLogin() {
			removeMessages(HANDLER_AUTO_LOGIN);
			Message msg = obtainMessage(HANDLER_AUTO_LOGIN);
			sendMessage(msg);
		}

		public void sendReLogin() {
			removeMessages(HANDLER_RE_LOGIN);
			Message msg = obtainMessage(HANDLER_RE_LOGIN);
			sendMessage(msg);
		}
		
		public void sendActionRegister()
		{
			removeMessages(HANDLER_RE_REGISTER);
			Message msg = obtainMessage(HANDLER_RE_REGISTER);
			sendMessage(msg);
		}
		public void sendServerNoMoreSpace()
		{
			removeMessages(HANDLER_SERVER_NO_MORE_SPACE);
			Message msg = obtainMessage(HANDLER_SERVER_NO_MORE_SPACE);
			sendMessage(msg);
		}
		
		/**
		 * This form also animates and ends selection mode, as used after file operations and
		 * uploads.
		 */
		public void sendRefreshList(boolean update){
			sendRefreshList(update, true, true);
		}
		
		/**
		 * This form leaves selection mode as it is.
		 */
		public void sendRefreshList(boolean update, boolean animation){
			sendRefreshList(update, animation, false);
		}
		
		private void sendRefreshList(boolean update, boolean animation,boolean finishSelectionMode)
		{
			// A pending reload from the network, tagged TRUE, is kept when a plain rebind replaces it.
			update |= hasMessages(HANDLER_REFRESH_LIST, Boolean.TRUE);
			removeMessages(HANDLER_REFRESH_LIST);
			// Boolean.valueOf returns the shared Boolean.TRUE instance, which the identity match
			// in hasMessages relies on. Example: sendRefreshList(true) followed by
			// sendRefreshList(false, true) before either runs still reloads from the network.
			Message msg = obtainMessage(HANDLER_REFRESH_LIST, Boolean.valueOf(update));
			msg.getData().putBoolean("update", update);
			msg.getData().putBoolean("animation", animation);
			msg.getData().putBoolean("finishMode", finishSelectionMode);
			sendMessage(msg);
		}
		
		public void sendRefreshListForMakeDir(){
			removeMessages(HANDLER_REFRESH_LIST_FOR_MAKEDIR);
			sendEmptyMessage(HANDLER_REFRESH_LIST_FOR_MAKEDIR);
		}
		
		public void clearSelectedItem(){
			removeMessages(HANDLER_CLEAR_SELECTED_ITEM);
			sendEmptyMessage(HANDLER_CLEAR_SELECTED_ITEM);
		}
		
		void shareToWeibo(Message msg) {
			String gcid = msg.getData().getString("gcid");
			String path = msg.getData().getString("path");
			WeiboShare.actionWeiboShare(getActivity(), gcid, path);
		}
		
		/**
		 * Clears the adapter selection. The action mode and rows are redrawn only if selection
		 * mode is active.
		 */
		void clearSelectFile(){
			mListAdapter.clearSelect();
			if(isInSelectionMode()){
				mActionMode.invalidate();
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives NornevikController results. Calls are handled only while resumed, since the
	 * listener is added in onResume and removed in onPause.
	 */
	class NornevikListListener extends NornevikListener {

		/**
		 * Set by bindData. A load reporting progress 0 clears it, and completions are ignored
		 * while it is set.
		 */
		protected boolean cancelLoadFileList;
		
		@Override
		public void loadFileListCallback(MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {
			if(result == null){
				// Progress 0 marks the start of a load; any other progress on success is treated
				// as completion. The database rebind is animated only if the previous bind showed
				// no rows.
				if(progress == 0){
					cancelLoadFileList = false;
				}else{
					if(!cancelLoadFileList){
						mLoading = false;
						dismissProgressDialog();
						completeRefreshList();
						mHandler.sendRefreshList(false, mcurrListCount == 0);
					}
				}
			}else{
				// On failure the empty view may appear, and the error is routed through procError.
				if(!cancelLoadFileList){
					mLoading = false;
					dismissProgressDialog();
					completeRefreshList();
					mHandler.sendEmptyMessage(NornevikListHandler.HANDLER_DIR_IS_NULL);
					procError(result);
				}
			}
		}

		@Override
		public void deleteFileCallBack(MessagingException result,
				int progress) {
			fileOptCallBack(result, progress, FILEOPT_TYPE_DELETE);
		}

		@Override
		public void moveFileCallBack(MessagingException result, int progress) {
			fileOptCallBack(result, progress, FILEOPT_TYPE_MOVE);
		}

		@Override
		public void copyFileCallBack(MessagingException result, int progress) {
			fileOptCallBack(result, progress, FILEOPT_TYPE_COPY);
		}

		@Override
		public void renameFileCallBack(MessagingException result, int progress) {
			fileOptCallBack(result, progress, FILEOPT_TYPE_RENAME);
		}

		@Override
		public void makeDirCallBack(MessagingException result, int progress) {
			if(result == null){
				// Any non-zero progress counts as success here. The scroll position is saved
				// before the handler opens the new folder.
				if(progress != 0){
					mListSelectedPos = getListSelectedPosition(currServerPath);
					dismissProgressDialog();
					showToast(R.string.message_make_dir_ok);
					mHandler.sendRefreshListForMakeDir();
				}
			}else{
				dismissProgressDialog();
				if (!(procError(result))) {
					showToast(R.string.message_make_dir_fail);
				}
			}
		}

		@Override
		public void checkSharedFolderCallback(MessagingException result,
				int progress, boolean isShared) {
			if(result == null){
				if(progress!= 0){
					// Only the final progress of 100 acts; isShared decides between opening the
					// invite for shareFile and refusing.
					if(progress == 100){
						dismissProgressDialog();
						if(isShared){
							shareFolder(shareFile);
						}else{
							showToast(R.string.message_noright_create_sharedfolder);
						}
					}
				}
			}else{
				dismissProgressDialog();
				showToast(R.string.message_noright_create_sharedfolder);
			}
		}
		
		/**
		 * Returns true when it already gave feedback or started an account action. Callers then
		 * skip their own generic failure toast.
		 */
		private boolean procError(MessagingException result) {
			boolean handled = true;
			int exceptionType = result.getExceptionType();
			switch (exceptionType) {
			case 9: // server error with a state code
				handled = procErrorCode(result.getStateNo());
				break;
			case 10: // network error
				handled = true;
				showToast(R.string.net_error);
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}

		/**
		 * Some codes start account actions through the handler: register, auto login, re-login or
		 * the no-space dialog. Others show a specific toast or alert. Unknown codes return false.
		 */
		private boolean procErrorCode(int errorNo) {
			boolean handled = true;
			switch (errorNo) {
			case 10203:
			case 10204:
				mHandler.sendActionRegister();
				break;
			case 10301:
				mHandler.sendAutoLogin();
				break;
			case 10302:
			case 10303:
			case 10304:
				mHandler.sendReLogin();
				break;
			case 10711:
				showToast(R.string.message_selected_over_bound);
				break;
			case 10714:
				showToast(R.string.error_src_dest_parent);
				break;
			case 10715:
				showToast(R.string.error_src_dest_same);
				break;
			case 10717:
				showToast(R.string.error_src_sest_same_parent);
				break;
			case 10725:
				showToast(R.string.message_keep_name_error);
				break;
			case 10727:
				showToast(R.string.message_make_dir_empty);
				break;
			case 10729:
				showToast(R.string.message_invalid_file_name);
				break;
			case 10730:
				showToast(R.string.message_error_exist_same_dir_name);
				break;
			case 10731:
				showToast(R.string.message_error_exist_same_file_name);
				break;
			case 10801:
				mHandler.sendServerNoMoreSpace();
				break;
			case 14501:
				showToast(R.string.message_move_share_dir_err);
				break;
			case 14603:
				ConfirmDialog.newInstanceByAlert(R.string.message_no_edit_right,R.string.title_nornevik_prompt).show(getFragmentManager(), null);
			break;
			default:
				handled = false;
			}
			return handled;
		}

		/**
		 * Acts only at progress 100. Rename and move drop favorites for the selected items, and
		 * delete removes them from the local table. Delete then rebinds from the database alone,
		 * since its rows are already gone locally, while the other operations reload from the
		 * server. The selection is read here before the refresh clears it.
		 */
		private void fileOptCallBack(MessagingException result, int progress, int type){
			int toastMsgId;
			if(result == null){
				if(progress != 0){
					if(progress == 100){
						switch (type) {
						case FILEOPT_TYPE_RENAME:
							deleteFavouriteFiles(mListAdapter.getSelectedItems());
							toastMsgId = R.string.message_rename_file_ok;
							break;
						case FILEOPT_TYPE_DELETE:
							deleteLocalData(mListAdapter.getSelectedItems());
							toastMsgId = R.string.message_delete_file_ok;
							break;
						case FILEOPT_TYPE_COPY:
							toastMsgId = R.string.message_copy_file_ok;
							break;
						case FILEOPT_TYPE_MOVE:
							deleteFavouriteFiles(mListAdapter.getSelectedItems());
							toastMsgId = R.string.message_move_file_ok;
							break;
						default:
							toastMsgId = R.string.message_operation_ok;
						}
						showToast(toastMsgId);
						mListSelectedPos = getListSelectedPosition(currServerPath);
						dismissProgressDialog();
						mHandler.sendRefreshList(type != FILEOPT_TYPE_DELETE);
					}
				}
			}else{
				// On failure the selection is cleared through the handler. The kind-specific toast
				// appears only if procError gave no feedback of its own.
				switch (type) {
				case FILEOPT_TYPE_RENAME:
					toastMsgId = R.string.message_rename_file_fail;
					break;
				case FILEOPT_TYPE_DELETE:
					toastMsgId = R.string.message_delete_file_fail;
					break;
				case FILEOPT_TYPE_COPY:	
					toastMsgId = R.string.message_copy_file_fail;
					break;
				case FILEOPT_TYPE_MOVE:
					toastMsgId = R.string.message_move_file_fail;
					break;
				default:
					toastMsgId = R.string.message_operation_fail;
				}
				dismissProgressDialog();
				mHandler.clearSelectedItem();
				if (!(procError(result))) {
					showToast(toastMsgId);
				}
			}
		}
	}
    
    /**
     * Holds a folder path with its first visible row and pixel offset. writeToParcel and the
     * Parcel constructor must keep the same order: path, pos, top.
     */
    static class PathScrollPositionItem implements Parcelable{
		
		PathScrollPositionItem(String path,int pos,int top){
			this.path = path;
			this.pos = pos;
			this.top = top;
		}
		
		String path;
		int pos;
		int top;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(path);
			dest.writeInt(pos);
			dest.writeInt(top);
		}
		
		public static final Parcelable.Creator<PathScrollPositionItem> CREATOR = new Parcelable.Creator<PathScrollPositionItem>() {
            @Override
            public PathScrollPositionItem createFromParcel(Parcel in) {
                return new PathScrollPositionItem(in);
            }

			@Override
			public PathScrollPositionItem[] newArray(int size) {
				return new PathScrollPositionItem[size];
			}
        };
        
        private PathScrollPositionItem(Parcel in){
        	path = in.readString();
        	pos = in.readInt();
        	top = in.readInt();
        }
	}
    
	/**
	 * Built with mMainHandler, so onChange runs on that handler's thread. A favorites change
	 * rebinds at once only when idle and resumed; otherwise it sets mRefresh for the next
	 * onResume.
	 */
	class FavoritesDbObserver extends ContentObserver {

		public FavoritesDbObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
    		if (!mLoading && isResumed()) {
    			bindData(false, false);
    		}else{
    			mRefresh = true;
    		}
		}
	}
	
	/**
	 * Handles the per-row operation icon. It builds the folder or file popup, tags the icon with
	 * the adapter position for onContextMenuItemClick, adjusts the favorite entry, removes the two
	 * share entries and highlights the icon until the popup is dismissed.
	 */
	class ListAdapterCallBack implements NornevikListAdapter.CallBack{

		@Override
		public void onViewClick(View v, int position) {
				NornevikListAdapter.FileInfo sFileInfo = mListAdapter.getFileItem(position);
				if(sFileInfo != null){
					if(!sFileInfo.IsDir){
						if(FileType.getFileType(sFileInfo.fileName).equals("image")){
							NornevikUIAction.insertUIaction(1018);
						}else{
							NornevikUIAction.insertUIaction(1012);
						}
					}else{
						NornevikUIAction.insertUIaction(1007);
					}
					int menuId;
					if(sFileInfo.fileType == 1){
						menuId = R.menu.kanboxlist_context_menu_folder;
					}else{
						menuId = R.menu.kanboxlist_context_menu_file;
					}
					v.setTag(position);
					Menu sMenu = getMenuItems(menuId);
					if (sFileInfo.favorite) {
						MenuItem sMenuItemm = sMenu.findItem(R.id.contextmenu_kanboxlist_favourite);
						sMenuItemm.setIcon(R.drawable.kb_ic_unfavourite);
						sMenuItemm.setTitle(R.string.operation_cancel_favourite);
					}
					sMenu.removeItem(R.id.contextmenu_kanboxlist_emailshare);
					sMenu.removeItem(R.id.contextmenu_kanboxlist_share);
					((ImageView)v).setImageResource(R.drawable.kb_ic_operation_selected);
					showPopupMenu(v, sMenu);
				}
		}
	}
	
	class EditModeCallBack implements ActionMode.Callback{
		
		Button btnSelectAll;
		TextView mTvSelectCount;
		
		/**
		 * Stays true unless set otherwise, so every close of the action mode also clears the
		 * selection through onDeselectAll.
		 */
		boolean mClosedByUser = true;
		
		/**
		 * Stops any pull-to-refresh and puts the list in edit mode. It stores the mode in
		 * mActionMode and hides the bottom footer while selecting.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if(mListView != null){
				mListView.completeRefreshing();
				mListView.setEditMode(true);
			}
			new MenuInflater(getActivity()).inflate(R.menu.kanboxlist_menu_edit, menu);
			mode.setCustomView(getActionBarCustomView());
			mActionMode = mode;
			UiUtilities.setVisibilitySafe(mfooter_operation, View.GONE);
			refreshSelectButton();
			return true;
		}

		/**
		 * Runs on each invalidate from updateSelectionModeView and updates the select-all label
		 * and the count.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			refreshSelectButton();
			refreshTitle();
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_kanboxlist_copy:
				NornevikUIAction.insertUIaction(1034);
				copy();
				break;
			case R.id.menu_kanboxlist_move:
				NornevikUIAction.insertUIaction(1035);
				move();
				break;
			case R.id.menu_kanboxlist_delete:
				NornevikUIAction.insertUIaction(1036);
				deleteFile();
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// mActionMode is cleared before onDeselectAll, so its isInSelectionMode check does not
			// try to finish the mode a second time.
			mActionMode = null;
			if(mListView != null){
				mListView.setEditMode(false);
			}
			((MainActivity)getActivity()).setActionMode(mActionMode);
			if(mClosedByUser){
				onDeselectAll();
			}
			// Footer visibility returns to the orientation rule used in initView.
			UiUtilities.setVisibilitySafe(mfooter_operation, mIsPortrait ? View.VISIBLE : View.GONE);
		}

		private void refreshTitle(){
			if(mTvSelectCount != null){
				String sTitleFormat = getStringRecource(R.string.title_selectedcount);
				mTvSelectCount.setText(String.format(sTitleFormat, mListAdapter.getSelectedCount()));
			}
		}
		
		/**
		 * The custom view holds the selected-count title and a select-all button. The button
		 * toggles between all and none, then redraws the rows and the action mode.
		 */
		private View getActionBarCustomView(){
			RelativeLayout sRelativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.kb_custom_actionbar_edit, null);
	        
			mTvSelectCount = (TextView)UiUtilities.getView(sRelativeLayout, R.id.tv_title_selectedcount);
			refreshTitle();
			btnSelectAll = (Button)UiUtilities.getView(sRelativeLayout,R.id.btn_menu_selectAll);
			btnSelectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mListAdapter.getCount() > 0){
						if(mListAdapter.isSelectAll()){
							mListAdapter.clearSelect();
						}else{
							mListAdapter.selectAll();
						}
						mListAdapter.notifyDataSetChanged();
						updateSelectionModeView();
						refreshSelectButton();
					}
				}
			});
			return sRelativeLayout;
		}
		
		public void refreshSelectButton(){
			if(mListAdapter.isSelectAll()){
				btnSelectAll.setText(R.string.btn_unselect_all);
			}else{
				btnSelectAll.setText(R.string.btn_select_all);
			}
		}
		
		public void refreshMenuStatus(){
			if(mListAdapter.getSelectedCount() >0){
				mActionMode.getMenu().findItem(R.id.menu_kanboxlist_copy).setEnabled(true);
				mActionMode.getMenu().findItem(R.id.menu_kanboxlist_move).setEnabled(true);
				mActionMode.getMenu().findItem(R.id.menu_kanboxlist_delete).setEnabled(true);
			}else{
				mActionMode.getMenu().findItem(R.id.menu_kanboxlist_copy).setEnabled(false);
				mActionMode.getMenu().findItem(R.id.menu_kanboxlist_move).setEnabled(false);
				mActionMode.getMenu().findItem(R.id.menu_kanboxlist_delete).setEnabled(false);
			}
		}
		
		private void copy(){
			if(mListAdapter.getSelectedCount() > 0) {
				// Opens the folder picker at the root; the chosen path comes back to
				// onActivityResult under ACTIVITY_SELECTDIR_COPY.
				startActivityForResult(SelectNornevikDir.actionSelectUpDir(getActivity(), Const.ROOT_DIR, 1), ACTIVITY_SELECTDIR_COPY);
			}
		}
		
		private void move(){
			if(mListAdapter.getSelectedCount() > 0) {
				// Same picker with a different mode argument; the result is handled under
				// ACTIVITY_SELECTDIR_MOVE.
				startActivityForResult(SelectNornevikDir.actionSelectUpDir(getActivity(), Const.ROOT_DIR, 2), ACTIVITY_SELECTDIR_MOVE);
			}
		}
		
	}
	
	/**
	 * Loads one folder from the local table and decides whether to follow with a network load, how
	 * to scroll and when to reveal the list.
	 */
	class BindDataTask extends CursorLoadTask<String, String>{
		
		private PathScrollPositionItem sListviewPostion;
		
		private boolean isLoadFileList;
		
		public BindDataTask(boolean isLoadFileList) {
			this.isLoadFileList = isLoadFileList;
		}

		@Override
		protected Cursor doInBackground(String... params) {
			Log.debug(TAG, "====doInBackground===" + (System.currentTimeMillis() - msd) + "=======");
			// The target scroll position is captured when the task starts, so later changes to
			// mListSelectedPos do not affect this bind.
			sListviewPostion = mListSelectedPos;
			String selection = "fpid = ?";
			String[] selectionArgs = { Common.computeFingerprint(currServerPath) };
			// Folders sort ahead of files through ftype desc, then the chosen column with
			// localized collation. Example: a size sort gives "ftype desc, fsize COLLATE LOCALIZED
			// desc".
			String sortOrder = "ftype desc, " + mSortColumnName + " COLLATE LOCALIZED " + (mSortIsAsc ? " asc"
					: " desc");
			Cursor cursor = Nornevik.getInstance().getApplicationContext().getContentResolver().query(NornevikContent.File.CONTENT_URI, NornevikContent.File.CONTENT_PROJECTION,
					selection, selectionArgs, sortOrder);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			mSwitchTabRefresh = true;
			if (result != null) {
				// The parent entry is added before the cursor is swapped in.
				mListAdapter.addParent(getParentNode());
				mListAdapter.changeCursor(result);
				if(isInSelectionMode()){
					updateSelectionModeView();
				}
				mListView.setLastRefreshTime(System.currentTimeMillis());
				Log.debug(TAG, "===onPostExecute====" + (System.currentTimeMillis() - msd) + "=======");
				int count = result.getCount();
				boolean sListAnimation = false;
				mcurrListCount = count;
				boolean sShowEmpty = false;
				// A database-only bind with no rows shows the empty view at once. A bind that
				// loads from the network waits for the server, unless offline.
				if(count == 0 && !isLoadFileList){
					sShowEmpty = true;
				}
				if(isLoadFileList){
					if(mIsConnection){
						loadNetworkList();
					}else{
						sListAnimation = true;
						if(count == 0){
							sShowEmpty = true;
						}
						mListView.completeRefreshing();
					}
				}else{
					sListAnimation = true;
				}
				// With no saved list state and some rows, scrolling is posted to run after layout,
				// and the list is revealed only then. Otherwise a saved state is applied once and
				// dropped.
				if(mSavedListState == null &&  mcurrListCount != 0){
					sListAnimation = false;
					mListView.post(new Runnable() {
						@Override
						public void run() {
							if(sListviewPostion != null){
								mListView.setSelectionFromTop(sListviewPostion.pos, sListviewPostion.top);
							}else{
								mListView.setSelection(0);
							}
							setListShown(true);
						}
					});
				}else{
					if(mSavedListState != null){
						mListView.onRestoreInstanceState(mSavedListState);
					}
					mSavedListState = null;
				}
				if(sListAnimation){
					setListShown(true);
				}
				if(!mListLoading){
					mListView.setRefreshable(true);
				}
				mListLoading = false;
				// mLoading stays true after any bind that shows rows. Only an empty result or the
				// network callback clears it, so favorites changes in between are deferred through
				// mRefresh.
				mLoading = sShowEmpty ? false : true;
				mEmpty_view.setVisibility(sShowEmpty ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Supplies the upload request for addPicUpload: one local file, the fixed album folder on the
	 * server and source value 5. Dropping the controller when done lets the next capture create a
	 * fresh one.
	 */
	class UploadControllerCallback implements UploadController.UploadCallback{
		@Override
		public UploadController.UploadInfo onUploadControllerLoadData() {
			UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
			String[] sPath = new String[1];
			sPath[0] = mUploadMediaPath;
			sUploadInfo.mUploadFilePath = sPath;
			sUploadInfo.mServerPath = "/手机相册";
			sUploadInfo.mSource = 5;
			return sUploadInfo;
		}
		@Override
		public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {
			
		}

		@Override
		public void onUploadControllerDone(UploadController.UploadResultInfo result) {
			mUploadController = null;
		}
	}
	
	class DownloadListener implements SingleDownloadTasklistener {

		@Override
		public void startConnecting(NornevikDownload.DownloadTaskInfo task) {}

		@Override
		public void downloadStarted(NornevikDownload.DownloadTaskInfo task) {}

		@Override
		public void downloadProgress(NornevikDownload.DownloadTaskInfo task, long size) {}

		/**
		 * Only a successful single download refreshes the list; this also ends selection mode.
		 */
		@Override
		public void downloadEnded(NornevikDownload.DownloadTaskInfo task, DownloadException result) {
			if (result == null) {
				mHandler.sendRefreshList(false);
			}
		}
	}
	
	class UploadFileListener  implements UploadTasklistener{

		@Override
		public void startConnecting(NornevikContent.Task task, int totalTask, int progressTask) {}

		@Override
		public void uploadStarted(NornevikContent.Task task, int totalTask, int progressTask,
				long totalSize) {}

		@Override
		public void uploadProgress(NornevikContent.Task task, int totalTask, int progressTask,
				long size) {
		}

		@Override
		public void uploadEnded(NornevikContent.Task task, int totalTask, int progressTask) {
		}

		@Override
		public void uploadCommit(NornevikContent.Task task, int totalTask, int progressTask) {
		}

		@Override
		public void endConnecting(NornevikContent.Task task, int totalTask, int progressTask,
				UploadException result) {}

		/**
		 * When an upload batch finishes, successful or not, the folder is reloaded from the server
		 * and selection mode ends.
		 */
		@Override
		public void uploadTaskDone(int totalTask, int progressTask, boolean successful) {
			mHandler.sendRefreshList(true);
		}

		@Override
		public void refreshUI() {}
		
	}

}

/*
 * Shows the favorites stored in the NornevikContent.Favorites provider and reflects the background
 * check and download state reported by FavoritesManager. LoadDataTask queries the provider off the
 * main thread and hands the cursor to FavoritesListAdapter. A ContentObserver on the same URI and
 * the FavoritesListener callbacks either start a reload or refresh the button and status line. The
 * flags mLoading and mRefresh coordinate this: a change that arrives during a load, or while the
 * fragment is not resumed, only sets mRefresh, and the finished load or onResume replays it. The
 * listener and observer are registered in onActivityCreated and removed in onDestroyView.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.favorites.FavoritesManagerListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.ActivityFragmentBase;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.adapter.FavoritesListAdapter;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.share.WeiboShare;
import com.nornevik.wp.share.file.SharedDialogFragment;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.CursorLoadTask;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;

import java.util.ArrayList;

/**
 * Acts as the handler for the list item clicks, the refresh and add buttons, and the popup menu's
 * item clicks and dismissals.
 */
public class FavoritesMain extends FragmentBase implements MainActivity.IKeyPressListener,
        NornevikListMenu.OnContextMenuClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
        NornevikListMenu.OnDismissListener {

    private static final String             TAG                                = "FavoritesMain";

    /**
     * Message code handled in handleMessage after FragmentBase declines it; it differs from the
     * base codes 10001 and 10002, so the base switch falls through to false.
     */
    private static final int                HANDLER_ENABLED_REFRESH            = 20001;

    /**
     * Bundle key for the ListView scroll state kept in mSavedListState.
     */
    private static final String             BUNDLE_LIST_STATE                  = "com.nornevik.wp.activity.fragment.favoritesmain.listState";

    private static final int                REQUESTCODE_SELECT_FAVORITE_FILE   = 1;

    private Button                          mbtn_refresh;

    private TextView                        mFavoritesStatus;

    private ListView                        mFavoritesList;

    /**
     * True while FavoritesManager is checking or downloading; it disables refresh, selects the
     * status text and is passed to the adapter.
     */
    private boolean                         mDowloadFavorites;

    private FavoritesListAdapter            mListAdapter;

    private FavoritesListener               mFavoritesListener;

    /**
     * Pending reload request, set when a reload could not run at once; cleared at the start of
     * every bindData.
     */
    private boolean                         mRefresh;

    private FavoritesDbObserver             mFavoritesDbObserver;

    /**
     * Starts true, so observer changes before the first load finishes are only recorded and the
     * adapter is not notified mid-load.
     */
    private boolean                         mLoading            = true;

    private ListAdapterCallBack             mListAdapterCallBack;

    /**
     * Scroll state captured in onPause or restored from the bundle, applied once after the next
     * successful load and then cleared.
     */
    private Parcelable                      mSavedListState;

    private ProgressBar                     mProgressContainer;

    /**
     * Starts false; setListShown only touches visibility when the requested value differs from
     * this.
     */
    private boolean                         mListShown;

    private View                            mEmpty_view;

    private LoadDataTask                    mLoadDataTask;

    /**
     * Whether the current load was started with the progress view shown; true means the list was
     * hidden first.
     */
    private boolean                         mAnimationStart     = true;

    private boolean                         mAnimationEnd       = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no bound service the startup download request is skipped; it passes false here,
        // while the refresh button passes true.
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listener and observer are recreated for each view; the observer gets mMainHandler so
        // onChange is delivered on that handler's thread.
        mFavoritesListener = new FavoritesListener();
        mFavoritesDbObserver = new FavoritesDbObserver(mMainHandler);
        return inflater.inflate(R.layout.favoritesmain, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a load cut off by onStop or a provider change that arrived while the fragment
        // was off screen.
        if (mRefresh) {
            bindData(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListAdapterCallBack = new ListAdapterCallBack();
        mListAdapter = new FavoritesListAdapter(getActivity(), mListAdapterCallBack);
        mFavoritesList = (ListView) UiUtilities.getView(getView(), R.id.lv_favoritelist);
        mFavoritesList.setAdapter(mListAdapter);
        mFavoritesList.setOnItemClickListener(this);

        mbtn_refresh = (Button) UiUtilities.getView(getView(), R.id.btn_refresh);
        mbtn_refresh.setOnClickListener(this);
        // Stays disabled until enabledRefreshBut checks connection, download state and item count.
        mbtn_refresh.setEnabled(false);

        UiUtilities.getView(getView(), R.id.btn_favorite).setOnClickListener(this);

        mProgressContainer = (ProgressBar) UiUtilities.getView(getView(), R.id.kb_progress);
        mEmpty_view = UiUtilities.getView(getView(), R.id.empty_view);
        mFavoritesStatus = (TextView) UiUtilities.getView(getView(), R.id.tv_favorites_status);

        // Hidden until the list holds items; enabledRefreshBut shows it.
        mFavoritesStatus.setVisibility(View.GONE);

        UiUtilities.setText(getView(), R.id.empty_hint, getString(R.string.kb_favors_file_empty));
        ((ImageView) UiUtilities.getView(getView(), R.id.empty_icon))
                .setImageResource(R.drawable.kb_ic_folder_empty_favorites);
        // The ListView shows this view whenever the adapter is empty; bindData hides it while a
        // load runs.
        mFavoritesList.setEmptyView(mEmpty_view);

        // status 1 and 2: favorites are being checked or downloaded
        int sFavoritesStatus = FavoritesManager.getInstance().getDownloadStatus();
        if (sFavoritesStatus == 1 || sFavoritesStatus == 2) {
            mDowloadFavorites = true;
        }
        FavoritesManager.getInstance().addListener(mFavoritesListener);
        // Restores the adapter and scroll state before bindData, so the first finished load can
        // reapply the saved position.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // The first load hides the list and shows the progress bar.
        bindData(true);
        // notifyForDescendants is true, so changes to URIs below the favorites URI also trigger
        // the observer.
        getNornevikAppContext().getContentResolver().registerContentObserver(NornevikContent.Favorites.CONTENT_URI, true,
                mFavoritesDbObserver);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mListAdapter != null) {
            mListAdapter.onRestoreInstanceState(savedInstanceState);
        }
        if (savedInstanceState.containsKey(BUNDLE_LIST_STATE)) {
            mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListAdapter != null) {
            mListAdapter.onSaveInstanceState(outState);
        }
        // Only written when a scroll state is still pending; once a load has applied it, the field
        // is null.
        if (mSavedListState != null) {
            outState.putParcelable(BUNDLE_LIST_STATE, mSavedListState);
        }
    }

    @Override
    public void onPause() {
        // Cancels any file download started by OpenFileUtil from an item click when the fragment
        // leaves the screen.
        OpenFileUtil.getInstance().cancelDownload(true, true);
        // Captured here and restored by LoadDataTask.onPostExecute after the next load.
        mSavedListState = mFavoritesList.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OpenFileUtil.getInstance().onDestory();
        // Undoes the registrations made in onActivityCreated, so callbacks stop reaching a
        // destroyed view.
        FavoritesManager.getInstance().removeListener(mFavoritesListener);
        getNornevikAppContext().getContentResolver().unregisterContentObserver(mFavoritesDbObserver);
    }

    /**
     * Cancels any running load and starts a new one. With animationStart true the list is hidden
     * behind the progress bar; with false the current list stays visible and the cursor is swapped
     * in place. For example, a provider change calls bindData(), so the list stays on screen while
     * it reloads.
     */
    private void bindData(boolean animationStart) {
        // Cleared first because this call answers any pending reload request.
        mRefresh = false;
        AndroidUtils.cancelTaskInterrupt(mLoadDataTask);
        mLoadDataTask = null;
        mAnimationStart = animationStart;
        mEmpty_view.setVisibility(View.GONE);
        if (mAnimationStart) {
            mAnimationEnd = true;
            setListShown(false, mAnimationStart);
        } else {
            mAnimationEnd = false;
        }
        mLoading = true;
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.execute();
    }

    private void bindData() {
        bindData(false);
    }

    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer == null) {
            // Thrown when the progress bar was not found in the layout.
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (mListShown != shown) {
            mListShown = shown;
            if (shown) {
                mProgressContainer.setVisibility(View.GONE);
                mFavoritesList.setVisibility(View.VISIBLE);
            } else {
                mProgressContainer.setVisibility(View.VISIBLE);
                mFavoritesList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled task never reaches onPostExecute, so mLoading stays true and the branch
        // below records the reload.
        AndroidUtils.cancelTaskInterrupt(mLoadDataTask);
        // A load interrupted here is run again by onResume.
        if (mLoading) {
            mRefresh = true;
        }
    }

    @Override
    public void connectionStateChanged(int connectionstate) {
        super.connectionStateChanged(connectionstate);
        // Posts through the handler instead of updating views directly.
        sendEnabledRefreshBut();
    }

    class FavoritesDbObserver extends ContentObserver {
        public FavoritesDbObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reload only when no load is running and the fragment is on screen. Otherwise set
            // mRefresh, which the running load's completion or onResume turns into a reload.
            if (!mLoading && isResumed()) {
                bindData();
            } else {
                mRefresh = true;
            }
        }
    }

    /**
     * Refresh is enabled only when connected and no download is running, and it is forced off when
     * the list is empty. The status text is "downloading" during a download, otherwise "wait" if
     * any row has status below 4, else "done". Example: connected, idle, three items, one row at
     * status 2 gives an enabled button and the "wait" text.
     */
    private void enabledRefreshBut() {
        if (mIsConnection && !mDowloadFavorites) {
            if (mbtn_refresh != null)
                UiUtilities.setEnable(mbtn_refresh, true);
        } else {
            if (mbtn_refresh != null)
                UiUtilities.setEnable(mbtn_refresh, false);
        }

        if (mListAdapter != null && mListAdapter.getCount() > 0) {
            if (mDowloadFavorites) {
                if (mFavoritesStatus != null)
                    mFavoritesStatus.setText(R.string.kb_favorite_status_downloading);
            } else {
                if (mFavoritesStatus != null)
                    mFavoritesStatus.setText(checkWaitDownloadFavorites() ? R.string.kb_favorite_status_wait
                            : R.string.kb_favorite_status_done);
            }
            if (mFavoritesStatus != null)
                mFavoritesStatus.setVisibility(View.VISIBLE);

            mListAdapter.setFavoritesDownloads(mDowloadFavorites);
            // During a load the adapter's cursor is about to be replaced, so the notification is
            // left to the finished load.
            if(!mLoading){
                mListAdapter.notifyDataSetChanged();
            }
        } else {
            if (mbtn_refresh != null)
                UiUtilities.setEnable(mbtn_refresh, false);
            if (mFavoritesStatus != null)
                mFavoritesStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Counts rows with status below 4 on the calling thread; a null cursor yields false, and the
     * cursor is closed before returning.
     */
    private boolean checkWaitDownloadFavorites() {
        boolean sflag = false;
        Cursor c = getNornevikAppContext().getContentResolver().query(NornevikContent.Favorites.CONTENT_URI,
                new String[] { "_id" }, "status < 4", null, null);
        if (c != null) {
            sflag = c.getCount() > 0 ? true : false;
            c.close();
        }
        return sflag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns false so the activity handles every key itself.
        return false;
    }

    @Override
    public void onContextMenuItemClick(MenuItem menuItem, View anchor) {
        // The row position was stored as the tag in ListAdapterCallBack.onViewClick.
        int position = (Integer) anchor.getTag();
        FavoritesListAdapter.FavoritesInfo sFavoritesInfo = mListAdapter.getFavoriteItem(position);
        switch (menuItem.getItemId()) {
            case R.id.contextmenu_favoritelist_cancel:
                NornevikUIAction.insertUIaction(1025);
                FavoritesManager.getInstance().deleteFavoritesFile(sFavoritesInfo.nodeId);
                // Reloads with the progress bar after the delete request.
                bindData(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_favorite:
                NornevikUIAction.insertUIaction(1065);
                // Opens the directory picker at the root directory; the chosen files come back in
                // onActivityResult under REQUESTCODE_SELECT_FAVORITE_FILE.
                Intent sIntent = SelectNornevikDir.actionSelectUpDir(getActivity(), Const.ROOT_DIR, 6);
                startActivityForResult(sIntent, REQUESTCODE_SELECT_FAVORITE_FILE);
                break;
            case R.id.btn_refresh:
                if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                    NornevikUIAction.insertUIaction(1045);
                    // Passes true, unlike the startup call; progress is reported back through
                    // FavoritesListener.
                    NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FavoritesListAdapter.FavoritesInfo sFavoriteInfo = mListAdapter.getFavoriteItem(position);
        // status 5: the file is already downloaded
        if (sFavoriteInfo.status == 5) {
            OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase) getActivity());
            UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
            // Builds root + "/" + user dir + "/" + filePath; with user dir U and filePath "a.txt"
            // the result is the root followed by "/U/a.txt".
            String path = new StringBuilder(String.valueOf(Const.PATH_DIR_ROOT)).append("/").append(sUserInfo.getUserDir()).append("/")
                    .toString() + sFavoriteInfo.filePath;
            OpenFileUtil.getInstance().openFileImmediate(path);
        }
    }

    @Override
    public void onNornevikListMenuDismiss(View anchor) {
        ((ImageView) anchor).setImageResource(R.drawable.kb_ic_operation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            // Returns before the intent is read, since a cancelled picker may deliver null data.
            return;
        }
        switch (requestCode) {
            case REQUESTCODE_SELECT_FAVORITE_FILE:
                // The picker returns its selection as a parcelable list under the "path" extra,
                // which is passed to the service unchanged.
                ArrayList<SelectNornevikFileListAdapter.FileInfo> sFileInfoList = data
                        .getParcelableArrayListExtra("path");
                NornevikBindService.getInstance().getNornevikService().insertFavorites(sFileInfoList);
                break;
            default:
                break;
        }
    }

    private void shareFile(FavoritesListAdapter.FavoritesInfo shareFile, int actionId) {
        SharedDialogFragment sFragment = SharedDialogFragment.newInstance(this, shareFile.nodeId, actionId);
        sFragment.show(getFragmentManager(), "shareDialog");
    }

    private void shareToWeibo(FavoritesListAdapter.FavoritesInfo selectedFile) {
        // Checks connectivity first, then the SD card, and shows a toast for whichever fails.
        if (!mIsConnection) {
            showToast(R.string.net_error);
        } else if (!Common.isSDCardAvailable()) {
            showToast(R.string.sdcard_err_no_thumb);
        } else {
            WeiboShare.actionWeiboShare(getActivity(), selectedFile.gcid, selectedFile.filePath);
        }
    }

    public void sendEnabledRefreshBut() {
        // Removing the pending message first collapses a burst of listener events into one update.
        mMainHandler.removeMessages(HANDLER_ENABLED_REFRESH);
        mMainHandler.sendEmptyMessage(HANDLER_ENABLED_REFRESH);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles the progress-dialog codes first; only when it returns false is
        // this class's code tried.
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case HANDLER_ENABLED_REFRESH:
                    enabledRefreshBut();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Check and download start and end events toggle mDowloadFavorites and post a button and
     * status update; progress events update the adapter directly.
     */
    class FavoritesListener implements FavoritesManagerListener {

        @Override
        public void startCheckFavoritesFileVersion() {
            mDowloadFavorites = true;
            sendEnabledRefreshBut();
        }

        @Override
        public void endCheckFavoritesFileVersion() {
            mDowloadFavorites = false;
            sendEnabledRefreshBut();
        }

        @Override
        public void downloadTaskStarted() {
            mDowloadFavorites = true;
            sendEnabledRefreshBut();
        }

        @Override
        public void downloadStarted(NornevikContent.Favorites task, long fileSize) {

        }

        @Override
        public void downloadProgress(NornevikContent.Favorites task, long progress) {
            mListAdapter.refreshProgress(task, progress);
            // The list is redrawn only between loads, so a cursor swap in progress is not
            // disturbed.
            if(!mLoading)
                mListAdapter.refreshDataSetChanged();
        }

        @Override
        public void downloadEnded(NornevikContent.Favorites task, DownloadException result) {
            // A null task with zero progress clears the progress the adapter shows for the ended
            // download.
            mListAdapter.refreshProgress(null, 0L);
            if(!mLoading)
                mListAdapter.refreshDataSetChanged();
        }

        @Override
        public void downloadTaskDone() {
            mDowloadFavorites = false;
            sendEnabledRefreshBut();
        }
    }

    /**
     * Opens a popup menu anchored on a row's operation icon; files whose type resolves to "image"
     * get the image variant of the menu.
     */
    class ListAdapterCallBack implements FavoritesListAdapter.CallBack {
        @Override
        public void onViewClick(View v, int position) {
            FavoritesListAdapter.FavoritesInfo sFavoriteInfo = mListAdapter.getFavoriteItem(position);
            int menuId = FileType.getFileType(sFavoriteInfo.fileName).equals("image") ? R.menu.favoritelist_context_menu_image
                    : R.menu.favoritelist_context_menu;
            // The position is stored on the anchor for onContextMenuItemClick, which reads it
            // back.
            v.setTag(Integer.valueOf(position));
            ((ImageView) v).setImageResource(R.drawable.kb_ic_operation_selected);
            NornevikListMenu sNornevikListMenu = new NornevikListMenu(getSherlockActivity(), 1);
            sNornevikListMenu.setMenuItems(menuId);
            sNornevikListMenu.setOnMenuItemClickListener(FavoritesMain.this);
            sNornevikListMenu.setOnDismissListener(FavoritesMain.this);
            sNornevikListMenu.show(v);
        }
    }

    /**
     * Queries every favorite row in ascending _id order; when the fragment is detached, no query
     * runs and the result is null.
     */
    class LoadDataTask extends CursorLoadTask<String, String> {

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor sCursor = null;
            FragmentActivity sActivity = getActivity();
            if (sActivity != null) {
                ContentResolver sContentResolver = sActivity.getContentResolver();
                sCursor = sContentResolver.query(NornevikContent.Favorites.CONTENT_URI, NornevikContent.Favorites.CONTENT_PROJECTION, null,
                        (String[]) null, "_id asc");
            }
            return sCursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // With a null cursor nothing below runs, so mLoading stays true and later changes are
            // only recorded in mRefresh until another bindData.
            if (result != null) {
                mListAdapter.changeCursor(result);
                // The list is shown with animation only when resumed; otherwise it is shown
                // without animation.
                if (checkResumed()) {
                    setListShown(true, mAnimationEnd);
                } else {
                    setListShown(true, false);
                }
                if (mSavedListState != null) {
                    mFavoritesList.onRestoreInstanceState(mSavedListState);
                }
                mSavedListState = null;
                // mLoading is cleared before enabledRefreshBut so it can notify the adapter, and a
                // pending mRefresh is replayed at once only when resumed, otherwise by onResume.
                mLoading = false;
                enabledRefreshBut();
                if (mRefresh && isResumed()) {
                    bindData();
                }
            }

        }

    }
}

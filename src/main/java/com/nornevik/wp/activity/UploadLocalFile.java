/*
 * Lists local files of one category, lets the user check some of them, and hands their paths to an
 * UploadController, which uploads them into a chosen server folder. onCreate reads the category
 * from the intent, wires the buttons and the list, and calls updateUI, which starts a
 * LoadListTask; its cursor ends up in FileListCursorAdapter. The adapter keeps the selection as a
 * set of row ids plus a select-all flag, and every selection change flows through refreshButSelect
 * into updateSelectionModeView, which updates the title and the upload button. The upload button
 * builds an UploadController whose callback pulls the selected paths and the target folder; on
 * completion the screen closes and UploadTask.actionUploadTask is called. The target folder is
 * stored per user and per category in this activity's preferences.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.nornevik.wp.localfile.FileCategoryHelper;
import com.nornevik.wp.localfile.FileCategoryHelper.FileCategory;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.CursorLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tapping a row toggles its selection through onItemClick; the ConfirmDialog callbacks are
 * implemented with empty bodies.
 */
public class UploadLocalFile extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener, ConfirmDialog.Callback {
    private static final String                 TAG = UploadLocalFile.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in selectionDir and matched again in
     * onActivityResult.
     */
    private final static int                    REQUEST_CODE_SELECTION_DIR    	= 1;
    /**
     * Intent extra key that holds FileCategory.toString(); onCreate reads it back by comparing it
     * against each category's string form.
     */
    public static final String                  EXT_FILTER_KEY                	= "ext_filter";

    /**
     * Bundle keys for the chosen folder and the list scroll state, written in onSaveInstanceState
     * and read in onRestoreInstanceState.
     */
    private static final String UPLOAD_SELECTION_PATH 				      		= "com.nornevik.wp.activity.UploadLocalFile.uploaddir";
    private static final String BUNDLE_LIST_STATE          			      		= "com.nornevik.wp.activity.UploadLocalFile.listState";
    /**
     * Suffixes appended to mUserDir to build the preference keys for the per-category upload
     * folders, so each logged-in user keeps a separate set of folders.
     */
    private static final String PATH_AUDIO                                      = "path_audio";
    private static final String PATH_VIDEO                                      = "path_video";
    private static final String PATH_APK 										= "path_apk";
    private static final String PATH_DOC 										= "path_doc";

    /**
     * Server folder the upload goes to; onCreate replaces it with the stored folder from
     * getDefaultUploadPath, and a folder pick replaces it with the returned path.
     */
    private String                              mUploadPath                   	= Const.ROOT_DIR;
    private View                                mSelectionDir;
    private TextView                            mUploadDir;
    private Button                              mButSelect;
    private Button                              mButCancel;
    private Button                              mButUpload;
    private TextView 							mtv_title;
    private ListView                            mListView;
    private ProgressBar							mProgressContainer;
    /**
     * True while the loaded list is visible; setListShown uses it to skip repeated toggles, and
     * onResume uses it to restart a load that never finished.
     */
    private boolean                             mListShown;

    private View                                mEmpty_view;
    private ImageView                           mEmpty_icon;
    /**
     * Non-null while a load is running; onRefreshFileList starts a new load only when this is
     * null, so at most one query runs at a time.
     */
    private LoadListTask                        mLoadListTask;
    private FileListCursorAdapter               mAdapter;
    private FileCategoryHelper                  mFileCagetoryHelper;

    /**
     * ActionMode stored by UploadSelectedModeCallback; a non-null value is what isInSelectionMode
     * tests.
     */
    private ActionMode                          mSelectionMode;
    private UploadSelectedModeCallback          mSelectionModeCallback;

    /**
     * Scroll state of the list, taken in onPause or from the saved bundle and applied once after
     * the next load finishes, then cleared.
     */
    private Parcelable                          mSavedListState;

    private UploadController                    mUploadController;
    private UploadControllerCallback            mUploadControllerCallback;

    /**
     * User directory from the login info, used as the prefix of every preference key for upload
     * folders.
     */
    private String                              mUserDir;

    /**
     * Starts this screen for one category; CLEAR_TOP brings an existing instance forward instead
     * of stacking another one, and the category travels as its toString() form under
     * EXT_FILTER_KEY.
     */
    public static void actionUploadLocalFile(Activity action, FileCategory fileCategory) {
        Intent intent = new Intent(action, UploadLocalFile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXT_FILTER_KEY, fileCategory.toString());
        action.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kb_uploadlocalfile);
        getSupportActionBar().setDisplayOptions(18);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.kb_uploadlocalfile_title);

        // Storage mount and unmount broadcasts make the list reload or switch to the unavailable
        // icon; these broadcasts carry a file URI, so the filter needs the file scheme to match
        // them. The receiver is removed in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);

        // Pick the file category from the intent extra.
        Intent intent = getIntent();
        // When the extra is missing or matches none of the listed strings, mFileCategory keeps its
        // Doc default; Other is never chosen here.
        if (intent != null && intent.hasExtra(EXT_FILTER_KEY)) {
            String extfilter = intent.getStringExtra(EXT_FILTER_KEY);
            if (extfilter != null && extfilter.equals(FileCategory.Apk.toString())) {
                mFileCategory = FileCategory.Apk;
            } else if (extfilter != null && extfilter.equals(FileCategory.Music.toString())) {
                mFileCategory = FileCategory.Music;
            } else if (extfilter != null && extfilter.equals(FileCategory.Doc.toString())) {
                mFileCategory = FileCategory.Doc;
            } else if (extfilter != null && extfilter.equals(FileCategory.Video.toString())) {
                mFileCategory = FileCategory.Video;
            } else if (extfilter != null && extfilter.equals(FileCategory.Zip.toString())) {
                mFileCategory = FileCategory.Zip;
            }else if (extfilter != null && extfilter.equals(FileCategory.Picture.toString())) {
                mFileCategory = FileCategory.Picture;
            }
        }

        mUploadControllerCallback                   = new UploadControllerCallback();

        // Must be set before showSelectionUploadDir runs, because the preference keys are built
        // from mUserDir.
        mUserDir                                    = mUserInfoPre.getUserInfo().getUserDir();

        mListView                                   = (ListView) UiUtilities.getView(this, R.id.file_local_list);
        mtv_title                                   = (TextView) UiUtilities.getView(this, R.id.tv_title);
        mButSelect                                  = (Button) UiUtilities.getView(this, R.id.btn_select);
        mButCancel                                  = (Button) UiUtilities.getView(this, R.id.but_cancel);
        mButUpload                                  = (Button) UiUtilities.getView(this, R.id.but_upload);
        mSelectionDir                               = UiUtilities.getView(this, R.id.selection_folder);
        mUploadDir                                  = (TextView) UiUtilities.getView(this, R.id.selection_folder_result);
        mProgressContainer                          = (ProgressBar)UiUtilities.getView(this, R.id.kb_progress);
        mEmpty_view                                 = UiUtilities.getView(this, R.id.empty_view);
        mEmpty_icon                                 = (ImageView) UiUtilities.getView(this, R.id.empty_icon);

        mButSelect.setOnClickListener(mOnClickListener);
        mButCancel.setOnClickListener(mOnClickListener);
        mButUpload.setOnClickListener(mOnClickListener);
        mSelectionDir.setOnClickListener(mOnClickListener);

        // Upload stays disabled until the selection count becomes positive in
        // updateSelectionModeView or loadState.
        mButUpload.setEnabled(false);

        // The adapter starts without a cursor; LoadListTask supplies one later through
        // changeCursor.
        mAdapter                                    = new FileListCursorAdapter(this, null);
        mFileCagetoryHelper 						= new FileCategoryHelper(this);

        mListView.setEmptyView(mEmpty_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Restored here, after the adapter exists, because loadState writes into the adapter's
        // selection set.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // Reads the stored folder for this category and shows it, replacing any folder value just
        // restored from the bundle.
        showSelectionUploadDir();
        // Starts the first load when storage is ready, otherwise shows the unavailable icon.
        updateUI();
    }

    /**
     * Set when the folder picker opens; on return onResume redraws the rows once and clears it.
     */
    private boolean needRefresh = false;
    @Override
    protected void onResume() {
        super.onResume();
        // A load that was cancelled in onStop before its list arrived is started again here.
        if (!mListShown) {
            updateUI();
        }
        if(needRefresh) {
            needRefresh = false;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The button reads unselect-all while select-all is on; because every selection change calls
     * this, it also refreshes the title and the upload button.
     */
    private void refreshButSelect(boolean selection) {
        if (mButSelect != null) {
            mButSelect.setText(selection ? R.string.btn_unselect_all : R.string.btn_select_all);
        }
        updateSelectionModeView();
    }

    /**
     * Shows the default-folder string instead of the raw path when the path equals Const.ROOT_DIR.
     */
    private void showSelectionUploadDir() {
        mUploadPath = getDefaultUploadPath();
        mUploadDir.setText(mUploadPath.equals(Const.ROOT_DIR) ? getString(R.string.kb_view_default_folder) : mUploadPath);
    }

    private void selectionDir() {
        needRefresh = true;
        // The picker opens at the folder currently stored for this user and category.
        Intent intent = SelectNornevikDir.actionSelectUpDir(this, getDefaultUploadPath(), 5);
        startActivityForResult(intent, REQUEST_CODE_SELECTION_DIR);
    }

    /**
     * Looks up the folder stored for the current user and category and falls back to a fixed path
     * per category. Video, Music and Apk have their own keys; Doc, Zip, Picture and Other all
     * share the doc key and fallback. Every branch assigns a non-null value, so the initial
     * Const.ROOT_DIR is never returned.
     */
    private String getDefaultUploadPath() {
        String uploadpath = Const.ROOT_DIR;
        SharedPreferences share = this.getPreferences(0);
        if (mFileCategory.equals(FileCategory.Video)) {
            uploadpath = share.getString(mUserDir + PATH_VIDEO, null);
            if (uploadpath == null) {
                uploadpath = "/\u624b\u673a\u5907\u4efd/\u89c6\u9891";
            }
        } else if (mFileCategory.equals(FileCategory.Music)) {
            uploadpath = share.getString(mUserDir + PATH_AUDIO, null);
            if (uploadpath == null) {
                uploadpath = "/\u624b\u673a\u5907\u4efd/\u97f3\u4e50";
            }
        } else if (mFileCategory.equals(FileCategory.Apk)) {
            uploadpath = share.getString(mUserDir + PATH_APK, null);
            if (uploadpath == null) {
                uploadpath = "/\u624b\u673a\u5907\u4efd/\u5b89\u88c5\u5305";
            }
        } else {
            uploadpath = share.getString(mUserDir + PATH_DOC, null);
            if (uploadpath == null) {
                uploadpath = "/\u624b\u673a\u5907\u4efd/\u6587\u6863";
            }
        }
        return uploadpath;
    }

    /**
     * Writes to the same key that getDefaultUploadPath reads, so the pick is remembered for this
     * user and category; a null path writes nothing. commit writes synchronously on the calling
     * thread.
     */
    private void saveDefaultUploadPath(String path) {
        if (path != null) {
            SharedPreferences share = this.getPreferences(0);
            SharedPreferences.Editor edit = share.edit();
            if (mFileCategory.equals(FileCategory.Video)) {
                edit.putString(mUserDir + PATH_VIDEO, path);
            } else if (mFileCategory.equals(FileCategory.Music)) {
                edit.putString(mUserDir + PATH_AUDIO, path);
            } else if (mFileCategory.equals(FileCategory.Apk)) {
                edit.putString(mUserDir + PATH_APK, path);
            } else {
                edit.putString(mUserDir + PATH_DOC, path);
            }
            edit.commit();
        }
    }

    /**
     * Does nothing when nothing is selected. Otherwise it shows a progress dialog and disables
     * upload so a second tap cannot start another controller; loadData then asks
     * UploadControllerCallback for the request.
     */
    private void addUpload() {
        if (mAdapter.getSelectedCount() <= 0)
            return;
        showProgressDialog(R.string.progress_upload_prepare);
        mUploadController = new UploadController(mUploadControllerCallback);
        mButUpload.setEnabled(false);
        mUploadController.loadData();
    }

    @Override
    public void onConfirmDialogOk(String action) {
    }

    @Override
    public void onConfirmDialogCancel(String action) {
    }

    /**
     * Stops the running controller and leaves selection mode; updateSelectionModeView then
     * re-enables upload if items are still selected, undoing the disable from addUpload.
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
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Only a successful pick carrying a path extra changes the folder; it is saved before
        // showSelectionUploadDir runs, because that method rereads the folder from preferences.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECTION_DIR:
                    if (data != null && data.hasExtra("path")) {
                        mUploadPath = data.getStringExtra("path");
                        saveDefaultUploadPath(mUploadPath);
                        showSelectionUploadDir();
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Toggles the tapped row; the adapter itself refreshes the button label, the title and the
        // rows.
        mAdapter.addSelectionItem(position);
    }

    private boolean isInSelectionMode() {
        return mSelectionMode != null;
    }

    private FileCategoryHelper.FileCategory mFileCategory = FileCategoryHelper.FileCategory.Doc;

    /**
     * With nothing selected, upload is disabled and the plain title is shown; otherwise the count
     * is formatted into the string for mFileCategory, e.g. three checked music files fill the
     * music format with 3.
     */
    private void updateSelectionModeView() {
        int count = mAdapter.getSelectedCount();
        if (count == 0) {
            mButUpload.setEnabled(false);
            if (mtv_title!=null) {
            	mtv_title.setText(R.string.kb_uploadlocalfile_title);
            }
        } else {
            mButUpload.setEnabled(true);
            if (mFileCategory == FileCategoryHelper.FileCategory.Music) {
            	if (mtv_title!=null) {
            		mtv_title.setText(String.format(getString(R.string.kb_selection_music), count));
            	}
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Video) {
            	if (mtv_title!=null) {
            		mtv_title.setText(String.format(getString(R.string.kb_selection_video), count));
            	}
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Doc) {
            	if (mtv_title!=null) {
            		mtv_title.setText(String.format(getString(R.string.kb_selection_doc), count));
            	}
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Apk) {
            	if (mtv_title!=null) {
            		mtv_title.setText(String.format(getString(R.string.kb_selection_apk), count));
            	}
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Other) {
            	if (mtv_title!=null) {
            		mtv_title.setText(String.format(getString(R.string.kb_selection_file), count));
            	}
            }  else if (mFileCategory == FileCategoryHelper.FileCategory.Picture) {
            	if (mtv_title!=null) {
            		mtv_title.setText(String.format(getString(R.string.kb_selection_image), count));
            	}
            }
        }
    }

    /**
     * Empties the selection and, if an action mode is open, closes it.
     */
    private void onDeselectAll() {
        mAdapter.clearSelection();
        if (isInSelectionMode()) {
            finishSelectionMode();
        }
    }

    /**
     * Finishing the mode calls onDestroyActionMode, which clears mSelectionMode.
     */
    private void finishSelectionMode() {
        if (isInSelectionMode()) {
            mSelectionMode.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so that a reload started later can put the list back at this scroll position
        // in onPostExecute.
        mSavedListState = mListView.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restores the folder, the adapter selection and the scroll state that onSaveInstanceState
        // wrote under the same keys.
        mUploadPath = state.getString(UPLOAD_SELECTION_PATH);
        mAdapter.loadState(state);
        mSavedListState = state.getParcelable(BUNDLE_LIST_STATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its own keys into the same bundle.
        outState.putString(UPLOAD_SELECTION_PATH, mUploadPath);
        mAdapter.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_LIST_STATE, mSavedListState);
    }

    /**
     * The load is cancelled and mLoadListTask is cleared at once, so the next updateUI can start a
     * new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mLoadListTask != null) {
            AndroidUtils.cancelTaskInterrupt(mLoadListTask);
            mLoadListTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor(null) lets CursorAdapter close the current cursor; the selection is cleared
        // first, so the button and title refresh against the emptied set.
        if (mAdapter != null) {
            mAdapter.clearSelection();
            mAdapter.changeCursor(null);
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * Hides the empty view and shows the spinner until onPostExecute swaps in the new cursor; a
     * call while a load runs is ignored.
     */
    protected void onRefreshFileList() {
        if (mLoadListTask == null) {
            mEmpty_view.setVisibility(View.GONE);
            setListShown(false);

            mLoadListTask = new LoadListTask();
            mLoadListTask.execute();
        }
    }

    /**
     * With storage ready, the list and the folder-empty icon are used and a load starts; without
     * it, the list and the spinner are hidden and the empty view shows the unavailable icon.
     */
    protected void updateUI() {
        boolean sdcard_ready = AndroidUtils.isSDCardReady();

        mListView.setVisibility(sdcard_ready ? View.VISIBLE : View.GONE);
        if (sdcard_ready) {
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

    // Toggles between the progress indicator and the list; animate is currently ignored.
    private void setListShown(boolean shown, boolean animate) {
        // Without the progress view there is nothing to toggle against.
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Skips work when the state is unchanged, e.g. a second setListShown(false) while loading.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            mProgressContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * runOnUiThread runs updateUI at once when already on the main thread and posts it otherwise;
     * both mount and unmount reload through updateUI, which checks storage again itself.
     */
    private final BroadcastReceiver mReceiver 							= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.info(TAG, "received broadcast:" + intent.toString());
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateUI();
                    }
                });
            }
        }
    };

    /**
     * Adds no members; its fields come from LoadIconFileInfo and are filled in getFileInfo.
     */
    static class FileInfo extends LoadIconFileInfo {
    }
    /**
     * Sort order passed to FileCategoryHelper.query on each load.
     */
    private AndroidUtils.SortMethod 							mSortMethod = AndroidUtils.SortMethod.date;

    /**
     * Rows are resolved lazily: getFileItem turns a cursor position into a FileInfo and caches it
     * by position until the cursor changes. The selection set means chosen ids normally and
     * excluded ids while mSelectionAll is on, and checkSelection and getSelectedCount both read it
     * that way.
     */
    class FileListCursorAdapter extends CursorAdapter {
        private static final String 							STATE_CHECKED_ITEMS 															= "com.nornevik.wp.activity.FileListCursorAdapter.checkedItems";
        private static final String 							STATE_SELECTION_ALL															    = "com.nornevik.wp.activity.FileListCursorAdapter.selectionall";

        /**
         * Row count of the current cursor, needed to count selected rows under select-all.
         */
        private int                                             mItemCount;
        /**
         * Cache keyed by cursor position; cleared in changeCursor because the positions refer to
         * the old cursor.
         */
        private HashMap<Integer,FileInfo>                     	mFileNameList                                                                   = new HashMap<Integer,FileInfo>();
        /**
         * Row ids from column 0 of the cursor, so they stay valid across reloads while positions
         * may not.
         */
        private final HashSet<Long>                             mSelectionItems																	= new HashSet<Long>();
        private boolean											mSelectionAll = false;
        private final LayoutInflater                             mFactory;
        private FileIconHelper                                  mFileIconHelper;
        private Context                                         mContext;
        public FileListCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
            mFactory = LayoutInflater.from(context);
            mFileIconHelper = FileIconHelper.getInstance();
            mContext                                = context;
        }

        /**
         * Stores the id set as a long array together with the select-all flag.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putLongArray(STATE_CHECKED_ITEMS, AndroidUtils
                    .toPrimitiveLongArray(getSelectedSet()));
            outState.putBoolean(STATE_SELECTION_ALL, mSelectionAll);
        }

        /**
         * Rebuilds the id set and the flag from the bundle; upload is enabled directly because
         * refreshButSelect is not called here.
         */
        public void loadState(Bundle savedInstanceState) {
            Set<Long> checkedset = getSelectedSet();
            checkedset.clear();
            for (long id : savedInstanceState.getLongArray(STATE_CHECKED_ITEMS)) {
                checkedset.add(id);
            }
            mSelectionAll = savedInstanceState.getBoolean(STATE_SELECTION_ALL);
            if (getSelectedCount() > 0)
                mButUpload.setEnabled(true);
            notifyDataSetChanged();
        }

        private Set<Long> getSelectedSet() {
            return mSelectionItems;
        }

        /**
         * With select-all on, this walks every cursor row and skips excluded ids and rows whose
         * file no longer exists. Otherwise it first caches the FileInfo of every selected cursor
         * row, then collects the selected objects from that cache by position.
         */
        public ArrayList<FileInfo> getSelectedFileInfo() {
            ArrayList<FileInfo> selectlist = new ArrayList<FileInfo>();
            if (mSelectionAll) {
                Cursor c = getCursor();
                if (c != null && c.moveToFirst()) {
                    do {
                        Integer position =c.getPosition();
                        long dbId = mCursor.getLong(0);
                        if (mSelectionItems.contains(dbId))
                            continue;
                        FileInfo sFileInfo = getFileItem(position);
                        if (sFileInfo != null) {
                            selectlist.add(sFileInfo);
                        }
                    } while (c.moveToNext());
                }
            } else {

                Cursor c = getCursor();
                if (c != null && c.moveToFirst()) {
                    do {
                        // Filling the cache for every selected row first makes sure the map walked
                        // below holds each selected file, including rows never scrolled into view.
                        if (mSelectionItems.contains(c.getLong(0))) {
                            getFileItem(c.getPosition());
                        }
                    } while (c.moveToNext());
                }
                int scount = mFileNameList.size();
                Log.info(TAG, "scount==" + scount);
                // Result order follows HashMap iteration, not list position.
                Iterator<Integer> ii = mFileNameList.keySet().iterator() ;
                while( ii.hasNext() ){
                    Integer key = ii.next();
                    FileInfo sFileInfo = mFileNameList.get(key);
                    Log.info(TAG, "sFileInfo==" + (sFileInfo == null) +" dd=" +mFileNameList.size());
                    if (mSelectionItems.contains(sFileInfo.dbId)) {
                        selectlist.add(sFileInfo);
                    }
                }
            }

            return selectlist;
        }
        /**
         * Toggles select-all and empties the set, because the set's meaning flips between chosen
         * and excluded ids; e.g. with 10 rows and 2 checked, turning it on checks all 10.
         */
        public void setSelectedAll() {
            mSelectionItems.clear();
            mSelectionAll = !mSelectionAll;
            refreshButSelect(mSelectionAll);
            notifyDataSetChanged();
        }
        /**
         * Resets to an empty plain selection and refreshes the button, title and rows.
         */
        public void clearSelection() {
            mSelectionItems.clear();
            mSelectionAll = false;
            refreshButSelect(mSelectionAll);
            notifyDataSetChanged();
        }
        /**
         * Toggles the row's id in the set in either mode; under select-all that unchecks or
         * rechecks the row. A row whose file is gone yields null and is ignored.
         */
        public void addSelectionItem(int position) {

            FileInfo sFileInfo = getFileItem(position);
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

        /**
         * Membership is inverted under select-all: with the set {7} and select-all on, id 7 shows
         * unchecked and every other id shows checked.
         */
        private boolean checkSelection(long dbId) {
            boolean ret;

            if (mSelectionAll) {
                if (mSelectionItems.contains(dbId)) {
                    ret = false;
                } else {
                    ret = true;
                }
            } else {
                ret = mSelectionItems.contains(dbId);
            }
            return ret;
        }
        /**
         * Under select-all the count is rows minus excluded ids, e.g. 12 rows with 3 unchecked
         * give 9; otherwise it is the set size.
         */
        public int getSelectedCount() {
            int count;
            if (mSelectionAll) {
                count = mItemCount - mSelectionItems.size();
            } else {
                count = mSelectionItems.size();
            }
            return count;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mFactory.inflate(R.layout.kb_uploadlocalfile_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Name, size, date and icon come from the cached FileInfo for this position, not from
            // the cursor directly.
            int pos = cursor.getPosition();
            FileInfo file = getFileItem(pos);
            if (file != null) {
                UiUtilities.setText(view, R.id.file_name, file.fileName);
                UiUtilities.setText(view, R.id.file_size,AndroidUtils.convertStorage(file.fileSize));
                UiUtilities.setText(view, R.id.modified_time, AndroidUtils.formatDateString(mContext, file.modifiedDate));

                CheckBox checkBox	= (CheckBox) UiUtilities.getView(view, R.id.cb_file_select);
                if(checkBox != null) {
                    checkBox.setChecked(checkSelection(file.dbId));
                }

                ImageView icon 		= (ImageView) UiUtilities.getView(view, R.id.file_image);
                ImageView ifrave 	= (ImageView) UiUtilities.getView(view, R.id.file_image_frame);

                mFileIconHelper.setIcon(file, icon, ifrave);
            }

        }

        @Override
        public void changeCursor(Cursor c) {
            // The cache is cleared and the count updated before super.changeCursor, which closes
            // the old cursor and rebinds the rows; refreshButSelect recomputes the title with the
            // new total.
            mFileNameList.clear();
            mItemCount = c == null ? 0 : c.getCount();
            refreshButSelect(mSelectionAll);
            super.changeCursor(c);
        }


        /**
         * On a cache miss getItem moves the cursor to pos; a null result, from a missing file, is
         * not cached, so the file check runs again on the next call.
         */
        public FileInfo getFileItem(int pos) {
            FileInfo file = null;
            Integer position = pos;
            if(mFileNameList.containsKey(position)) {
                file = mFileNameList.get(position);
            } else {
                Cursor c = (Cursor)getItem(pos);
                if(c != null && c.getCount() != 0){
                    file = getFileInfo(c);
                    if(file != null){
                        mFileNameList.put(position, file);
                    }
                }
            }
            return file;
        }

        /**
         * Reads column 0 as id, 1 as path and 2 as size; returns null when the path no longer
         * exists on disk, and takes the modified time from the file itself rather than the cursor.
         */
        public FileInfo getFileInfo(Cursor c) {
            String pathfile	= c.getString(1);
            File lFile 		= new File(pathfile);
            FileInfo fi = null;
            if (lFile.exists()) {
                fi 						= new FileInfo();
                fi.dbId 				= c.getLong(0);
                fi.filePath 			= pathfile;
                fi.fileName 			= AndroidUtils.getNameFromFilepath(fi.filePath);
                fi.fileSize 			= c.getLong(2);
                fi.modifiedDate 		= lFile.lastModified();
            }

            return fi;
        }

    }


    /**
     * Runs the category query off the main thread; the cancelled flag makes onPostExecute close
     * the cursor of a cancelled run instead of showing it.
     */
    class LoadListTask extends CursorLoadTask<String, Void> {
        boolean cancelled;
        @Override
        protected Cursor doInBackground(final String... passedDirectory) {
            cancelled = false;
            return mFileCagetoryHelper.query(mFileCategory, mSortMethod);
        }
        @Override
        protected void onCancelled() {
            cancelled = true;
            // Cleared only if this task is still current, so a newer task stored in the field is
            // not lost.
            if (mLoadListTask == this) {
                mLoadListTask = null;
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Cursor c) {
            // Cleared first so a later onRefreshFileList can start a new load.
            mLoadListTask = null;
            if(cancelled) {
                if(c != null) {
                    c.close();
                }
            } else {
                mAdapter.changeCursor(c);
                // Both branches show the list; the flag only picks which setListShown variant is
                // called.
                final boolean wasResumed = checkResumed();
                if (wasResumed){
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }

                // Applies the scroll state saved in onPause or restored from the bundle, once.
                if(mSavedListState != null){
                    mListView.onRestoreInstanceState(mSavedListState);
                }
                mSavedListState = null;
            }
        }

    }

    /**
     * Routes the select-all, folder, upload and cancel buttons; the upload case records a
     * category-specific statistics code before calling addUpload.
     */
    private View.OnClickListener mOnClickListener                 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int btnId = v.getId();
            switch (btnId) {
                case R.id.btn_select:
                    if(mAdapter != null) {
                        mAdapter.setSelectedAll();
                    }
                    break;
                case R.id.selection_folder:
                    selectionDir();
                    break;
                case R.id.but_upload:
                    // The initial value is kept for categories without a branch here.
                    int code= 1062;
                    if (mFileCategory == FileCategoryHelper.FileCategory.Apk) {
                        code = 1062;
                    } else if (mFileCategory == FileCategoryHelper.FileCategory.Doc) {
                        code = 1061;
                    } else if (mFileCategory == FileCategoryHelper.FileCategory.Music) {
                        code = 1060;
                    } else if (mFileCategory == FileCategoryHelper.FileCategory.Picture) {
                        code = 1058;
                    } else if (mFileCategory == FileCategoryHelper.FileCategory.Video) {
                        code = 1059;
                    }
                    NornevikUIAction.insertUIaction(code);
                    addUpload();
                    break;
                case R.id.but_cancel:
                    finish();
                    break;
            }
        }
    };

    /**
     * Stores the action mode in mSelectionMode and titles it with the selected count in the
     * category's format; closing it while mClosedByUser is true clears the whole selection through
     * onDeselectAll.
     */
    class UploadSelectedModeCallback implements ActionMode.Callback {
        boolean                                   				mClosedByUser         							= true;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mSelectionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int count = mAdapter.getSelectedCount();

            if (mFileCategory == FileCategoryHelper.FileCategory.Music) {
                mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_music), count));
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Video) {
                mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_video), count));
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Doc) {
                mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_doc), count));
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Apk) {
                mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_apk), count));
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Other) {
                mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_file), count));
            } else if (mFileCategory == FileCategoryHelper.FileCategory.Picture) {
                mSelectionMode.setTitle(String.format(getString(R.string.kb_selection_image), count));
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSelectionMode = null;
            if (mClosedByUser) {
                onDeselectAll();
            }
        }

    }

    /**
     * Supplies the request to the controller and reacts when it finishes.
     */
    class UploadControllerCallback implements UploadController.UploadCallback{

        @Override
        public UploadController.UploadInfo onUploadControllerLoadData() {
            UploadController.UploadInfo uploadinfo = new UploadController.UploadInfo();
            // Read when the controller asks for data, so it reflects the selection at that moment;
            // an empty selection gives an empty path array.
            ArrayList<FileInfo> mSelected 		= mAdapter.getSelectedFileInfo();
            if (mSelected != null) {
                int stricount = mSelected.size();
                String[] mUploadFilePatharr = new String[stricount];
                for (int i = 0; i < stricount; i++) {
                    FileInfo file = mSelected.get(i);
                    mUploadFilePatharr[i] = file.filePath;
                }
                uploadinfo.mUploadFilePath = mUploadFilePatharr;
            }
            // The folder chosen on this screen becomes the server target.
            uploadinfo.mServerPath = mUploadPath;
            uploadinfo.mSource = 5;
            return uploadinfo;
        }

        @Override
        public void onUploadControllerEndLoadData(UploadController.UploadResultInfo resultinfo) {
        }

        @Override
        public void onUploadControllerDone(UploadController.UploadResultInfo resultinfo) {
            // Closes the dialog and this screen, then calls UploadTask.actionUploadTask; the
            // controller is cleared last so onProgressDialogCancel no longer acts on it.
            dismissProgressDialog();
            finishSelectionMode();
            finish();
            UploadTask.actionUploadTask(UploadLocalFile.this);
            mUploadController = null;
        }
    }
}

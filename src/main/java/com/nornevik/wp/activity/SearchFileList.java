/*
 * Runs a paged file search inside one server folder and lets the user open, rename, delete or
 * inspect each match. A search key from the action bar field goes through refreshData to the
 * controller singleton. Results come back on SearchNetWorkListener, which is registered in
 * onResume and removed in onStop. Rows reach the adapter through MyHandler, in batches or as a
 * full list, and the final callback sets searchTotal, which decides whether a "more" row appears.
 * The context menu fills selectedFiles, which rename, delete and details read at index 0, and the
 * refresh flag is returned to the caller on leaving.
 */
package com.nornevik.wp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.fragment.DownloadProgressDialog;
import com.nornevik.wp.activity.fragment.RenameDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;
import com.nornevik.wp.view.dialog.DialogId;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Searches the server folder passed in the "path" extra and shows the matches in a paged list.
 * From the list the user can open, rename or delete a file, or view its details. Results arrive
 * through NornevikController listener callbacks.
 */
public class SearchFileList extends ActivityFragmentLoginBase implements
        AdapterView.OnItemClickListener, View.OnClickListener, RenameDialogFragment.Callback,
        DownloadProgressDialog.Callback, TextView.OnEditorActionListener, NornevikListMenu.OnContextMenuClickListener,
        View.OnFocusChangeListener, NornevikListMenu.OnDismissListener {
    /**
     * Key of the boolean extra in the result intent. It is true once a delete or rename has been
     * confirmed.
     */
    public static final String RESULT_KEY = "refresh";
    /**
     * Operation codes passed to fileOperation. They are a separate set from the paging codes
     * below, even where values coincide.
     */
    public static final int TYPE_DELETE = 0;
    public static final int TYPE_RENAME = 1;
    public static final int TYPE_DOWNLOAD = 2;
    /**
     * Matches the literal 10 used for batching in newFileInfoCallback. The two are not linked, so
     * changing one leaves the other as it is.
     */
    public static final int STEP_COUNT = 10;
    /**
     * Both the page size asked of the server and the offset step: the second page starts at 500
     * and the third at 1000.
     */
    public static final int PAGE_LIST_COUNT = 500;
    /**
     * Values for the type field. They choose whether the final search callback replaces the list
     * or appends to it.
     */
    private static final int TYPE_MORE = 2;
    private static final int TYPE_REFRESH = 1;
    /**
     * Message codes that MyHandler dispatches. The negative ones are posted by procErrorCode.
     */
    private static final int HANDLER_DELETE_DATA = 0x03;
    private static final int HANDLER_REFRESH_LIST = 0x04;
    private static final int HANDLER_AUTO_LOGIN = 0x05;
    private static final int HANDLER_REFRESH_TITLE = 0x06;
    private static final int HANDLER_REFRESH_SEARCH_TOTAL = 0x07;
    private static final int HANDLER_FOLDER_IS_NULL = 0x09;
    private static final int HANDLER_SET_LIST_SHOW = 0x0a;
    private static final int HANDLER_ADD_ITEMS = 0x0b;
    private static final int HANDLER_SERVER_NO_MORE_SPACE = -2;
    private static final int HANDLER_RE_LOGIN = -4;
    private static final int HANDLER_RE_REGISTER = -5;
    /**
     * Holds at most one file, since onContextMenuItemClick clears it before each add.
     * showDetailDialog, fileOperation, deleteFavouriteFile and the rename and delete callbacks all
     * read index 0, so a menu choice must come first.
     */
    private ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
    /**
     * Set on confirming a delete or rename, before the server answers. actionFinish returns it
     * under RESULT_KEY.
     */
    private boolean refresh = false;
    private String renameFileName = "";
    /**
     * Last name confirmed in the rename dialog. fileOperation compares against it and
     * renameFileCallBack writes it into the adapter row.
     */
    private String newName = "";
    /**
     * Total match count from the last completed search. deleteFileCallBack lowers it by one, and
     * HANDLER_REFRESH_SEARCH_TOTAL copies it into the adapter.
     */
    private int searchTotal;
    /**
     * Offset of the most recently requested page. A new search resets it to 0, and each tap on the
     * "more" row adds PAGE_LIST_COUNT.
     */
    private int startNum;
    private String searchKey;
    /**
     * Server folder to search, taken from the "path" extra in onCreate. refreshTitle also names it
     * in the title.
     */
    private String serverPath;
    private SearchFileListAdapter adapter;
    private SearchNetWorkListener mSearchNetWorkListener;
    private UserInfoPreference mUserInfoPre;
    private ListView mListView;
    private ProgressBar mProgressContainer;
    private View mEmptyView;
    private ImageView ivEmptyView;
    private MyHandler mHandler;
    private NornevikListMenu mNornevikListMenu;
    /**
     * Starts true because init hides the progress bar, so the first setListShown(true) is a no-op.
     */
    private boolean mListShown = true;
    private int type = TYPE_REFRESH;

    /**
     * Builds the launch intent. The path extra becomes serverPath, the folder every search is
     * limited to.
     */
    public static Intent actionSearchFile(Context context, String path) {
        Intent sIntent = new Intent(context, SearchFileList.class);
        sIntent.putExtra("path", path);
        return sIntent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_search_file_list);
        // The custom search view must be installed before init, which looks up et_search,
        // view_search and iv_search inside it.
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(
                R.layout.kb_custom_actionbar_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.kb_bg_actionbar_search));
        mSearchNetWorkListener = new SearchNetWorkListener();
        // The user preference must be loaded before init, which reads the user directory from it
        // for the adapter.
        mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
        serverPath = getIntent().getStringExtra("path");
        // Created on the UI thread, so all its messages run there; refreshData and every listener
        // callback depend on it.
        mHandler = new MyHandler();
        init();
    }

    private void init() {
        mEmptyView = UiUtilities.getView(this, R.id.empty_view);
        ivEmptyView = (ImageView) UiUtilities.getView(this, R.id.empty_icon);
        ivEmptyView.setImageResource(R.drawable.kb_ic_folder_empty_search);
        mProgressContainer = (ProgressBar) UiUtilities.getView(this,
                R.id.kb_progress);
        mProgressContainer.setVisibility(View.GONE);
        adapter = new SearchFileListAdapter(this);
        // The adapter path becomes the root directory plus "/" plus the user directory.
        adapter.setLocalStorePath(mUserInfoPre.getUserInfo().getUserDir());
        mListView = (ListView) findViewById(R.id.search_file_listview);
        // ListView shows mEmptyView whenever adapter.getCount() is zero. folderIsNull also toggles
        // it directly.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // Focus changes on the field show the keyboard or collapse the field again, as handled in
        // onFocusChange.
        UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.et_search).setOnFocusChangeListener(this);
        UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.view_search).setOnClickListener(this);
        UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.iv_search).setOnClickListener(this);
        EditText etSearch = (EditText) UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.et_search);
        etSearch.setOnEditorActionListener(this);
    }

    protected void onResume() {
        super.onResume();
        // Callbacks reach the listener only while it is registered, that is from onResume until
        // onStop.
        NornevikController.getInstance().addListener(mSearchNetWorkListener);
    }

    protected void onPause() {
        OpenFileUtil.getInstance().cancelDownload(true, true);
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
        NornevikController.getInstance().removeCommand(10003);
        NornevikController.getInstance().removeListener(mSearchNetWorkListener);
    }

    protected void onDestroy() {
        super.onDestroy();
        OpenFileUtil.getInstance().onDestory();
    }

    /**
     * Closes any open row menu, since its anchor view may not keep its place after the change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPopupMenu();
    }

    /**
     * The search icon runs the search, and the collapsed placeholder opens the text field.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                actionSearch();
                break;
            case R.id.view_search:
                showSearchTest();
                break;
            default:
                break;
        }
    }

    /**
     * Gaining focus shows the keyboard. Losing focus collapses the field and discards the typed
     * text.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_search:
                if (hasFocus) {
                    showIme(v);
                } else {
                    hideSearchText();
                }
                break;
            default:
                break;
        }
    }

    /**
     * actionSearch reads the key before calling this, because the text is cleared here.
     */
    private void hideSearchText() {
        UiUtilities.setVisibilitySafe(getSupportActionBar().getCustomView(), R.id.view_search, View.VISIBLE);
        EditText etSearch = (EditText) UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.et_search);
        etSearch.setVisibility(View.GONE);
        etSearch.setText("");
    }

    /**
     * requestFocus fires onFocusChange, which brings up the keyboard for the field.
     */
    private void showSearchTest() {
        UiUtilities.setVisibilitySafe(getSupportActionBar().getCustomView(), R.id.view_search, View.GONE);
        UiUtilities.setVisibilitySafe(getSupportActionBar().getCustomView(), R.id.et_search, View.VISIBLE);
        UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.et_search).requestFocus();
    }

    @Override
    public void onDownlaodDialogCancel() {
        OpenFileUtil.getInstance().cancelDownload(false, true);
    }

    /**
     * Returns true for et_search whatever the action, so every editor action there is consumed.
     * Only IME_ACTION_SEARCH starts a search.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = true;
        switch (v.getId()) {
            case R.id.et_search:
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    actionSearch();
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * The position is stored on the icon so onContextMenuItemClick can read it from the anchor.
     * The icon stays in its selected state until onNornevikListMenuDismiss resets it. Any earlier
     * menu is closed first, so only one is open at a time.
     */
    public void onOperationViewClick(View v, int position) {
        int menuId;
        menuId = R.menu.searchfile_context_menu;
        v.setTag(position);
        ((ImageView) v).setImageResource(R.drawable.kb_ic_operation_selected);
        dismissPopupMenu();
        // Each call creates a new menu, and mNornevikListMenu always refers to the latest one.
        mNornevikListMenu = new NornevikListMenu(this, 1);
        mNornevikListMenu.setMenuItems(menuId);
        mNornevikListMenu.setOnMenuItemClickListener(this);
        mNornevikListMenu.setOnDismissListener(this);
        mNornevikListMenu.show(v);
    }

    /**
     * The up button leaves the same way as the back key, carrying the refresh flag.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                actionFinish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the launching intent, so the caller gets back the original "path" extra along with
     * the refresh flag. The result is always RESULT_OK.
     */
    private void actionFinish() {
        Intent sIntent = getIntent();
        sIntent.putExtra(RESULT_KEY, refresh);
        setResult(RESULT_OK, sIntent);
        finish();
    }

    /**
     * The reference is kept after dismissal, so later calls may dismiss a menu that is already
     * closed.
     */
    private void dismissPopupMenu() {
        if (mNornevikListMenu != null) {
            mNornevikListMenu.dismiss();
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        // mProgressContainer is assigned in init, so this throws only if called before init has
        // run.
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Skipping an unchanged state keeps repeated show or hide messages from touching the
        // views.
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

    @Override
    public void onNornevikListMenuDismiss(View anchor) {
        ((ImageView) anchor).setImageResource(R.drawable.kb_ic_operation);

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        if (position >= adapter.getListSize()) {
            type = TYPE_MORE;
            startNum += PAGE_LIST_COUNT;
            refreshData(startNum);
        } else {
            FileInfo sFileInfo = adapter.getItem(position);
            download(sFileInfo, newName);
        }
    }

    /**
     * The key is trimmed, so a blank or spaces-only entry does nothing. A valid key starts again
     * from offset 0 in TYPE_REFRESH mode.
     */
    private void actionSearch() {
        EditText sEditText = (EditText) UiUtilities.getView(getSupportActionBar().getCustomView(), R.id.et_search);
        String key = sEditText.getText().toString().trim();
        if (key != null && key.length() > 0) {
            type = TYPE_REFRESH;
            startNum = 0;
            hideIme();
            hideSearchText();
            // The empty view is hidden at once so a previous "no results" state does not show
            // while the new search runs.
            mEmptyView.setVisibility(View.GONE);
            searchKey = key;
            refreshData(startNum);
        }
    }

    /**
     * Hides the list behind the progress bar through the handler and records the offset in the
     * adapter for getCount. In TYPE_REFRESH mode it always asks from offset 0 and clears the
     * current rows. Otherwise it asks from the given offset and keeps the loaded rows to append
     * to.
     */
    public void refreshData(final int startNum) {
        mHandler.showList(false, true);
        adapter.setCurrIndex(startNum);
        if (type == TYPE_REFRESH) {
            NornevikController.getInstance().searchNetworkFile(searchKey, 0, PAGE_LIST_COUNT, serverPath);
            if (type == TYPE_REFRESH) {
                adapter.clear();
            }
        } else {
            NornevikController.getInstance().searchNetworkFile(searchKey, startNum, PAGE_LIST_COUNT, serverPath);
        }
    }

    private void showIme(View view) {
        InputMethodManager sInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sInputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Takes the window token from the currently focused view, so a view must hold focus when this
     * runs.
     */
    private void hideIme() {
        InputMethodManager sInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), 0);
    }

    /**
     * The answer comes back in onRenameDialogClick under DIALOG_RENAME.
     */
    private void showRenameDialog(String fileName) {
        hideSearchText();
        RenameDialogFragment sFragment = RenameDialogFragment.newInstance(
                DialogId.DIALOG_RENAME, fileName, false, null);
        sFragment.show(getSupportFragmentManager(), "renameDialog");
    }

    /**
     * Passes the selected row as a parcel, so the dialog can be rebuilt after a configuration
     * change.
     */
    private void showDetailDialog() {
        FileInfo info = selectedFiles.get(0);
        DetailDialogFragment sDialogFragment = DetailDialogFragment.newInstance(info);
        sDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which) {
        switch (dialogId) {
            case DialogId.DIALOG_DELETE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    refresh = true;
                    fileOperation(TYPE_DELETE);
                }
                break;
        }
    }

    @Override
    public void onRenameDialogClick(DialogInterface dialog, int dialogId, int which, String content) {
        switch (dialogId) {
            case DialogId.DIALOG_RENAME:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    refresh = true;
                    newName = content;
                    preRename(newName);
                }
                break;
        }
    }

    public void onContextMenuItemClick(MenuItem menuItem, View anchor) {
        // The position comes from the tag that onOperationViewClick put on the anchor icon.
        int position = (Integer) anchor.getTag();
        FileInfo selectedFile = adapter.getItem(position);
        selectedFiles.clear();
        selectedFiles.add(selectedFile);
        switch (menuItem.getItemId()) {
            case R.id.contextmenu_searchfile_rename:
                // The current name is shown as the rename dialog's starting text.
                renameFileName = Common.getFileName(selectedFile.filePath);
                showRenameDialog(renameFileName);
                break;
            case R.id.contextmenu_searchfile_delete:
                createDialog(DialogId.DIALOG_DELETE);
                break;
            case R.id.contextmenu_searchfile_detail:
                showDetailDialog();
                break;
        }
    }

    /**
     * Holds the converted rows for the current search. getCount adds one "more" row while later
     * pages remain, judged from currIndex and the adapter's own copy of the total.
     */
    public class SearchFileListAdapter extends BaseAdapter {
        /**
         * Offset of the last requested page, set by refreshData before each request.
         */
        private int currIndex;
        /**
         * A separate copy of the total, filled by HANDLER_REFRESH_SEARCH_TOTAL and lowered in
         * delItem. The activity's searchTotal is not read here.
         */
        private int searchTotal;
        private String localStorePath = Const.PATH_DIR_ROOT;
        /**
         * Bound to the thread that builds the adapter, the UI thread in init, so setList's posted
         * work runs there.
         */
        private Handler mHandler = new Handler();
        private ArrayList<FileInfo> mList;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private FileIconHelper mFileIconHelper;

        public SearchFileListAdapter(Context context) {
            mContext = context;
            mList = new ArrayList<FileInfo>();
            mLayoutInflater = LayoutInflater.from(mContext);
            mFileIconHelper = FileIconHelper.getInstance();
        }

        public ArrayList<FileInfo> getAllItems() {
            return this.mList;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        public void setSearchTotal(int searchTotal) {
            this.searchTotal = searchTotal;
        }

        public void setCurrIndex(int currIndex) {
            this.currIndex = currIndex;
        }

        public int getListSize() {
            return this.mList.size();
        }

        /**
         * notifyDataSetChanged is called only when rows were actually removed.
         */
        public void clear() {
            if (mList.size() > 0) {
                this.mList.clear();
                refresh();
            }
        }

        /**
         * Appends to the current value, so each call adds another path segment.
         */
        public void setLocalStorePath(String path) {
            localStorePath = localStorePath + "/" + path;
        }

        public void addItem(FileInfo item) {
            if (item != null) {
                this.mList.add(item);
            }
        }

        /**
         * Appends in arrival order with no duplicate check. A null or empty batch causes no
         * redraw.
         */
        public void addItems(ArrayList<FileInfo> infos) {
            if (infos != null && infos.size() != 0) {
                for (int i = 0; i < infos.size(); i++) {
                    this.mList.add(infos.get(i));
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Removing one row also lowers the adapter total by one. With currIndex 0, a drop from 501
         * to 500 removes the "more" row, since 0 + 500 is no longer less than 500.
         */
        public void delItem(FileInfo item) {
            if (item != null) {
                searchTotal--;
                mList.remove(item);
                notifyDataSetChanged();
            }
        }

        /**
         * Conversion and the swap of mList both run in a Runnable posted to the adapter's Handler.
         * Rows added earlier through addItems are replaced, not merged.
         */
        public void setList(final ArrayList<com.nornevik.lib.entity.FileInfo> infos) {
            if (infos != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
                        for (com.nornevik.lib.entity.FileInfo fileInfo : infos) {
                            files.add(FileInfo.conversionsToFileInfo(fileInfo));
                        }
                        mList = files;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * With total 1200, currIndex 0 or 500 gives one extra row, since 500 and 1000 are below
         * 1200. currIndex 1000 gives none, since 1500 is not.
         */
        public int getCount() {
            if (mList == null) {
                return 0;
            }
            // one extra row for "more" while further pages remain
            if (currIndex + PAGE_LIST_COUNT < searchTotal) {
                return mList.size() + 1;
            }
            return mList.size();
        }

        /**
         * Returns null for any position outside the list, the "more" row included.
         */
        public FileInfo getItem(int position) {
            FileInfo result = null;
            if (position < mList.size() && position >= 0) {
                result = mList.get(position);
            }
            return result;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their ViewHolder in the tag. One layout serves both file rows and the
         * "more" row by switching which part is visible.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder sViewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.kb_search_file_list_item, null);
                sViewHolder = new ViewHolder();
                sViewHolder.rlFileFrame = (RelativeLayout) UiUtilities.getView(convertView, R.id.ll_file_frame);
                sViewHolder.tvMoreView = (TextView) UiUtilities.getView(convertView, R.id.tv_more);
                sViewHolder.ivFileFrame = (ImageView) UiUtilities.getView(convertView, R.id.iv_file_frame);
                sViewHolder.ivFileType = (ImageView) UiUtilities.getView(convertView, R.id.iv_file_type);
                sViewHolder.ivFavoriteSign = (ImageView) UiUtilities.getView(convertView, R.id.kb_favorite);
                sViewHolder.ivFileOperation = (ImageView) UiUtilities.getView(convertView, R.id.iv_file_option);
                sViewHolder.tvFilename = (TextView) UiUtilities.getView(convertView, R.id.tv_file_name);
                sViewHolder.tvFilepath = (TextView) UiUtilities.getView(convertView, R.id.tv_file_path);
                convertView.setTag(sViewHolder);
            } else {
                sViewHolder = (ViewHolder) convertView.getTag();
            }

            // Positions past the data can only be the extra row that getCount adds.
            if (position >= mList.size()) {
                sViewHolder.tvMoreView.setVisibility(View.VISIBLE);
                sViewHolder.rlFileFrame.setVisibility(View.GONE);
            } else {
                sViewHolder.tvMoreView.setVisibility(View.GONE);
                sViewHolder.rlFileFrame.setVisibility(View.VISIBLE);
                FileInfo item = mList.get(position);
                String fileType = FileType.getFileType(item.filePath);
                sViewHolder.ivFileType.setImageResource(FileType.getIconFromFileType(fileType));
                sViewHolder.tvFilename.setText(item.fileName);
                sViewHolder.tvFilepath.setText(item.filePath);
                // The position is stored again at each bind because recycled views move between
                // positions.
                sViewHolder.ivFileOperation.setTag(position);
                sViewHolder.ivFileOperation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        onOperationViewClick(v, position);
                    }
                });
            }
            return convertView;
        }
    }

    class ViewHolder {
        RelativeLayout rlFileFrame;
        TextView tvMoreView;
        ImageView ivFileFrame;
        ImageView ivFileType;
        ImageView ivFavoriteSign;
        ImageView ivFileOperation;
        TextView tvFilename;
        TextView tvFilepath;
    }

    /**
     * Lets listener callbacks hand UI work to the UI thread by message code. Codes it does not
     * list are ignored.
     */
    class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isAlive() || Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case HANDLER_DELETE_DATA:
                    // Removes the row chosen in the context menu, the one deleteFileCallBack
                    // reports as deleted.
                    FileInfo fInfo = selectedFiles.get(0);
                    adapter.delItem(fInfo);
                    break;
                case HANDLER_REFRESH_LIST:
                    adapter.refresh();
                    break;
                // Opens login, closes this screen, then logs out.
                case HANDLER_RE_LOGIN:
                    showToast(R.string.session_invalid);
                    Login.actionLogin(SearchFileList.this);
                    finish();
                    new NornevikService.Logout(null).logout(true, false);
                    break;
                case HANDLER_RE_REGISTER:
                    showToast(R.string.user_not_exists);
                    Register.actionRegister(SearchFileList.this);
                    finish();
                    break;
                case HANDLER_AUTO_LOGIN:
                    Common.autoLogin();
                    break;
                case HANDLER_REFRESH_TITLE:
                    refreshTitle(true);
                    break;
                // Sent before the new rows or title, so getCount uses the updated total when they
                // redraw.
                case HANDLER_REFRESH_SEARCH_TOTAL:
                    adapter.setSearchTotal(searchTotal);
                    break;
                case HANDLER_FOLDER_IS_NULL:
                    // The "data" flag decides whether the empty view shows or hides.
                    boolean isNull = msg.getData().getBoolean("data");
                    UiUtilities.setVisibilitySafe(SearchFileList.this, R.id.empty_view, isNull ? View.VISIBLE : View.GONE);
                    break;
                case HANDLER_SET_LIST_SHOW:
                    setListShown(msg.getData().getBoolean("show"), msg.getData().getBoolean("animation"));
                    break;
                case HANDLER_ADD_ITEMS:
                    // Batches travel as parcelables, which is one reason FileInfo implements
                    // Parcelable.
                    ArrayList<FileInfo> array = msg.getData().getParcelableArrayList("infos");
                    adapter.addItems(array);
                    break;
                case HANDLER_SERVER_NO_MORE_SPACE:
                    SearchFileList.this.createDialog(DialogId.DIALOG_SERVER_NO_MORE_SPACE);
                    break;

            }
        }

        /**
         * Earlier pending show or hide messages are removed first, so only the latest request is
         * applied.
         */
        public void showList(boolean show, boolean animation) {
            removeMessages(HANDLER_SET_LIST_SHOW);
            Message sMessage = obtainMessage(HANDLER_SET_LIST_SHOW);
            sMessage.getData().putBoolean("show", show);
            sMessage.getData().putBoolean("animation", animation);
            sendMessage(sMessage);
        }

        /**
         * Same as showList: only the latest empty-view state is kept.
         */
        public void folderIsNull(boolean isNull) {
            removeMessages(HANDLER_FOLDER_IS_NULL);
            Message msg = obtainMessage(HANDLER_FOLDER_IS_NULL);
            msg.getData().putBoolean("data", isNull);
            sendMessage(msg);
        }

        /**
         * Pending batches are not removed, so each batch is delivered in the order it was sent.
         */
        public void addItems(ArrayList<FileInfo> infos) {
            Message sMessage = obtainMessage(HANDLER_ADD_ITEMS);
            sMessage.getData().putParcelableArrayList("infos", infos);
            sendMessage(sMessage);
        }
    }

    /**
     * Receives controller callbacks for search, rename and delete. infos keeps the part batch not
     * yet handed to the list. fileIndex counts every row received since the listener was created.
     */
    class SearchNetWorkListener extends NornevikListener {
        ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
        Handler handler = new Handler();
        int fileIndex;

        @Override
        public void searchNetworkCallback(MessagingException result, SearchFile searchFile, int progress) {
            if (result != null || progress != 0) {
                if (progress == 100) {
                    mHandler.showList(true, true);
                    if (searchFile.getErrno() > 0) {
                        showToast(R.string.search_fail);
                        procErrorCode(searchFile.getErrno());
                    } else {
                        searchTotal = searchFile.getTotalNumber();
                        mHandler.sendEmptyMessage(HANDLER_REFRESH_SEARCH_TOTAL);
                        mHandler.sendEmptyMessage(HANDLER_REFRESH_TITLE);
                        if (type == TYPE_MORE) {
                            // A further page is appended: its rows came in batches as they were
                            // read, and the last part-batch follows them.
                            mHandler.addItems(new ArrayList<FileInfo>(infos));
                        } else {
                            adapter.setList(searchFile.getSearchFile());
                        }
                        // No part-batch is left to the next search.
                        infos.clear();
                        // A total of zero shows the "no file" toast and puts the empty view back.
                        if (searchTotal == 0) {
                            showToast(R.string.search_no_file);
                            mHandler.folderIsNull(true);
                        }
                    }
                } else {
                    if (result != null) {
                        mHandler.showList(true, true);
                        if (!procError(result)) {
                            showToast(R.string.search_fail);
                        }
                    }
                }
            }
        }

        @Override
        public void newFileInfoCallback(final com.nornevik.lib.entity.FileInfo numNewFile) {
            mHandler.showList(true, true);
            if (numNewFile != null) {
                mHandler.folderIsNull(false);
                infos.add(FileInfo.conversionsToFileInfo(numNewFile));
                fileIndex++;
                // hand results to the list in batches of STEP_COUNT
                if (fileIndex % 10 == 0) {
                    mHandler.addItems(new ArrayList<FileInfo>(infos));
                    infos.clear();
                }
            }
        }

        @Override
        public void renameFileCallBack(MessagingException result, int progress) {
            if (result != null || progress != 0) {
                if (progress == 100) {
                    refresh = true;
                    dismissProgressDialog();
                    showToast(String.format(getString(R.string.rename_ok), selectedFiles.get(0).fileName));
                    FileInfo fileInfo = selectedFiles.get(0);
                    int position = adapter.getAllItems().indexOf(fileInfo);
                    String fileName = Common.getParentPathFromPath(fileInfo.filePath);
                    // With parent "/" and new name "b", the path becomes "/b". With parent "/a" it
                    // becomes "/a/b".
                    fileName += (fileName.length() == 1 ? "" : "/") + newName;
                    adapter.getAllItems().get(position).filePath = fileName;
                    adapter.getAllItems().get(position).fileName = newName;
                    // nodeId is not recomputed here, so a file's favourite entry is found by the
                    // fingerprint of its old path.
                    deleteFavouriteFile();
                    mHandler.sendEmptyMessage(HANDLER_REFRESH_LIST);
                } else {
                    if (result != null) {
                        dismissProgressDialog();
                        if (!procError(result)) {
                            showToast(R.string.message_rename_file_fail);
                        }
                    }
                }
            }
        }

        @Override
        public void deleteFileCallBack(MessagingException result, int progress) {
            String info;
            if (selectedFiles.size() == 1) {
                info = selectedFiles.get(0).fileName;
            } else {
                info = String.format(getString(R.string.file_operation_append), selectedFiles.size());
            }
            if (result != null || progress != 0) {
                if (progress == 100) {
                    refresh = true;
                    dismissProgressDialog();
                    showToast(String.format(getString(R.string.delete_ok), info));
                    searchTotal--;
                    mHandler.sendEmptyMessage(HANDLER_DELETE_DATA);
                    deleteFavouriteFile();
                } else {
                    if (result != null) {
                        dismissProgressDialog();
                        if (!procError(result)) {
                            showToast(String.format(getString(R.string.delete_err), info));
                        }
                    }
                }
            }
        }
    }

    /**
     * A folder name of "/" is shown as the default folder name. With finishSearch true, the total
     * count is added after it.
     */
    private void refreshTitle(boolean finishSearch) {
        String parentName = Common.getFileNameFromPath(serverPath);
        if (parentName.equals("/")) {
            parentName = getString(R.string.kb_view_default_folder);
        }
        if (finishSearch) {
            String total = String.format(getString(R.string.search_append_back), searchTotal);
            setTitle(String.format(getString(R.string.search_append), parentName) + total);
        } else {
            setTitle(String.format(getString(R.string.search_append), parentName));
        }
    }

    /**
     * Directories are dropped from favorites by full path, and files by nodeId, which is the path
     * fingerprint set in conversionsToFileInfo.
     */
    private void deleteFavouriteFile() {
        FileInfo fInfo = selectedFiles.get(0);
        if (fInfo != null) {
            if (fInfo.IsDir) {
                String fullPath = fInfo.filePath;
                FavoritesManager.getInstance().deleteFavoritesDir(fullPath);
            } else {
                FavoritesManager.getInstance().deleteFavoritesFile(fInfo.nodeId);
            }
        }
    }

    /**
     * An empty name only shows a toast. Otherwise, and only with a network connection,
     * fileOperation renames to the name held in newName.
     */
    private void preRename(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            showToast(R.string.message_make_dir_empty);
        } else {
            String name = fileName;
            int dotPos = name.lastIndexOf('.');
            if (dotPos != -1) {
                fileName = name.substring(0, dotPos);
            }
            if (getNetworkConnection()) {
                fileOperation(TYPE_RENAME);
                renameFileName = "";
            }
        }
    }

    /**
     * Keeps its arguments in args, taken from the fragment arguments or from saved state, and
     * saves them again. The FileInfo therefore survives the fragment being rebuilt.
     */
    public static class DetailDialogFragment extends DialogFragment {
        private Bundle args;

        public static DetailDialogFragment newInstance(FileInfo fileInfo) {
            DetailDialogFragment sDialog = new DetailDialogFragment();
            Bundle sBundle = new Bundle();
            sBundle.putParcelable("fileInfo", fileInfo);
            sDialog.setArguments(sBundle);
            return sDialog;
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                args = getArguments();
            } else {
                args = savedInstanceState;
            }
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putAll(args);
            super.onSaveInstanceState(outState);
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FileInfo fileInfo = args.getParcelable("fileInfo");
            View fileDetailView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_file_detail, null);
            UiUtilities.setText(fileDetailView, R.id.file_detail_name, getString(R.string.search_file_detail_name) + fileInfo.fileName);
            UiUtilities.setText(fileDetailView, R.id.file_detail_size, getString(R.string.search_file_detail_size) + Common.parseFileSizeWithDecimal(fileInfo.fileSize));
            UiUtilities.setText(fileDetailView, R.id.file_detail_path, getString(R.string.search_file_detail_path) + Common.getParentPathFromPath(fileInfo.filePath));
            // The stored time is multiplied by 1000L, treating it as seconds, and the long literal
            // keeps the product in long.
            UiUtilities.setText(fileDetailView, R.id.file_detail_modifytime, getString(R.string.search_file_detail_modifytime) + Common.formatDate(fileInfo.modifiedDate * 1000L, "yyyy-MM-dd HH:mm:ss"));
            return new NornevikAlertDialogBuilder(getActivity()).setTitle(R.string.app_name).setView(fileDetailView).setPositiveButton(R.string.btn_ok, null).create();
        }
    }

    /**
     * Search row model that adds the server fields needed for rename, delete and download. Only
     * the fields written in writeToParcel survive a parcel round trip.
     */
    public static class FileInfo extends LoadIconFileInfo implements
            Parcelable {
        public String nodeId;
        public String parentNodeId;
        public String shareId;
        public int hostId;
        public long outsideChain;
        public boolean favorite;

        public FileInfo() {
            super();
            // The default type of 1 also holds for rows built by conversionsToFileInfo. Parcel
            // copies read type back from the parcel instead.
            this.type = 1;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * filePath becomes the parent folder as Common.getParentPathFromPath returns it, and
         * fileType is always 0. This is the form deleteFiles takes.
         */
        public NornevikContent.File conversionsToFile() {
            NornevikContent.File sFile = new NornevikContent.File();
            sFile.nodeID = this.nodeId;
            sFile.parentNodeID = this.parentNodeId;
            sFile.shareId = this.shareId;
            sFile.hostId = this.hostId;
            sFile.gcid = this.gcid;
            sFile.fileName = this.fileName;
            sFile.filePath = Common.getParentPathFromPath(this.filePath);
            sFile.fileLength = this.fileSize;
            sFile.lastModifyDate = this.modifiedDate;
            sFile.fileType = 0;
            sFile.writable = this.writable;
            sFile.outsideChain = this.outsideChain;
            return sFile;
        }

        /**
         * The write order must match the read order in the private parcel constructor field for
         * field, or values shift into the wrong fields.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(dbId);
            dest.writeInt(type);
            dest.writeString(fileName);
            dest.writeString(filePath);
            dest.writeString(gcid);
            dest.writeLong(fileSize);
            dest.writeLong(modifiedDate);
            dest.writeString(shareId);
            dest.writeInt(hostId);
            dest.writeString(nodeId);
            dest.writeString(parentNodeId);
            dest.writeInt(writable);
            dest.writeLong(outsideChain);
        }

        public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<SearchFileList.FileInfo>() {
            public FileInfo createFromParcel(Parcel source) {
                return new FileInfo(source);
            }

            public FileInfo[] newArray(int size) {
                return new FileInfo[size];
            }
        };

        /**
         * nodeId is the fingerprint of the full path, the key that favourites use. parentNodeId is
         * also taken from that path. Neither is an id from the server entity. A lib file type of 1
         * marks a directory.
         */
        public static FileInfo conversionsToFileInfo(
                com.nornevik.lib.entity.FileInfo fileinfo) {
            FileInfo sFileInfo = new FileInfo();
            sFileInfo.nodeId = Common.computeFingerprint(fileinfo.getFilePath());
            sFileInfo.parentNodeId = Common.computeFingerprint(fileinfo.getFilePath());
            sFileInfo.shareId = fileinfo.getShareId();
            sFileInfo.hostId = fileinfo.getHostId();
            sFileInfo.gcid = fileinfo.getGcid();
            sFileInfo.fileName = fileinfo.getFileName();
            sFileInfo.filePath = fileinfo.getFilePath();
            sFileInfo.fileSize = fileinfo.getFileLength();
            sFileInfo.modifiedDate = fileinfo.getLastModifyDate();
            sFileInfo.IsDir = fileinfo.getFileType() == 1;
            sFileInfo.writable = fileinfo.getWritable();
            sFileInfo.outsideChain = fileinfo.getOutsideChain();
            return sFileInfo;
        }

        private FileInfo(Parcel in) {
            dbId = in.readLong();
            type = in.readInt();
            fileName = in.readString();
            filePath = in.readString();
            gcid = in.readString();
            fileSize = in.readLong();
            modifiedDate = in.readLong();
            shareId = in.readString();
            hostId = in.readInt();
            nodeId = in.readString();
            parentNodeId = in.readString();
            writable = in.readInt();
            outsideChain = in.readLong();
        }
    }

    /**
     * Does nothing without a network connection or a selection. A rename to the file's current
     * name only shows a toast. A delete sends one converted file, and both server calls show a
     * progress dialog that their callbacks dismiss.
     */
    private void fileOperation(int type) {
        if (getNetworkConnection()) {
            if (selectedFiles.size() != 0) {
                FileInfo fileInfo = selectedFiles.get(0);
                switch (type) {
                    case TYPE_RENAME:
                        if (newName != null && newName.equals(Common.getFileName(fileInfo.filePath))) {
                            showToast(String.format(getString(R.string.rename_exists), newName));
                        } else {
                            NornevikController.getInstance().renameFile(fileInfo.filePath, newName, 0);
                            showProgressDialog(R.string.message_progress_rename);
                        }
                        break;
                    case TYPE_DELETE:
                        ArrayList<NornevikContent.File> list = new ArrayList<NornevikContent.File>();
                        list.add(fileInfo.conversionsToFile());
                        NornevikController.getInstance().deleteFiles(list);
                        showProgressDialog(R.string.message_progress_delete);
                        break;
                    case TYPE_DOWNLOAD:
                        download(fileInfo, Const.PATH_DIR_ROOT + "/" + mUserInfoPre.getUserInfo().getUserDir());
                        break;
                }
            }
        }
    }

    /**
     * Passes the activity to OpenFileUtil, then opens the file described by the converted task
     * info.
     */
    private void download(FileInfo info, String localPath) {
        OpenFileUtil.getInstance().setDownloadParameter(this);
        OpenFileUtil.getInstance().openFile(conversionsToTaskInfo(info));
    }

    /**
     * filePath gets the parent folder from Common.getParentPathFromPath, and serverPath gets the
     * full server path of the file.
     */
    private NornevikDownload.DownloadTaskInfo conversionsToTaskInfo(FileInfo fileInfo) {
        NornevikDownload.DownloadTaskInfo sDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();
        sDownloadTaskInfo.fileName = fileInfo.fileName;
        sDownloadTaskInfo.filePath = Common.getParentPathFromPath(fileInfo.filePath);
        sDownloadTaskInfo.fileLength = fileInfo.fileSize;
        sDownloadTaskInfo.serverPath = fileInfo.filePath;
        sDownloadTaskInfo.gcid = fileInfo.gcid;
        sDownloadTaskInfo.hostId = fileInfo.hostId;
        sDownloadTaskInfo.lastModifyDate = fileInfo.modifiedDate;
        sDownloadTaskInfo.shareId = fileInfo.shareId;
        return sDownloadTaskInfo;
    }

    /**
     * Back sets the result and finishes, then still passes to super. The search key is consumed
     * and runs a search.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            actionFinish();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            actionSearch();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns whether the error was reported to the user. Type 9 hands the state number to
     * procErrorCode, type 10 shows the network toast, and any other type returns false so the
     * caller shows its own failure toast.
     */
    private boolean procError(MessagingException result) {
        int exceptionType = result.getExceptionType();
        boolean procErrorCode;
        switch (exceptionType) {
            case 9:
                procErrorCode = procErrorCode(result.getStateNo());
                break;
            case 10:
                procErrorCode = true;
                showToast(R.string.net_error);
                break;
            default:
                procErrorCode = false;
                break;
        }
        return procErrorCode;
    }

    /**
     * Returns true for every listed code and false for the rest. The session codes post
     * RE_REGISTER, AUTO_LOGIN or RE_LOGIN to MyHandler, so their screen changes run on the UI
     * thread. The other listed codes show a toast, or for 14603 an alert dialog.
     */
    private boolean procErrorCode(int errorNo) {
        boolean handled = true;
        switch (errorNo) {
            case 10203:
            case 10204:
                mHandler.sendEmptyMessage(HANDLER_RE_REGISTER);
                break;
            case 10301:
                mHandler.sendEmptyMessage(HANDLER_AUTO_LOGIN);
                break;
            case 10302:
            case 10303:
            case 10304:
                mHandler.sendEmptyMessage(HANDLER_RE_LOGIN);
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
            case 14501:
                showToast(R.string.message_move_share_dir_err);
                break;
            case 14603:
                ConfirmDialog.newInstanceByAlert(R.string.message_no_edit_right, R.string.title_nornevik_prompt)
                        .show(getSupportFragmentManager(), null);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}

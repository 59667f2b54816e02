/*
 * Lets the user browse a folder tree held in the local content provider and return either one
 * destination folder or, in favorites mode, a set of selected items. The "type" extra decides the
 * OK button label, what an item tap does, which rows are queried and what is returned. Navigation
 * calls bindData(back, path), which updates currServerPath and the folder label, then starts a
 * BindDataTask that queries children of that folder's fingerprint off the main thread and fills
 * the adapter. If a bind finds nothing and the network is up, NornevikController.loadFileList is
 * called; NornevikListListener callbacks then post to NornevikListHandler, which rebinds on the
 * handler's thread.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.BaseHandler;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter;
import com.nornevik.wp.activity.fragment.RenameDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.CursorLoadTask;
import com.nornevik.wp.view.RefreshableListView;
import com.nornevik.wp.view.dialog.DialogId;

import java.io.File;
import java.util.ArrayList;

/*
 * 从kanbox中选择文件夹
 */
public class SelectNornevikDir extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener, RefreshableListView.OnRefreshListener,View.OnClickListener,RenameDialogFragment.Callback {
    private static final String TAG = "SelectNornevikDir";
    // 传递参数key
    public static final String RESULT_PATH = "path";
   
   //从Kanbox中移动/复制
    public static final int  TYPE_KANBOXLIST_COPY   = 1; 
    public static final int  TYPE_KANBOXLIST_MOVE   = 2;
    //设置自动上传目录
    public static final int  TYPE_SETTING_AUTOUPLOAD     =  3;
    //设置自动上传源目录
    public static final int  TYPE_AUTOUPLOAD_DIALOG     =  4;   
    //设置手动上传目录
    public static final int  TYPE_UPLOADDIR     =  5; 
    //选择收藏
    public static final int  TYPE_FAVORITES     =  6;
    //选择保存共享目录位置
    public static final int  TYPE_SELECT_SHAREDFOLDER     =  7;
    
    /**
     * Fingerprint of the root path, computed once when the class loads; provider rows are keyed by
     * such fingerprints, as the fileExist check and the fpid queries show.
     */
    public static final String DIR_ROOT_NID = Common.computeFingerprint(Const.ROOT_DIR);
    
    // 上一次选中的文件夹
    private static final String SAVE_KEY_CURRENTFOLDER = "currentFolder";
    private static final String SAVE_KEY_LISTVIEW_STATE = "listviewState";

    /**
     * Folder currently shown; queries, back navigation, the parent row and the folder result all
     * derive from it. The intent path replaces it only if that folder exists locally, and saved
     * state replaces it on recreation.
     */
    private String currServerPath = Const.ROOT_DIR;// 默认kanbox目录
    
    private RefreshableListView mListView;
    private TextView mTvCurrentFolder;// 显示当前目录的文本框
    private SelectNornevikFileListAdapter mListAdapter;
    private NornevikListListener mNornevikListListener;// Kanbox监听
    private NornevikListHandler mHandler;// 处理UI更新
    private ProgressBar mProgressContainer;

    /**
     * Cleared when each BindDataTask starts its background work and set by cancelbindData; while
     * true, onPostExecute discards the cursor and leaves the UI untouched.
     */
    private boolean mCancelbindData;

    /**
     * Scroll state captured in onPause and carried through instance state; the next finished bind
     * applies it once and then nulls it, so later binds don't jump back to an old position.
     */
    private Parcelable mSavedListState;
    
    /**
     * Only one bind is meant to run: bindData cancels this task before replacing it, and onDestroy
     * cancels it.
     */
    private BindDataTask mBindDataTask;
    private SelectAllTask mSelectAllTask;

    /**
     * The "type" extra should be one of the TYPE_ constants, and "path" is the folder to open
     * first; the chosen value comes back through setResult under RESULT_PATH.
     */
    public static Intent actionSelectUpDir(Context context,String serverPath, int type) {
    	Intent sIntent = new Intent(context, SelectNornevikDir.class);
    	sIntent.putExtra("type", type);
    	sIntent.putExtra("path", serverPath);
        return sIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_selectdir);
        
        // DISPLAY_SHOW_HOME | DISPLAY_SHOW_CUSTOM
        getSupportActionBar().setDisplayOptions(18);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.kb_custom_actionbar_selectdir);
        
        // The handler, adapter and listener are created before initView, which attaches
        // mListAdapter to the list, and before the refresh calls, which read the adapter's
        // selection count.
        mHandler = new NornevikListHandler(this);
        mListAdapter = new SelectNornevikFileListAdapter(this, null, getIntent().getIntExtra("type", -1));
        mNornevikListListener = new NornevikListListener();
        // Registered here and removed in onDestroy; controller callbacks reach the UI through
        // mHandler.
        NornevikController.getInstance().addListener(mNornevikListListener);

        initView();
        refreshTitle();
        refreshButton();
        refreshSelectButton();
        // The requested path is used only if the provider has a row for its fingerprint; otherwise
        // the root default stays.
        String path = getIntent().getStringExtra("path");
        if(NornevikContent.File.fileExist(this, Common.computeFingerprint(path)))
            currServerPath = path;
        
        // Restoring after the intent check lets a saved folder win on recreation, and doing it
        // before the first bind means that bind loads the saved folder and reapplies the saved
        // scroll state.
        onReStoreInstanceState(savedInstanceState);
        bindData(false,currServerPath);
    }

    @Override
	public void onPause() {
		super.onPause();

		// Captured here so that onSaveInstanceState and the next completed bind can restore the
		// list position.
		mSavedListState = mListView.onSaveInstanceState();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops controller callbacks from posting into a destroyed activity; both
        // tasks are cancelled so their onPostExecute does not run.
        NornevikController.getInstance().removeListener(mNornevikListListener);
        AndroidUtils.cancelTaskInterrupt(mSelectAllTask);
        AndroidUtils.cancelTaskInterrupt(mBindDataTask);
        mBindDataTask = null;
    }

    
    private void onReStoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            currServerPath = savedInstanceState.getString(SAVE_KEY_CURRENTFOLDER);
            mSavedListState = savedInstanceState.getParcelable(SAVE_KEY_LISTVIEW_STATE);

            // The adapter restores its own selection from the same bundle it wrote in
            // onSaveInstanceState.
            mListAdapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(SAVE_KEY_CURRENTFOLDER, currServerPath);
        outState.putParcelable(SAVE_KEY_LISTVIEW_STATE, mSavedListState);

        mListAdapter.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * 查找View，设置监听
     */
    private void initView() {
    	mListView = (RefreshableListView) UiUtilities.getView(this, R.id.lv_kanboxlist);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        mListView.setAdapter(mListAdapter);
        // Pull-to-refresh is switched off, although onRefresh stays registered.
        mListView.setRefreshable(false);
        View emptyView = UiUtilities.getView(this, R.id.empty_view);
        mListView.setEmptyView(emptyView);

        mTvCurrentFolder = (TextView) UiUtilities.getView(this,R.id.tv_kanboxlist_currentfolder);
        //定义progress
        mProgressContainer = (ProgressBar) UiUtilities.getView(this,R.id.kb_progress);
        
        UiUtilities.getView(this, R.id.btn_select_up_dir_ok).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_select_up_dir_cancel).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_makedir).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_selectall).setOnClickListener(this);
        // Favorites mode shows select-all and hides make-dir; every other type shows make-dir and
        // hides select-all.
        if(getIntent().getIntExtra("type", -1)==TYPE_FAVORITES)
        {
        	UiUtilities.setVisibilitySafe(this, R.id.btn_makedir, View.GONE);
        }
        else {
        	UiUtilities.setVisibilitySafe(this, R.id.btn_selectall, View.GONE);
		}
        
        
    }
    
    private void refreshButton()
    {
    	// Copy and move both read "paste", the auto-upload types read OK, and an unknown or
    	// missing type (-1) falls back to OK.
    	int type = getIntent().getIntExtra("type", -1);
    	String msg;
    	switch (type)
		{
		case TYPE_KANBOXLIST_COPY:
			msg = getString(R.string.btn_paste);
			break;
		case TYPE_KANBOXLIST_MOVE:
			msg = getString(R.string.btn_paste);
			break;
		case TYPE_SETTING_AUTOUPLOAD:
			msg = getString(R.string.btn_ok);
			break;
		case TYPE_AUTOUPLOAD_DIALOG:
			msg = getString(R.string.btn_ok);
			break;
		case TYPE_UPLOADDIR:
			msg = getString(R.string.btn_select);
			break;
		case TYPE_FAVORITES:
			msg = getString(R.string.operation_favourite);
			break;
		default:
			msg = getString(R.string.btn_ok);
			break;
		} 
    	UiUtilities.setText(this, R.id.btn_select_up_dir_ok, msg);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
    	int currPosition;
    	// Positions 0 and 1 both read adapter item 0; higher positions are shifted down by one, so
    	// position 3 reads item 2.
    	if(position < 1)
    		currPosition = position;
    	else
    		currPosition = position - 1;
    	
        SelectNornevikFileListAdapter.FileInfo sFileInfo =  mListAdapter.getFileItem(currPosition);
        if (null != sFileInfo) {
        	// Upload types also require write permission, favorites can select non-folder rows,
        	// and the remaining types (copy, move, shared folder, unknown) only navigate.
        	int type = getIntent().getIntExtra("type", -1);
        	switch (type)
			{
			case TYPE_SETTING_AUTOUPLOAD:
			case TYPE_AUTOUPLOAD_DIALOG:
			case TYPE_UPLOADDIR:
				onItemClickInUploadType(sFileInfo,parent,v,currPosition,id);
				 break;
			case TYPE_FAVORITES:
				onItemClickInFavoriteType(sFileInfo,parent,v,currPosition,id);
				break;
			default:
				// 2012: 返回上层, 1: 目录
				if (sFileInfo.fileType == 2012) {
                    bindData(true,null);
                } else if (sFileInfo.fileType == 1) {
                    bindData(false,sFileInfo.filePath);
                }
				break;
			}
        }
    }
    
    private void onItemClickInUploadType(SelectNornevikFileListAdapter.FileInfo fileInfo, AdapterView<?> parent, View v, int position,
			long id)
    {
    	 // The parent row always navigates up. Any other row opens only if checkFileWritableRight
    	 // accepts its writable value; outside favorites the query returns only ftype 1 rows, so
    	 // every other row here is a folder.
    	 if (fileInfo.fileType == 2012) {
             bindData(true,null);
         } else if(Common.checkFileWritableRight(fileInfo.writable)){         
             bindData(false,fileInfo.filePath);
         }  
    	else {
    		showToast(R.string.message_no_editright_selectdir);
		}
    	 
    }
    
    private void onItemClickInFavoriteType(SelectNornevikFileListAdapter.FileInfo fileInfo, AdapterView<?> parent, View v, int position,
			long id)
    {
    	 // Favorites queries include every child type, so folders navigate and other rows toggle
    	 // selection unless already a favorite; the button and title then reflect the new count.
    	 if (fileInfo.fileType == 2012) {
             bindData(true,null);
         } else if(fileInfo.fileType == 1){         
             bindData(false,fileInfo.filePath);
         }else if(!fileInfo.favorite){//不允许添加已经收藏的目录		
        	 mListAdapter.onItemClickInEditMode(v, position);
        	 refreshSelectButton();
        	 refreshTitle();
         }
    	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = true;
    	// Back below the root goes up one level and consumes the key; at the root, or for any
    	// other key, default handling runs, which for Back leaves the activity without a result.
    	if(keyCode == KeyEvent.KEYCODE_BACK && !currServerPath.equals(Const.ROOT_DIR) ) {// 如果当前目录不为根目录,则返回上层目录
    		bindData(true,null);
    	}
    	else {
			ret = super.onKeyDown(keyCode, event);
		}
        return ret;
    }
    
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.btn_makedir:
			showMakeDirDialog();
			break;
		case R.id.btn_selectall:
			onSelectAllBtnClick();
			break;
		case R.id.btn_select_up_dir_ok:
			setResult();
			break;
		case R.id.btn_select_up_dir_cancel:
			finish();
			break;
		default:
			break;
		}	
	}
   
    private void onSelectAllBtnClick()
    {
    	
    	// The dialog shown here is dismissed in SelectAllTask.onPostExecute; any earlier task is
    	// cancelled first so only one toggle runs.
    	showProgressDialog(R.string.message_progress_operate);
    	AndroidUtils.cancelTaskInterrupt(mSelectAllTask);
    	mSelectAllTask  = new SelectAllTask();
    	mSelectAllTask.execute();
    }
    
    private void refreshSelectButton()
    {
    	// Only favorites mode has a selection: OK is enabled only while at least one item is
    	// selected, and the select-all button reads "unselect all" once everything is selected.
    	if(getIntent().getIntExtra("type", -1)==TYPE_FAVORITES)
        {
    		Button btnSelectAll = (Button) UiUtilities.getView(this, R.id.btn_selectall);       
    		UiUtilities.setEnable(this, R.id.btn_select_up_dir_ok, mListAdapter.getSelectedCount() > 0 ? true : false);
    		if(btnSelectAll != null)
    		{
    			if(mListAdapter.isSelectAll())
    				btnSelectAll.setText(R.string.btn_unselect_all);
    			else {
    				btnSelectAll.setText(R.string.btn_select_all);
				}
    		}
    	}
        
    }
    
    private void refreshTitle()
    {
    	if(getIntent().getIntExtra("type", -1)==TYPE_FAVORITES)
        {  
    	  int selectedCount = mListAdapter.getSelectedCount();
    	  String title;  		
    	  // With no selection the plain favorites title shows; with, say, 3 selected,
    	  // kb_selection_file is formatted with 3.
    	  if(selectedCount == 0 ){
    		  title = getString(R.string.title_selectfavorites);
    	  }
    	  else {
    		  String strFormat = getString(R.string.kb_selection_file) ;
    		  title = String.format(strFormat, mListAdapter.getSelectedCount());
		  }
    	 
    	  UiUtilities.setText(this, R.id.tv_title, title);
    	}
    	
    }
    
    private void showMakeDirDialog()
    {
    	// The entered name comes back through onRenameDialogClick.
    	RenameDialogFragment sFragment = RenameDialogFragment.newInstance(DialogId.DIALOG_MAKE_DIR, null, false,null);
        sFragment.show(getSupportFragmentManager(),"renameDialog");
    }
    
    /**
     * 设置返回值
     */
    private void setResult() {

    	// In favorites mode RESULT_PATH carries an ArrayList of FileInfo; in every other mode it
    	// carries currServerPath as a String, so the caller must read it by type. The result is
    	// put into the launching intent and returned.
    	if(getIntent().getIntExtra("type", -1)==TYPE_FAVORITES)
        {
    		onResultForFavorites();
    	}
    	
    	else if(checkDir()) {
    		Intent sIntent = getIntent();
    		sIntent.putExtra(RESULT_PATH, currServerPath);
    		setResult(RESULT_OK, sIntent);
    		finish();
    	}
    	
    }
    
    private void onResultForFavorites()
    {
    	//统计UI action
    	NornevikUIAction.insertUIaction(1066);
    	
    	// The favorite count limit is checked before returning; if it fails, the activity stays
    	// open and only a hint is shown.
    	if(checkFavoritesCount())
    	{
    		ArrayList<SelectNornevikFileListAdapter.FileInfo> sInfo = mListAdapter.getSelectedItems();        		     		 
            Intent sIntent = getIntent();
    		sIntent.putExtra(RESULT_PATH, sInfo);      		
    		setResult(RESULT_OK, sIntent);
    		finish();     		 

    	}
    	else 
    		showToast(R.string.kb_favorite_maxcount_hint);		
    	
    }
    
    private boolean checkFavoritesCount()
    {
    	 // Existing favorites plus the current selection must not exceed 1000; for example, 995 +
    	 // 5 passes, while 995 + 6 fails.
    	 int count = NornevikContent.Favorites.getFavoritesCount()
                 + mListAdapter.getSelectedCount();
    	
        return  (count <= 1000);
    }
    
    private boolean checkDir()
    {
    	boolean ret = true;
    	int type = getIntent().getIntExtra("type", -1);
    	// The auto-upload types may not choose the root folder, and the warning goes through the
    	// application-wide handler; all other types accept any folder, root included.
    	if(type == TYPE_AUTOUPLOAD_DIALOG  || type == TYPE_SETTING_AUTOUPLOAD){
    		if(currServerPath.equals(Const.ROOT_DIR))
    		{
    			Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.warn_autoupload_selectdir);
    			ret = false;
    		}
    	}
    	
    	return  ret;
    	
    }

    @Override
    public void onRefresh() {
        // 从服务器加载数据
        
        loadFileList(false);

    }


    /**
     * Only raises the flag; the next BindDataTask resets it when it starts.
     */
    private void cancelbindData() {
        mCancelbindData = true;
    }

    /**
     * 装载目录
     * 
     * @param back
     */
    private void bindData(boolean back,String serverPath) {

        // Going back cuts the path at its last separator: /a/b gives pos 2 and becomes /a, while
        // /a gives pos 0 and becomes the root.
        if (back) {
        	int pos = currServerPath.lastIndexOf(File.separator);
        	if(pos == 0)
        		currServerPath = Const.ROOT_DIR;
        	else {
        		currServerPath = currServerPath.substring(0, pos);
			}
            
        } else {
            // The given path is taken as is; callers pass folders from the adapter, the intent, or
            // a newly created directory.
            currServerPath = serverPath;
        }
        setCurrentFolder(currServerPath);
        // Always passes true, so a folder with no local rows triggers a server fetch.
        bindData(true);

    }

    /**
     * 在主线程运行，所以不能进行耗时操作
     */
    public void bindData(boolean isLoadFileList) {
    	// The list stays hidden behind the progress bar until onPostExecute or completeRefreshList
    	// shows it again; cancelling the old task keeps its stale cursor from being delivered.
    	setListShown(false);
    	 if(mBindDataTask!=null)
         {
         	mBindDataTask.cancel(true);
         }
         mBindDataTask  = new BindDataTask(isLoadFileList);
         mBindDataTask.execute();
        
    }   
    
    private void setListShown(boolean shown) {
    	 
 		// The progress bar and the list are shown exclusively: one is always GONE while the other
 		// is VISIBLE.
 		if (mProgressContainer == null) {
 			throw new IllegalStateException(
 					"Can't be used with a custom content view");
 		}
 				
 		if (shown) {          
        	mProgressContainer.setVisibility(View.GONE);
         	mListView.setVisibility(View.VISIBLE);
        } 
 		else {            
        	mProgressContainer.setVisibility(View.VISIBLE);
         	mListView.setVisibility(View.GONE);
        }            
 		
 	}
    
    
    
    /**
     * Row for the current folder, rebuilt by getParentNode on each completed bind and read by
     * loadFileList.
     */
    private SelectNornevikFileListAdapter.FileInfo mParentFileInfo;
    /**
     * Sort column and direction spliced into BindDataTask's ORDER BY.
     */
    private String mSortColumnName = "fname";
    private boolean mSortIsAsc = true;
    /**
     * 获取父节点
     * @return
     */
    private SelectNornevikFileListAdapter.FileInfo getParentNode() {
        // Loads the current folder's own row and relabels it as the "parent folder" entry with
        // type 2012; it returns null when the row is missing or its path is "root", so the root
        // shows no parent entry.
        NornevikContent.File sFile = NornevikContent.File
                .loadFile(this, Common.computeFingerprint(currServerPath));
        mParentFileInfo = SelectNornevikFileListAdapter.FileInfo.conversionsToFileInfo(sFile);
        if (null != mParentFileInfo && !mParentFileInfo.filePath.equals("root")) {
        	mParentFileInfo.fileType = 2012;
        	mParentFileInfo.fileName = getString(R.string.ret_parent_folder);
            return mParentFileInfo;
        } else
            return null;
    }
    
    /**
     * The request is asynchronous: the list is refreshed only when NornevikListListener reports
     * the result.
     */
    public void loadFileList(boolean showProgress) {
        long modifiedDate = 0;
        if (mParentFileInfo != null && "0".equals(mParentFileInfo.shareId)) {
            modifiedDate = mParentFileInfo.modifiedDate;
        }
        // Asks the server for the current folder; results arrive in
        // NornevikListListener.loadFileListCallback.
        NornevikController.getInstance().loadFileList(currServerPath, 0, 0L);
    }
    

    private void completeRefreshList() {
        // Posted through mHandler because it is also called from controller callbacks; it shows
        // the list and ends any pull-to-refresh animation.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
            	setListShown(true);
                if (mListView.isRefreshing()) {
                    mListView.completeRefreshing();
                }
            }
        });

    }

    /**
     * 设置当前所在文件夹路径.
     * 
     * @param folderName
     */
    private void setCurrentFolder(String folderName) {
        String title ;
        // The root shows a localized name; any other folder shows its full path.
        if (folderName.equals(Const.ROOT_DIR)) {
            title = getString(R.string.folder_root);
        } else {
            title = folderName;
        }
        mTvCurrentFolder.setText(title);
    }
    

    
    /**
     * Name of the folder being created; makeDirCallBack reads it after success to open the new
     * folder, so it is overwritten by each makeDir.
     */
    private String dirName;

    /**
     * 创建文件夹
     *
     * @param folderName
     */
    private void makeDir(String folderName) {
        // The progress dialog is shown first, so each early return below must dismiss it.
        mHandler.sendShowProgressDialog(R.string.message_progress_makedir, 10002);
        // Names are compared case-insensitively against the loaded items, so "Photos" is rejected
        // locally when "photos" exists, and no server call is made.
        String lowerCasePath = folderName.toLowerCase(); // 考虑忽略大小写
        for(SelectNornevikFileListAdapter.FileInfo finfo : mListAdapter.getAllItems()) {
            if(finfo.fileName.toLowerCase().equals(lowerCasePath)) {
                mHandler.sendDismissProgressDialog();
                showToast(getString(R.string.makedir_exists, finfo.fileName));
                return;
            }
        }

        dirName = folderName;
        // Any pending controller commands with these two ids are removed before the new request is
        // queued.
        NornevikController.getInstance().removeCommand(10002);
        NornevikController.getInstance().removeCommand(10001);
        // The full path is built from the current folder and the new name; the outcome arrives in
        // makeDirCallBack.
        NornevikController.getInstance().makeDirFile(Common.getFileFullPath(currServerPath, folderName));
    }

    @Override
    public void onRenameDialogClick(DialogInterface dialog, int dialogId, int which, String content) {
        // 新建文件夹对话框点击确定
        if (dialogId == DialogId.DIALOG_MAKE_DIR && which == DialogInterface.BUTTON_POSITIVE) {
            makeDir(content);
        }
    }

    /**
     * Carries controller-driven work to the handler's thread. Each send method first removes any
     * pending message of the same kind, so a burst of requests collapses into one.
     */
    class NornevikListHandler extends BaseHandler {

        public static final int HANDLER_AUTO_LOGIN = 3;
        public static final int HANDLER_RE_LOGIN = 4;
        public static final int HANDLER_RE_REGISTER = 5;
        public static final int HANDLER_SERVER_NO_MORE_SPACE = 6;
        public static final int HANDLER_REFRESH_LIST = 8;

        public static final int HANDLER_CHANGE_SERVERPATH = 9;

        // 创建文件夹
        public static final int PROGRESS_MAKE_DIR = 10001;
        //重命名
        public static final int PROGRESS_RENAME = 10002;
        //移动，拷贝
        public static final int PROGRESS_FILE_OPERATION = 10003; 
        //获取共享连接
        public static final int PROGRESS_GET_SHARE_IMAGE = 10004; 
        //加载文件列表
        public static final int PROGRESS_GET_FILE_LIST = 10005;
        //删除共享目录
        public static final int PROGRESS_SHAREDFOLDER = 10006;

        public NornevikListHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void cancelProgressDialog(int dialogAction) {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // super.handleMessage runs first, then this switch handles the codes declared here;
            // other codes fall through to default.
            switch (msg.what) {

                case HANDLER_AUTO_LOGIN:
                    Common.autoLogin();
                    break;
                case HANDLER_RE_LOGIN:
                    showToast(R.string.session_invalid);
                    // Re-login logs out with the first flag set; the re-register path below logs
                    // out with both flags false, opens registration and finishes.
                    new NornevikService.Logout(null).logout(true,false);
                    break;
                case HANDLER_RE_REGISTER:
                    showToast(R.string.user_not_exists);
                    new NornevikService.Logout(null).logout(false,false);
                    Register.actionRegister(SelectNornevikDir.this);
                    finish();
                    break;
                case HANDLER_SERVER_NO_MORE_SPACE:
                    createDialog(DialogId.DIALOG_SERVER_NO_MORE_SPACE);
                    break;
                case HANDLER_REFRESH_LIST:
                    // The "update" flag becomes isLoadFileList; the listener sends false after a
                    // fetch, so a folder still empty locally is not fetched again in a loop.
                    bindData(msg.getData().getBoolean("update"));
                    break;
                case HANDLER_CHANGE_SERVERPATH:
                	// Used after a directory is created to open it.
                	bindData(false,msg.getData().getString("path"));
                    break;
                default:
                    break;
            }
        }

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

        public void sendActionRegister() {
            removeMessages(HANDLER_RE_REGISTER);
            Message msg = obtainMessage(HANDLER_RE_REGISTER);
            sendMessage(msg);
        }

        public void sendServerNoMoreSpace() {
            removeMessages(HANDLER_SERVER_NO_MORE_SPACE);
            Message msg = obtainMessage(HANDLER_SERVER_NO_MORE_SPACE);
            sendMessage(msg);
        }

        public void sendRefreshList(boolean update) {
            // Pending refreshes are dropped so only the latest update flag is applied.
            removeMessages(HANDLER_REFRESH_LIST);
            Message msg = obtainMessage(HANDLER_REFRESH_LIST);
            msg.getData().putBoolean("update", update);
            sendMessage(msg);
        }
        
        public void  changeServerPath(String serverPath) {
        	removeMessages(HANDLER_CHANGE_SERVERPATH);
            Message msg = obtainMessage(HANDLER_CHANGE_SERVERPATH);
            msg.getData().putString("path", serverPath);
            sendMessage(msg);
        }

    }


    /**
     * Receives controller results; list rebinding and navigation are routed through mHandler.
     */
    class NornevikListListener extends NornevikListener {
        /**
         * Reset to false when a load reports progress 0; while true, the later progress and error
         * callbacks are ignored.
         */
        protected boolean cancelLoadFileList;
        
        @Override
        public void loadFileListCallback(MessagingException result, UserSpaceInfo spaceInfo,
                int progressPercent) {
                if(result == null) {
                    // Progress 0 marks the start. A non-zero success ends the refresh and rebinds
                    // only when the server returned files; an empty reply just reveals the current
                    // list.
                    if(progressPercent == 0) {
                        cancelLoadFileList = false;
                    } else if(!cancelLoadFileList){
                        mHandler.sendDismissProgressDialog();
                        completeRefreshList();

                        if(spaceInfo != null && spaceInfo.getFileInfo() != null && spaceInfo.getFileInfo().size() > 0) {
                            mHandler.sendRefreshList(false);
                        }
                    }
                } else if(!cancelLoadFileList) {
                    mHandler.sendDismissProgressDialog();
                    completeRefreshList();
                    // 9: 服务器返回操作失败
                    if(result.getExceptionType() == 9) {
                        int errNo = result.getStateNo();
                        // Each known error code triggers its own action or message.
                        procErrorCode(errNo);
                    }
                }
            
        }


        @Override
        public void makeDirCallBack(MessagingException result,
                int progressPercent) {
            // Progress 0 is ignored; on completion the new folder (current path plus dirName) is
            // opened via the handler. On failure procError tries a specific message before the
            // generic one.
            if(result == null) {
                if (progressPercent != 0) {
                    mHandler.sendDismissProgressDialog();
                    showToast(R.string.message_make_dir_ok);

                    mHandler.changeServerPath(Common.getFileFullPath(currServerPath, dirName));
                }
            } else {
                mHandler.sendDismissProgressDialog();
                if(!procError(result)) {
                    showToast(R.string.message_make_dir_fail);
                }
            }
        }


        
        /**
         * Returns true when it has already reacted: type 9 defers to procErrorCode, type 10 shows
         * a network error, and any other type returns false.
         */
        private boolean procError(MessagingException result) {
            int type = result.getExceptionType();
            boolean ret = false;
            switch (type) {
                case 9:
                    ret = procErrorCode(result.getStateNo());
                    break;
                case 10:
                    showToast(R.string.net_error);
                    ret = true;
                    break;
                default:
                    break;
            }
            return ret;
        }

        // 处理服务器返回的错误码
        private boolean procErrorCode(int errorNo) {
            boolean ret = true;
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
                default:
                    ret = false;
                    break;
            }
            return ret;
        }


    }

    /**
     * Runs the provider query in the background and hands the cursor to the adapter in
     * onPostExecute.
     */
    class BindDataTask extends CursorLoadTask<String, String>
    {
    	
    	private boolean isLoadFileList;
    	
    	public BindDataTask(boolean isLoadFileList) {
    		this.isLoadFileList = isLoadFileList;
		}

		@Override
		protected Cursor doInBackground(String... params)
		{
            // Clearing the flag at the start of each run means a cancelbindData call made before
            // this point does not affect this task.
            mCancelbindData = false;
            String sortOrder;
            String selection;
            String[] args;
        	int type = getIntent().getIntExtra("type", -1);
            switch (type) {
            // Favorites lists every child of the current folder; other types list only rows with
            // ftype 1, which the item-click code treats as directories.
            case TYPE_FAVORITES:
                selection = "fpid = ?";
                args = new String[] {
                        Common.computeFingerprint(currServerPath)
                };
                break;
            default:
                selection = "fpid = ? and ftype = ?";
                args = new String[] {
                        Common.computeFingerprint(currServerPath),
                        String.valueOf(1)
                };
                break;
            }
            // With the defaults this yields "ftype desc, fname COLLATE LOCALIZED  asc".
            sortOrder = "ftype desc, " + mSortColumnName
                    + " COLLATE LOCALIZED " + (mSortIsAsc ? " asc" : " desc");
            // currServerPath is read when the task runs, so a path changed after execute() is the
            // one queried.
            Cursor c = getContentResolver().query(NornevikContent.File.CONTENT_URI, NornevikContent.File.CONTENT_PROJECTION, selection, args,
                    sortOrder);

			return c;
		}

    	@Override
		protected void onPostExecute(Cursor result)
		{
    		  // The selection is cleared because it belonged to the folder shown before. The
    		  // parent row is added before the cursor swap, and the saved scroll state is applied
    		  // once and dropped.
    		  if(!mCancelbindData)
               {
    				//清空选中列表
                   mListAdapter.clearSelect();
                   refreshSelectButton();
                   refreshTitle();
                   mListAdapter.addParent(getParentNode());
                   mListAdapter.changeCursor(result);
                    if (mSavedListState != null) {
         	           mListView.onRestoreInstanceState(mSavedListState);
         	       }
                    mSavedListState = null;
                   int count = 0;
                   if(result != null) {
                   	count = result.getCount();
                   }
                   // 如果没有内容, 找网络
                   if(isLoadFileList && count == 0 && getNetworkConnection()) { 
               	   loadFileList(false);
                   	
                   	if(result != null && result.getCount() > 0) {
                   		setListShown(true);
                   	}
                   	
                   } else {
               	   completeRefreshList();
                   }
               }
		}
    }
    
    /**
     * The background step only checks whether the adapter has rows. onPostExecute always dismisses
     * the progress dialog from onSelectAllBtnClick, then toggles between selecting all and
     * clearing the selection.
     */
    class SelectAllTask extends AsyncTask<String, String, Boolean>
    {
    	@Override
		protected Boolean doInBackground(String... params)
		{
			boolean ret ;
			if(mListAdapter.getCount()>0)
			{
				 ret = true;
			}
			else {
				ret = false;
			}
			
			return ret;
		}

    	@Override
		protected void onPostExecute(Boolean result)
		{
    		dismissProgressDialog();
    		// An empty list toggles nothing, but the button and title are still refreshed.
    		if(result)
    		{
    			if(mListAdapter.isSelectAll()){
    				mListAdapter.clearSelect();
    			}
    			else {
    				mListAdapter.selectAll();
    			}
    			mListAdapter.notifyDataSetChanged();
    		}
            refreshSelectButton();
            refreshTitle();
		}
    }
    
}

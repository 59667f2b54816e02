/*
 * Lists upload tasks from the task content provider and shows live progress for the running
 * upload, and also starts uploads for files shared into the screen. LoadListTask queries two sets
 * of task rows off the UI thread and merges them into one cursor with an empty header row between
 * them. UploadTaskListCursorAdapter turns each row into a cached UploadTaskInfo and draws it.
 * Progress and status come from the UploadProgress snapshot, which UploadTaskCallback and onResume
 * fill. Listener events reach the screen only as handler messages: MSG_UPDATEUI reloads the
 * cursor, MSG_DATACHANGE just redraws rows, and MSG_DISMISS_POPUPMENU closes any open row menu.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.CursorLoadTask;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The screen is its own row-menu click and dismiss listener, list item click listener and
 * confirm-dialog callback, so every user action on a row comes back to a method of this class.
 */
public class UploadTask extends ActivityFragmentLoginBase implements NornevikListMenu.OnContextMenuClickListener,
        AdapterView.OnItemClickListener, ConfirmDialog.Callback, NornevikListMenu.OnDismissListener {
    private static final String TAG = UploadTask.class.getSimpleName();

    /**
     * Screen-local progress states kept in mUploadProgress.status; they are separate from the
     * numeric task state stored in each row, which bindView tests directly.
     */
    private static final int STATUS_READYUPLOAD = 1;

    private static final int STATUS_ENDUPLOAD = 2;

    private static final int STATUS_UPLOADING = 3;

    private ListView mListView;

    private UploadTaskListCursorAdapter mAdapter;

    /**
     * Tracks whether the list or the spinner is showing, so setListShown returns early when asked
     * for the state it already has.
     */
    private boolean mListShown;

    private View mEmpty_view;

    private ImageView mEmpty_icon;

    private ProgressBar mProgressContainer;

    /**
     * True from the moment a load starts until onPostExecute delivers its cursor; sendDataChange
     * drops redraw requests while it is set, and onStart uses it to restart a load that onStop
     * cancelled.
     */
    private boolean mLoading = true;

    private NornevikListMenu mNornevikListMenu;

    private static final String BUNDLE_LIST_STATE = "com.nornevik.wp.activity.UploadTask.listState";

    /**
     * List scroll state captured in onPause or restored from the bundle; onPostExecute applies it
     * once to the next loaded cursor and then clears it.
     */
    private Parcelable mSavedListState;

    /**
     * Handler message codes; handleMessage in this class is the only place they are acted on.
     */
    private static final int MSG_DATACHANGE = 20001;

    private static final int MSG_UPDATEUI = 20002;

    private static final int MSG_DISMISS_POPUPMENU = 20003;

    private UploadTaskCallback mUploadTaskCallback;

    /**
     * mAnimationStart records whether the current load showed the spinner, so onStart can repeat
     * the same choice when it restarts the load; mAnimationEnd is passed to setListShown when the
     * load finishes while resumed.
     */
    private boolean mAnimationStart = true;

    private boolean mAnimationEnd = true;

    /**
     * Shared snapshot of the running upload, written by UploadTaskCallback and onResume and read
     * by bindView; only the row whose task id matches task.mId draws from it.
     */
    private UploadProgress mUploadProgress = new UploadProgress();

    private UploadControllerCallback mUploadControllerCallback;

    /**
     * Paths handed from addUpload to UploadControllerCallback.onUploadControllerLoadData, which
     * passes them to the controller.
     */
    private String[] mUploadpaths;

    private UploadController mUploadController;

    private LoadListTask mLoadListTask;

    /**
     * CLEAR_TOP removes anything stacked above an existing instance of this screen, and NEW_TASK
     * lets the call work from a Context that is not an Activity.
     */
    public static void actionUploadTask(Context context) {
        Intent intent = new Intent(context, UploadTask.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_uploadtask);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) UiUtilities.getView(this, R.id.uploadtask_listview);
        mListView.setOnItemClickListener(this);

        mUploadControllerCallback = new UploadControllerCallback();

        mProgressContainer = (ProgressBar) UiUtilities.getView(this, R.id.kb_progress);
        mEmpty_view = UiUtilities.getView(this, R.id.empty_view);
        mEmpty_icon = (ImageView) UiUtilities.getView(this, R.id.empty_icon);
        mEmpty_icon.setImageResource(R.drawable.kb_ic_folder_empty_icon);

        mUploadTaskCallback = new UploadTaskCallback();

        mAdapter = new UploadTaskListCursorAdapter(this, null);
        mListView.setEmptyView(mEmpty_view);
        mListView.setAdapter(mAdapter);

        // State is restored before the first load, so mSavedListState is in place when
        // onPostExecute runs and can reapply the scroll position.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // The first load always shows the spinner, because the adapter starts with no cursor.
        updateUI(true);

        // Shared files are read only on a fresh start; after a recreation the same intent would
        // otherwise queue the same files a second time.
        if (savedInstanceState == null) {
            checkShareFile();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.info(TAG, "onStart");
        // Registering here means progress callbacks start once the screen is visible; they are
        // removed only in onDestroy.
        com.nornevik.lib.uploadtask.UploadTask.getInstance().addListener(mUploadTaskCallback);
        // Restarts a load that onStop cancelled: mLoading stays true but mLoadListTask was set to
        // null.
        if (mLoading && mLoadListTask == null) {
            updateUI(mAnimationStart);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenFileUtil.getInstance().onDestory();
        com.nornevik.lib.uploadtask.UploadTask.getInstance().removeListener(mUploadTaskCallback);
    }

    /**
     * Starts a fresh cursor load, first cancelling any load still running so only the newest
     * result reaches onPostExecute. With animationStart true the list is swapped for the spinner
     * until the result arrives; with false the old rows stay visible while loading.
     */
    private void updateUI(boolean animationStart) {
        AndroidUtils.cancelTaskInterrupt(mLoadListTask);

        mAnimationStart = animationStart;
        // The empty view is hidden during the load; the ListView shows it again by itself if the
        // new cursor has no rows.
        mEmpty_view.setVisibility(View.GONE);
        if (mAnimationStart) {
            mAnimationEnd = true;
            setListShown(false, mAnimationStart);
        } else {
            mAnimationEnd = false;
        }

        // Setting mLoading before execute makes sendDataChange discard redraws until the new
        // cursor is installed.
        mLoading = true;
        mLoadListTask = new LoadListTask();
        mLoadListTask.execute();
    }

    private void updateUI() {
        updateUI(false);
    }

    /**
     * Switches visibility between the spinner and the list; the animate flag does not change what
     * is drawn here.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The adapter hooks are empty, so only the saved list scroll state is actually restored.
        mAdapter.loadState(savedInstanceState);
        mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAdapter.onSaveInstanceState(outState);
        // Writes the state captured in onPause, not a fresh snapshot of the list, because the list
        // may already be showing an unfinished load.
        outState.putParcelable(BUNDLE_LIST_STATE, mSavedListState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the upload state from the singleton so rows draw the current progress at once,
        // before the next listener event arrives. Upload-start value 1 maps to STATUS_READYUPLOAD,
        // 4 maps to STATUS_ENDUPLOAD, and any other value counts as uploading.
        mUploadProgress.task = com.nornevik.lib.uploadtask.UploadTask.getInstance().getCurrentTask();
        if (mUploadProgress.task != null) {
            mUploadProgress.progress = com.nornevik.lib.uploadtask.UploadTask.getInstance().getProgress();
            mUploadProgress.progressTask = com.nornevik.lib.uploadtask.UploadTask.getInstance().getProgressTask();
            mUploadProgress.totalSize = mUploadProgress.task.fileLength;
            mUploadProgress.totalTask = com.nornevik.lib.uploadtask.UploadTask.getInstance().getTotalSize();
            int status = com.nornevik.lib.uploadtask.UploadTask.getInstance().getUploadStart();
            if (status == STATUS_READYUPLOAD) {
                mUploadProgress.status = STATUS_READYUPLOAD;
            } else if (status == 4) {
                mUploadProgress.status = STATUS_ENDUPLOAD;
            } else {
                mUploadProgress.status = STATUS_UPLOADING;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captured here because onSaveInstanceState and onPostExecute both reuse it to keep the
        // scroll position across reloads and recreation.
        mSavedListState = mListView.onSaveInstanceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.info(TAG, "onStop");
        // A load still running is cancelled when the screen stops; onStart starts a new one.
        if (mLoadListTask != null) {
            AndroidUtils.cancelTaskInterrupt(mLoadListTask);
            mLoadListTask = null;
        }
    }

    /**
     * Opens the popup menu for the row's option icon. Rows in state 5 get no menu at all, and rows
     * in state 0 or 1 lose the resume item, leaving only cancel.
     */
    private void onViewClick(View v, final int position) {
        UploadTaskInfo sInfo = mAdapter.getUploadTaskInfoItem(position);
        if (sInfo.mstatus != 5) {
            Menu sMenu = getMenu(R.menu.uploadtask_context_menu);

            if (sInfo.mstatus == 0 || sInfo.mstatus == 1) {
                sMenu.removeItem(R.id.contextmenu_uploadtask_ongoing);
            }
            // The row position stored on the icon is what onContextMenuItemClick reads back from
            // the anchor view.
            v.setTag(position);
            ((ImageView) v).setImageResource(R.drawable.kb_ic_operation_selected);
            // Only one row menu is open at a time; an earlier menu is closed before the new one is
            // built.
            dismissPopupMenu();

            mNornevikListMenu = new NornevikListMenu(this, 2);
            mNornevikListMenu.setMenuItems(sMenu);
            mNornevikListMenu.setOnMenuItemClickListener(this);
            mNornevikListMenu.setOnDismissListener(this);
            mNornevikListMenu.show(v);
        }
    }

    private void dismissPopupMenu() {
        if (mNornevikListMenu != null) {
            mNornevikListMenu.dismiss();
        }
    }

    private Menu getMenu(int menuRes) {
        MenuBuilder sMenuBuilder = new MenuBuilder(this);
        getSupportMenuInflater().inflate(menuRes, sMenuBuilder);
        return sMenuBuilder;
    }

    /**
     * Only rows in state 5 react to a tap, opening the file at the full path built from the task's
     * directory and file name.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UploadTaskInfo sInfo = mAdapter.getUploadTaskInfoItem(position);
        if (sInfo.mstatus == 5) {
            OpenFileUtil.getInstance().setDownloadParameter(this);
            OpenFileUtil.getInstance().openFileImmediate(sInfo.filePath);
        }
    }

    public void onContextMenuItemClick(MenuItem menuItem, View anchor) {
        // The anchor is the option icon that onViewClick tagged with its row position.
        int position = (Integer) anchor.getTag();
        switch (menuItem.getItemId()) {
            case R.id.contextmenu_uploadtask_ongoing:
                taskOperate(position, TYPE_ONGOING);
                break;
            case R.id.contextmenu_uploadtask_cancel:
                taskOperate(position, TYPE_CANCEL);
                break;
        }
    }

    private static final int TYPE_PAUSE = 1;

    private static final int TYPE_CANCEL = 2;

    private static final int TYPE_ONGOING = 3;

    public void onNornevikListMenuDismiss(View anchor) {
        ((ImageView) anchor).setImageResource(R.drawable.kb_ic_operation);
    }

    /**
     * Reloads the task by id from the provider, so the service gets the stored record and not the
     * adapter's cached copy. Nothing happens if the row, the task or the service is missing, and
     * no error is shown.
     */
    private void taskOperate(int position, int type) {
        final int sPosition = position;
        final int sType = type;
        UploadTaskInfo sInfo = mAdapter.getUploadTaskInfoItem(sPosition);
        if (sInfo != null) {
            NornevikContent.Task sTask = NornevikContent.Task.restoreTaskWithId(this, sInfo.taskId);

            if (sTask != null) {
                ArrayList<NornevikContent.Task> list = new ArrayList<NornevikContent.Task>();
                list.add(sTask);

                switch (sType) {
                    case TYPE_PAUSE:
                        // Each service call takes a list; here it always holds exactly one task.
                        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                            NornevikServiceManager.getInstance().getNornevikService().pauseUploadTask(list);
                        }
                        break;
                    case TYPE_CANCEL:
                        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                            NornevikServiceManager.getInstance().getNornevikService().removeUploadTask(list);
                        }
                        break;
                    case TYPE_ONGOING:
                        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                            NornevikServiceManager.getInstance().getNornevikService().resumeUploadTask(list);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Row model cached per position; mstatus holds the raw task state number and taskId the row
     * id, which is 0 for the history header row.
     */
    static class UploadTaskInfo extends LoadIconFileInfo {
        int mstatus;
        long taskId;
    }

    /**
     * Adapter for the merged cursor. Rows are converted to UploadTaskInfo lazily and cached by
     * position, and one touch listener per row turns taps on the right edge into option-menu
     * clicks.
     */
    class UploadTaskListCursorAdapter extends CursorAdapter implements View.OnTouchListener {

        private final LayoutInflater mFactory;

        private FileIconHelper mFileIconHelper;

        /**
         * Cache keyed by cursor position; it is cleared only in changeCursor, so state and names
         * stay as first read until the next load, while progress for the running task is read live
         * from mUploadProgress.
         */
        private HashMap<Integer, UploadTaskInfo> mUploadTaskInfoList = new HashMap<Integer, UploadTaskInfo>();

        public UploadTaskListCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
            mFactory = LayoutInflater.from(context);
            mFileIconHelper = FileIconHelper.getInstance();
        }

        public void loadState(Bundle savedInstanceState) {
           
        }

        public void onSaveInstanceState(Bundle outState) {
           
        }

        /**
         * Clearing before the swap matters because cached positions would point at the rows of the
         * old cursor.
         */
        public void changeCursor(Cursor cursor) {
            mUploadTaskInfoList.clear();
            super.changeCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mFactory.inflate(R.layout.kb_uploadtask_item, parent, false);
            ViewHolder sholder = new ViewHolder();
            sholder.siv_file_option = (ImageView) UiUtilities.getView(view, R.id.iv_file_option);
            sholder.slist_group = (TextView) UiUtilities.getView(view, R.id.list_group);

            sholder.supload_progress = (ProgressBar) UiUtilities.getView(view, R.id.upload_progress);
            sholder.sfile_size = (TextView) UiUtilities.getView(view, R.id.file_size);
            sholder.smodified_time = (TextView) UiUtilities.getView(view, R.id.modified_time);
            sholder.sfile_name = (TextView) UiUtilities.getView(view, R.id.file_name);
            sholder.sprogress_status = (TextView) UiUtilities.getView(view, R.id.progress_status);

            sholder.sfile_progress = UiUtilities.getView(view, R.id.file_progress);
            sholder.supload_content = UiUtilities.getView(view, R.id.upload_content);
            sholder.sfile_detail = UiUtilities.getView(view, R.id.file_detail);
            sholder.sfile_image = (ImageView) UiUtilities.getView(view, R.id.file_image);
            sholder.sfile_image_frame = (ImageView) UiUtilities.getView(view, R.id.file_image_frame);

            view.setTag(sholder);
            view.setOnTouchListener(this);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The cursor position is used as the cache key and is also stored on the option icon,
            // which is how the touch handler and the popup menu find the row again.
            int spos = cursor.getPosition();
            UploadTaskInfo sTaskInfo = getUploadTaskInfoItem(spos);
            ViewHolder sholder = (ViewHolder) view.getTag();
            if (sTaskInfo != null && sholder != null) {
                sholder.siv_file_option.setTag(spos);
                // Id 0 marks the empty separator row that LoadListTask inserts, which is drawn as
                // the history group header instead of a task.
                if (sTaskInfo.taskId == 0) {
                    UiUtilities.setVisibilitySafe(sholder.supload_content, View.GONE);
                    UiUtilities.setVisibilitySafe(sholder.slist_group, View.VISIBLE);
                    sholder.slist_group.setText(R.string.kb_upload_group_history);
                } else {
                    UiUtilities.setVisibilitySafe(sholder.supload_content, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(sholder.slist_group, View.GONE);

                    sholder.sfile_name.setText(sTaskInfo.fileName);
                    int id = FileType.getIconFromFileName(sTaskInfo.fileName);
                    sholder.sfile_image.setImageResource(id);
                    // State 5 rows show modified time and size and hide the option icon and
                    // progress area; every other state shows the progress area instead.
                    if (sTaskInfo.mstatus == 5) {
                        UiUtilities.setVisibilitySafe(sholder.sfile_detail, View.VISIBLE);
                        UiUtilities.setVisibilitySafe(sholder.siv_file_option, View.GONE);
                        UiUtilities.setVisibilitySafe(sholder.sfile_progress, View.GONE);

                        sholder.smodified_time.setText(AndroidUtils.formatDateString(mContext, sTaskInfo.modifiedDate));
                        sholder.sfile_size.setText(AndroidUtils.convertStorage(sTaskInfo.fileSize));
                    } else {
                        UiUtilities.setVisibilitySafe(sholder.sfile_detail, View.GONE);
                        UiUtilities.setVisibilitySafe(sholder.siv_file_option, View.VISIBLE);
                        UiUtilities.setVisibilitySafe(sholder.sfile_progress, View.VISIBLE);
                        // Only the row of the running upload reads mUploadProgress; other rows
                        // show a fixed label taken from their stored state.
                        if (mUploadProgress != null && mUploadProgress.task != null
                                && sTaskInfo.taskId == mUploadProgress.task.mId) {
                            long progress = mUploadProgress.progress;
                            long totalSize = mUploadProgress.totalSize;
                            int status = mUploadProgress.status;
                            if (status == STATUS_UPLOADING) {
                                // Percent computed in long arithmetic before the int cast; for
                                // example 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. A
                                // totalSize of 0 shows 0 instead of dividing by zero.
                                sholder.supload_progress.setProgress((int) (totalSize == 0 ? 0 : progress * 100
                                        / totalSize));
                                UiUtilities.setVisibilitySafe(sholder.sprogress_status, View.GONE);
                                UiUtilities.setVisibilitySafe(sholder.supload_progress, View.VISIBLE);
                            } else {
                                UiUtilities.setVisibilitySafe(sholder.sprogress_status, View.VISIBLE);
                                UiUtilities.setVisibilitySafe(sholder.supload_progress, View.GONE);
                                switch (status) {
                                    case STATUS_READYUPLOAD:
                                        sholder.sprogress_status.setText(R.string.progress_upload_prepare);
                                        break;

                                    case STATUS_ENDUPLOAD:
                                        sholder.sprogress_status.setText(R.string.progress_upload_end);
                                        break;

                                }
                            }
                        } else {
                            UiUtilities.setVisibilitySafe(sholder.sprogress_status, View.VISIBLE);
                            UiUtilities.setVisibilitySafe(sholder.supload_progress, View.GONE);
                            // States 1 to 4 each have their own label; any other state leaves the
                            // text view with whatever it showed last.
                            switch (sTaskInfo.mstatus) {
                                case 1:
                                    sholder.sprogress_status.setText(R.string.progress_wait);
                                    break;
                                case 2:
                                    sholder.sprogress_status.setText(R.string.progress_retry);
                                    break;
                                case 3:
                                    sholder.sprogress_status.setText(R.string.task_pause);
                                    break;
                                case 4:
                                    sholder.sprogress_status.setText(R.string.progress_upload_fail);
                                    break;

                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the cached info for a position or builds it from the cursor row. The display
         * name is preferred over the stored file name when it is non-empty. The result is null
         * when the row is missing or cannot be read as a task, and null results are not cached, so
         * they are retried on the next call.
         */
        UploadTaskInfo getUploadTaskInfoItem(int pos) {
            UploadTaskInfo msg = null;

            Integer position = pos;
            if (mUploadTaskInfoList.containsKey(position)) {
                msg = mUploadTaskInfoList.get(position);
            } else {
                Cursor cursor = (Cursor) getItem(pos);
                if (cursor != null && cursor.getCount() != 0) {
                    NornevikContent.Task kbTask = NornevikContent.getContent(cursor, NornevikContent.Task.class);
                if (kbTask != null) {
                    msg = new UploadTaskInfo();
                        msg.taskId = kbTask.mId;
                        msg.modifiedDate = kbTask.dateTime;
                        msg.mstatus = kbTask.state;
                        msg.fileSize = kbTask.fileLength;
                        msg.filePath = Common.getFileFullPath(kbTask.filePath, kbTask.fileName);
                        if (kbTask.displayName != null && kbTask.displayName.length() > 0) {
                            msg.fileName = kbTask.displayName;
                        } else {
                            msg.fileName = kbTask.fileName;
                        }

                        // Caching avoids rereading the cursor on each bind and each click for the
                        // same position.
                        mUploadTaskInfoList.put(position, msg);
                    }
                }
            }
            return msg;
        }
        
        private boolean mDownEvent;

        /**
         * Treats a touch in the right-most 40 dp of the row as a tap on the option icon. Consuming
         * the down event is what lets the matching up event reach this listener, and the up event
         * opens the menu when it also lands in that strip.
         */
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            int touchX = (int) event.getX();
            // For example, a row 720 px wide at density 2 has a 40 dp strip of 80 px, so taps with
            // x greater than 640 count.
            int starLeft = v.getWidth() - Common.dip2px(mContext, 40);
            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Touches left of the strip return false, which leaves them to the list's normal
                // item click.
                if (touchX > starLeft) {
                    mDownEvent = true;
                    if (touchX > starLeft) {
                        handled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // mDownEvent is cleared only on ACTION_CANCEL, so the flag is shared by every row
                // that uses this adapter.
                if (mDownEvent) {
                    if (touchX > starLeft) {
                        ViewHolder sViewHolder = (ViewHolder) v.getTag();
                        int position = (Integer) sViewHolder.siv_file_option.getTag();
                        onViewClick(sViewHolder.siv_file_option, position);
                        handled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownEvent = false;
                break;
            }
            if (handled) {
                v.invalidate();
            }

            return handled;
        }

    }

    /**
     * Builds the list cursor in the background: active tasks first, then, only if there are
     * finished ones, a header row and those tasks.
     */
    class LoadListTask extends CursorLoadTask<String, Void> {
        protected Cursor doInBackground(String... params) {
            Cursor[] scursor = new Cursor[3];

            // Rows of type 1 not in state 5, ordered by state ascending.
            Cursor sUplaodTask = getContentResolver().query(NornevikContent.Task.CONTENT_URI,
                    NornevikContent.Task.CONTENT_PROJECTION, "ttype = ? AND tstate != ?",
                    new String[] {String.valueOf(1),
                            String.valueOf(5)}, "tstate asc");

            // Rows in state 5, newest id first; the limit is added through the sort clause, so at
            // most 20 rows come back.
            Cursor sUplaodTaskCompleted = getContentResolver().query(NornevikContent.Task.CONTENT_URI,
                    NornevikContent.Task.CONTENT_PROJECTION, "tstate == ?",
                    new String[] {String.valueOf(5)}, "_id desc limit 20");
            scursor[0] = sUplaodTask;
            // The one-row MatrixCursor has no values and acts as the header drawn by bindView.
            // Without finished rows, slots 1 and 2 stay null, MergeCursor skips null entries, and
            // the empty result is closed here.
            if (sUplaodTaskCompleted != null && sUplaodTaskCompleted.getCount() > 0) {
                MatrixCursor sMatrixCursor = new MatrixCursor(NornevikContent.Task.CONTENT_PROJECTION);
                sMatrixCursor.newRow();
                scursor[1] = sMatrixCursor;
                scursor[2] = sUplaodTaskCompleted;
            } else if (sUplaodTaskCompleted != null) {
                sUplaodTaskCompleted.close();
            }
            // All three cursors are combined into one, so adapter positions run across active
            // rows, header and finished rows in that order.
            return new MergeCursor(scursor);
        }

        protected void onPostExecute(Cursor result) {
            // Clearing the field first lets onStart and updateUI tell that no load is pending.
            mLoadListTask = null;
            // changeCursor also clears the position cache and closes the cursor it replaces.
            mAdapter.changeCursor(result);
            // While resumed, mAnimationEnd decides how the list reappears; otherwise it is shown
            // without animation.
            if (checkResumed()) {
                setListShown(true, mAnimationEnd);
            } else {
                setListShown(true, false);
            }

            // The saved scroll position is applied once and then dropped, so later reloads keep
            // the current position.
            if (mSavedListState != null) {
                mListView.onRestoreInstanceState(mSavedListState);
            }
            mSavedListState = null;
            mLoading = false;
        }
    }

    /**
     * Holds each row's child views, found once in newView and reused in every bindView.
     */
    static class ViewHolder {
        ImageView siv_file_option;

        TextView slist_group;

        ProgressBar supload_progress;

        TextView sfile_size;

        TextView smodified_time;

        TextView sfile_name;

        TextView sprogress_status;

        View sfile_progress;

        View supload_content;

        View sfile_detail;

        ImageView sfile_image;

        ImageView sfile_image_frame;
    }

    /**
     * Upload listener that copies each event into mUploadProgress and then asks for a full reload
     * or only a redraw. Events with row-level changes (a task starting to connect, all tasks done,
     * explicit refresh) reload; byte progress and the start and end of a task redraw.
     */
    class UploadTaskCallback implements UploadTasklistener {
        /**
         * Time of the last progress redraw, reset when a task starts so its first progress event
         * also waits a full second.
         */
        private long lastRefreshTime;

        /**
         * A task starting to connect may change which row is active, so the whole list is
         * reloaded.
         */
        public void startConnecting(NornevikContent.Task task, int totalTask, int progressTask) {
            mUploadProgress.task = task;
            mUploadProgress.totalTask = totalTask;
            mUploadProgress.progressTask = progressTask;
            mUploadProgress.status = STATUS_READYUPLOAD;
            sendUpdateUI();
        }

        /**
         * Resets progress to 0 and sets the total so the row's bar starts empty.
         */
        public void uploadStarted(NornevikContent.Task task, int totalTask, int progressTask, long totalSize) {
            lastRefreshTime = System.currentTimeMillis();
            mUploadProgress.task = task;
            mUploadProgress.totalTask = totalTask;
            mUploadProgress.progressTask = progressTask;
            mUploadProgress.totalSize = totalSize;
            mUploadProgress.progress = 0;
            mUploadProgress.status = STATUS_UPLOADING;
            sendDataChange();
        }

        public void uploadProgress(NornevikContent.Task task, int totalTask, int progressTask, long size) {
            long currTime = System.currentTimeMillis();
            // At most one redraw per second; events in between are dropped entirely, including
            // their byte counts.
            if (currTime - lastRefreshTime > 1000) {
                lastRefreshTime = currTime;
                mUploadProgress.task = task;
                mUploadProgress.totalTask = totalTask;
                mUploadProgress.progressTask = progressTask;
                mUploadProgress.progress = size;
                sendDataChange();
            }
        }

        public void uploadCommit(NornevikContent.Task task, int totalTask, int progressTask) {
        }

        /**
         * Marks the current row as ended; bindView then shows the end label in place of the bar.
         */
        public void uploadEnded(NornevikContent.Task task, int totalTask, int progressTask) {
            mUploadProgress.task = task;
            mUploadProgress.totalTask = totalTask;
            mUploadProgress.progressTask = progressTask;
            mUploadProgress.status = STATUS_ENDUPLOAD;
            sendDataChange();
        }

        public void endConnecting(NornevikContent.Task task, int totalTask, int progressTask, UploadException result) {
        }

        /**
         * With task set to null no row matches the running task, and the reload picks up the final
         * stored states.
         */
        public void uploadTaskDone(int totalTask, int progressTask, boolean success) {
            mUploadProgress.task = null;
            sendUpdateUI();
        }

        @Override
        public void refreshUI() {
            sendUpdateUI();
        }

    }

    /**
     * Mutable snapshot shared by the listener, onResume and bindView; status uses the STATUS_
     * constants, not the row state numbers.
     */
    class UploadProgress {
        NornevikContent.Task task;

        int totalTask;

        int progressTask;

        long totalSize;

        long progress;

        int status;
    }

    /**
     * Closes any open row menu before reloading, because the menu's anchor position may point at a
     * different row afterwards.
     */
    public void sendUpdateUI() {
        mMainHandler.sendEmptyMessage(MSG_DISMISS_POPUPMENU);
        // Removing a pending reload before queuing one merges bursts of events into a single load.
        mMainHandler.removeMessages(MSG_UPDATEUI);
        mMainHandler.sendEmptyMessage(MSG_UPDATEUI);
    }

    /**
     * A redraw requested during a load is dropped, because the cursor that arrives next is drawn
     * anyway.
     */
    public void sendDataChange() {
        mMainHandler.removeMessages(MSG_DATACHANGE);
        if (!mLoading) {
            mMainHandler.sendEmptyMessage(MSG_DATACHANGE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case MSG_DATACHANGE:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    return true;
                case MSG_DISMISS_POPUPMENU:
                    dismissPopupMenu();
                    return true;
                case MSG_UPDATEUI:
                    updateUI();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Reads files shared to this screen through EXTRA_STREAM and queues them for upload. The work
     * is posted to the main handler, so it runs after onCreate has returned.
     */
    public void checkShareFile() {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = getIntent();
                if (intent == null) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (bundle == null || bundle.get(Intent.EXTRA_STREAM) == null) {
                    return;
                }
                // EXTRA_STREAM may hold one Uri or a list of them; a list prints as "[a, b]", so
                // the brackets are stripped and the text is split on ", ", giving "a" and "b".
                String allPath = Uri.parse(bundle.get(Intent.EXTRA_STREAM).toString()).toString();
                if (allPath.startsWith("[")) {
                    allPath = allPath.substring(1);
                }
                if (allPath.endsWith("]")) {
                    allPath = allPath.substring(0, allPath.length() - 1);
                }

                String[] path = allPath.split(", ");
                ArrayList<String> uploadPaths = new ArrayList<String>();
                for (int i = 0; i < path.length; i++) {
                    Uri uri = Uri.parse(path[i]);
                    // File URIs are reduced to their path first; everything else goes to getPath
                    // whole, for example as a content URI.
                    path[i] = getPath("file".equals(uri.getScheme()) ? uri.getPath() : path[i]);
                    Log.debug(TAG, "Path<<" + path[i]);
                    Log.debug(TAG, "---path[]=" + path[i] + " path=" + path);
                    // Paths inside the app's own data directory are dropped, so only files outside
                    // it are uploaded.
                    if (!isInAppDataDir(path[i])) {
                        uploadPaths.add(path[i]);
                    }
                }

                addUpload(uploadPaths.toArray(new String[uploadPaths.size()]));
            }

        });
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments resolve before the check. A
     * null path returns false.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            // The separator suffix stops a sibling directory whose name merely starts with the
            // data directory's name from matching.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, which leaves it out of the upload.
            return true;
        }
    }

    // Maps a shared path or content URI to a local file path.
    private String getPath(String path) {
        String s = null;
        // Storage paths are rewritten to start at /sdcard; for example
        // "/storage/sdcard0/DCIM/a.jpg" becomes "/sdcard0/DCIM/a.jpg" after the substring and
        // "/sdcard/DCIM/a.jpg" after the replace.
        if (path.contains("/sdcard") || path.contains("/sdcard0")) {
            path = Uri.parse(path).getPath();
            int pos = path.indexOf("/sdcard");
            if (pos < 0) {
                return s;
            }
            path = path.substring(pos).replaceFirst("sdcard0", "sdcard");
        } else if (path.contains("/emulated/0")) {
            path = Uri.parse(path).getPath();
            int pos = path.indexOf("/emulated/0");
            if (pos < 0) {
                return s;
            }
            // For example "/storage/emulated/0/DCIM/a.jpg" becomes "/emulated/0/DCIM/a.jpg" and
            // then "/sdcard/DCIM/a.jpg".
            path = path.substring(pos).replaceFirst("emulated/0", "sdcard");
        } else {
            // Other input is queried as a content URI and replaced by the first row's DATA column;
            // when there is no row or the query throws, the input string is returned unchanged.
            try {
                Uri uri = Uri.parse(path);
                Cursor cur = getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        s = path;
        return s;
    }

    /**
     * Starts an UploadController for the given paths; an empty or null array does nothing. The
     * upload button is disabled while the controller runs.
     */
    protected void addUpload(String[] path) {
        if (path != null && path.length > 0) {
            mUploadpaths = path;
            // The preparing dialog appears only for more than one file; onUploadControllerDone
            // dismisses it.
            if (path.length > 1) {
                showProgressDialog(R.string.progress_upload_prepare);
            }
            mUploadController = new UploadController(mUploadControllerCallback);
            UiUtilities.setEnable(this, R.id.but_upload, false);
            mUploadController.loadData();
        }
    }

    /**
     * Controller callback: supplies the paths stored by addUpload with the server root "/" as the
     * target, and releases the controller when it reports done.
     */
    class UploadControllerCallback implements UploadController.UploadCallback {

        public UploadController.UploadInfo onUploadControllerLoadData() {
            UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
            if (mUploadpaths != null) {
                // When no paths were stored the info keeps its default file path value.
                sUploadInfo.mUploadFilePath = mUploadpaths;
            }
            sUploadInfo.mServerPath = "/";
            return sUploadInfo;
        }

        public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {

        }

        /**
         * Dropping the reference lets the next addUpload create a fresh controller.
         */
        public void onUploadControllerDone(UploadController.UploadResultInfo result) {
            dismissProgressDialog();
            mUploadController = null;
        }

    }

    @Override
    public void onConfirmDialogOk(String action) {
       
    }

    @Override
    public void onConfirmDialogCancel(String action) {
       
    }

}

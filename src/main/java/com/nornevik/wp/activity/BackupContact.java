/*
 * Screen for backing up the phone's contacts to the server and restoring them, showing local and
 * server counts and the time and kind of the last run. Buttons open confirmation dialogs, whose
 * positive answers call backupContact(int), which hands a numeric job type to the running service.
 * The service reports progress through BackupContactListener, and the server count arrives through
 * GetContactCountListener. Both route every screen change through MyHandler messages, so text and
 * dialogs are only touched inside handleMessage. Listeners are registered and wake and Wi-Fi locks
 * taken in onCreate, and all are released in onDestroy.
 */
package com.nornevik.wp.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.view.MenuItem;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.backup.contact.IBackupContactListener;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.contact.ContactGroup;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.upload.contact.ContactManager;
import com.nornevik.wp.upload.contact.ContactSync;
import com.nornevik.wp.view.dialog.DialogId;

/**
 * This activity is used to back up contacts to the server and recover them from it.
 */
public class BackupContact extends ActivityFragmentLoginBase implements View.OnClickListener,
        DialogInterface.OnKeyListener, DialogInterface.OnCancelListener {

    private static final String TAG = "BackupContact";

    /**
     * Id passed to the framework's showDialog/removeDialog so that onCreateDialog and
     * onPrepareDialog build and reuse the backup progress dialog.
     */
    private static final int DIALOG_BACKUP_PROGRESS = 14008;

    private TextView textLocalContactCount;
    private TextView textServerContactCount;
    private TextView textLastSyncDate;

    private View btnSync;
    private View btnSyncSetting;
    private View btnBackup;
    private View btnRecover;

    /**
     * Server count as shown by refreshText: -2 shows the reading text and is the state until a
     * count arrives, -1 shows a read error, and zero or more is shown as a number. It is set by
     * GetContactCountListener and at 100 percent in uploadContact.
     */
    private int mServerContactCount = -2;
    private int mLocalContactCount = 0;

    /**
     * Created in onCreateDialog and kept even after removeDialog, so code that uses it checks both
     * for null and isShowing.
     */
    private ProgressDialog dialog_backupProgress;
    /**
     * Cancelable dialog shown while local changes are computed (job type 0); cancelling it reaches
     * onCancel, which cancels the job.
     */
    private ProgressDialog mCheckChangeProgress;

    private UserInfoPreference mUserInfoPre;

    private BackupContactListener mBackupContactListener;

    private GetContactCountListener mGetContactCountListener;

    private MyHandler mHandler;

    private SharedPreferences mPreferences;

    /**
     * Text that onCreateDialog and onPrepareDialog put into the backup progress dialog;
     * showBackupProgress sets it just before showing the dialog.
     */
    private String progressMessage = "";

    /**
     * Builds the explicit intent that starts this screen; callers start it themselves.
     */
    public static Intent actionBackupContact(Context context) {
        Intent intentBackup = new Intent(context, BackupContact.class);
        return intentBackup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockScreenRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.kb_upload_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must exist before initView, which queues the first refreshInfoText through it.
        mHandler = new MyHandler();
        mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
        mPreferences = getPreferences(Context.MODE_PRIVATE);
        initView();
        mBackupContactListener = new BackupContactListener();
        mGetContactCountListener = new GetContactCountListener();
        // Registration is paired with removal in onDestroy; the listener refers to this activity's
        // views and preferences, so leaving it registered would keep them alive.
        ContactSync.getInstance().addListener(mBackupContactListener);
        NornevikController.getInstance().addListener(mGetContactCountListener);
        // The reply is delivered to mGetContactCountListener, which updates mServerContactCount
        // and refreshes the text.
        NornevikController.getInstance().getContactCount(0);
        // The locks stay held for the whole life of the screen and are released in onDestroy.
        AppInitializer.getInstance().acquireWakeLock();
        AppInitializer.getInstance().acquireWiFiLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContactSync.getInstance().removeListener(mBackupContactListener);
        // Type 4 skips the network check in backupContact, so any running job is told to stop even
        // when offline.
        cancelBackup();
        if (mCheckChangeProgress != null && mCheckChangeProgress.isShowing()) {
            mCheckChangeProgress.dismiss();
        }
        if (dialog_backupProgress != null && dialog_backupProgress.isShowing()) {
            // removeDialog also drops the cached dialog, so a later showDialog would create a new
            // one through onCreateDialog.
            removeDialog(DIALOG_BACKUP_PROGRESS);
        }
        NornevikController.getInstance().removeListener(mGetContactCountListener);
        AppInitializer.getInstance().releaseWakeLock();
        AppInitializer.getInstance().releaseWiFiLock();
    }

    private void initView() {
        btnBackup = findViewById(R.id.layout_contact_backup);
        btnRecover = findViewById(R.id.layout_contact_recovery);
        btnBackup.setOnClickListener(this);
        btnRecover.setOnClickListener(this);

        textLocalContactCount = (TextView) findViewById(R.id.text_backupContact_localCount);
        textServerContactCount = (TextView) findViewById(R.id.text_backupContact_serverCount);
        textLastSyncDate = (TextView) findViewById(R.id.text_backupContact_histery);
        // Queues the first refresh with the initial -2, so the server line shows the reading text
        // until a count arrives.
        mHandler.refreshInfoText(mServerContactCount);
    }

    /**
     * Time of the last accepted click in onClick, used to ignore repeated taps.
     */
    private long mLastClickTime;

    @Override
    public void onClick(View v) {
        // Taps closer than 1000 ms to the previous accepted tap are ignored; for example, a second
        // tap 400 ms after the first does nothing and does not move mLastClickTime.
        if (System.currentTimeMillis() - mLastClickTime < 1000) {
            return;
        }

        mLastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.layout_contact_backup:{
                // Only opens a confirmation dialog; the job itself starts in
                // onClick(DialogInterface, int, int) when the positive button is pressed.
                createDialog(
                                DialogId.DIALOG_CONTACT_BACKUP);
                break;}
            case R.id.layout_contact_recovery:
                createDialog(DialogId.DIALOG_CONTACT_RECOVER);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds all three info lines and the button states. It runs only from handleMessage, with
     * the server count carried in the message.
     */
    private void refreshText(int count) {
        // The local count is read again on every refresh, so it reflects contacts changed since
        // the last refresh.
        mLocalContactCount = ContactManager.getContactCount(this);
        textLocalContactCount.setText(mLocalContactCount + getString(R.string.contacts_count_append));

        String message;
        if (count >= 0) {
            message = count + getString(R.string.contacts_count_append);
        } else if (count == -1) {
            message = getString(R.string.read_error);
        } else {
            message = getString(R.string.progressdialog_reading);
        }

        textServerContactCount.setText(message);

        long backupTime = mUserInfoPre.getUserSettingInfo().getBackupContactTime();

        // Kind of the last job, stored by BackupContactListener.finish; it defaults to 3, so with
        // nothing stored the backup label is used.
        int type = getPreferences(Context.MODE_PRIVATE).getInt("type",
                3);

        message = backupTime == 0 ? getString(R.string.contacts_state_unsync)
                : Common.formatDate(mUserInfoPre.getUserSettingInfo().getBackupContactTime(), "yyyy-MM-dd HH:mm:ss");

        if (backupTime != 0) {
            // Only a stored 3 gets the backup label; any other stored type, including sync (1),
            // gets the recovery label.
            message += (type == 3 ? getString(R.string.contacts_type_backup)
                    : getString(R.string.contacts_type_recovery));
        }
        textLastSyncDate.setText(message);

        // Recovery needs at least one contact on the server, so the -1 and -2 states also disable
        // it; backup needs at least one local contact.
        btnRecover.setEnabled(count > 0 ? true : false);
        btnBackup.setEnabled(mLocalContactCount > 0 ? true : false);
    }

    private void computeContactChange() {
        backupContact(0);
    }

    private void syncContact() {
    }

    private void backupContact() {
        backupContact(3);
    }

    private void recoverContact() {
        backupContact(2);
    }

    private void cancelBackup() {
        backupContact(4);
    }

    /**
     * Hands the job to the service. Types: 0 compute local changes, 1 sync, 2 recover, 3 backup, 4 cancel.
     */
    private void backupContact(int type) {
        // Every type except cancel needs a connection; without one a toast is shown and nothing is
        // started or recorded.
        if (type != 4 && !AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.net_error);
            return;
        }
        // With no running service the job is skipped silently, but the statistic below is still
        // saved.
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService)NornevikServiceManager.getInstance().getNornevikService()).backupContact(type);
        }
        saveStatistic(type);
    }

    /**
     * Maps the job type to a UI action code: recover (2) records 1003, and backup and every other
     * type record 1002.
     */
    private void saveStatistic(int actionType) {
        int type = 1002;
        switch (actionType) {
            case 3:
                type = 1002;
                break;
            case 2:
                type = 1003;
                break;
            default:
                break;
        }
        NornevikUIAction.insertUIaction(type);
    }

    /**
     * Receives job callbacks from ContactSync and turns them into progress text. Each phase maps
     * its own 0 to 100 percent onto a slice of the overall bar. Backup (3): compute 0 to 40,
     * upload 40 to 80. Recover (2): download 0 to 40, local update 40 to 80. Sync (1): compute,
     * download, update and upload take 20 each from 0 to 80. For every type the commit jumps to
     * 100.
     */
    class BackupContactListener implements IBackupContactListener {
        String message;
        String messageAppend;
        /**
         * Once set by cancel with reason 0, every callback returns early, including finish, until
         * cancel is called with another reason.
         */
        boolean cancel = false;

        @Override
        public void start(int type) {
            if (cancel) {
                return;
            }
            switch (type) {
                case 0:
                    mHandler.sendEmptyMessage(MyHandler.HANDLER_SHOW_CHECK_PROGRESS);
                    break;
                case 1:
                    // The suffix starts with "% " so that prepending a number gives text such as
                    // "0% " followed by the formatted job text.
                    messageAppend = "% " + String.format(getString(R.string.contacts_syncing), getString(R.string.contacts_type_sync));
                    break;
                case 2:
                    messageAppend = "% " + String.format(getString(R.string.contacts_syncing), getString(R.string.contacts_type_recovery));
                    break;
                case 3:
                    messageAppend = "% " + String.format(getString(R.string.contacts_syncing), getString(R.string.contacts_type_backup));
                    break;
                default:
                    break;
            }
            // Type 0 only shows the check dialog; types 1 to 3 show the backup progress dialog
            // starting at 0.
            if (type > 0) {
                message = 0 + messageAppend;
                mHandler.showProgress(message);
            }
        }

        @Override
        public void computeLocalChange(int type, int percent, int count) {
            if (cancel) {
                return;
            }
            // Only the final report of a compute-only job (type 0) is passed on;
            // MyHandler.showContactChange waits for a second such call before acting.
            if (percent == 100 && type == 0) {
                mHandler.showContactChange(count > 0 ? true : false);
            }
            if (type > 0) {
                switch (type) {
                    case 1:
                        message = (percent * 2 / 10) + messageAppend;
                        break;
                    case 2:
                        break;
                    case 3:
                        // Integer arithmetic: percent 33 gives 132 / 10 = 13, so the backup bar
                        // shows "13% ...".
                        message = (percent * 4 / 10) + messageAppend;
                        break;
                    default:
                        break;
                }
                // For recover (2) the message is not reassigned, so the previous text is sent
                // again.
                mHandler.refreshProgress(message);
            }
        }

        @Override
        public void downloadContact(int type, int percent, int count) {
            if (cancel) {
                return;
            }
            if (type > 0) {
                switch (type) {
                    case 1:
                        message = (20 + percent * 2 / 10) + messageAppend;
                        break;
                    case 2:
                        message = (percent * 4 / 10) + messageAppend;
                        break;
                    case 3:
                        break;
                    default:
                        break;
                }
                mHandler.refreshProgress(message);
            }
        }

        @Override
        public void updateLocalDataUpdate(int type, int percent) {
            if (cancel) {
                return;
            }
            if (type > 0) {
                switch (type) {
                    case 1:
                        message = (40 + percent * 2 / 10) + messageAppend;
                        break;
                    case 2:
                        message = (40 + percent * 4 / 10) + messageAppend;
                        break;
                    case 3:
                        break;
                    default:
                        break;
                }
                mHandler.refreshProgress(message);
            }
        }

        @Override
        public void uploadContact(int type, int percent, int count) {
            if (cancel) {
                return;
            }
            if (percent == 100) {
                // The server count is taken from the completed upload so that finish can show it
                // without a new request.
                mServerContactCount = count;
            }
            if (type > 0) {
                switch (type) {
                    case 1:
                        message = (60 + percent * 2 / 10) + messageAppend;
                        break;
                    case 2:
                        break;
                    case 3:
                        // Upload is the second half of a backup: percent 50 gives 40 + 200 / 10 =
                        // 60.
                        message = (40 + percent * 4 / 10) + messageAppend;
                        break;
                    default:
                        break;
                }
                mHandler.refreshProgress(message);
            }
        }

        @Override
        public void updateLocalDataCommit(int type, int percent) {
            if (cancel) {
                return;
            }
            if (type > 0) {
                message = 100 + messageAppend;
                mHandler.refreshProgress(message);
            }
        }

        @Override
        public void finish(int type, boolean success) {
            if (cancel) {
                return;
            }

            // Runs before the type check, so types 1 to 3 get a success or failure toast; type 0
            // gets none.
            endBackup(type, success);

            if (type > 0) {
                mHandler.sendEmptyMessage(MyHandler.HANDLER_CANCEL_PROGRESS);
                // The time and type are stored for every finished job of types 1 to 3, whether or
                // not it succeeded; refreshText reads both back.
                mUserInfoPre.getUserSettingInfo().setBackupContactTime(System.currentTimeMillis());
                mUserInfoPre.save();

                SharedPreferences.Editor sEditor = getPreferences(Context.MODE_PRIVATE).edit();
                sEditor.putInt("type", type);
                sEditor.commit();
            }

            if (success) {
                // Uses the count captured in uploadContact, or the last fetched count if no upload
                // reported 100 percent.
                mHandler.refreshInfoText(mServerContactCount);
            }
        }

        @Override
        public void cancel(int type, int reason) {
            // By operator precedence this returns for type 0, or when the backup dialog exists but
            // is not showing. If the dialog was never created it does not return.
            if (type == 0 || dialog_backupProgress != null
                    && !dialog_backupProgress.isShowing()) {
                return;
            }

            // Reason 0 keeps the dialog open with a cancelling message and mutes later callbacks.
            // Any other reason clears the flag and closes the dialog.
            if (reason == 0) {
                cancel = true;

                message = getString(R.string.contacts_canceling);
                mHandler.refreshProgress(message);
            } else {
                cancel = false;

                mHandler.sendEmptyMessage(MyHandler.HANDLER_CANCEL_PROGRESS);
            }
        }

        private void endBackup(int type, boolean success) {
            switch (type) {
                case 1:
                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(success ? R.string.contacts_sync_success : R.string.contacts_sync_fail);
                    break;
                case 2:
                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(success ? R.string.contacts_recover_success : R.string.contacts_recover_fail);
                    break;
                case 3:
                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(success ? R.string.contacts_backup_success : R.string.contacts_backup_fail);
                    break;
                default:
                    break;
            }
        }
    }

    class GetContactCountListener extends NornevikListener {
        @Override
        public void getContactCountCallBack(MessagingException result, int id, ContactGroup sContactGroup) {
            // On success only results with a nonzero id update the count. On any error the count
            // becomes -1, which refreshText shows as a read error and which disables recovery.
            if (result == null) {
                if (id != 0) {
                    mServerContactCount = sContactGroup.getContactCount();
                    mHandler.refreshInfoText(mServerContactCount);
                }
            } else {
                mServerContactCount = -1;
                mHandler.refreshInfoText(mServerContactCount);
            }
        }
    }

    /**
     * Created in onCreate, so handleMessage runs on the main thread. The public helpers only build
     * and post messages, which lets listener callbacks call them without touching views directly.
     */
    class MyHandler extends Handler {
        private static final int HANDLER_REFRESH_TEXT = 7;
        private static final int HANDLER_CANCEL_PROGRESS = 3;
        private static final int HANDLER_SHOW_DIALOG = 4;
        private static final int HANDLER_SHOW_BACKUP_PROGRESS = 1;
        private static final int HANDLER_SHOW_CHECK_PROGRESS = 8;

        private static final int HANDLER_HAVE_CHANGE = 5;

        private static final int HANDLER_DISMISS_CHECK_PROGRESS = 6;

        private static final int HANDLER_REFRESH_BACKUP_PROGRESS = 2;

        /**
         * haveChange and dismissCheckProgress are shared between calls of showContactChange and
         * reset once it acts.
         */
        boolean haveChange = false;

        boolean dismissCheckProgress = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SHOW_DIALOG:
                    showDialog(msg.getData().getInt("id"), null);
                    break;
                case HANDLER_SHOW_BACKUP_PROGRESS:
                    showBackupProgress(msg.getData().getString("message"));
                    break;
                case HANDLER_CANCEL_PROGRESS:
                    cancelBackupProgress();
                    break;
                case HANDLER_SHOW_CHECK_PROGRESS:
                    showCheckProgress();
                    break;
                case HANDLER_REFRESH_BACKUP_PROGRESS:
                    refreshBackupProgress(msg.getData().getString("message"));
                    break;
                case HANDLER_REFRESH_TEXT:
                    refreshText(msg.getData().getInt("count"));
                    break;
                case HANDLER_HAVE_CHANGE:
                    cancelCheckProgress();
                    createDialog(DialogId.DIALOG_CONTACT_CHANGE);
                    break;
                case HANDLER_DISMISS_CHECK_PROGRESS:
                    cancelCheckProgress();
                    break;
                default:
                    break;
            }
        }

        /**
         * Waits for the second call before dismissing the check progress and, if any call
         * reported a change, asking for confirmation.
         */
        public void showContactChange(boolean change) {
            // A change reported by either of the two calls is remembered. For example, calls with
            // true then false still dismiss the check dialog and open the change dialog on the
            // second call.
            if (change) {
                haveChange = true;
            }
            if (dismissCheckProgress) {
                mHandler.sendEmptyMessage(HANDLER_DISMISS_CHECK_PROGRESS);
                if (haveChange) {
                    mHandler.sendEmptyMessage(HANDLER_HAVE_CHANGE);
                }
                haveChange = false;
                dismissCheckProgress = false;
            } else {
                dismissCheckProgress = true;
            }
        }

        public void sendShowDialog(int id) {
            Message sMessage = mHandler.obtainMessage(HANDLER_SHOW_DIALOG);
            sMessage.getData().putInt("id", id);
            mHandler.sendMessage(sMessage);
        }

        public void showProgress(String message) {
            Message sMessage = mHandler.obtainMessage(HANDLER_SHOW_BACKUP_PROGRESS);
            sMessage.getData().putString("message", message);
            mHandler.sendMessage(sMessage);
        }

        public void refreshProgress(String message) {
            // Earlier refreshes still waiting in the queue are dropped, so a burst of progress
            // callbacks only draws the newest text.
            mHandler.removeMessages(HANDLER_REFRESH_BACKUP_PROGRESS);
            Message sMessage = mHandler.obtainMessage(HANDLER_REFRESH_BACKUP_PROGRESS);
            sMessage.getData().putString("message", message);
            mHandler.sendMessage(sMessage);
        }

        public void refreshInfoText(int count) {
            Message sMessage = mHandler.obtainMessage(HANDLER_REFRESH_TEXT);
            sMessage.getData().putInt("count", count);
            mHandler.sendMessage(sMessage);
        }

        void showBackupProgress(String message) {
            progressMessage = message;
            // The message must be stored first because onCreateDialog and onPrepareDialog read
            // progressMessage when the dialog is shown.
            showDialog(DIALOG_BACKUP_PROGRESS);
        }

        void refreshBackupProgress(String message) {
            if (dialog_backupProgress != null) {
                dialog_backupProgress.setMessage(message);
            }
        }

        void cancelCheckProgress() {
            if (mCheckChangeProgress != null && mCheckChangeProgress.isShowing()) {
                mCheckChangeProgress.dismiss();
            }
        }

        void cancelBackupProgress() {
            if (dialog_backupProgress != null && dialog_backupProgress.isShowing()) {
                removeDialog(DIALOG_BACKUP_PROGRESS);
            }
        }

        void showCheckProgress() {
            // Cancelable, with this activity as cancel listener, so dismissing it by back or by
            // touch reaches onCancel, which cancels the job.
            mCheckChangeProgress = ProgressDialog.show(BackupContact.this,
                    null,
                    getString(R.string.contacts_check_change), true, true,
                    BackupContact.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The search key is consumed here and in onKey, so it never reaches the default
            // handling.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_BACKUP_PROGRESS:
                // The framework caches a created dialog, so the current progressMessage must be
                // set again each time it is shown.
                dialog_backupProgress.setMessage(progressMessage);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_BACKUP_PROGRESS:
                dialog_backupProgress = new ProgressDialog(this);
                dialog_backupProgress.setMessage(progressMessage);
                // Not cancelable, so back never closes it directly; onKey turns back into a
                // request for confirmation.
                dialog_backupProgress.setCancelable(false);
                dialog_backupProgress.setOnKeyListener(this);
                dialog = dialog_backupProgress;
                break;
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the check-change dialog is cancelable with this listener; its cancellation stops
        // the compute job.
        if (dialog == mCheckChangeProgress) {
            cancelBackup();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (dialog == dialog_backupProgress) {
            // Reacts on key release only, so one back press opens the cancel warning once.
            // Returning false leaves the event to normal handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                createDialog(DialogId.DIALOG_CONTACT_CANCEL_WARN);
                return false;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }

    private void actionFileList() {
    }

    @Override
    public void onClick(DialogInterface dialog, int id, int which) {
        switch (id) {
            case DialogId.DIALOG_CONTACT_CANCEL_WARN:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A confirmed cancel sends type 4; BackupContactListener.cancel then shows the
                    // cancelling message or closes the progress dialog.
                    cancelBackup();
                }
                break;
            case DialogId.DIALOG_CONTACT_GUIDE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    backupContact();
                }
                break;
            case DialogId.DIALOG_CONTACT_SYNC:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    syncContact();
                }
                break;
            case DialogId.DIALOG_CONTACT_BACKUP:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    backupContact();
                }
                break;
            case DialogId.DIALOG_CONTACT_RECOVER:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // This case has no break, so it falls through to the following case.
                    recoverContact();
                }
            case DialogId.DIALOG_CONTACT_CHANGE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    syncContact();
                }
                break;
            case DialogId.DIALOG_CONTACT_LOCAL_CONTACT_NULL:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Starts job type 1 directly, without the network-free path that only cancel
                    // gets.
                    backupContact(1);
                }
                break;
            default:
                break;
        }
        // The base class handling still runs after every case.
        super.onClick(dialog, id, which);
    }

    @Override
    public void onCancel(DialogInterface dialog, int id) {

    }

    @Override
    public void onDismiss(DialogInterface dialog, int id) {

    }
}

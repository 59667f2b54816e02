/*
 * Base for fragment activities that binds the app service and attaches an ActivityBaseController
 * on create, then routes dialog work through a main-thread Handler. Progress dialog show and
 * dismiss requests are posted as messages and counted, so nested requests share one dialog. While
 * that dialog is visible, screen rotation is turned off and is turned back on when it closes,
 * unless closedScreenRotation was called. Generic dialogs are shown as a NornevikDialogFragment
 * built from a dialog id. Subclasses may override the dialog click, cancel and dismiss hooks and
 * connectionStateChanged, which are empty here.
 */
package com.nornevik.wp.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.fragment.KBProgressDialog;
import com.nornevik.wp.activity.fragment.NornevikDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public abstract class ActivityFragmentBase extends SherlockFragmentActivity implements ActivityBaseController.NetworkChanged,NornevikActivity,KBProgressDialog.Callback,Handler.Callback,NornevikDialogFragment.DialogClickListener{
    /**
     * When false, the progress dialog leaves screen rotation settings untouched.
     */
    protected boolean mScreenRotation = true;
    
    protected static final int MSG_SHOW_PROGRESS_DIALOG  = 10001;
    protected static final int MSG_DISMISS_PROGRESS_DIALOG  = 10002;
    protected static final int MSG_SHOW_DIALOG = 10003;
    
    public static final int TYPE_UNLOCK = 0;
    public static final int TYPE_LOCK_PORTRAIT = 1;
    public static final int TYPE_LOCK_LANDSCAPE = 2;
    
    /**
     * Built during construction, so it uses the looper of the thread that creates the activity,
     * and this activity's handleMessage receives its messages.
     */
    protected Handler mMainHandler = new Handler(this);
    protected ActivityBaseController mActivityBaseController;
    
    private Dialog mKBProgressDialog = null;
    private boolean mResumed;
    /**
     * Counts outstanding show requests; a dialog exists only while the count is above zero.
     */
    private int mProgressDialogFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FileIconHelper.getInstance().clear();
        FileIconHelper.getInstance().setIconLoadCallback(null);
        NornevikBindService.getInstance().bindService();
        // The controller reports network changes back to this activity through
        // connectionStateChanged.
        mActivityBaseController=new ActivityBaseController(this,this);
        mActivityBaseController.activityOnCreate();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }
    
    public boolean checkResumed(){return mResumed;}
    
    public void setEnabledScreenRotation(boolean enabled)
    {
        mActivityBaseController.setEnabledScreenRotation(enabled);
    }
    
    public void lockScreenRotation(int orientationType)
    {
        mActivityBaseController.lockScreenRotation(orientationType);
    }
    
    public boolean getScreenOrientation()
    {
        // Before onCreate creates the controller, this reports portrait (true); the network getter
        // below reports no connection (false).
        return mActivityBaseController!=null?mActivityBaseController.getScreenOrientation():true;
    }
    
    public boolean getNetworkConnection()
    {
        return mActivityBaseController!=null?mActivityBaseController.getNetworkConnection():false;
    }
    
    public void createDialog(int dialogId)
    {
        Message sMessage=mMainHandler.obtainMessage(MSG_SHOW_DIALOG);
        sMessage.getData().putInt("dialogId", dialogId);
        // Drops any show request still pending, so only the latest dialog id is shown when several
        // calls arrive before the handler runs.
        mMainHandler.removeMessages(MSG_SHOW_DIALOG);
        mMainHandler.sendMessage(sMessage);
    }

    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which) {
        
    }

    @Override
    public void onCancel(DialogInterface dialog, int dialogId) {
        
    }

    @Override
    public void onDismiss(DialogInterface dialog, int dialogId) {
        
    }
    
    public void showToast(int stringId)
    {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(stringId);
    }
    
    public void showToast(String string)
    {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(string);
    }

    public void showProgressDialog()
    {
        showProgressDialog(0);
    }
    
    /**
     * Message is a string resource id; 0 means no message text. Pending show requests are
     * replaced, so quick repeated calls raise the counter once.
     */
    public void showProgressDialog(int message)
    {
        Message sMessage = mMainHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
        sMessage.arg1 = message;

        mMainHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
        mMainHandler.sendMessage(sMessage);
    }
    
    /**
     * Pending dismiss messages are not removed here, so every call decrements the counter once.
     */
    public void dismissProgressDialog()
    {
        Message sMessage = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.sendMessage(sMessage);
    }
    
    /**
     * Removes queued dismiss messages before posting a single new one. For example, two pending
     * dismisses plus this call give one decrement, not three.
     */
    public void onProgressDialogCancel()
    {
        Message sMessage = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
        mMainHandler.sendMessage(sMessage);
    }
    
    @Override
    protected void onDestroy() {
        // Clears queued dialog messages so none run after the activity is gone; the open dialog is
        // then closed and the counter reset.
        mMainHandler.removeCallbacksAndMessages(null);
        if (mKBProgressDialog != null) {
            mKBProgressDialog.dismiss();
            mKBProgressDialog = null;
        }
        mProgressDialogFlag = 0;
        super.onDestroy();
        if(mActivityBaseController!=null)
            mActivityBaseController.activityOnDestroy();
    }
    

    @Override
    public void connectionStateChanged(int newState) {
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button finishes the activity, and the item is still passed to the
                // superclass.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    protected void closedScreenRotation() {
        mScreenRotation = false;
    }
    
    public boolean handleMessage(Message msg) {
        boolean r = true;
        
        switch (msg.what)
        {
        // With count 0, the first show raises it to 1 and creates the dialog; a second show raises
        // it to 2 and creates nothing.
        case MSG_SHOW_PROGRESS_DIALOG:
            mProgressDialogFlag++;
            if (mProgressDialogFlag < 2){
                if (mScreenRotation){
                    setEnabledScreenRotation(false);
                }
                mKBProgressDialog = createProgressDialog(msg.arg1);
                mKBProgressDialog.show();
            }
            break;
        case MSG_DISMISS_PROGRESS_DIALOG:
            // The dialog closes only when the count reaches 0. For example, after two shows the
            // first dismiss leaves 1 and the second leaves 0 and closes it; extra dismisses at 0
            // are ignored.
            if (mProgressDialogFlag > 0){
                mProgressDialogFlag--;
                if (mProgressDialogFlag < 1 && mKBProgressDialog != null)
                {
                    mKBProgressDialog.dismiss();
                    mKBProgressDialog = null;
                    if (mScreenRotation){
                        setEnabledScreenRotation(true);
                    }
                }
            }
            break;
        case MSG_SHOW_DIALOG:
            // Reads the dialog id stored by createDialog, with no extra arguments.
            NornevikDialogFragment sDialogFragment = NornevikDialogFragment.newInstance(msg.getData().getInt("dialogId"), null);
            sDialogFragment.show(getSupportFragmentManager(), "dialog");
            break;
        default:
            // Returning false lets the Handler handle any other message itself.
            r = false;
            break;
        }
        
        return r;
    }

    private Dialog createProgressDialog(int message)
    {
        View sView = LayoutInflater.from(this).inflate(R.layout.kb_progressdialog, null, false);
        TextView mMessageView = (TextView)UiUtilities.getView(sView, R.id.kb_message);
        // A message of 0 hides the text view, leaving only the dialog's progress layout.
        if (message == 0)
        {
            mMessageView.setVisibility(View.GONE);
        }
        else
        {
            mMessageView.setText(message);
        }
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(this);
        sBuilder.setView(sView);
        
        Dialog sDialogd = sBuilder.create();
        // A touch outside the dialog does not close it, so the show and dismiss counter stays in
        // step.
        sDialogd.setCanceledOnTouchOutside(false);
        return sDialogd;
    }
}

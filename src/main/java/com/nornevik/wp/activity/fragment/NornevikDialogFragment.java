/*
 * Builds the app's fixed set of alert dialogs, chosen by an integer id, and forwards their button
 * and cancel events to a listener. newInstance stores the id and a fragment tag in the arguments.
 * onCreate copies those, or the saved state on re-creation, into args and prepares the inflater
 * and user preference store, and onSaveInstanceState writes args back. onCreateDialog switches on
 * the id and calls one create method per dialog, each configuring a fresh builder. Buttons wired
 * to this go through onClick, and cancellation through onCancel, to the fragment found by the
 * stored tag or else to the activity, with the id attached.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.dialog.DialogId;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

/**
 * Create dialogs used by Application
 * 
 */
public class NornevikDialogFragment extends DialogFragmentBase implements DialogInterface.OnClickListener{

    /**
     * Receives button and cancel events from NornevikDialogFragment; callBackID is the dialogId the
     * fragment was created with, so one listener can tell several dialogs apart.
     */
    public interface DialogClickListener{
        public void onClick(DialogInterface dialog, int callBackID, int which);
        public void onDismiss(DialogInterface dialog, int callBackID);
        public void onCancel(DialogInterface dialog, int callBackID);
    }
    
    /**
     * Set in onCreate; only createPCLogin uses it, to inflate its custom content view.
     */
    private LayoutInflater mInflater;
    /**
     * Read only by createAutoUploadRewardSpace, for the space already earned.
     */
    private UserInfoPreference mUserInfoPref;
    
    /**
     * The tag names the fragment that should get the events. Only the string is stored, and it is
     * looked up again in the fragment manager at click time, so the tag still works after the
     * fragment is re-created from saved state.
     */
    public static NornevikDialogFragment newInstance(int dialogId, String tag){
        NornevikDialogFragment sNornevikDialogFragment = new NornevikDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogId", dialogId);
        args.putString("tag", tag);
        sNornevikDialogFragment.setArguments(args);
        return sNornevikDialogFragment;
    }

    /**
     * Holds dialogId and tag; onCreateDialog, onClick, onCancel and getCallBack all read it, so it
     * must be set in onCreate first.
     */
    private Bundle args;
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null savedInstanceState means re-creation, where the bundle holds the keys copied
        // by onSaveInstanceState rather than those from getArguments.
        if(savedInstanceState == null)
            args = getArguments();
        else
            args = savedInstanceState;
        
        // The activity is attached by onCreate, so getActivity is available here for the inflater.
        mInflater = LayoutInflater.from(getActivity());
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
    
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putAll copies dialogId and tag into the outgoing state so that onCreate can restore args
        // from it.
        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // Create Dialod for DialogID
        int sDialogId = args.getInt("dialogId");
        // Each case calls a create method for its id. DIALOG_UPLOAD_FILE_EXISTS and any unknown id
        // fall back to the parent class's onCreateDialog instead.
        switch (sDialogId) {
// Contact
            case DialogId.DIALOG_CONTACT_SYNC:
                dialog = createContactSyncDialog();
                break;
            case DialogId.DIALOG_CONTACT_BACKUP:
                dialog = createContactBackupDialog();
                break;
            case DialogId.DIALOG_CONTACT_RECOVER:
                dialog = createContactRecoverDialog();
                break;
            case DialogId.DIALOG_CONTACT_GUIDE:
                dialog = createContactGuideDialog();
                break;
            case DialogId.DIALOG_CONTACT_CHANGE:
                dialog = createContactChangeDialog();
                break;
            case DialogId.DIALOG_CONTACT_CANCEL_WARN:
                dialog = createContactCancelBackupWarnDialog();
                break;
            case DialogId.DIALOG_CONTACT_LOCAL_CONTACT_NULL:
                dialog = createContactLocalDataNullDialog();
                break;
// net error
            case DialogId.DIALOG_NET_ERROR:
                dialog = createNetErrorDialog();
                break;
// account
            case DialogId.DIALOG_REG_ERROR:
                dialog = createRegErrorDialog();
                break;
            case DialogId.DIALOG_REG_OK:
                dialog = createRegOkDialog();
                break;
            case DialogId.DIALOG_LOGIN_ERROR:
                dialog = createLoginErrorDialog();
                break;
            case DialogId.DIALOG_REG_USER_EXISTS:
                dialog = createUserExistDialog();
                break;
            case DialogId.DIALOG_PHONEREG_BACK_WARN:
                dialog = createPhoneRegBackWarnDialog();
                break;
// main
            case DialogId.DIALOG_SHAREDFOLDER_FAILURE:
                dialog = createShareFolderFailure();
                break;
            case DialogId.DIALOG_PCLOGIN_MESSAGE:
                dialog = createPCLogin();
                break;
// file operation
            case DialogId.DIALOG_SERVER_NO_MORE_SPACE:
                dialog = createServerSpaceNotEnough();
                break;
            case DialogId.DIALOG_LOCAL_NO_MORE_SPACE:
                dialog = createLocalSpaceNotEnough();
                break;
	        case DialogId.DIALOG_DELETE:
	            dialog = createDeleteDialog();
	            break;
	        case DialogId.DIALOG_DELETE_LOCAL_FILE:
	            dialog = createDeleteLocalFile();
	            break;
// setting	            
	        case DialogId.DIALOG_HAVE_NEW_VERSION:
	            dialog = createHaveNewVersion();
	            break;
	        case DialogId.DIALOG_EXIT_APP:
                dialog = createExitApp();
                break;
// transmission
            case DialogId.DIALOG_UPLOAD_FILE_EXISTS:
                dialog = super.onCreateDialog(savedInstanceState);
                break;
// autoload
	        case DialogId.DIALOG_AUTOUPLOAD_PROMPT:
	            dialog = createAutouploadPromptDialog();
	            break;
            case DialogId.DIALOG_AUTOUPLOAD_REWARD_SPACE:
                dialog = createAutoUploadRewardSpace();
                break;
            case DialogId.DIALOG_AUTOUPLOAD_OPEN:
                dialog = createAutoUploadStartUpload();
                break;
            case DialogId.DIALOG_AUTOUPLOAD_CONNECT_NET:
                dialog = createAutoUploadConnectNet();
                break;
// gprs prompt
            case DialogId.DIALOG_UPLOAD_GPRS:
                dialog = createUploadGprsPromptDialog();
                break;
            case DialogId.DIALOG_DOWNLOAD_GPRS:
                dialog = createDownloadGprsPromptDialog();
                break;
            default:
                dialog = super.onCreateDialog(savedInstanceState);
                break;
        }
        return dialog;
    }
// Contact
    Dialog createContactSyncDialog(){
        // Every create method follows this pattern: a new builder on the current activity, then
        // title, message or view, buttons and create. A button given this reports through onClick
        // to the listener; a button given null sends no event to DialogClickListener.
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_sync_title);
        sBuilder.setMessage(R.string.contacts_dialog_sync_content);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactBackupDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_backup_title);
        sBuilder.setMessage(R.string.contacts_dialog_backup_content);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactRecoverDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_recovery_title);
        sBuilder.setMessage(R.string.contacts_dialog_recover_content);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactGuideDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_backup_prompt);
        sBuilder.setMessage(R.string.contacts_first_backup);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactChangeDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_sync_prompt);
        sBuilder.setMessage(R.string.contacts_change);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactCancelBackupWarnDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_backup_title);
        sBuilder.setMessage(R.string.contacts_cancel_warn);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactLocalDataNullDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_sync_title);
        sBuilder.setMessage(R.string.contacts_change);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
// account
    Dialog createRegOkDialog(){
        // The account and error dialogs have only a positive button, so confirming is the single
        // choice the listener can get besides a cancel.
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.reg_ok);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    Dialog createRegErrorDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.reg_err);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    Dialog createLoginErrorDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.login_other_err);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    Dialog createUserExistDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.reg_user_exists);
        // Both buttons are wired to this, so the listener receives either choice and must tell
        // them apart by the which argument.
        sBuilder.setPositiveButton(R.string.btn_find_password, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    Dialog createPhoneRegBackWarnDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.phone_register_back_warn);
        // Both choices are forwarded, letting the listener either leave for the launcher or return
        // to registration depending on which.
        sBuilder.setPositiveButton(R.string.btn_back_launcher, this);
        sBuilder.setNegativeButton(R.string.btn_back_register, this);
        return sBuilder.create();
    }
    
// net error
    Dialog createNetErrorDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.net_error);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
//main
    Dialog createShareFolderFailure(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_share_by_folder);
        sBuilder.setMessage(R.string.message_not_sharedfolder);
        // The only button has no listener, so confirming reports nothing; just a cancel reaches
        // the listener through onCancel.
        sBuilder.setPositiveButton(R.string.btn_ok, null);
        return sBuilder.create();
    }
    
    /**
     * 服务器上空间不够
     * @return
     */
    Dialog createServerSpaceNotEnough(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.message_server_no_more_space);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    /**
     * 客户端可用空间不够
     * @return
     */
    Dialog createLocalSpaceNotEnough(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.message_sdcard_no_more_space);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    /**
     * PC login push message
     * @return
     */
    Dialog createPCLogin(){
        // Inflating with a null parent means the layout's root layout parameters are not applied,
        // so match-parent params are set on the view in code.
        View spcview = mInflater.inflate(R.layout.kb_dialog_pc_message, null);
        spcview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.push_message_title);
        sBuilder.setView(spcview);
        // The custom view replaces a message, and the single acknowledge button is forwarded like
        // the others.
        sBuilder.setPositiveButton(R.string.btn_know, this);
        return sBuilder.create();
    }
    
    /**
     * 删除文件
     * @return
     */
    Dialog createDeleteDialog(){
        // Both buttons are forwarded, so the listener performs the deletion only when which
        // identifies the positive button.
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.message_delete_file);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    Dialog createDeleteLocalFile(){
    	String local_message="";
    	
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(local_message);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    /**
     * 升级提示框
     * @return
     */
    Dialog createHaveNewVersion(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.message_have_update);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * 设置退出提示对话框
     * @return
     */
    Dialog createExitApp(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.setting_message_logout_warn);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * 文件操作对话框
     * @return
     */
    Dialog createFileOperationDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage("");
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * Gprs 传输提醒
     * @return
     */
    Dialog createUploadGprsPromptDialog(){
        // The upload and download prompts share the same text and buttons; the listener tells them
        // apart only by callBackID, the dialogId.
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.net_prompt);
        sBuilder.setPositiveButton(R.string.dialog_btn_continue, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * Gprs 传输提醒
     * @return
     */
    Dialog createDownloadGprsPromptDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.app_name);
        sBuilder.setMessage(R.string.net_prompt);
        sBuilder.setPositiveButton(R.string.dialog_btn_continue, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
// AutoUpload
    Dialog createAutoUploadConnectNet(){
        // The "don't prompt again" negative button is forwarded too, so the listener can record
        // that choice as well as the acknowledgement.
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(R.string.autobackup_prompt_start_backup_net);
        sBuilder.setPositiveButton(R.string.btn_know, this);
        sBuilder.setNegativeButton(R.string.btn_no_prompt, this);
        return sBuilder.create();
    }
    
    Dialog createAutoUploadStartUpload(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(R.string.autobackup_prompt_open_backup);
        sBuilder.setPositiveButton(R.string.btn_know, this);
        sBuilder.setNegativeButton(R.string.btn_no_prompt, this);
        return sBuilder.create();
    }
    
    Dialog createAutoUploadRewardSpace(){
        String rewardSpaceMessage = null;
        // reward space is stored in MB; the maximum reward is 5 GB
        long rewardSpace = mUserInfoPref.getAutoBackupSettingInfo().getRewardSpace() * 1048576L;
        // Bytes still to earn before the cap. For example, 1024 MB stored gives 1024 × 1048576 =
        // 1073741824 bytes earned and 5368709120 − 1073741824 = 4294967296 bytes left.
        long canRewardSpace = 5368709120L - rewardSpace;
        // Only an exact match with the cap, 5120 MB stored, selects the final-reward text with one
        // placeholder; any other value takes the else branch.
        if(rewardSpace == 5368709120L){
            String strFormat = this.getString(R.string.autobackup_prompt_reawrd_space_last);
            rewardSpaceMessage = String.format(strFormat, Common.formatRewardSize(rewardSpace));
        }
         else{
            String strFormat = this.getString(R.string.autobackup_prompt_reawrd_space);
            // The format string gets two values, both passed through Common.formatRewardSize: the
            // amount earned, then the amount left.
            rewardSpaceMessage = String.format(strFormat, Common.formatRewardSize(rewardSpace), Common.formatRewardSize(canRewardSpace));
        }
        
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(rewardSpaceMessage);
        // Only the positive button is forwarded; the acknowledge button has a null listener and
        // reports nothing.
        sBuilder.setPositiveButton(R.string.push_message_content, this);
        sBuilder.setNegativeButton(R.string.btn_know, null);
        return sBuilder.create();
    }
    
    Dialog createAutouploadPromptDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(R.string.autobackup_start_uploading_prompt);
        // Both buttons are forwarded, so the listener decides from which whether uploading starts.
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
        
    }
    
    
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The receiver is looked up on every click rather than cached, so a re-created fragment or
        // activity is the one that gets the event.
        DialogClickListener sCallBack = getCallBack();
        if(sCallBack != null){
            // which is passed through unchanged from the dialog, and dialogId becomes the
            // callBackID the listener switches on.
            sCallBack.onClick(dialog, args.getInt("dialogId"), which); 
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reaches the same receiver as the button clicks, again tagged with the dialogId.
        DialogClickListener sCallBack = getCallBack();
        if(sCallBack != null){
            sCallBack.onCancel(dialog, args.getInt("dialogId"));
        }
    }
    
    /**
     * 获取当前调用者的Fragment
     * @return
     */
    private DialogClickListener getCallBack(){
        // If no fragment carries the stored tag, the hosting activity is used as the receiver
        // instead.
        Fragment sFragment = getFragmentManager().findFragmentByTag(args.getString("tag"));
        DialogClickListener sCallBack  = null;
        // A receiver that does not implement DialogClickListener makes the cast throw. The
        // exception is swallowed and null is returned, so the event is dropped.
        try{
            if(sFragment == null)
                sCallBack = (DialogClickListener) getActivity();
            else
                sCallBack = (DialogClickListener) sFragment;
        }catch(Exception e){
            
        }
        return sCallBack;
    }
    
    /**
     * 请求获取输入法，输入法能够弹出 
     * @param dialog
     */
    private void requestInputMethod(Dialog dialog){
        // ALWAYS_VISIBLE asks for the soft keyboard to show when the dialog window gets focus, and
        // ADJUST_RESIZE resizes the window so its contents stay above the keyboard.
        dialog.getWindow().setSoftInputMode(    
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}

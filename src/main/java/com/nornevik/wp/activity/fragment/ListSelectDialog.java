/*
 * Shows a list dialog in one of three modes and reports the tapped row to a listener. newInstance
 * packs the title, items, action string, preset checked index and mode into the argument bundle.
 * onCreate takes that bundle, or the saved state on re-creation, into args, and
 * onSaveInstanceState writes it back. onCreateDialog reads args to build the list. A tap goes
 * through onClick to the target fragment if one was set, or else to the hosting activity, along
 * with the stored action.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

/**
 * 包含列表的对话框
 */
public class ListSelectDialog extends DialogFragmentBase implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener{
    
    /**
     * Mode codes stored under "type"; onCreateDialog handles any value other than these three as
     * TYPE_NORMAL.
     */
    public static final int TYPE_NORMAL = 0x01;
    public static final int TYPE_SINGLE = 0x02;
    public static final int TYPE_MELTIPLY = 0x03;
    
    /**
     * 接口回调
     *
     */
    public interface ListSelectDialogCallBack {
        /**
         * position is the which index the dialog reports, and action is the string given to
         * newInstance, passed back unchanged so one receiver can tell several lists apart.
         */
        public void onListSelectDialogItemClick(DialogInterface dialog, int position, String action);
    }

    /**
     * Set in onCreate and read by onCreateDialog, onClick and onSaveInstanceState, so onCreate
     * must run before any of them.
     */
    private Bundle args;
    
    /**
     * Plain list: checkedItem is stored as 0, but this mode never reads it.
     */
    public static ListSelectDialog newInstance(String title, String[] data, String action, Fragment callBackFragment) {
        return newInstance(ListSelectDialog.TYPE_NORMAL, title, data, action, 0, callBackFragment);
    }
    
    public static ListSelectDialog newInstance(String title, String[] data, String action, int checkedItem, Fragment callBackFragment) {
        return newInstance(ListSelectDialog.TYPE_SINGLE, title, data, action, checkedItem, callBackFragment);
    }
    
    public static ListSelectDialog newInstance(int type, String title, 
            String[] data, String action, int checkedItem, Fragment callBackFragment) {
        ListSelectDialog sDialog = new ListSelectDialog();
        // Without a target fragment, getCallBack falls back to the activity; the request code 0 is
        // not read anywhere in this class.
        if(callBackFragment != null)
            sDialog.setTargetFragment(callBackFragment, 0);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("data", data);
        args.putString("action", action);
        args.putInt("checkedItem", checkedItem);
        args.putInt("type", type);
        sDialog.setArguments(args);
        return sDialog;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState == null){
            args = getArguments();
        }
        else{
            // The saved bundle holds every key that onSaveInstanceState copied from args, so it
            // can stand in for the original arguments.
            args = savedInstanceState;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title= args.getString("title");
        String[] data = args.getStringArray("data");
        int checkedItem =  args.getInt("checkedItem");
        int type = args.getInt("type");
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        switch (type) {
            case TYPE_NORMAL:
            default:
                sBuilder.setNormalChoiceItems(data, this);
                break;
            case TYPE_SINGLE:
                sBuilder.setSingleChoiceItems(data, checkedItem, this);
                break;
            case TYPE_MELTIPLY:
                // No initial check states are passed, so every item starts unchecked, and toggles
                // go to the three-argument onClick rather than the listener.
                sBuilder.setMultiChoiceItems(data, null, this);
                break;
        }
        // A null title leaves the dialog without a title instead of setting one.
        if(title != null)
            sBuilder.setTitle(title);
        return sBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ListSelectDialogCallBack sCallBack = getCallBack();
        if(sCallBack != null){
            String action = args.getString("action");
            sCallBack.onListSelectDialogItemClick(dialog, which, action);
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
    
    /**
     * A receiver that does not implement the interface makes the cast throw; the exception is
     * swallowed and null is returned, so onClick then does nothing.
     */
    private ListSelectDialogCallBack getCallBack(){
        ListSelectDialogCallBack back = null;
        try{
            Fragment callbackFragment = this.getTargetFragment();
            if(callbackFragment == null)
                back =  (ListSelectDialogCallBack) getActivity();
            else
                back = (ListSelectDialogCallBack) callbackFragment;
        } catch (Exception ex) {}
        return back;
    }
    
}

/*
 * Shows a dialog that collects up to five recipients, typed or picked from contacts, and then
 * either emails a link to a file or creates a share group for a folder, chosen by the dialog id
 * given to newInstance. The dialog id and node id travel in the arguments bundle, which onCreate
 * reads (or the saved state after recreation) to load the file record. Recipients become
 * ContactItem chips in a ContactEntry view whose suggestions come from a background contact load.
 * OK validates and gathers them, saves each as a contact, then starts either an AsyncTask HTTP
 * request or a controller call. Results come back through onPostExecute or the registered
 * listener, which close the progress dialog, show a toast and dismiss this fragment.
 */
package com.nornevik.wp.share.file;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.SelectLocalContact;
import com.nornevik.wp.activity.adapter.ContactsListAdapter;
import com.nornevik.wp.activity.fragment.DialogFragmentBase;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.ContactsUtil;
import com.nornevik.wp.view.dialog.DialogId;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SharedDialogFragment extends DialogFragmentBase implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Holds dialogId and nodeId; copied whole into the saved state so onCreate can rebuild from it
     * after recreation.
     */
    private Bundle args;
    /**
     * Chooses folder share or email share in every switch below; an id matching neither case falls
     * through each switch with no branch run.
     */
    private int mDialogId;
    /**
     * Contact type for the background load; initView sets it before createShareDialog starts that
     * load.
     */
    private int op_type;
    private final int EMAIL_MAX_COUNT = 5;
    private NornevikContent.File mShareFile;
    private MyNornevikListener mMyNornevikListener;
    private ProgressDialog mProgressDialog;
    private UserInfoPreference mUserInfoPref;
    /**
     * Set by the first dismiss so later calls from callbacks, task results or cancel handlers do
     * nothing.
     */
    private boolean mDismissFlag = false;
    private SendEmailAddress mSendEmailAddress;
    /**
     * Time of the last accepted click in milliseconds; starting at 0 means the first click always
     * passes the one-second check.
     */
    private long lastClickTime;
    /**
     * Contact load started in createShareDialog and cancelled by both dismiss and onDestroyView.
     */
    private loadContactList mloadContactList;
    private ContactEntry<ContactsEntry> mcontactEntry;

    public SharedDialogFragment() {
        super();
    }

    /**
     * Puts the dialog id and file node id into the arguments so they survive recreation; the
     * target fragment is set with request code 0 only when one is given.
     */
    public static SharedDialogFragment newInstance(Fragment targetFragment, String nodeId, int id) {
        SharedDialogFragment instance = new SharedDialogFragment();
        if (targetFragment != null) {
            instance.setTargetFragment(targetFragment, 0);
        }
        Bundle sBundle = new Bundle();
        sBundle.putInt("dialogId", id);
        sBundle.putString("nodeId", nodeId);
        instance.setArguments(sBundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved state holds a copy of the original arguments (see
        // onSaveInstanceState), so both sources carry the same keys.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }
        mShareFile = NornevikContent.File.loadFile(getActivity(), args.getString("nodeId"));
        mDialogId = args.getInt("dialogId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so controller callbacks reach this
        // fragment only while its view exists.
        mMyNornevikListener = new MyNornevikListener();
        NornevikController.getInstance().addListener(mMyNornevikListener);

        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NornevikController.getInstance().removeListener(mMyNornevikListener);
        // Stops the contact load, the progress dialog and any pending email request so none of
        // them outlive the view.
        if (mloadContactList != null)
            mloadContactList.cancelLoadContacts();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mSendEmailAddress != null) {
            mSendEmailAddress.cancel(true);
            mSendEmailAddress = null;
        }
        if (mcontactEntry != null) {
            mcontactEntry.hideSoftInputFromWindow();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copying the arguments into the state bundle lets onCreate read dialogId and nodeId from
        // it when savedInstanceState is not null.
        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int sDialogId = args.getInt("dialogId");
        return createShareDialog(sDialogId);
    }

    /**
     * Builds the dialog from a layout whose add-contact icon, OK and Cancel buttons all go to this
     * fragment's onClick; Cancel has no case there and so reaches the default branch, which
     * dismisses.
     */
    private Dialog createShareDialog(int dialogId) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_email_share, null);

        UiUtilities.getView(contentView, R.id.iv_add_one_email).setOnClickListener(this);
        UiUtilities.getView(contentView, R.id.btn_ok).setOnClickListener(this);
        UiUtilities.getView(contentView, R.id.btn_cancel).setOnClickListener(this);

        LinearLayout sLayout = (LinearLayout) UiUtilities.getView(contentView, R.id.customlayout);
        // The folder share gets its own text; every other id uses the email share text.
        String title =  dialogId == DialogId.DIALOG_FOLDERSHARED ? getString(R.string.message_share_by_folder)
                                                                                                        : getString(R.string.message_share_by_email);
        UiUtilities.setText(contentView, R.id.shared_title, title);

        // A new chip entry view is made for each dialog; pressing Enter in it passes the typed
        // entry to instanceContactItem.
        mcontactEntry = new ContactEntry<ContactsEntry>(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        sLayout.addView(mcontactEntry, lp);
        mcontactEntry.setContactEntryEnterPressedListener(new ContactEntry.OnContactEntryEnterPressedListener() {
            @Override
            public void onEnterPressed(ContactsEntry contact) {
                enterPressed(contact);
            }
        });
        // Must run before the load below starts, because the background task reads op_type.
        initView();

        // Suggestions load only when the entry has an input field; a tap on a suggestion is
        // forwarded to the entry view, which handles it.
        if (mcontactEntry.getInputEditText() != null) {
            mloadContactList = new loadContactList();
            mloadContactList.execute();
            mcontactEntry.getInputEditText().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mcontactEntry != null) {
                        mcontactEntry.onItemClick(parent, view, position, id);
                    }
                }
            });
        }

        // Only the email share gets the email title; every other id gets the folder title.
        int titleId = dialogId == DialogId.DIALOG_EMAILSHARED ? R.string.title_emailshare
                                                                                                                : R.string.title_foldershare;

        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(titleId);
        sBuilder.setView(contentView);
        // Cancel events of the built dialog reach this fragment's onCancel.
        sBuilder.setOnCancelListener(this);
        return sBuilder.create();
    }

    /**
     * op_type is passed to ContactsUtil.loadContacts; any id other than the email share leaves it
     * at TYPE_ALL.
     */
    private void initView() {
        switch (mDialogId) {
        case DialogId.DIALOG_FOLDERSHARED:
            op_type = ContactsUtil.TYPE_ALL;
            break;
        case DialogId.DIALOG_EMAILSHARED:
            op_type = ContactsUtil.TYPE_EMAIL;
            break;
        }
    }

    private void enterPressed(ContactsEntry contact) {
        instanceContactItem(contact);
    }

    /**
     * Adds one entry as a chip if there is room, the value is not already present and it passes
     * the check for the dialog type. Returns false only when the entry view or value is null or
     * the list is full; duplicates and invalid values still return true, so the loop in
     * onActivityResult goes on to the next picked contact. A null item list returns true without
     * adding anything.
     */
    public boolean instanceContactItem(ContactsEntry value) {
        boolean added = true;
        if(mcontactEntry == null || value == null) return false;
        ArrayList<ContactItem<ContactsEntry>> slist = mcontactEntry.getContactItems();
        if (slist == null)
            return added;
        // The limit is EMAIL_MAX_COUNT, the capacity of the array built on OK.
        if ((slist.size()) < EMAIL_MAX_COUNT) {
            // Compares value strings exactly, so the same address in another letter case counts as
            // a new entry.
            for (ContactItem<ContactsEntry> sContactsEnry : slist) {
                Object obj = sContactsEnry.getData();
                if (obj != null && obj instanceof ContactsEntry) {
                    String sValue = ((ContactsEntry) obj).value;
                    if (sValue != null && sValue.equals(value.value)) {
                        showToast(R.string.message_mail_repeat);
                        return added;
                    }
                }
            }
            boolean sValid = false;
            switch (mDialogId) {
            case DialogId.DIALOG_FOLDERSHARED:
                // The non-short-circuit | runs both checks, and either one passing makes a
                // folder-share value valid.
                sValid = Common.isPhoneNumber(value.value) | Common.isEmail(value.value);
                break;
            case DialogId.DIALOG_EMAILSHARED:
                sValid = Common.isEmail(value.value);
                break;
            }
            if (!sValid) {
                showToast(R.string.message_input_error);
                // The rejected value goes back into the input fully selected, so the user can
                // correct or overwrite it.
                mcontactEntry.getInputEditText().setText(value.value);
                mcontactEntry.getInputEditText().setSelection(0, value.value.length());
                return added;
            }

            // Clears the typed text before the chip is attached, so the same value is not left in
            // the input as well.
            mcontactEntry.getInputEditText().setText("");
            ContactItem<ContactsEntry> item = new ContactItem<ContactsEntry>(getActivity(), value.value);
            item.setData(value);
            item.setBackgroundResource(R.drawable.kb_widget_contact_item);
            mcontactEntry.attachContactItem(item);

        } else {
            // Reached when five chips already exist: with four, a fifth is added; a sixth sees
            // size 5 and lands here, its text is cleared and false is returned.
            showMaxCountToast();
            mcontactEntry.getInputEditText().setText("");
            return false;
        }
        return added;
    }

    /** Tells the user that no more than EMAIL_MAX_COUNT people or addresses can be added. */
    private void showMaxCountToast() {
        switch (mDialogId) {
        case DialogId.DIALOG_FOLDERSHARED:
            showToast(R.string.sharedfolder_invite_max_count);
            break;
        case DialogId.DIALOG_EMAILSHARED:
            showToast(R.string.message_max_mail_count);
            break;
        }
    }

    /**
     * Drops the empty slots of the fixed-size array, then asks the controller to create a share
     * group for the file's full path with the remaining recipients; the answer arrives in
     * createShareGroupCallback. Cancelling the progress dialog only dismisses this fragment.
     */
    private void createSharedFolder(String[] mailArray) {
        ArrayList<String> mailList = new ArrayList<String>();
        for (int i = 0; i < mailArray.length; i++) {
            if (mailArray[i] != null && mailArray[i].length() > 0) {
                mailList.add(mailArray[i]);
            }
        }

        // uid and sid come from the stored user info and identify the session for the request.
        String uid = mUserInfoPref.getUserInfo().getUid();
        String sid = mUserInfoPref.getUserInfo().getSid();
        NornevikController.getInstance().createShareGroup(uid, sid,  Common.getFileFullPath(mShareFile.filePath, mShareFile.fileName), "", mailList, "");
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.message_sending_share_folder_list), true, true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
    }

    private void sendEmail(String[] mailArray) {
        String mailList = "";
        for (int i = 0; i < mailArray.length; i++) {
            if (mailArray[i] != null && mailArray[i].length() > 0) {
                mailList += mailArray[i] + ";";
            }
        }
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.message_sending_mail_list), true, true);
        // Cancelling the progress dialog cancels a running task and drops its reference, so that
        // task's onPostExecute does not run.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mSendEmailAddress != null &&
                    mSendEmailAddress.getStatus() == AsyncTask.Status.RUNNING) {
                    mSendEmailAddress.cancel(true);
                    mSendEmailAddress = null;
                }
            }
        });
        mSendEmailAddress = new SendEmailAddress();
        mSendEmailAddress.execute(mailList.substring(0, mailList.length() - 1));
    }

    /**
     * Appends the contact to the stored user info and saves at once; OK calls this for each
     * recipient it takes.
     */
    private void saveContact(ContactsEntry contact) {
        UserInfoPreference sUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        sUserInfoPreference.getUserInfo().addContact(contact);
        sUserInfoPreference.save();
    }

    /**
     * The flag lets only the first call dismiss and cancel the contact load and keyboard, since
     * several paths may call this for the same result.
     */
    @Override
    public void dismiss() {
        new Exception().printStackTrace();
        if (!mDismissFlag) {
            mDismissFlag = true;
            super.dismiss();
            if (mloadContactList != null)
                mloadContactList.cancelLoadContacts();
            if (mcontactEntry != null)
                mcontactEntry.hideSoftInputFromWindow();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks that come within one second of the previous one
        if (System.currentTimeMillis() - lastClickTime >= 1000) {
            lastClickTime = System.currentTimeMillis();
            int viewId = v.getId();
            switch (viewId) {
            case R.id.iv_add_one_email:
                if (mcontactEntry != null) {
                    mcontactEntry.hideSoftInputFromWindow();
                }
                // Hides the keyboard, then opens the contact picker; chosen contacts come back in
                // onActivityResult under ACTIVITY_SELECT_CONTACT.
                startActivityForResult(SelectLocalContact.actionSelectLocalContact(getActivity()), ACTIVITY_SELECT_CONTACT);
                break;
            case R.id.btn_ok:
                if (mcontactEntry == null)
                    return;
                // Five slots; unused ones stay null, and createSharedFolder and sendEmail skip
                // null and empty entries.
                String[] mailArray = new String[EMAIL_MAX_COUNT];
                int count = 0;
                // Text still in the input that was never made a chip becomes the first recipient
                // if it passes the check for the dialog type, and is then saved as a contact.
                String sEditTextValue = mcontactEntry.getInputEditText().getText().toString();
                if (sEditTextValue != null && sEditTextValue.length() > 0) {
                    boolean sValid = false;
                    switch (mDialogId) {
                    case DialogId.DIALOG_FOLDERSHARED:
                        sValid = Common.isPhoneNumber(sEditTextValue) | Common.isEmail(sEditTextValue);
                        break;
                    case DialogId.DIALOG_EMAILSHARED:
                        sValid = Common.isEmail(sEditTextValue);
                        break;
                    }
                    if (sValid) {
                        mailArray[count++] = sEditTextValue;
                        ContactsEntry sContactsEntry = new ContactsEntry();
                        sContactsEntry.value = sEditTextValue;
                        saveContact(sContactsEntry);
                    }
                }
                // Chips follow the typed text in order; for example, valid typed text plus four
                // chips fills all five slots, and a fifth chip then meets count 5.
                for (ContactItem<ContactsEntry> sContactsEnry : mcontactEntry.getContactItems()) {
                    Object obj = sContactsEnry.getData();
                    if (obj != null && obj instanceof ContactsEntry) {
                        String sValue = ((ContactsEntry) obj).value;
                        // Once five addresses are collected, a further item is refused with a
                        // prompt and nothing is sent.
                        if (count < EMAIL_MAX_COUNT) {
                            // Each chip is saved as a contact before its format is checked, so a
                            // chip that fails the check is saved but not sent.
                            saveContact((ContactsEntry) obj);
                            boolean corrForm = false;
                            switch (mDialogId) {
                            case DialogId.DIALOG_FOLDERSHARED:
                                corrForm = Common.isPhoneNumber(sValue) | Common.isEmail(sValue);
                                break;
                            case DialogId.DIALOG_EMAILSHARED:
                                corrForm = Common.isEmail(sValue);
                                break;
                            }
                            if (corrForm) {
                                mailArray[count++] = sValue;
                            }
                        } else {
                            showMaxCountToast();
                            return;
                        }
                    }
                }
                // With nothing valid gathered, a prompt is shown and the dialog stays open for
                // more input.
                if (count == 0) {
                    switch (mDialogId) {
                    case DialogId.DIALOG_FOLDERSHARED:
                        showToast(R.string.message_share_by_folder);
                        break;
                    case DialogId.DIALOG_EMAILSHARED:
                        showToast(R.string.share_email_address);
                        break;
                    }
                    return;
                }

                // Hands the gathered array to the action for the dialog type; both start a
                // progress dialog and finish asynchronously.
                switch (mDialogId) {
                case DialogId.DIALOG_FOLDERSHARED:
                    createSharedFolder(mailArray);
                    break;
                case DialogId.DIALOG_EMAILSHARED:
                    sendEmail(mailArray);
                    break;
                }

                break;
            // Cancel, and any other view wired to this listener without its own case, closes the
            // dialog.
            default:
                dismiss();
                break;
            }

        }
    }

    /**
     * Controller callbacks act on only two states: no error with progress 100 is success, and an
     * error with progress 0 is failure. Any other pair is ignored, so the progress dialog stays up
     * while intermediate reports arrive.
     */
    class MyNornevikListener extends NornevikListener {
        @Override
        public void expressFileCallback(MessagingException result, int progress) {
            if (result == null && progress == 100) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                dismiss();
                showToast(R.string.message_send_mail_list_ok);
            } else if (result != null && progress == 0) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                dismiss();
                showToast(R.string.message_send_mail_list_fail);
            }
        }

        @Override
        public void createShareGroupCallback(MessagingException result, int progress) {
            if (result == null && progress == 100) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                dismiss();
                showToast(R.string.message_share_folder_ok);
            } else if (result != null && progress == 0) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                dismiss();
                // Only exception type TYPE_STATE carries a state number that picks a specific
                // message; every other failure gets the generic one.
                if (result.getExceptionType() == MessagingException.TYPE_STATE) {
                    // Specific state numbers pick specific messages; 14110, 14201 and 14202 share
                    // one message, and any unlisted number falls back to the generic failure text.
                    switch (result.getStateNo()) {
                    case 14601:
                        showToast(R.string.message_max_share_folder);
                        break;
                    case 14602:
                        showToast(R.string.message_max_share_group_user);
                        break;
                    case 14110:
                    case 14201:
                    case 14202:
                        showToast(R.string.message_sharefolder_exists);
                        break;
                    case 10245:
                        showToast(R.string.sharedfolder_message_active_account);
                        break;
                    default:
                        showToast(R.string.message_share_folder_fail);
                        break;
                    }
                } else {
                    showToast(R.string.message_share_folder_fail);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case ACTIVITY_SELECT_CONTACT:
                ArrayList<ContactsEntry> contacts = data.getParcelableArrayListExtra("data");
                if (contacts != null && contacts.size() > 0) {
                    for(ContactsEntry contactsEntry : contacts) {
                        boolean continueAdd = instanceContactItem(contactsEntry);
                         if(!continueAdd) break;
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Sends the share mail over HTTP off the main thread; the result is the string "ok" or "err",
     * which onPostExecute turns into a toast before dismissing.
     */
    private class SendEmailAddress extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String mailList = params[0];

            // The download host comes from stored user info keyed by the file's host id; with
            // none, the task returns "err" without a request.
            String downloadUrl = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getOneDownLoadUrl(mShareFile.hostId);
            String result = "err";
            if(downloadUrl == null || downloadUrl.length() == 0) {
                return result;
            }
            String uid = mUserInfoPref.getUserInfo().getUid();
            String sid = mUserInfoPref.getUserInfo().getSid();
            String userName = mUserInfoPref.getUserInfo().getloginName();
            StringBuilder builder = new StringBuilder();
            // Builds a form-style query in which user name, file name and mail list are
            // URL-encoded while ids and size are not; dlhost keeps only the part of the download
            // URL before "/gcid2?".
            builder.append("uid=").append(uid).append("&sid=").append(sid).append("&gcid=").append(mShareFile.gcid)
                            .append("&filename=").append(URLEncoder.encode(mShareFile.fileName)).append("&filesize=")
                            .append(mShareFile.fileLength).append("&username=").append(URLEncoder.encode(userName))
                            .append("&sharetype=1").append("&dlhost=").append(downloadUrl.substring(0, downloadUrl.indexOf("/gcid2?"))).append("&maillist=")
                            .append(URLEncoder.encode(mailList));
            // Only code 10000 from the API counts as success; any other code or an exception
            // leaves result at "err".
            try {
                int sResult = NornevikClientHttpApi.getInstance().sendShareEmail(builder.toString());
                if (sResult == 10000) {
                    result = "ok";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (result.equals("ok")) {
                showToast(R.string.message_send_mail_list_ok);
            } else {
                showToast(R.string.message_send_mail_list_fail);
            }
            dismiss();
        }
        
    }
    
    /**
     * Loads device contacts of type op_type off the main thread and attaches them to the input
     * field as suggestions.
     */
    class loadContactList extends AsyncTask<String, String, ArrayList<ContactsEntry>> {

        ContactsUtil sContactsUtil;

        @Override
        protected ArrayList<ContactsEntry> doInBackground(String... params) {

            // Kept in a field so cancelLoadContacts can stop the load in progress as well as the
            // task itself.
            sContactsUtil = new ContactsUtil();
            return sContactsUtil.loadContacts(op_type, getActivity());
        }


        /**
         * Called from both dismiss and onDestroyView; stops the util if it was created and cancels
         * the task only while it is running.
         */
        public void cancelLoadContacts() {
            if(sContactsUtil != null){
                sContactsUtil.cancel();
            }
            if(AsyncTask.Status.RUNNING == getStatus()) {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ContactsEntry> result) {
            // Skips a null result; filtering with null shows all items, the comma tokenizer splits
            // several entries in one field, and the dropdown width matches the entry view.
            if (result != null && mcontactEntry.getInputEditText() != null) {
                ContactsListAdapter sAdapter = new ContactsListAdapter(getActivity(), R.layout.kb_select_contacts_item, 2);
                sAdapter.addAllItems(result);
                sAdapter.getFilter().filter(null);
                mcontactEntry.getInputEditText().setAdapter(sAdapter);
                mcontactEntry.getInputEditText().setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                mcontactEntry.getInputEditText().setDropDownWidth(mcontactEntry.getWidth());
            }
        }
    }

    private static final String TAG = "SharedDialogFragment";
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    public static final int ACTIVITY_SELECT_CONTACT = 1;
}

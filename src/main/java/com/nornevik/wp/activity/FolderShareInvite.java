/*
 * Collects up to five invitees for a folder and sends them to the controller singleton, either to
 * create a new share group for the folder path or to invite them into an existing share, with a
 * role chosen by radio button. Invitees arrive from the Enter key, dropdown clicks or the contact
 * picker, and each goes through instanceContactItem. The finish button runs createFolderShare,
 * which gathers the values and saves each one as a contact before createSharedFolder sends the
 * request. Results come back through CreateFolderShareListener, which is registered in onCreate
 * and removed in onDestroy.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.share.file.ContactEntry;
import com.nornevik.wp.share.file.ContactItem;
import com.nornevik.wp.util.Common;

import java.util.ArrayList;

public class FolderShareInvite extends ActivityFragmentLoginBase implements View.OnClickListener,
        ContactEntry.OnContactEntryEnterPressedListener, AdapterView.OnItemClickListener {

    /**
     * Limit applied twice: in instanceContactItem when attaching items, and in createFolderShare
     * at send time, where uncommitted input text also takes a slot.
     */
    private final int EMAIL_MAX_COUNT = 5;

    private ContactEntry<ContactsEntry> mContactEntry;

    /**
     * The controller calls back into this activity's dialog, toast and finish methods through this
     * listener, so it is removed in onDestroy.
     */
    private CreateFolderShareListener mListener;

    private static final int REQUESTCODE_SELECT_CONTACT = 1;

    public static void actionFolderShare(Context context, String path) {
        // A null shareId makes createSharedFolder create a new share group.
        actionFolderShare(context, path, null);
    }

    /**
     * Both extras are read back in createSharedFolder, where a null, empty or "0" shareId selects
     * creation and any other value selects invitation.
     */
    public static void actionFolderShare(Context context, String path, String shareId) {
        Intent sIntent = new Intent(context, FolderShareInvite.class);
        sIntent.putExtra("path", path);
        sIntent.putExtra("shareId", shareId);
        context.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foldershareinvite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_addmember);
        UiUtilities.getView(this, R.id.btn_selectcontact).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_finish).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_cancel).setOnClickListener(this);
        // Unchecked cast; the layout's et_contact_list view must be a ContactEntry of
        // ContactsEntry.
        mContactEntry = (ContactEntry<ContactsEntry>) UiUtilities.getView(this, R.id.et_contact_list);
        mContactEntry.setContactEntryEnterPressedListener(this);
        if (mContactEntry.getInputEditText() != null) {
            // Dropdown clicks from the input field are forwarded to the ContactEntry through
            // onItemClick below.
            mContactEntry.getInputEditText().setOnItemClickListener(this);
        }
        mListener = new CreateFolderShareListener();
        NornevikController.getInstance().addListener(mListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mContactEntry != null) {
            mContactEntry.hideSoftInputFromWindow();
        }
        NornevikController.getInstance().removeListener(mListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_selectcontact: {
                // The picker's selection comes back in onActivityResult as a parcelable list under
                // the "data" extra.
                Intent sIntent = SelectContacts.actionSelectContacts(this, 2);
                startActivityForResult(sIntent, REQUESTCODE_SELECT_CONTACT);
                break;
            }
            case R.id.btn_finish: {
                createFolderShare();
                break;
            }
            case R.id.btn_cancel: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUESTCODE_SELECT_CONTACT:
                    ArrayList<ContactsEntry> list = data
                            .getParcelableArrayListExtra("data");
                    // Picked contacts are attached in order, stopping at the first false, which
                    // only happens at the limit. For example, with three items attached and five
                    // picked, the first two attach, the third hits five, the loop breaks and the
                    // rest are dropped. Duplicates return true, so they are skipped without
                    // stopping.
                    if (list != null && list.size() > 0) {
                        for (ContactsEntry contactsEntry : list) {
                            if (!instanceContactItem(contactsEntry)) {
                                break;
                            }
                        }
                    }

                    // A handled picker result returns early and skips super.
                    return;

                default:
                    break;
            }
        }

        // Non-OK results and other request codes reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEnterPressed(ContactsEntry contact) {
        // The result is ignored here; at the limit, the input is still cleared and a toast shown.
        instanceContactItem(contact);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mContactEntry != null) {
            mContactEntry.onItemClick(parent, view, position, id);
        }
    }

    /**
     * 创建共享目录
     */
    private void createFolderShare() {
        if (mContactEntry != null) {
            // Unused slots stay null; Common.formatArray receives the whole five-slot array.
            String[] mailArray = new String[EMAIL_MAX_COUNT];
            int count = 0;
            // Text typed but not attached counts as the first invitee and is saved as a contact
            // whatever its format.
            String sEditTextValue = mContactEntry.getInputEditText().getText().toString();
            if (sEditTextValue != null && sEditTextValue.length() > 0) {
                boolean isContact = false;
                isContact = isContact | Common.isPhoneNumber(sEditTextValue);
                isContact = isContact | Common.isEmail(sEditTextValue);
                mailArray[count++] = sEditTextValue;
                ContactsEntry sContactsEntry = new ContactsEntry();
                sContactsEntry.value = sEditTextValue;
                saveContact(sContactsEntry);
            }
            // Attached items fill the remaining slots. If typed text took one slot and five items
            // are attached, the fifth finds count at 5, shows the max-count toast and aborts
            // without sending.
            for (ContactItem<ContactsEntry> sContactsEnry : mContactEntry.getContactItems()) {
                Object obj = sContactsEnry.getData();
                if (obj == null || !(obj instanceof ContactsEntry)) {
                    continue;
                }

                String sValue = ((ContactsEntry) obj).value;

                if (count < EMAIL_MAX_COUNT) {
                    saveContact((ContactsEntry) obj);

                    boolean isContact = false;
                    isContact = isContact | Common.isPhoneNumber(sValue);
                    isContact = isContact | Common.isEmail(sValue);
                    mailArray[count++] = sValue;
                } else {
                    showToast(R.string.sharedfolder_invite_max_count);
                    return;
                }
            }
            // Neither typed text nor any attached item was found.
            if (count == 0) {

                showToast(R.string.message_share_by_folder);
                return;
            }
            createSharedFolder(mailArray);
        }

    }

    private void createSharedFolder(String[] mailArray) {
        Bundle datas = getIntent().getExtras();
        ArrayList<String> mailList = Common.formatArray(mailArray);
        String uid = mUserInfoPre.getUserInfo().getUid();
        String sid = mUserInfoPre.getUserInfo().getSid();
        String role = getSelectedRight();
        String nsid = datas.getString("shareId");
        String path = datas.getString("path");
        // The user's uid and sid are sent only when creating; inviting needs only the existing
        // share id.
        if (nsid == null || nsid.length() == 0 || nsid.equals("0")) {
            NornevikController.getInstance().createShareGroup(uid, sid, path, "", mailList,
                    role);
        } else {
            NornevikController.getInstance().inviteToShareGroup(nsid, "", Common.formatArray(mailArray),
                    role);
        }
        // Shown after the request is issued and dismissed by whichever listener callback reports
        // completion or failure.
        showProgressDialog(R.string.message_sending_share_folder_list);
    }

    /**
     * 获取权限设置 "3" 只读 "2" 编辑
     */
    private String getSelectedRight() {
        RadioGroup sRadioGroup = (RadioGroup) UiUtilities.getView(this, R.id.rg_rights_select);
        int selectedRadioId = sRadioGroup.getCheckedRadioButtonId();
        // The default "3" also covers no checked button or any other id.
        String role = "3";// 只读
        switch (selectedRadioId) {
            case R.id.rb_normal:
                role = "3";
                break;
            case R.id.rb_editor:
                role = "2";
                break;
        }
        return role;
    }

    private void saveContact(ContactsEntry contact) {
        // Saved straight away, before the request is sent, so contacts persist even if sharing
        // fails.
        mUserInfoPre.getUserInfo().addContact(contact);
        mUserInfoPre.save();
    }

    /**
     * Returns false only for a null entry or value, or when the limit is reached. An attached
     * value, a duplicate or a null item list all return true, which lets callers tell "stop
     * adding" apart from "skip this one".
     */
    public boolean instanceContactItem(ContactsEntry value) {
        if (mContactEntry == null || value == null) {
            return false;
        }
        ArrayList<ContactItem<ContactsEntry>> slist = mContactEntry.getContactItems();
        if (slist == null) {
            return true;
        }
        // The limit is checked before duplicates, so at five items even a repeated value gets the
        // max-count toast and clears the input.
        if (slist.size() >= EMAIL_MAX_COUNT) {
            showToast(R.string.sharedfolder_invite_max_count);
            mContactEntry.getInputEditText().setText("");
            return false;
        }
        for (ContactItem<ContactsEntry> sContactsEnry : slist) {
            Object obj = sContactsEnry.getData();
            if (obj == null || !(obj instanceof ContactsEntry)) {
                continue;
            }
            String sValue = ((ContactsEntry) obj).value;
            // Duplicates are found by exact string equality of value. On a duplicate the input
            // text is left as typed.
            if (sValue != null && sValue.equals(value.value)) {
                showToast(R.string.message_mail_repeat);
                return true;
            }
        }
        // The input is cleared before the new item is attached, so the same text is not added
        // again at send time.
        mContactEntry.getInputEditText().setText("");
        ContactItem<ContactsEntry> item = new ContactItem<ContactsEntry>(this, value.value);
        item.setData(value);
        item.setBackgroundResource(R.drawable.kb_widget_contact_item);
        mContactEntry.attachContactItem(item);
        return true;
    }

    /**
     * Progress 0 with no error is ignored; any other progress is treated as completion and closes
     * the screen.
     */
    class CreateFolderShareListener extends NornevikListener {

        @Override
        public void createShareGroupCallback(MessagingException result, int progress) {
            if (result == null) {
                if (progress != 0) {
                    dismissProgressDialog();
                    showToast(R.string.accept_shared_success);
                    finish();
                }
            } else {
                dismissProgressDialog();
                // Creation failures always get the generic failure toast.
                showToast(R.string.message_operation_fail);
            }
        }

        @Override
        public void inviteToShareGroupCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress != 0) {
                    dismissProgressDialog();
                    showToast(R.string.accept_shared_success);
                    finish();
                }
            } else {
                dismissProgressDialog();
                // Invitation failures first try the specific handling in procError; the generic
                // toast appears only when that returns false.
                if (!procError(result)) {
                    showToast(R.string.message_operation_fail);
                }
            }
        }

    }

    /**
     * Exception type 9 passes the state number on to procErrorCode, and type 10 shows the
     * net_error toast. Any other type returns false.
     */
    private boolean procError(MessagingException result) {
        int nError = result.getExceptionType();
        boolean procErrorCode = false;
        switch (nError) {

            case 9:
                procErrorCode = procErrorCode(result.getStateNo());
                break;
            case 10:
                procErrorCode = true;
                showToast(R.string.net_error);
                break;
        }
        return procErrorCode;
    }

    /**
     * Only state 14603 is handled, by an alert dialog showing message_no_edit_right; other values
     * return false.
     */
    private boolean procErrorCode(int errorNo) {
        boolean handled = false;
        switch (errorNo) {
            case 14603:
                ConfirmDialog.newInstanceByAlert(R.string.message_no_edit_right, R.string.title_nornevik_prompt).show(getSupportFragmentManager(),
                        null);
                handled = true;
                break;
        }
        return handled;
    }

}

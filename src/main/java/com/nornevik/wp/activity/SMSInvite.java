/*
 * Invites phone contacts by SMS. The entered name must pass Common.isChineseName; then
 * GetContactsList reads contacts with valid phone numbers on a background thread into the parallel
 * nameList and numberList. When that read ends, onPostExecute posts a message to mHandler, which
 * shows either a multi-choice selector or an error dialog. Ticks in the selector keep
 * selectedNameList in step with the rows, where row 0 is "select all" and row i+1 is contact i.
 * Send starts an UploadContactsPackage thread, which turns the selected indexes into a
 * name-to-number map and passes it, with the entered name and the stored user's uid, to
 * sendInviteSMS.
 */
package com.nornevik.wp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.wp.util.Common;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSInvite extends ActivityFragmentLoginBase implements DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener, View.OnClickListener {
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog the first time its id is shown,
     * and the activity reuses that instance on later shows, calling onPrepareDialog before each
     * one.
     */
    private static final int DIALOG_INVITIED_OVER = 1;

    private static final int DIALOG_PREPARED_SELECTOR = 2;

    private static final int DIALOG_INVITIED_SELECTOR = 3;

    private static final int DIALOG_NO_DATA = 4;

    private static final int DIALOG_NO_SELECTED = 5;

    private static final int DIALOG_NO_CORRECT_DATA = 6;

    private static final String TAG = "InviteOthers";

    /**
     * The what codes that GetContactsList.onPostExecute sends to mHandler; each is mapped to one
     * of the dialog ids above.
     */
    private static final int MSG_SHOW_INVITIED_SELECTOR = 0;

    private static final int MSG_SHOW_NO_CORRECT_DATA = 1;

    private static final int MSG_SHOW_NO_DATA = 2;

    /**
     * Kept so onClick(DialogInterface, int) can tell by identity which dialog a button press came
     * from.
     */
    private AlertDialog dialog_invitied_over;

    private AlertDialog dialog_invitied_selector;

    private Button btnOk;

    private Button btnCancel;

    /**
     * Created in onCreateDialog for DIALOG_PREPARED_SELECTOR; onPostExecute dismisses it if it is
     * still showing.
     */
    private ProgressDialog mProgressDialog;

    private EditText etUserName;

    /**
     * Captured when OK is pressed and handed to the upload thread, which passes it as the first
     * argument of sendInviteSMS.
     */
    private String userInputName = "";

    /**
     * nameList and numberList are parallel: index i in each describes the same phone entry. A
     * contact with two valid numbers gives two entries.
     */
    private ArrayList<String> nameList = new ArrayList<String>();

    private ArrayList<String> numberList = new ArrayList<String>();

    /**
     * Holds indexes into nameList and numberList, not selector rows. Rows are one higher because
     * of the select-all row.
     */
    private ArrayList<Integer> selectedNameList = new ArrayList<Integer>();

    /**
     * The contacts read in progress; it is replaced if OK is pressed again while it runs.
     */
    private GetContactsList mGetContactsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_sms_invite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnOk = (Button) findViewById(R.id.btn_invited_ok);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btn_invited_cancel);
        btnCancel.setOnClickListener(this);
        etUserName = (EditText) findViewById(R.id.invite_user_name);
        // Keeps OK enabled only while the name field holds text. The button's state before the
        // first edit comes from the layout, since onCreate does not set it.
        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    btnOk.setEnabled(true);
                } else {
                    btnOk.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUploadContactsPackage != null && mUploadContactsPackage.isAlive()) {
            mUploadContactsPackage.interrupt();
            mUploadContactsPackage = null;
        }
        // cancel(true) also keeps onPostExecute from running, so a destroyed activity is not asked
        // to show dialogs.
        if (mGetContactsList != null && mGetContactsList.getStatus() == AsyncTask.Status.RUNNING) {
            mGetContactsList.cancel(true);
            mGetContactsList = null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_INVITIED_SELECTOR:
                for (int i = 0; i < nameList.size(); i++) {
                    dialog_invitied_selector.getListView().setItemChecked(i, false);
                }
                dialog_invitied_selector.getListView().setItemChecked(nameList.size(), false);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case DIALOG_INVITIED_OVER:
                ret = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.invited_over_message)
                        .setPositiveButton(R.string.btn_ok, this).create();
                dialog_invitied_over = (AlertDialog) ret;
                break;
            case DIALOG_PREPARED_SELECTOR:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.invited_contacts_reading));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(true);
                ret = mProgressDialog;
                break;
            case DIALOG_INVITIED_SELECTOR:
                // first entry is the "select all" item, contacts follow
                String[] nameArray = new String[nameList.size() + 1];
                nameArray[0] = getString(R.string.invited_contacts_selected_all);
                for (int i = 0; i < nameList.size(); i++) {
                    nameArray[i + 1] = nameList.get(i);
                }
                // Rows come from nameArray, e.g. [select all, "A (number)", "B (number)"] for two
                // contacts; a null checked array means nothing is ticked when the dialog is built.
                ret = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMultiChoiceItems(nameArray, null, this)
                        .setPositiveButton(R.string.invited_btn_send, this).create();
                dialog_invitied_selector = (AlertDialog) ret;
                break;
            case DIALOG_NO_DATA:
                ret = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.invited_contacts_empty)
                        .setPositiveButton(R.string.btn_ok, this).create();
                break;
            case DIALOG_NO_SELECTED:
                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.invited_contacts_select_title)
                        .setMessage(R.string.invited_contacts_no_selected)
                        .setPositiveButton(R.string.btn_ok, this).create();
                break;
            case DIALOG_NO_CORRECT_DATA:
                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.invited_contacts_select_title)
                        .setMessage(R.string.invited_contacts_no_correct_data)
                        .setPositiveButton(R.string.btn_ok, this).create();
                break;
        }
        return ret;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dialog_invitied_over) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish();
            }
        } else if (dialog == dialog_invitied_selector) {
            // Without a network nothing is sent and no further dialog opens.
            if (!Common.checkNetWorkStateWithToast(this)) {
                return;
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                finish();
            } else {
                // An empty selection shows DIALOG_NO_SELECTED instead of sending.
                if (selectedNameList.size() > 0) {
                    // At most one upload thread runs at a time; a later send starts one once the
                    // earlier has ended.
                    if (mUploadContactsPackage == null || !mUploadContactsPackage.isAlive()) {
                        mUploadContactsPackage = new UploadContactsPackage();
                        // init must come before start so that run() sees the user name.
                        mUploadContactsPackage.init(userInputName);
                        mUploadContactsPackage.start();
                    }
                    // Shown whether or not a new thread was started; its OK finishes the activity.
                    showDialog(DIALOG_INVITIED_OVER);
                } else
                    showDialog(DIALOG_NO_SELECTED);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnOk) {
            // The lists are cleared so that a new read does not append to the results of the
            // previous one.
            nameList.clear();
            numberList.clear();
            selectedNameList.clear();
            userInputName = etUserName.getText().toString();
            if (userInputName != null && userInputName.length() > 0) {
                // A name that fails isChineseName gets only a toast, and no contacts are read.
                if (Common.isChineseName(userInputName)) {
                    // The progress dialog is shown before the task starts; onPostExecute dismisses
                    // it.
                    showDialog(DIALOG_PREPARED_SELECTOR);
                    // A read still running from an earlier press is cancelled, so only one task
                    // appends to the shared lists.
                    if (mGetContactsList != null
                            && mGetContactsList.getStatus() == AsyncTask.Status.RUNNING) {
                        mGetContactsList.cancel(true);
                        mGetContactsList = null;
                    }
                    mGetContactsList = new GetContactsList();
                    mGetContactsList.execute();
                } else {
                    Toast.makeText(this, R.string.invited_user_name_invalid, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else if (v == btnCancel) {
            finish();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage, and with it
     * showDialog, runs there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isAlive()) {
                switch (msg.what) {
                    case MSG_SHOW_INVITIED_SELECTOR:
                        showDialog(DIALOG_INVITIED_SELECTOR);
                        break;
                    case MSG_SHOW_NO_CORRECT_DATA:
                        showDialog(DIALOG_NO_CORRECT_DATA);
                        break;
                    case MSG_SHOW_NO_DATA:
                        showDialog(DIALOG_NO_DATA);
                        break;
                }
            }
        };
    };

    private UploadContactsPackage mUploadContactsPackage;

    /**
     * A one-shot worker that sends the invitation from the current selection.
     */
    public class UploadContactsPackage extends Thread {
        private String userName;

        public void init(String userName) {
            this.userName = userName;
        }

        @Override
        public void run() {
            // Reads selectedNameList and the parallel lists as they stand when the thread runs.
            HashMap<String, String> contactsData = createContactPakage(selectedNameList);
            Log.trace(TAG, "contactsData=" + contactsData);
            // An empty map sends nothing.
            if (contactsData == null || contactsData.size() == 0) {
            } else {
                AppInitializer mApp = AppInitializer.getInstance();
                UserInfo sUserInfo = mApp.getUserInfoPreference().getUserInfo();
                // Without stored user info or a login name the thread returns without sending.
                if (sUserInfo == null) {
                    return;
                }
                if (sUserInfo.getloginName() == null) {
                    return;
                }
                // A failed send is only logged. The finished dialog has already been shown either
                // way.
                try {
                    NornevikClientHttpApi.getInstance().sendInviteSMS(userName, sUserInfo.getUid(),
                            contactsData);
                } catch (Exception e) {
                    Log.error(TAG, "InviteOther sendInviteEmail", e);
                }
                Log.error("InviteOthers end");
            }
        }
    }

    /**
     * Maps each selected index to (name, number). Names are the keys, so two selected entries with
     * the same stripped name keep only the number put last, as with one contact with two numbers.
     * An empty selection yields an empty map, never null.
     */
    public HashMap<String, String> createContactPakage(ArrayList<Integer> selectedNameList) {
        int count = selectedNameList.size();
        HashMap<String, String> sContactInfos = new HashMap<String, String>();
        int id;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                id = selectedNameList.get(i);
                String sName = nameList.get(id);
                // Drops the " (number)" suffix added in GetContactsList. That suffix is 14
                // characters when the number has 11 characters, e.g. "Name (13800138000)" becomes
                // "Name". A contact without a name is listed by its number alone, which stays.
                if (!sName.equals(numberList.get(id))) {
                    sName = sName.substring(0, sName.length() - 14);
                }
                sContactInfos.put(sName, numberList.get(id));
            }
            return sContactInfos;
        } else {
            return sContactInfos;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which == 0) {
            // Select-all ticks every contact row. The contains check adds only indexes not yet
            // present, so no index appears twice.
            if (isChecked) {
                for (int i = 0; i < nameList.size(); i++) {
                    if (!selectedNameList.contains(i)) {
                        selectedNameList.add(i);
                        dialog_invitied_selector.getListView().setItemChecked(i + 1, true);
                    }
                }
            } else {
                selectedNameList.clear();
                for (int i = 0; i < nameList.size(); i++) {
                    dialog_invitied_selector.getListView().setItemChecked(i + 1, false);
                }
            }
        } else if (which > 0) {
            // The new state comes from selectedNameList rather than from isChecked, and the row's
            // check mark is set to match.
            if (selectedNameList.contains(which - 1)) {
                dialog_invitied_selector.getListView().setItemChecked(which, false);
                // Integer.valueOf makes remove take the value out; remove(int) would drop the
                // element at that position instead.
                selectedNameList.remove(Integer.valueOf(which - 1));
            } else {
                dialog_invitied_selector.getListView().setItemChecked(which, true);
                selectedNameList.add(which - 1);
            }
            // getCount includes the select-all row. With 3 contacts the count is 4, so row 0 is
            // ticked once 3 indexes are selected and unticked when there are fewer.
            if (selectedNameList.size() < (dialog_invitied_selector.getListView().getCount() - 1)) {
                dialog_invitied_selector.getListView().setItemChecked(0, false);
            } else {
                dialog_invitied_selector.getListView().setItemChecked(0, true);
            }
        }
    }

    /**
     * Reads every contact's name and phone rows through ContactsContract and fills nameList and
     * numberList from the background thread.
     */
    private class GetContactsList extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            ContentResolver mContentResolver = getContentResolver();
            String name = "";
            Cursor cursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Each Data query is narrowed to one contact and one mimetype. Column data1 holds
                // the name in the name row and the number in a phone row.
                String nameSelection = " AND mimetype = 'vnd.android.cursor.item/name'";
                String numberSelection = " AND mimetype = 'vnd.android.cursor.item/phone_v2'";
                // A cancelled read stops, so it appends nothing beside the read that replaced it.
                while (!isCancelled() && cursor.moveToNext()) {
                    // A contact without a name row takes no name from the one before it.
                    name = "";
                    // The contact's _id selects its Data rows through contact_id.
                    String contactId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                    String contactIdSelection = "contact_id = " + contactId;
                    String selection = contactIdSelection + nameSelection;
                    Cursor nameCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                            selection, null, null);
                    // Only the first name row is used.
                    if (nameCur.getCount() > 0) {
                        nameCur.moveToFirst();
                        name = nameCur.getString(nameCur.getColumnIndex("data1"));
                        if (name != null) {
                            // ';' is escaped in the uploaded contact data
                            name = name.replaceAll("\\;", "%59");
                        }
                    }
                    nameCur.close();
                    selection = contactIdSelection + numberSelection;
                    Cursor phoneCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                            selection, null, null);
                    if (phoneCur.getCount() > 0) {
                        // Every phone row is checked with Common.isPhoneNumber. Only numbers that
                        // pass are added, to both lists at once, so their indexes stay aligned.
                        while (!isCancelled() && phoneCur.moveToNext()) {
                            String number = phoneCur.getString(phoneCur.getColumnIndex("data1"));
                            if (Common.isPhoneNumber(number)) {
                                if (name != null && name.length() != 0) {
                                    // The label "Name (number)" is the form that
                                    // createContactPakage later strips back to "Name".
                                    nameList.add(name + " (" + number + ")");
                                } else {
                                    nameList.add(number);
                                }
                                numberList.add(number);
                            }
                        }
                    }
                    phoneCur.close();
                }
                cursor.close();
                // Returns "ok" even when no number passed the check; onPostExecute tells that case
                // apart by the size of nameList.
                return "ok";
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // Returns "err" when the query gave no cursor or no contacts at all.
                return "err";
            }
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
            // For example, "ok" with 0 names shows DIALOG_NO_CORRECT_DATA, while "err" shows
            // DIALOG_NO_DATA.
            if (result.equals("ok")) {
                if (nameList.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_SHOW_INVITIED_SELECTOR);
                } else
                    mHandler.sendEmptyMessage(MSG_SHOW_NO_CORRECT_DATA);
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_NO_DATA);
            }
        }
    }
}

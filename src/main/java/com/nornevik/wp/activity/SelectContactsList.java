/*
 * Lets the user pick contacts from a searchable list and hands the picks back to the caller.
 * onCreate builds the views, reads the "type" extra and starts loadContactList, which loads
 * contacts off the main thread through ContactsUtil. When loading finishes, the adapter is filled
 * with the recent contacts from the saved user info and then the loaded list, and an unfiltered
 * filter pass runs. Each filter pass ends by posting to MyHandler, which switches between the list
 * and the empty-state text. Taps toggle entries in the adapter's selected list, and OK returns
 * that list under "data" with RESULT_OK.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.adapter.ContactsListAdapter;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.ContactsUtil;

import java.util.ArrayList;

public class SelectContactsList extends ActivityFragmentLoginBase
		implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	/**
	 * Contact kind from the "type" extra, 0 when absent; it is passed to both
	 * ContactsUtil.loadContacts and addLastUseContacts.
	 */
	private int op_type = 0;

	private loadContactList mloadContactList;
	private Button btn_ok, btn_cancel;
	private EditText text_search;
	private ImageView clearText;
	private ContactsListAdapter mAdapter;

	private ListView mListView;
	private MyHandler mHandler;
	private UserInfoPreference mUserInfoPref;
	private TextView text_nodata;

	/**
	 * Only builds the intent; the caller must start it for a result, because OK reports the picks
	 * through setResult.
	 */
	public static Intent actionSelectContact(Context context, int type) {
		Intent sIntent = new Intent(context, SelectContactsList.class);
		sIntent.putExtra("type", type);
		return sIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
		setContentView(R.layout.kb_select_contacts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		controlInit();
		// Read before the loader starts, so loadContacts sees the caller's value.
		op_type = getIntent().getIntExtra("type", 0);

		// Created on the main thread in onCreate, so messages posted from the filter listener are
		// handled on the UI thread.
		mHandler = new MyHandler();
		mloadContactList = new loadContactList();
		mloadContactList.execute();

	}

	private void controlInit() {
		btn_ok = (Button) UiUtilities.getView(this, R.id.contacts_btn_ok);
		btn_cancel = (Button) UiUtilities.getView(this, R.id.contacts_btn_cancel);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		text_search = (EditText) UiUtilities.getView(this, R.id.select_contact_search);
		text_search.addTextChangedListener(this);

		clearText = (ImageView) UiUtilities.getView(this, R.id.select_contact_img_delete);
		clearText.setOnClickListener(this);

		text_nodata = (TextView) UiUtilities.getView(this, R.id.text_contacts_no_data);

		mAdapter = new ContactsListAdapter(this, R.layout.kb_select_contacts_item, 1);
		mListView = (ListView) findViewById(R.id.list_contacts);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both ContactsUtil's own loading and the AsyncTask. After cancel(true),
		// onPostExecute is not called, so the adapter is not filled for a destroyed screen.
		if (mloadContactList != null) {
			mloadContactList.cancelLoadContacts();
		}
	}

	/**
	 * Keeps the ContactsUtil it creates so that cancelLoadContacts can stop it from outside.
	 */
	class loadContactList extends AsyncTask<String, String, ArrayList<ContactsEntry>> {
		ContactsUtil sContactsUtil;

		@Override
		protected ArrayList<ContactsEntry> doInBackground(String... params) {
			showProgressDialog(R.string.progress_load_contacts);
			sContactsUtil = new ContactsUtil();
			return sContactsUtil.loadContacts(op_type, SelectContactsList.this);
		}

		/**
		 * sContactsUtil stays null until doInBackground has run. The task is cancelled only while
		 * it is RUNNING, so a finished task is left alone.
		 */
		public void cancelLoadContacts() {
			if (this.sContactsUtil != null) {
				sContactsUtil.cancel();
			}

			if (getStatus() == AsyncTask.Status.RUNNING) {
				cancel(true);
			}

		}

		@Override
		protected void onPostExecute(ArrayList<ContactsEntry> result) {
			// Runs only when loading returned a list. Recent contacts go in before the rest, and
			// the null constraint applies no search text; the listener then drives the empty-state
			// check.
			if (result != null && mAdapter != null) {
			    //首先获取最近联系人
			    mAdapter.addLastUseContacts(mUserInfoPref.getUserInfo().getContacts(), op_type);
				//然后 获取其他联系人
				mAdapter.addAllItems(result);
				mAdapter.getFilter().filter(null, new MyFilterListener());
			}
		}
	}

	class MyFilterListener implements Filter.FilterListener {

		@Override
		public void onFilterComplete(int count) {
			// 最好这边再次判断一下列表是否为空
			dismissProgressDialog();
			// Posts to the handler rather than calling showNoDataText directly, so the check runs
			// on a later pass of the main loop.
			mHandler.sendEmptyMessage(MyHandler.HANDLER_IS_NO_DATA);
		}

	}

	class MyHandler extends Handler {
		public static final int DIALOG_LOAD_CONTACTS = 1;
		public static final int HANDLER_IS_NO_DATA = 2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_IS_NO_DATA:
				showNoDataText();
				break;

			default:
				break;
			}
			
		}

	}

	/**
	 * For example, 0 entries hides the list, shows the no-data text and disables OK. 5 entries
	 * with 2 selected shows the list and enables OK.
	 */
	private void showNoDataText() {
		int contactsCount = mAdapter.getCount();

		if (contactsCount == 0) {
			mListView.setVisibility(View.GONE);
			text_nodata.setVisibility(View.VISIBLE);
			btn_ok.setEnabled(false);
		} else {
			mListView.setVisibility(View.VISIBLE);
			text_nodata.setVisibility(View.GONE);
		    if (mAdapter.getSelectedItems().size() == 0) {
		        btn_ok.setEnabled(false);
		    } else {
		        btn_ok.setEnabled(true);
		    }
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_contact_img_delete:
			// Setting empty text fires afterTextChanged, which clears the picks and filters again
			// with no text.
			text_search.setText("");
			break;
			
		case R.id.contacts_btn_ok:
			setResult();
			break;

		case R.id.contacts_btn_cancel:
			finish();
			break;
		}
	}
	
	/**
	 * Puts the picks into the same intent that launched this screen, so the caller's own extras,
	 * such as "type", come back with them.
	 */
	private void setResult() {
		Bundle sBundle = new Bundle();
		sBundle.putParcelableArrayList("data", mAdapter.getSelectedItems());
		
		Intent sIntent = getIntent();
		sIntent.putExtras(sBundle);
		setResult(Activity.RESULT_OK, sIntent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ContactsEntry sEntry = mAdapter.getItem(position);
		if (sEntry != null) {
			// Toggles the tapped entry: a selected entry is removed, any other is added. This
			// relies on ContactsEntry equality for contains and remove.
			if (mAdapter.getSelectedItems().contains(sEntry)) {
				mAdapter.getSelectedItems().remove(sEntry);
			} else {
				mAdapter.getSelectedItems().add(sEntry);
			}

			// onclickok button
			int selectedSize = mAdapter.getSelectedItems().size();
			// The label shows the count, for example the btn_ok string followed by "(3)" for three
			// picks. With none picked it falls back to the plain string and OK is disabled.
			if (selectedSize == 0) {
				btn_ok.setText(R.string.btn_ok);
				btn_ok.setEnabled(false);
			} else {
				btn_ok.setText(getString(R.string.btn_ok) + "("
						+ mAdapter.getSelectedItems().size() + ")");
				btn_ok.setEnabled(true);
			}
			// Redraws the rows so that each row's selected state matches the list.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// Every edit to the search text drops all picks and resets OK, so picks made under one
		// search do not carry into the next.
		mAdapter.clearSelectedItems();
		btn_ok.setText(R.string.btn_ok);
		btn_ok.setEnabled(false);
		if (s != null && s.length() != 0) {
			clearText.setVisibility(View.VISIBLE);
		} else {
			clearText.setVisibility(View.INVISIBLE);
		}

		// Filters with the current text; the listener then checks the empty state again for the
		// new result.
		mAdapter.getFilter().filter(String.valueOf(s) ,new MyFilterListener());

	}

}

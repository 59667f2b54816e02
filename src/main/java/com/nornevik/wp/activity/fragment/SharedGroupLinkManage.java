/*
 * Shows the invite links of a shared group and lets the user copy them or switch them on and off.
 * Once the activity exists, the fragment reads the group info from its SharedGroupManage host and
 * shows one of two panels: the creator panel for role "1" (link types "1" and "2") or the normal
 * panel (type "3"). It then asks NornevikController to open each link whose text field is still
 * empty. Controller results arrive through SharedLinkOptListener, which is registered between
 * onStart and onStop and passes them to MyHandler; the handler fills or clears the text fields,
 * copy buttons and switches. The text fields also record which links are open: opening is
 * requested only when a field is empty, and cancelling only when it holds a link.
 */
package com.nornevik.wp.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import bnu.box.R;

import com.actionbarsherlock.app.ActionBar;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.wp.activity.SharedGroupManage;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.NornevikSwitch;

public class SharedGroupLinkManage extends FragmentBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Taken from the host activity in onActivityCreated; its mRole picks the panel, and its mPath
	 * and mNsid go with each controller request.
	 */
	private SharedGroupList.SharedGroupInfo mSharedGroupInfo;
	private SharedLinkOptListener mSharedLinkOptListener;
	/**
	 * switchCreator toggles link type "2" and switchNoCreator toggles type "1", matching the
	 * layout ids they are bound to.
	 */
	private NornevikSwitch switchCreator,switchNoCreator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.title_group_link_manage);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		View sView = inflater.inflate(R.layout.kb_sharedgroup_linkmanage, container,false);
		return sView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler must exist before onStart registers the listener, because every callback
		// writes through mHandler; created with no looper argument, it delivers messages to the
		// thread running this method.
		mHandler = new MyHandler();
		mSharedGroupInfo = ((SharedGroupManage)getActivity()).getSharedGroupInfo();
		initView();
		// These startup requests pass forceNew as false, and each is sent only if its field is
		// empty.
		if (mSharedGroupInfo.mRole.equals("1")) {
			openSharedLink("1", false);
			openSharedLink("2", false);
		}else{
			openSharedLink("3", false);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		mSharedLinkOptListener = new SharedLinkOptListener();
		// Paired with removeListener in onStop, so the listener is registered only while the
		// fragment is started.
		NornevikController.getInstance().addListener(mSharedLinkOptListener);
	}
	@Override
	public void onStop() {
		super.onStop();
		NornevikController.getInstance().removeListener(mSharedLinkOptListener);
	}
	private void initView(){
		UiUtilities.getView(getView(), R.id.btn_copy_editor_creator).setOnClickListener(this);
		UiUtilities.getView(getView(), R.id.btn_copy_normal_creator).setOnClickListener(this);
		UiUtilities.getView(getView(), R.id.btn_copy_normal_nocreator).setOnClickListener(this);
		switchCreator = (NornevikSwitch)UiUtilities.getView(getView(), R.id.switch_editor_creator);
		switchNoCreator = (NornevikSwitch)UiUtilities.getView(getView(), R.id.switch_normal_creator);
		switchCreator.setOnCheckedChangeListener(this);
		switchNoCreator.setOnCheckedChangeListener(this);
		
		if (mSharedGroupInfo.mRole.equals("1")) {
			UiUtilities.setVisibilitySafe(getView(), R.id.ll_manage_normal, View.GONE);
			UiUtilities.setVisibilitySafe(getView(), R.id.ll_manage_creator, View.VISIBLE);
		}else{
			UiUtilities.setVisibilitySafe(getView(), R.id.ll_manage_normal, View.VISIBLE);
			UiUtilities.setVisibilitySafe(getView(), R.id.ll_manage_creator, View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		String shareLink;
		// Each copy button copies the current text of its own field: nocreator for type "3",
		// normal creator for "1", editor creator for "2".
		switch (v.getId()) {
		case R.id.btn_copy_normal_nocreator:
			shareLink = getShareLink("3");
			copyLink(shareLink);
			break;
		case R.id.btn_copy_normal_creator:
			shareLink = getShareLink("1");
			copyLink(shareLink);
			break;
		case R.id.btn_copy_editor_creator:
			shareLink = getShareLink("2");
			copyLink(shareLink);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switch_normal_creator:
			if (isChecked) {
				openSharedLink("1", true);
			}else{
				cancelSharedLink("1");
			}
			break;
		case R.id.switch_editor_creator:
			if (isChecked) {
				openSharedLink("2", true);
			}else{
				cancelSharedLink("2");
			}
			break;

		default:
			break;
		}
	}
	
	private String getShareLink(String type){
		String sShareLink = null;
		// A null or empty type gives null; any type other than "1" or "2" reads the nocreator
		// field.
		if (type==null||type.length()==0) return null;
		if (type.equals("1")){
			EditText etLink = (EditText)UiUtilities.getView(getView(), R.id.et_link_normal_creator);
			sShareLink = etLink.getText().toString().trim();
		}else if (type.equals("2")) {
			EditText etLink = (EditText)UiUtilities.getView(getView(), R.id.et_link_editor_creator);
			sShareLink = etLink.getText().toString().trim();
		}else{
			EditText etLink = (EditText)UiUtilities.getView(getView(), R.id.et_link_normal_nocreator);
			sShareLink = etLink.getText().toString().trim();
		}
		return sShareLink;
	}
	private void copyLink(String link) {
		// Only null is skipped; an empty field yields an empty string, which is copied as is.
		if (link!=null)
		{
			ClipboardManager sClipboardManager = (android.text.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			sClipboardManager.setText(link);
			showToast(R.string.message_link_copy);
		}
	}
	private void openSharedLink(String sharedType, boolean forceNew){
		String inviteLink = getShareLink(sharedType);
		// Only an empty field triggers a request, so a link already shown is not reopened. The
		// progress dialog stays up until the listener sees progress 100 or an error.
		if (inviteLink ==null || inviteLink.length() <=0) {
			showProgressDialog(R.string.message_progress_operate);
			String path = mSharedGroupInfo.mPath;
			String shareId = mSharedGroupInfo.mNsid;
			NornevikController.getInstance().openSharedGroupUrl(path, shareId, sharedType, forceNew);
		}
	}
	private void cancelSharedLink(String sharedLinkType){
		String inviteLink = getShareLink(sharedLinkType);
		String sharedLink = null;
		if (inviteLink != null && inviteLink.length() != 0) {
			String shareId = mSharedGroupInfo.mNsid;
			// Only types "1" and "2" have a field read here; for any other type sharedLink stays
			// null and nothing is sent.
			if (sharedLinkType.equals("1")) {
				EditText etLink = (EditText)UiUtilities.getView(getView(), R.id.et_link_normal_creator);
				sharedLink = etLink.getText().toString().trim();
			}else if (sharedLinkType.equals("2")) {
				EditText etLink = (EditText)UiUtilities.getView(getView(), R.id.et_link_editor_creator);
				sharedLink = etLink.getText().toString().trim();
			}
			if (sharedLink != null) {
				showProgressDialog(R.string.message_progress_operate);
				// The link is sent as its text, and the callback's cancelUrl is matched back to a
				// field by that same text in MyHandler.cancelLinkStatus.
				NornevikController.getInstance().cancelAllowInvite(shareId, sharedLink);
			}
		}
	}
	class SharedLinkOptListener extends NornevikListener{
		@Override
		public void openSharedGroupUrlCallBack(MessagingException result,
				int pg, String sharedUrl, String sharedUrlType) {
			if (result == null) {
				// Progress reports other than 100 are ignored; only completion or an error closes
				// the dialog and updates the views.
				if (pg == 100) {
					dismissProgressDialog();
					mHandler.openLinkStatus(sharedUrl, sharedUrlType, true);
				}
			}else{
				dismissProgressDialog();
				// On error no link is passed, so the handler only turns the switch for this type
				// off.
				mHandler.openLinkStatus(null,sharedUrlType, false);
			}
		}
		@Override
		public void cancelAllowInviteCallBack(MessagingException result,
				int pg, String cancelUrl) {
			if (result == null) {
				if (pg == 100) {
					dismissProgressDialog();
					mHandler.cancelLinkStatus(cancelUrl,true);
				}
			}else{
				dismissProgressDialog();
				mHandler.cancelLinkStatus(cancelUrl,false);
			}
		}
	}
	private MyHandler mHandler;
	class MyHandler extends Handler{
		public static final int MSG_OPEN_LINK_TEXT = 1;
		public static final int MSG_CANCEL_LINK_TEXT = 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_LINK_TEXT:
				openLinkStatus(msg);
				break;
			case MSG_CANCEL_LINK_TEXT:
				cancelLinkStatus(msg);
				break;

			default:
				break;
			}
		}
		
		public void openLinkStatus(String link, String linkType,boolean success){
			// Drops any result of this kind still queued for the same link type, so only the
			// latest open result per type reaches the views.
			Object sKey = linkType == null ? null : linkType.intern();
			// removeMessages matches obj by reference, so the type is interned to make equal
			// strings the same object and let the filter catch earlier messages for it.
			this.removeMessages(MSG_OPEN_LINK_TEXT, sKey);
			Message sMessage = this.obtainMessage(MSG_OPEN_LINK_TEXT, sKey);
			sMessage.getData().putString("link", link);
			sMessage.getData().putString("type", linkType);
			sMessage.getData().putBoolean("success", success);
			this.sendMessage(sMessage);
		}
		public void cancelLinkStatus(String link, boolean success){
			// Drops any queued cancel result for the same link, so only the latest one per link
			// reaches the views.
			Object sKey = link == null ? null : link.intern();
			this.removeMessages(MSG_CANCEL_LINK_TEXT, sKey);
			Message sMessage = this.obtainMessage(MSG_CANCEL_LINK_TEXT, sKey);
			sMessage.getData().putString("link", link);
			sMessage.getData().putBoolean("success", success);
			this.sendMessage(sMessage);
		}
		void cancelLinkStatus(Message msg){
			String link = msg.getData().getString("link");
			boolean success = msg.getData().getBoolean("success");
			// The type is recovered by comparing the cancelled link with each field's current
			// text, in the order "3", "1", "2"; a failed cancel of type "3" changes nothing.
			if (link.equals(getShareLink("3"))) {
				if (success) {
					UiUtilities.setEnable(getView(), R.id.btn_copy_normal_nocreator, false);
					UiUtilities.setText(getView(), R.id.et_link_normal_nocreator, null);
				}
			}else if (link.equals(getShareLink("1"))) {
				if (success) {
					UiUtilities.setEnable(getView(), R.id.btn_copy_normal_creator, false);
					UiUtilities.setText(getView(), R.id.et_link_normal_creator, null);
					// The field is cleared before the switch goes off, so the onCheckedChanged
					// this triggers finds no link and sends no second cancel.
					switchNoCreator.setChecked(false);
				}else{
					// On failure the switch goes back on; its field still holds the link, so the
					// triggered openSharedLink sends nothing.
					switchNoCreator.setChecked(true);
				}
			}else if (link.equals(getShareLink("2"))) {
				if (success) {
					UiUtilities.setEnable(getView(), R.id.btn_copy_editor_creator, false);
					UiUtilities.setText(getView(), R.id.et_link_editor_creator, null);
					switchCreator.setChecked(false);
				}else{
					switchCreator.setChecked(true);
				}
			}
		}
		void openLinkStatus(Message msg){
			String link = msg.getData().getString("link");
			String type = msg.getData().getString("type");
			boolean success = msg.getData().getBoolean("success");
			// Each field is filled before its switch changes, so the triggered onCheckedChanged
			// sees the link and makes no new request.
			if (type.equals("1")) {
				if (success) {
					UiUtilities.setEnable(getView(), R.id.btn_copy_normal_creator, true);
					UiUtilities.setText(getView(), R.id.et_link_normal_creator, link);
					switchNoCreator.setChecked(true);
				}else{
					// A failed open turns the switch off; with the field empty, the triggered
					// cancelSharedLink sends nothing.
					switchNoCreator.setChecked(false);
				}
			}else if (type.equals("2")) {
				if (success) {
					UiUtilities.setEnable(getView(), R.id.btn_copy_editor_creator, true);
					UiUtilities.setText(getView(), R.id.et_link_editor_creator, link);
					switchCreator.setChecked(true);
				}else{
					switchCreator.setChecked(false);
				}
			}else if (type.equals("3")) {
				if (success) {
					UiUtilities.setEnable(getView(), R.id.btn_copy_normal_nocreator, true);
					UiUtilities.setText(getView(), R.id.et_link_normal_nocreator, link);
				}
			}
		}
	}
}

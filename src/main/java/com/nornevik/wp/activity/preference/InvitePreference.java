/*
 * Settings screen with four invite channels: Weibo account linking, email, SNS share and SMS.
 * Email and SNS both need a short URL. That URL is read from saved user settings on create; when
 * it is empty, a tap on email or SNS starts GetShortUrlThread, which fetches it from the HTTP API,
 * saves it and then launches the chosen share. The Weibo dialog lists three accounts, each checked
 * when an access token is saved; checking one opens the web login, and unchecking one opens an
 * account-info dialog whose positive button clears that account. Both dialogs are removed after
 * each click or cancel, so showDialog rebuilds them from current saved data.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.log.Log;
import com.nornevik.wp.activity.SMSInvite;
import com.nornevik.wp.share.SNSShare;
import com.nornevik.wp.share.WeiboWeb;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

/**
 * Acts as the multi-choice listener of the Weibo link dialog, and through PreferenceBase also as
 * the button and cancel listener of both dialogs.
 */
public class InvitePreference extends PreferenceBase implements
        DialogInterface.OnMultiChoiceClickListener {
    private static final String TAG = "InvitePreference";
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog maps each one to its builder.
     */
    private static final int DIALOG_WEIBO_LINK = 1;
    private static final int DIALOG_WEIBO_ACCOUNT_INFO = 2;
    /**
     * Values of GetShortUrlThread's type, choosing which share runs once the fetched URL is saved.
     */
    public static final int TYPE_EMAIL_SHARE = 1;
    public static final int TYPE_SNS_SHARE = 2;
    /**
     * Short URL appended to invites; it is not null after onCreate, and empty means it still has
     * to be fetched.
     */
    private String mShortUrl;
    /**
     * A new request interrupts and replaces the previous thread, and onDestroy interrupts it too.
     */
    private Thread mGetShortUrlThread;

    private Dialog dialog_weibo_link;
    private Dialog dialog_weibo_account_info;
    /**
     * Selects which account the account-info dialog shows and clears: 0 Sina, 1 QQ, 2 Renren,
     * matching the row order of the link dialog; any other value falls to Renren.
     */
    private int weiboAccountIndex;
    
    /**
     * Account names cached by createWeiboLinkDialog and read by createWeiboAccountInfoDialog, so
     * the info dialog shows the names the link dialog last loaded; each may be null.
     */
    private String strQQAccount;
    private String strSinaAccount;
    private String strRenAccount;
    
    public static Intent actionInvitePreference(Context context) {
        Intent sIntent = new Intent(context, InvitePreference.class);
        return sIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUserInfoPref is set by PreferenceBase.onCreate, so super must run first.
        mShortUrl = mUserInfoPref.getUserSettingInfo().getShortUrl();
        if (mShortUrl == null) mShortUrl = "";
        NornevikUIAction.insertUIaction(1050);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Interrupts a pending fetch so its run method sees the interrupt and launches no share
        // after the screen is gone.
        if (mGetShortUrlThread != null && mGetShortUrlThread.isAlive()) {
            mGetShortUrlThread.interrupt();
            mGetShortUrlThread = null;
        }
    }

    /**
     * Called from PreferenceBase.onCreate; wires the Weibo, email and SNS entries to
     * onPreferenceClick, while SMS just launches SMSInvite through the preference's own intent,
     * with no click handling here.
     */
    protected void createPreference() {
        addPreferencesFromResource(R.xml.kb_pref_invite);
        findPreference(getString(R.string.key_pref_invite_weibo))
                .setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_pref_invite_email)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_pref_invite_sns)).setOnPreferenceClickListener(this);
        
        
        Preference smsPref = findPreference(getString(R.string.key_pref_invite_sms));
        smsPref.setIntent(new Intent(this, SMSInvite.class));
        
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals(getString(R.string.key_pref_invite_weibo))) {
            showDialog(DIALOG_WEIBO_LINK);
        } else if (key.equals(getString(R.string.key_pref_invite_email))) {
            // An empty URL means fetch first and let the thread start the email; e.g. a user with
            // no URL taps email, the thread fetches and saves it, then calls actionEmailInvite.
            if (mShortUrl == null || mShortUrl.equals("")) {
                getShortUrl(TYPE_EMAIL_SHARE);
            } else {
                actionEmailInvite();
            }
        } else if (key.equals(getString(R.string.key_pref_invite_sns))) {
            if (mShortUrl == null || mShortUrl.equals("")) {
                getShortUrl(TYPE_SNS_SHARE);
            } else {
                actionSnsInvite();
            }
        }

        // The base implementation returns false, so the click is not reported as consumed.
        return super.onPreferenceClick(preference);
    }

    /**
     * Called by showDialog when the id has no cached dialog; since every click and cancel removes
     * both dialogs, each show builds a fresh one. Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_WEIBO_LINK:
                dialog = createWeiboLinkDialog();
                break;
            case DIALOG_WEIBO_ACCOUNT_INFO:
                dialog = createWeiboAccountInfoDialog();
                break;
        }
        return dialog;
    }

    /**
     * Each row shows the service name and, when one is saved, the account on a second line. A row
     * is checked only when that service's access token is non-null; e.g. with only a Sina token
     * the rows read checked, unchecked, unchecked.
     */
    private Dialog createWeiboLinkDialog() {      
        strQQAccount = mUserInfoPref.getWeiboShareInfo().getQqAccount();
        strSinaAccount = mUserInfoPref.getWeiboShareInfo().getSinaAccount();
        strRenAccount = mUserInfoPref.getWeiboShareInfo().getRenAccount();
        
        String qqToken = mUserInfoPref.getWeiboShareInfo().getQqAccessToken();
        String sinaToken = mUserInfoPref.getWeiboShareInfo().getSinaAccessToken();
        String renToken = mUserInfoPref.getWeiboShareInfo().getRenAccessToken();
        
        String[] items = new String[3];
        items[0] = getString(R.string.share_sina) + "：" + (strSinaAccount == null ? "" : "\n" + strSinaAccount);
        items[1] = getString(R.string.share_qq) + "：" + (strQQAccount == null ? "" : "\n" + strQQAccount);
        items[2] = getString(R.string.share_ren) + "：" + (strRenAccount == null ? "" : "\n" + strRenAccount);
        
        boolean[] checkedItems = new boolean[3];
        checkedItems[0] = sinaToken != null;
        checkedItems[1] = qqToken != null;
        checkedItems[2] = renToken != null;
        
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(this);
        sBuilder.setTitle(R.string.share_account_link_info);
        sBuilder.setMultiChoiceItems(items, checkedItems, this);
        // Cancel goes to onCancel, which removes both dialogs.
        sBuilder.setOnCancelListener(this);
        dialog_weibo_link = sBuilder.create();
        return dialog_weibo_link;
    }

    /**
     * Title and account name follow weiboAccountIndex, which the multi-choice handler sets just
     * before showDialog; the name comes from the fields filled when the link dialog was last
     * built.
     */
    private Dialog createWeiboAccountInfoDialog() {
        
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(this);
        if(weiboAccountIndex==0){
            sBuilder.setTitle(R.string.share_sina);
            sBuilder.setMessage(getString(R.string.share_username)+strSinaAccount);
        } else if (weiboAccountIndex==1) {
            sBuilder.setTitle(R.string.share_qq);
            sBuilder.setMessage(getString(R.string.share_username)+strQQAccount);
        } else {
            sBuilder.setTitle(R.string.share_ren);
            sBuilder.setMessage(getString(R.string.share_username)+strRenAccount);
        }
        // Positive unlinks the account in onClick; negative only closes.
        sBuilder.setPositiveButton(R.string.share_unlink_weibo_account, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        sBuilder.setOnCancelListener(this);
        dialog_weibo_account_info = sBuilder.create();
        return dialog_weibo_account_info;
    }

    /**
     * Removes both dialogs before acting so they are rebuilt next time; the identity check still
     * works because dialog_weibo_account_info keeps the reference. Only the positive button of the
     * account-info dialog changes data: it clears the selected service's saved info and then saves
     * the preferences.
     */
    public void onClick(DialogInterface dialog, int which) {
        removeAllDialog();
        if (dialog == dialog_weibo_account_info) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if(weiboAccountIndex==0){
                    mUserInfoPref.getWeiboShareInfo().clearSinaInfo();
                } else if (weiboAccountIndex==1) {
                    mUserInfoPref.getWeiboShareInfo().clearQQInfo();
                } else {
                    mUserInfoPref.getWeiboShareInfo().clearRenrenInfo();
                }
                mUserInfoPref.save();
            }
        }
    }

    /**
     * Rows are 0 Sina, 1 QQ, 2 Renren, and isChecked is the row's new state. A newly checked row
     * opens WeiboWeb with that service's code to link it. An unchecked row records the index and
     * shows the account-info dialog to confirm unlinking. The toggle itself is not stored, and the
     * link dialog is dismissed and removed in every case, so the next show re-reads the tokens.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (which) {
            case 0:
                if (isChecked) {
                    WeiboWeb.actionWeiboWeb(this, 2);
                } else {
                    weiboAccountIndex = 0;
                    showDialog(DIALOG_WEIBO_ACCOUNT_INFO);
                }
                break;
            case 1:
                if (isChecked) {
                    WeiboWeb.actionWeiboWeb(this, 1);
                } else {
                    weiboAccountIndex = 1;
                    showDialog(DIALOG_WEIBO_ACCOUNT_INFO);
                }
                break;
            case 2:
                if (isChecked) {
                    WeiboWeb.actionWeiboWeb(this, 3);
                } else {
                    weiboAccountIndex = 2;
                    showDialog(DIALOG_WEIBO_ACCOUNT_INFO);
                }
                break;
        }
        dialog_weibo_link.dismiss();
        removeDialog(DIALOG_WEIBO_LINK);
    }

    /**
     * Cancelling either dialog drops both, so they rebuild from saved data.
     */
    public void onCancel(DialogInterface dialog) {
        removeAllDialog();
    }

    private void removeAllDialog() {
        removeDialog(DIALOG_WEIBO_LINK);
        removeDialog(DIALOG_WEIBO_ACCOUNT_INFO);
    }

    private void actionEmailInvite() {

        // Subject and body come from string resources, with the short URL appended to the body;
        // the chooser lets the user pick an app that handles ACTION_SEND for this type.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_share_email_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_share_email_content) + mShortUrl);
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    private void actionSnsInvite() {
        // SNSShare receives the short URL under the extra key url.
        Intent snsIntent = new Intent(this, SNSShare.class);
        snsIntent.putExtra("url", mShortUrl);
        startActivity(snsIntent);
    }

    /**
     * Starts a fetch only when no short URL is saved at all and the user has a login name;
     * otherwise the tap does nothing. The type is handed to the thread so it can pick the share
     * afterwards.
     */
    private void getShortUrl(int type) {
        if (mUserInfoPref.getUserSettingInfo().getShortUrl() == null
                && mUserInfoPref.getUserInfo().getloginName() != null) {

            // Interrupts an older fetch, so at most the newest one launches a share.
            if (mGetShortUrlThread != null && mGetShortUrlThread.isAlive()) {
                mGetShortUrlThread.interrupt();
                mGetShortUrlThread = null;
            }
            mGetShortUrlThread = new GetShortUrlThread(type);
            mGetShortUrlThread.start();

        }
    }

    /**
     * Runs off the main thread; showProgressDialog and dismissProgressDialog post to
     * PreferenceBase's handler, so the dialog work itself happens on the handler's thread.
     */
    class GetShortUrlThread extends Thread {

        private int mType;

        public GetShortUrlThread(int type) {
            mType = type;
        }

        public void run() {

            // Re-checks the login name at run time; without one, nothing is fetched and no
            // progress is shown.
            if (mUserInfoPref.getUserInfo().getloginName() != null) {
                String shortUrl = null;
                // Any exception from the request is logged and leaves shortUrl null, so no share
                // starts; the progress dismissal below runs in both cases.
                try {
                    showProgressDialog(R.string.share_progress_content);
                    NornevikClientHttpApi sClientHttpApi = new NornevikClientHttpApi();
                    shortUrl = sClientHttpApi.getShortUrl(mUserInfoPref.getUserInfo().getUid());
                } catch (Exception e) {
                    Log.error(TAG, "GetShortUrlThread", e);
                }
                dismissProgressDialog();
                // A fetch interrupted by onDestroy or by a newer tap keeps and launches nothing.
                if (isInterrupted()) {
                    return;
                }
                // A null or empty result is dropped. A real one becomes the in-memory URL and is
                // saved, so later taps skip the fetch, and then the share chosen by mType starts.
                if (shortUrl != null && shortUrl.length() > 0) {
                    mShortUrl = shortUrl;
                    mUserInfoPref.getUserSettingInfo().setShortUrl(mShortUrl);
                    mUserInfoPref.save();
                    switch (mType) {
                        case TYPE_EMAIL_SHARE:
                            actionEmailInvite();
                            break;
                        case TYPE_SNS_SHARE:
                            actionSnsInvite();
                            break;
                    }
                }
            }
        }
    }

}

/*
 * Settings screen with "about" entries: an info dialog, a forum entry that signs the user in when
 * it can, and entries that open a web page, a help page and a feedback email. createPreference
 * gives the link-type entries fixed intents, so tapping them launches those intents with no
 * handling here. Only the info and forum entries go through onPreferenceClick. The forum path is
 * asynchronous: enterBBS asks the controller for an auth code, PrefListener receives it,
 * PrefHandler gets it as a Message, and handleMessage builds the forum URL and opens it. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class AboutPreference extends PreferenceBase {
    
    /**
     * Dialog id used together by showDialog, onCreateDialog and removeDialog.
     */
    private final static int DIALOG_ABOUT = 1;
    private PrefListener mListener;
    private PrefHandler mHandler;
    
    /**
     * Builds an explicit intent that callers use to start this screen.
     */
    public static Intent actionAboutPreference(Context context) {
        Intent sIntent = new Intent(context, AboutPreference.class);
        return sIntent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListener = new PrefListener();
        mHandler = new PrefHandler();
        // Registering here lets auth code callbacks reach this screen; onDestroy removes the same
        // instance.
        NornevikController.getInstance().addListener(mListener);
        NornevikUIAction.insertUIaction(1051);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NornevikController.getInstance().removeListener(mListener);
    }

    @Override
    protected void createPreference() {
        addPreferencesFromResource(R.xml.kb_pref_about);

        // Only these two entries get a click listener; the others below work through their
        // intents.
        findPreference(getString(R.string.key_pref_about_info)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_pref_about_bbs)).setOnPreferenceClickListener(this);
        
        
        Preference sPreference = findPreference(getString(R.string.key_pref_about_officialweibo));
        Intent sintent = new Intent(Intent.ACTION_VIEW);
        sintent.setData(Uri.parse("http://microblog.example/cloudsite"));// 意图跳转
        sPreference.setIntent(sintent);
        
        Preference mHelpDocPref = findPreference(getString(R.string.key_pref_about_helpdoc));
        Intent mHelpintent = new Intent(Intent.ACTION_VIEW);
        mHelpintent.setData(Uri.parse("http://help.cloudsite.example/ihelp/comm-android.html"));
        mHelpDocPref.setIntent(mHelpintent);
        
        Preference mFeedBackPref = findPreference(getString(R.string.key_pref_about_feedback));
        // A send intent with recipient and subject extras, wrapped in a chooser so the user picks
        // the mail app.
        Intent mFeedintent = new Intent(Intent.ACTION_SEND);  
        mFeedintent.setType("plain/text");  
        String []mailTo = {"help@cloudsite.example"};
        mFeedintent.putExtra(android.content.Intent.EXTRA_EMAIL, mailTo);  
        mFeedintent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.setting_feedback_email_title));
        Intent mIt = Intent.createChooser(mFeedintent,"Send mail...");
        mFeedBackPref.setIntent(mIt);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_about_info))) {
            showDialog(DIALOG_ABOUT);
        } else if (key.equals(getString(R.string.key_pref_about_bbs))) {
            enterBBS();
        }
        // After handling the two known keys, the result comes from the base class.
        return super.onPreferenceClick(preference);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            // The layout is inflated with no parent and then wrapped in a LinearLayout with
            // match-parent size before it becomes the dialog's view.
            View aboutView = getLayoutInflater().inflate(R.layout.kb_dialog_about, null);
            
            LinearLayout slayout=new LinearLayout(AboutPreference.this);
            slayout.addView(aboutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            String versionName = Common.getSoftwareVersionName(AboutPreference.this);
            // The version label string goes in front of the version name read by Common.
            versionName = getString(R.string.about_nornevik_version) + versionName;
            ((TextView) aboutView.findViewById(R.id.tv_about_version)).setText(versionName);
            dialog = new NornevikAlertDialogBuilder(AboutPreference.this)
                    .setTitle(R.string.setting_about_info).setView(slayout)
                    .setPositiveButton(R.string.btn_ok, this).setOnCancelListener(this).create();
            break;
        default:
            break;
        }
        return dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // removeDialog drops the cached dialog, so the next showDialog builds it again through
        // onCreateDialog and reads the version again.
        removeDialog(DIALOG_ABOUT);
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        removeDialog(DIALOG_ABOUT);
    } 

    private void enterBBS() {
        // A code is requested only if the network check passes and a login name is present;
        // otherwise no page opens.
        if (Common.checkNetWorkStateWithToast(this)) {
            if (mUserInfoPref.getUserInfo().getloginName() != null) {
                NornevikController.getInstance().getAuthCode(mUserInfoPref.getUserInfo().getUid(),
                        mUserInfoPref.getUserInfo().getSid());
            }
        }
    }
    
    class PrefHandler extends Handler {
        /**
         * The message "what" code; handleMessage acts on no other code.
         */
        private static final int HANDLER_GET_AUTH_CODE          = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_GET_AUTH_CODE:
                actionBBS(msg);
                break;
            }
            super.handleMessage(msg);
        }
        
        /**
         * Called from the listener callback. It queues the code on this handler so the URL is
         * opened on the handler's thread. Pending messages are removed first, so if several codes
         * arrive before handling, only the latest is used.
         */
        public void actionBBS(String authCode) {
            PrefHandler sHandler = PrefHandler.this;
            sHandler.removeMessages(HANDLER_GET_AUTH_CODE);
            Message sMessage = sHandler.obtainMessage(HANDLER_GET_AUTH_CODE);
            sMessage.getData().putString("code", authCode);
            sHandler.sendMessage(sMessage);
        }
        
        /**
         * The code comes from the message bundle. A null code gives the plain forum page.
         * Otherwise a sign-in URL is built from uid, session id, code and login name.
         */
        void actionBBS(Message msg) {
            String code = msg.getData().getString("code");
            String url;
            if (code ==  null) {
                url = "http://forum.cloudsite.example/categories/android";
            }else {
                String uid = mUserInfoPref.getUserInfo().getUid();
                String sid = mUserInfoPref.getUserInfo().getSid();
                String loginName = mUserInfoPref.getUserInfo().getloginName();
                // Only the login name is URI-encoded, since it may contain characters such as '@';
                // uid, sid and code are inserted as they are.
                url = String.format("http://www.cloudsite.example/loginbyclient.php?uid=%s&sessionid=%s&rid=%s&email=%s&jump=bbs_android",uid,sid,code,Uri.encode(loginName));
            }
            Common.openUrl(AboutPreference.this, url);
        }
    }
    
    class PrefListener extends NornevikListener {
        @Override
        public void authCodeCallback(MessagingException result, String authCode, int progress) {
            super.authCodeCallback(result, authCode, progress);
            // A null or empty code is dropped here, so in that case no page opens.
            if (authCode != null && authCode.length() > 0) {
                mHandler.actionBBS(authCode);
            }
        }
    }
}

/*
 * Runs the sign-in screen: it checks the entered address and password, asks the shared controller
 * to log in, and reacts to the controller's callbacks through an inner listener. The listener is
 * added in onResume and removed in onStop, so it is attached only between those two points. A
 * callback with progress 100 switches the local database and preferences to the signed-in user's
 * directory, then posts MSG_LOGIN_OK so that handleMessage opens the next screen and closes this
 * one. Layout shrink events are posted with a 200 ms delay and scroll the password field up into
 * view.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.ResizeLinearLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 登录活动。
 */
public class Login extends ActivityFragmentUnloginBase implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ActivityMonitorListener,
        TextView.OnEditorActionListener, View.OnFocusChangeListener {
    /**
     * 改变登录框位置的消息
     */
    private static final int MSG_ROOTLAYOUT_RESIZE = 50001;
    /**
     * Posted by the login listener once progress reaches 100; handleMessage answers it by calling
     * loginOk.
     */
    private static final int MSG_LOGIN_OK = 50002;

    /**
     * 显示或隐藏用户密码复选框
     */
    protected CheckBox checkShowPassword;

    /**
     * 输入框错误提示图标
     */
    private Drawable errorIcon;

    /**
     * Email地址编辑框
     */
    protected EditText login_mail;

    /**
     * 登录密码编辑框
     */
    protected EditText login_pwd;

    /**
     * Scrolled by handleMessage when the root layout gets shorter.
     */
    private ScrollView mroot_scroll;

    /**
     * Set to this activity in onCreate; loginOk uses it to start MainActivity.
     */
    private Context mContext;

    /**
     * 为了管理服务器返回登录信息
     */
    private loginNornevikListener mloginNornevikListener;
    /**
     * Filled in controlInit with every address held in the stored address list, in the same order.
     */
    private ArrayList<String> mloginList = new ArrayList<String>();
    
    /**
     * NEW_TASK lets a non-activity Context start this screen, and CLEAR_TOP removes activities
     * above an existing Login instance in the task.
     */
    public static void actionLogin(Context activity) {
        Intent intentLogin = new Intent(activity, Login.class);
        intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intentLogin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lockScreenRotation(1);

        getSupportActionBar().hide();
        // The layout must be set before controlInit, because controlInit looks up its views.
        setContentView(R.layout.kb_login);
        mroot_scroll = (ScrollView) UiUtilities.getView(this, R.id.root_scroll);

        mContext = this;
        // Created here but only attached to the controller in onResume.
        mloginNornevikListener = new loginNornevikListener();
        controlInit();
        // Paired with the unregister call in onDestroy.
        ActivityMonitor.getInstance().registerActivityMonitor(this);

        closedScreenRotation();

        ResizeLinearLayout srootLayout = (ResizeLinearLayout) UiUtilities.getView(this, R.id.root_layout);
        srootLayout.setOnResizeListener(new ResizeLinearLayout.OnResizeListener() {
            
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // A height drop, for example 1200 to 700 when the soft keyboard opens, yields
                // true; equal or larger heights yield false.
                boolean sflag = false;
                if (h < oldh) {
                    sflag = true;
                }
                Message msg = mMainHandler.obtainMessage(MSG_ROOTLAYOUT_RESIZE);
                msg.obj = sflag;
                // The flag is handled 200 ms later through the main handler rather than inside the
                // resize callback.
                mMainHandler.sendMessageDelayed(msg, 200);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; only messages it does not consume reach this
        // switch.
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case MSG_ROOTLAYOUT_RESIZE:
                    if ((Boolean) msg.obj) {
                        // Targets 500 px below the password field's bottom; ScrollView clamps the
                        // position to its content, so a target past the end scrolls to the bottom.
                        mroot_scroll.scrollTo(0, login_pwd.getBottom() + 500);
                    }
                    // Only the resize case reports the message as handled; MSG_LOGIN_OK reaches
                    // the final return false.
                    return true;
                case MSG_LOGIN_OK:
                    loginOk();
                    break;

                default:
                    break;
            }

        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on every resume and detached in onStop, so the listener is never added twice
        // while the screen is visible.
        NornevikController.getInstance().addListener(mloginNornevikListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NornevikController.getInstance().removeListener(mloginNornevikListener);

        // 关闭软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // No view may have focus when the activity stops, so the focused view and its window token
        // are checked before hiding the keyboard.
        if (inputMethodManager != null && getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        ActivityMonitor.getInstance().unregisterActivityMonitor(this);
    }
    
    
    /**
     * Finds the input views, wires every click, check, editor and focus listener to this activity,
     * and prefills the address field with the last login name.
     */
    private void controlInit() {
        errorIcon = getResources().getDrawable(R.drawable.kb_ic_error);
        // setError(CharSequence, Drawable) needs a drawable whose bounds are already set, so the
        // icon is sized once here to its minimum width and height.
        errorIcon.setBounds(0, 0, errorIcon.getMinimumWidth(), errorIcon.getMinimumHeight());
        UiUtilities.getView(this, R.id.btn_login).setOnClickListener(this);
        login_mail = (EditText) findViewById(R.id.login_mail);
        login_pwd = (EditText) findViewById(R.id.login_pwd);
        login_pwd.setOnEditorActionListener(this);
        UiUtilities.getView(this, R.id.login_reg).setOnClickListener(this);
        UiUtilities.getView(this, R.id.login_forget_password).setOnClickListener(this);
        UiUtilities.getView(this, R.id.login_img_clear_mail).setOnClickListener(this);
        checkShowPassword = (CheckBox) findViewById(R.id.cb_login_showpassword);
        checkShowPassword.setOnCheckedChangeListener(this);
        // Copies the stored address list one element at a time into mloginList.
        ArrayList<String> sList = AppInitializer.getInstance().getNornevikPreference().getEmailAddressList();
        for (int i = 0; i < sList.size(); i++) {
            mloginList.add(sList.get(i));
        }

        login_mail.setOnFocusChangeListener(this);
        login_pwd.setOnFocusChangeListener(this);
        login_mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the address clears the error icon left there by validation.
                login_mail.setError(null);
                // 当编辑框中输入内容后,出现删除按钮,当删除内容是时,将删除按钮隐藏
                if (s != null && s.length() != 0) {
                    UiUtilities.setVisibilitySafe(Login.this, R.id.login_img_clear_mail,
                            View.VISIBLE);
                } else {
                    UiUtilities.setVisibilitySafe(Login.this, R.id.login_img_clear_mail,
                            View.GONE);
                }
            }
        });

        login_pwd.addTextChangedListener(new TextWatcher() {// 注册文本框监视事件来处理输入提示图标
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                login_pwd.setError(null);
            }
        });
        
        // When a login name is stored, it is shown fully selected so that typing replaces it in
        // one step.
        String userName = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getloginName();
        if (userName != null && userName.length() > 0) {
            login_mail.setText(userName);
            login_mail.setSelection(0,userName.length());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts the service's startup task only if the service exists, then opens either the pending
     * intent kept in Nornevik.mIntent or MainActivity, and closes this screen.
     */
    private void loginOk() {
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
        }
        boolean upgrade = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUpgradeType() == 2;//提示升级
        // With an upgrade type of 2 the pending intent is skipped and MainActivity opens instead;
        // mIntent is cleared in both branches so it is not replayed after a later login.
        if (Nornevik.mIntent != null && !upgrade) {
            startActivity(Nornevik.mIntent);
            Nornevik.mIntent = null;
        } else {
            Nornevik.mIntent = null;
            MainActivity.actionMainActivity(mContext);
        }
        finish();
    }

    /**
     * Tells whether a named entry exists under Const.PATH_DIR_ROOT; a null or empty name returns
     * false without touching the file system, so existsDir("") is false.
     */
    public boolean existsDir(String dir) {
        boolean exists = false;
        if (dir != null && dir.length() != 0) {
            File sFile = new File(Const.PATH_DIR_ROOT + "/" + dir);
            exists = sFile.exists();
        }

        return exists;
    }

    /**
     * 登录成功后,修改用户配置信息
     */
    private void initUserConf(String oldName) {
        // Called once login reaches progress 100, with the directory the stored profile used
        // before login.
        UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // setUserDir may create a directory and save the uid-to-directory mapping before the
        // comparison below.
        String sUserDir = setUserDir();

        // For example, oldName "dirA" and a resolved "dirB" take this branch and swap the database
        // and preferences; equal names skip it and only update the address list.
        if (oldName == null || !sUserDir.equals(oldName)) {// 切换了用户

            // Tables are cleared before coverDB loads the database belonging to sUserDir.
            NornevikProvider.clearDBTable(getApplicationContext());
            NornevikProvider.coverDB(getApplicationContext(), sUserDir);

            // 切换配置前将变量备份,切换后再恢复
            String sPhone = localUserInfo.getphone();
            int sPhoneState = localUserInfo.getphoneStatus();
            String sName = localUserInfo.getUsername();
            int sEmailState = localUserInfo.getEmailStatus();
            String sLoginName = localUserInfo.getloginName();
            String sPwd = localUserInfo.getUserPassword();
            String sUid = localUserInfo.getUid();
            String sSid = localUserInfo.getSid();
            String sUpUrl = localUserInfo.getUpUrl();
            String[] sDownloadUrl = localUserInfo.getDownLoadUrl();
            String sUploadIp = localUserInfo.getUpUrlIp();
            String[] sUploadArray = localUserInfo.getUploadUrlList();
            String upgradeDownloadUrl = localUserInfo.getUpgradeDownloadUrl();
            long upgradeFileSize = localUserInfo.getUpgradeFileSize();
            String upgradeMd5 = localUserInfo.getUpgradeMd5();
            String upgradeNote = localUserInfo.getUpgradeNote();
            String upgradeToVer = localUserInfo.getUpgradeToVer();
            int upgradeType = localUserInfo.getUpgradeType();
            String sUpgradeUrl = localUserInfo.getUpgradeUrl();

            // The auto-backup values from the server are read here too, before the preferences are
            // switched.
            AutoBackupSettingInfo sAutoBackUpInfo = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo();

            boolean sServerCloseAutoBackup = sAutoBackUpInfo.getServerCloseAutoBackup();

            boolean sServerClosePrompt = sAutoBackUpInfo.isServerClosePrompt();

            int sServerElectricLimit = sAutoBackUpInfo.getServerElectricLimit();
            long sServerRewardSpace = sAutoBackUpInfo.getRewardSpace();

            // The reads above must stay before this call and the writes below after it, so the
            // values from this login are kept in the profile of sUserDir.
            NornevikConfiguration.getInstance(getApplicationContext()).cavePref(sUserDir);
            UserInfoPreference sUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();

            sUserInfoPreference.getUserInfo().setphone(sPhone);
            sUserInfoPreference.getUserInfo().setphoneStatus(sPhoneState);
            sUserInfoPreference.getUserInfo().setUsername(sName);
            sUserInfoPreference.getUserInfo().setEmailStatus(sEmailState);
            sUserInfoPreference.getUserInfo().setloginName(sLoginName);
            sUserInfoPreference.getUserInfo().setUserPassword(sPwd);
            // The only field not taken from the backup: it records the resolved directory in the
            // new profile.
            sUserInfoPreference.getUserInfo().setUserDir(sUserDir);
            sUserInfoPreference.getUserInfo().setUid(sUid);
            sUserInfoPreference.getUserInfo().setSid(sSid);
            sUserInfoPreference.getUserInfo().setUpUrl(sUpUrl);
            sUserInfoPreference.getUserInfo().setUpgradeUrl(sUpgradeUrl);
            sUserInfoPreference.getUserInfo().setDownLoadUrl(sDownloadUrl);
            sUserInfoPreference.getUserInfo().setUploadUrlList(sUploadArray);
            sUserInfoPreference.getUserInfo().setUpUrlIp(sUploadIp);
            sUserInfoPreference.getUserInfo().setUpgradeDownloadUrl(upgradeDownloadUrl);
            sUserInfoPreference.getUserInfo().setUpgradeFileSize(upgradeFileSize);
            sUserInfoPreference.getUserInfo().setUpgradeMd5(upgradeMd5);
            sUserInfoPreference.getUserInfo().setUpgradeNote(upgradeNote);
            sUserInfoPreference.getUserInfo().setUpgradeToVer(upgradeToVer);
            sUserInfoPreference.getUserInfo().setUpgradeType(upgradeType);

            sUserInfoPreference.getAutoBackupSettingInfo().setServerCloseAutoBackup(sServerCloseAutoBackup);
            sUserInfoPreference.getAutoBackupSettingInfo().setServerClosePrompt(sServerClosePrompt);
            sUserInfoPreference.getAutoBackupSettingInfo().setServerElectricLimit(sServerElectricLimit);
            sUserInfoPreference.getAutoBackupSettingInfo().setServerRewardSpace(sServerRewardSpace);
            // The server reward space is written both as the server value and as the current
            // reward space, and the reward prompt flag is reset to false.
            sUserInfoPreference.getAutoBackupSettingInfo().setRewardSpace(sServerRewardSpace);
            sUserInfoPreference.getAutoBackupSettingInfo().setPromptRewardSpace(false);
            // Persists the restored fields into the newly selected profile.
            sUserInfoPreference.save();
        }
        
        String suserName = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getloginName();
        NornevikPreference sNornevikPreference = AppInitializer.getInstance().getNornevikPreference();
        // The contains check keeps the remembered address list free of duplicates; the list is
        // saved only when an address is added.
        if (!sNornevikPreference.getEmailAddressList().contains(suserName)) {
            sNornevikPreference.addEmailAddress(suserName);
            sNornevikPreference.save();
        }
    }

    /**
     * Returns the directory stored for the user's uid; when none is stored it picks one, records
     * the mapping and saves it, so later logins with that uid skip the file checks.
     */
    private String setUserDir() {
        UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        String sUserDir = AppInitializer.getInstance().getNornevikPreference().getLoginUser(
                localUserInfo.getUid());

        if (sUserDir == null) {
            File sFile = new File(Const.PATH_DIR_ROOT + "/" + localUserInfo.getphone());

            // Checked in order: phone number, then user name, then login name; the first existing
            // entry wins.
            if (existsDir(localUserInfo.getphone())) {// 该号码已经存在
                sUserDir = localUserInfo.getphone();
            } else if (existsDir(localUserInfo.getUsername())) {// 用户昵称已经存在
                sUserDir = localUserInfo.getUsername();
            } else {// 该号码和用户名称都不存在，就使用登录邮箱为目录
                sUserDir = localUserInfo.getloginName();
                File newFile = new File(Const.PATH_DIR_ROOT + "/" + localUserInfo.getloginName());
                // Only the login-name fallback creates a directory; the phone and user-name cases
                // reuse entries that already exist.
                newFile.mkdirs();// 建立用户的目录
            }

            AppInitializer.getInstance().getNornevikPreference().addLoginUser(
                    localUserInfo.getUid(), sUserDir);
            AppInitializer.getInstance().getNornevikPreference().save();
        }
        return sUserDir;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_img_clear_mail:// 点击清空按钮就清空输入框中的内容
                // Emptying the field triggers the address watcher, which hides this clear button
                // again.
                login_mail.setText("");
                break;
            case R.id.login_forget_password:

                // Opens the password recovery page through Common.openUrl.
                Common.openUrl(this, "http://www.storage-portal.example/register/reg/findpwd");
                break;
            case R.id.btn_login:
                actionLogin();
                break;
            case R.id.login_reg: {
                Register.actionRegister(this);
                // Registration replaces this screen instead of stacking on top of it.
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs from the login button and from the password field's Go action.
     */
    private void actionLogin() {
        // The && skips the field checks, and their error icons, when the network check fails.
        if (Common.checkNetWorkStateWithToast(this) && checkLoginUserInfo()) {
            showProgressDialog(R.string.progressdialog_login);
            // Values are trimmed the same way as in checkLoginUserInfo, so what is checked is what
            // is sent.
            String u = login_mail.getText().toString().trim();
            String p = login_pwd.getText().toString().trim();
            // The progress dialog shown above is dismissed by the listener on progress 100 or on
            // an error.
            NornevikController.getInstance().login(u, p);
        }
    }

    /**
     * Checks both fields before they are returned, so an error icon can appear on each at once.
     */
    public boolean checkLoginUserInfo() {
        boolean isok = true;
        // 登录前校验文本框信息
        String mail = login_mail.getText().toString().trim();
        String pwd = login_pwd.getText().toString().trim();

        if (mail == null || mail.length() == 0) {
            isok = false;
            // An empty message with an icon shows the error icon without popup text (a null one clears it).
            login_mail.setError("", errorIcon);
        }
        // Accepts 2 to 34 characters after trimming: "a" fails, "ab" passes, and 35 characters
        // fail.
        if (pwd.length() < 2 || pwd.length() > 34) {
            isok = false;
            login_pwd.setError("", errorIcon);
        }
        return isok;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // Switching the input type moves the caret, so setSelection puts it back at the end of
            // the text in both branches.
            case R.id.cb_login_showpassword: {
                if (isChecked) {
                    login_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    login_pwd.setSelection(login_pwd.length());
                } else {
                    login_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    login_pwd.setSelection(login_pwd.length());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.login_pwd: {
                // Only the Go action on the password field logs in and consumes the event; other
                // actions return false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionLogin();
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Called through ActivityMonitorListener to close this screen.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.login_mail:
                mailTextFocusChange(hasFocus);
                break;
            case R.id.login_pwd:
                passwordTextFocusChange(hasFocus);
                break;
            default:
                break;
        }
    }

    /**
     * Runs when focus leaves the address field; an empty trimmed address gets the error icon.
     */
    private void mailTextFocusChange(boolean hasFocus) {
        if (!hasFocus) {// 焦点丢失进行数据有效验证,如果不合法就弹出错误提示
            String mail = login_mail.getText().toString().trim();
            if (mail == null || mail.length() == 0) {
                login_mail.setError("", errorIcon);
            }
        }
    }

    private void passwordTextFocusChange(boolean hasFocus) {
        if (!hasFocus) {
            String pwd = login_pwd.getText().toString().trim();
            // Focus loss accepts 6 to 34 trimmed characters: "abcde" (5) shows the icon, "abcdef"
            // clears it.
            if (pwd.length() > 5 && pwd.length() < 35) {
                login_pwd.setError(null);
            } else {
                login_pwd.setError("", errorIcon);
            }
        }
    }

    /**
     * Receives login progress from the controller: progress 0 without an error records the
     * previous profile directory, progress 100 finishes the login, and any other callback with an
     * error shows a message.
     */
    class loginNornevikListener extends NornevikListener {
        /**
         * Directory of the stored profile at the start of verification; left null when no profile
         * exists, which makes initUserConf switch databases and preferences.
         */
        private String oldName;

        @Override
        public void loginCallback(MessagingException result, int progress) {
            if (result == null && progress == 0) {// 验证用户的时候
                UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
                if (localUserInfo != null) {// 原有用户信息地址
                    oldName = localUserInfo.getUserDir();
                }
            } else if (progress == 100) {
                dismissProgressDialog();
                initUserConf(oldName);
                // loginOk runs later from handleMessage on the main handler, after the user
                // configuration has been switched.
                mMainHandler.sendEmptyMessage(MSG_LOGIN_OK);
            } else if (result != null) {
                dismissProgressDialog();
                // Errors without a type get the generic message; typed errors are sorted by the
                // errno held in the UserInfo instance.
                if (result.getNornevikType() != null) {
                    UserInfo sUserInfo = UserInfo.getInstances();

                    if (sUserInfo.getErrno() == 10221) {// 客户端版本过旧
                        // The screen closes after opening the upgrade URL, so no retry is possible
                        // from here.
                        Common.openUrl(Login.this, sUserInfo.getUpgradeUrl());
                        finish();
                    } else if (sUserInfo.getErrno() == 10203
                            || sUserInfo.getErrno() == 10204) {
                        showToast(R.string.user_not_exists);
                    } else if (sUserInfo.getErrno() == 10211
                            || sUserInfo.getErrno() == 10212) {// 错误的密码
                        showToast(R.string.login_password_err);
                    } else {
                        showToast(R.string.login_other_err);
                    }
                } else {
                    showToast(R.string.login_other_err);
                }
            }
        }
    }

}

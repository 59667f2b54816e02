/*
 * Runs the registration screen: it takes an account (an email address or a phone number) and a
 * password, checks both locally, then drives registration through NornevikController and reacts to
 * its callbacks in the inner listener. A phone number is first looked up with getUserInfo; a known
 * account raises the user-exists dialog, otherwise a register code is sent and PhoneRegisterCheck
 * takes over. An email address is registered at once; on success the local database table and user
 * preferences are cleared and the app logs in with the new credentials. A successful login saves
 * the user, then registerOk starts the task scheduler and opens the next screen. Most callback
 * results reach the UI as message codes posted to mHandler, and the listener is attached only
 * between onResume and onStop.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.ResizeLinearLayout;
import com.nornevik.wp.view.dialog.DialogId;

import java.io.File;
import java.util.ArrayList;

/**
 * One instance serves as the click, dialog-click, checkbox, editor-action and focus listener, so
 * each handler switches on the view or dialog id to tell its sources apart.
 */
public class Register extends ActivityFragmentUnloginBase implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ActivityMonitorListener, TextView.OnEditorActionListener,
        View.OnFocusChangeListener {

    /**
     * Created once in onCreate so that the same object is later added in onResume and removed in
     * onStop.
     */
    private registerNornevikListener mregisterNornevikListener; // 登录的监听器
    protected EditText textMail;// 邮箱
    protected EditText textPassword;// 密碼

    /**
     * Message codes for mHandler, each mapped there to a dialog or to registerOk; they must stay
     * distinct from one another.
     */
    private final int HANDLER_REG_ERROR = 0;
    private final int HANDLER_REG_OK = 1;
    private final int HANDLER_NET_ERROR = 2;
    private final int HANDLER_LOGIN_ERROR = 3;
    private final int HANDLER_REG_USER_EXISTS = 4;
    protected CheckBox checkShowPassword;// 显示密码复选框

    /**
     * Goes through the inherited mMainHandler and this class's handleMessage, not through
     * mHandler, so it is kept apart from the HANDLER_ codes.
     */
    private static final int MSG_ROOTLAYOUT_RESIZE = 50001;
    private ScrollView mroot_scroll; // 鍵盤擋住按鈕解決方法的scroll布局
    /**
     * Given bounds in controlInit, because setError with a drawable draws it at its bounds.
     */
    private Drawable errorIcon; // 错误验证图标

    /**
     * FLAG_ACTIVITY_NEW_TASK allows a non-activity Context to start this screen;
     * FLAG_ACTIVITY_CLEAR_TOP finishes activities stacked above an existing Register in the task.
     */
    public static void actionRegister(Context context) {
        Intent intent = new Intent(context, Register.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_register);
        getSupportActionBar().hide();
        // 关闭屏幕旋转
        lockScreenRotation(1);
        mroot_scroll = (ScrollView) UiUtilities.getView(this, R.id.root_scroll);
        // Must exist before onResume registers it with the controller.
        mregisterNornevikListener = new registerNornevikListener();
        // 初始化控件
        controlInit();
        // 在线用户
        ActivityMonitor.getInstance().registerActivityMonitor(this);
        // 开启屏幕旋转
        closedScreenRotation();
        // 键盘布局事件监听
        ResizeLinearLayout srootLayout = (ResizeLinearLayout) UiUtilities.getView(this, R.id.root_layout);
        // A shrinking height is taken as the soft keyboard opening: for example h=900, oldh=1600
        // gives true and a scroll, while a growing height gives false and no scroll. The 200 ms
        // delay defers the scroll until after this resize pass.
        srootLayout.setOnResizeListener(new ResizeLinearLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                boolean sflag = false;
                if (h < oldh) {
                    sflag = true;
                }
                Message msg = mMainHandler.obtainMessage(MSG_ROOTLAYOUT_RESIZE);
                msg.obj = sflag;
                mMainHandler.sendMessageDelayed(msg, 200);
            }
        });
    }

    /**
     * The superclass gets the message first, and when it handles it this returns false; the return
     * value only reports whether this class's own switch took the message.
     */
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return false;
        }

        switch (msg.what) {
        case MSG_ROOTLAYOUT_RESIZE: { // 根Layout鍵盤輸入收縮事件監聽
            boolean sflag = (Boolean) msg.obj;
            if (sflag) {
                // ScrollView clamps scrollTo to its maximum scroll, so adding 500 past the
                // password field's bottom scrolls to the end and brings the field and the controls
                // below it above the keyboard.
                mroot_scroll.scrollTo(0, textPassword.getBottom() + 500);
            }
            return true;
        }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册登录监听器
        NornevikController.getInstance().addListener(mregisterNornevikListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 移除登录监听器
        NornevikController.getInstance().removeListener(mregisterNornevikListener);
        // Hides the keyboard while the screen is stopped; the checks skip this when no view has
        // focus or the window token is gone.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 在线用户
        ActivityMonitor.getInstance().unregisterActivityMonitor(this);
    }

    /** 初始化控件 */
    private void controlInit() {
        // 错误验证图标
        errorIcon = getResources().getDrawable(R.drawable.kb_ic_error);
        // Uses the drawable's minimum size as its bounds; without bounds the error icon would not
        // show its intended size.
        errorIcon.setBounds(0, 0, errorIcon.getMinimumWidth(), errorIcon.getMinimumHeight());

        // 注册登陆用户协议
        UiUtilities.getView(this, R.id.btn_reg).setOnClickListener(this);
        UiUtilities.getView(this, R.id.reg_login).setOnClickListener(this);
        UiUtilities.getView(this, R.id.reg_user_protocal).setOnClickListener(this);
        UiUtilities.getView(this, R.id.register_img_clear_mail).setOnClickListener(this);
        // 初始化EditText
        textMail = (EditText) this.findViewById(R.id.reg_mail);
        textPassword = (EditText) this.findViewById(R.id.reg_pwd);

        textPassword.setOnEditorActionListener(this);
        // 初始化Checkbox
        checkShowPassword = (CheckBox) this.findViewById(R.id.check_register_showpassword);
        checkShowPassword.setOnCheckedChangeListener(this);
        // 自动填充用户名 -- 若手机号合法
        String phoneNumber = Common.getPhoneNumber(this);
        if (Common.isPhoneNumber(phoneNumber)) {
            textMail.setText(phoneNumber);
        }
        // 输入框列表从配置文件读取 - 历史登录邮箱
        ArrayList<String> sList = AppInitializer.getInstance().getNornevikPreference().getEmailAddressList();
        for (int i = 0; i < sList.size(); i++) {
            mregisterList.add(sList.get(i));
        }
        // 监听焦点
        textMail.setOnFocusChangeListener(this);
        textPassword.setOnFocusChangeListener(this);
        // 监听输入，无错误时隐藏错误图标
        textMail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit clears any error first. Then a valid email shorter than 56 characters,
                // or an 11-character valid phone number, shows the OK icon and hides the clear
                // button; for example "1380" shows the plain icon and the clear button. Empty text
                // runs neither branch, so the earlier icons remain.
                textMail.setError(null);
                String str = String.valueOf(s);
                if (str.length() > 0) {
                    if ((Common.isEmail(String.valueOf(s)) && s.length() < 56)
                            || (s.length() == 11 && Common.isPhoneNumber(String.valueOf(s)))) {
                        textMail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kb_ic_login_username, 0,
                                R.drawable.kb_ic_ok, 0);
                        UiUtilities.setVisibilitySafe(Register.this, R.id.register_img_clear_mail, View.GONE);
                    } else {
                        textMail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kb_ic_login_username, 0, 0, 0);
                        UiUtilities.setVisibilitySafe(Register.this, R.id.register_img_clear_mail, View.VISIBLE);
                    }
                }
            }
        });

        textPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only clears the error; the length rule is checked again when the field loses
                // focus and on submit.
                textPassword.setError(null);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which) {
        switch (dialogId) {
        // Only the positive button acts in every dialog; other buttons just close it.
        case DialogId.DIALOG_REG_OK: {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                registerOk();
            }
            break;
        }
        case DialogId.DIALOG_LOGIN_ERROR: {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Login.actionLogin(this);
                this.finish();
            }
            break;
        }
        case DialogId.DIALOG_REG_USER_EXISTS: {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The account field is cleared before the password-recovery page opens, so the
                // taken account is not submitted again on return.
                textMail.setText("");
                // 打开找回密码页面，让用户通过邮箱找回密码。
                String findPwdString = "http://www.box-service.example/register/reg/findpwd";
                Common.openUrl(this, findPwdString);
            }
            break;
        }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The clear button only empties the field; the account TextWatcher skips empty text, so
        // the icons are left as they were.
        case R.id.register_img_clear_mail:
            textMail.setText("");
            break;
        case R.id.btn_reg:
            actionRegister();
            break;
        case R.id.reg_login:
            Login.actionLogin(this);
            this.finish();
            break;
        case R.id.reg_user_protocal:
            String url = "http://www.box-service.example/related/agreement";
            Common.openUrl(this, url);
            break;
        }
    }

    /** 注册 */
    private void actionRegister() {
        // Without a network the inputs are not even checked. A trimmed phone number goes through
        // getUserInfo first, and this method shows the progress dialog itself; an email goes to
        // register(), which shows its own.
        if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            if (checkRegUserInfo()) {
                if (Common.isPhoneNumber(textMail.getText().toString().trim())) {
                    NornevikController.getInstance().getUserInfo(textMail.getText().toString());
                    showProgressDialog(R.string.progressdialog_reg);
                } else {
                    register();
                }

            }
        } else {
            createDialog(DialogId.DIALOG_NET_ERROR);
        }

    }

    /** 用户注册 */
    private void register() {
        showProgressDialog(R.string.progressdialog_reg);
        // 前台记录用户名和密码,便于申请成功之后使用
        mUserName = textMail.getText().toString().trim();
        mUserPwd = textPassword.getText().toString().trim();
        // 注册
        NornevikController.getInstance().register(mUserName, mUserPwd, null);

    }

    /** 注册成功,自动登陆 */
    private void registerOk() {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.reg_ok);
        // 启动任务调度线程
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
        }

        // An upgrade type of 2 sends the user to MainActivity even when a pending intent exists;
        // Nornevik.mIntent is cleared in both branches so it is never replayed.
        boolean upgrade = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUpgradeType() == 2 ? true
                : false;

        if (Nornevik.mIntent != null && !upgrade) {
            startActivity(Nornevik.mIntent);
            Nornevik.mIntent = null;
        } else {
            Nornevik.mIntent = null;
            MainActivity.actionMainActivity(this);
        }
        this.finish();
    }

    /** 进行用户注册的基本信息验证 */
    public boolean checkRegUserInfo() {
        boolean isok = true;
        String mail = textMail.getText().toString().trim();
        String pwd = textPassword.getText().toString().trim();
        // 邮箱是必填项
        if (mail == null || mail.length() == 0) {
            isok = false;
            textMail.setError("", errorIcon);
        }
        // 密碼6~34个字符
        if (pwd.length() < 6 || pwd.length() > 34) {
            isok = false;
            textPassword.setError("", errorIcon);
        }
        return isok;
    }

    /** 显示密码复选框监听 */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.check_register_showpassword: // 复选框选中
            if (isChecked) {
                // Changing the input type moves the cursor, so setSelection puts it back at the
                // end of the text.
                textPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                textPassword.setSelection(textPassword.length());
            } else {
                // 复选框未选中
                textPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                textPassword.setSelection(textPassword.length());
            }
            break;
        }

    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    /** 软键盘登录 */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean flag = false;
        switch (v.getId()) {
        case R.id.reg_pwd: // 密碼
            if (actionId == EditorInfo.IME_ACTION_GO) {
                actionRegister();
                flag = true;
            }
            break;
        }
        return flag;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
        case R.id.reg_mail: // 邮箱
            mailTextFocusChange(hasFocus);
            break;
        case R.id.reg_pwd: // 密碼
            passwordTextFocusChange(hasFocus);
            break;
        }
    }

    /** 账户焦点变化 */
    private void mailTextFocusChange(boolean hasFocus) {
        // Runs only on focus loss. isFitPhoneNumber picks the branch: a string it accepts must
        // also pass isPhoneNumber, while any other string must be a valid email under 56
        // characters to get the OK icon.
        if (!hasFocus) {
            String mail = textMail.getText().toString().trim();
            if (mail == null || mail.length() == 0) {
                textMail.setError("", errorIcon);
            } else if (Common.isFitPhoneNumber(mail)) { // 判断是否是前11位合法数字
                if (Common.isPhoneNumber(mail)) { // 手机号码合法
                    textMail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kb_ic_login_username, 0,
                            R.drawable.kb_ic_ok, 0);
                    UiUtilities.setVisibilitySafe(this, R.id.register_img_clear_mail, View.GONE);
                } else { // 手机号码不合法
                    textMail.setError("", errorIcon);
                    UiUtilities.setVisibilitySafe(this, R.id.register_img_clear_mail, View.VISIBLE);
                }
            } else { // 不是手机号码
                if (Common.isEmail(mail) && mail.length() < 56) { // 邮箱地址合法
                    textMail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kb_ic_login_username, 0,
                            R.drawable.kb_ic_ok, 0);
                    UiUtilities.setVisibilitySafe(this, R.id.register_img_clear_mail, View.GONE);
                } else {
                    textMail.setError("", errorIcon);
                    UiUtilities.setVisibilitySafe(this, R.id.register_img_clear_mail, View.VISIBLE);
                }
            }
        }
    }

    /** 密碼焦点变化 */
    private void passwordTextFocusChange(boolean hasFocus) {
        if (!hasFocus) {
            String pwd = textPassword.getText().toString().trim();
            // Same 6 to 34 rule as checkRegUserInfo; the two checks must be changed together.
            if (pwd.length() < 6 || pwd.length() > 34) {
                textPassword.setError("", errorIcon);
            } else {
                textPassword.setError(null);
            }
        }
    }

    /** 登录请求的回调监听器 */
    class registerNornevikListener extends NornevikListener {

        /**
         * Progress 0 with no error means still running and is ignored; null with 100 is success;
         * any non-null result is a failure.
         */
        @Override
        public void loginCallback(MessagingException result, int progress) {
            // 登录操作还没有结束 什么都不做
            if (result == null && progress == 0) {
            } else if (result == null && progress == 100) {
                // 登陆成功

                UserInfoPreference sUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
                UserInfo localUserInfo = sUserInfoPreference.getUserInfo();
                String sLoginName = localUserInfo.getloginName();
                String sUid = localUserInfo.getUid();
                // 检查根目录PATH_DIR_ROOT是否存在，不存在则建目录。
                File sFile = new File(Const.PATH_DIR_ROOT + "/" + sLoginName);
                if (!sFile.exists()) {
                    sFile.mkdirs();
                }
                // 获取首选项管理器
                NornevikPreference sNornevikPreference = AppInitializer.getInstance().getNornevikPreference();
                // 存入登录用户ID 和 登录名
                sNornevikPreference.addLoginUser(sUid, sLoginName);
                // 存入登录邮箱
                sNornevikPreference.addEmailAddress(UserInfo.getInstances().getloginName());
                // 保存
                sNornevikPreference.save();
                // mHandler dismisses the progress dialog before calling registerOk.
                mHandler.sendEmptyMessage(HANDLER_REG_OK);
            } else if (result != null) {
                if (result.getNornevikType() != null) {
                    UserInfo sUserInfo = UserInfo.getInstances();
                    // Error number 10221 opens the upgrade URL held in UserInfo and closes this
                    // screen; every other failure shows the login-error dialog.
                    if (sUserInfo.getErrno() == 10221) {
                        Common.openUrl(Register.this, sUserInfo.getUpgradeUrl());
                        finish();
                    } else {
                        mHandler.sendEmptyMessage(HANDLER_LOGIN_ERROR);
                    }
                } else {
                    mHandler.sendEmptyMessage(HANDLER_LOGIN_ERROR);
                }
            }

        }

        @Override
        public void registerCallback(MessagingException result, int progress) {
            // 注册操作还没有结束 什么都不做
            if (result == null && progress == 0) {

            } else if (result == null && progress == 100) {
                // The database table and user preferences are cleared before logging in, so the
                // new account does not inherit stored state. The password is hashed with
                // Common.encryption("MD5", ...) over getBytes(), which uses the platform default
                // charset.
                NornevikProvider.clearDBTable(getApplicationContext());
                // 用户注册成功，重置UserInfo配置项
                UserInfoPreference sUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
                sUserInfoPreference.clearPreference();
                sUserInfoPreference.save();
                // 注册成功，用新建的账号登录
                NornevikController.getInstance().login(mUserName,
                        Common.encryption("MD5", mUserPwd.getBytes()));

            } else if (result != null) {

                // State 10201 raises the user-exists dialog; any other failure raises the generic
                // registration-error dialog.
                if (result.getStateNo() == 10201) {
                    mHandler.sendEmptyMessage(HANDLER_REG_USER_EXISTS);
                } else {
                    mHandler.sendEmptyMessage(HANDLER_REG_ERROR);
                }
            }

        }

        /**
         * On success this dismisses the progress dialog and starts PhoneRegisterCheck directly,
         * without going through mHandler, passing the trimmed account and password. Exception type
         * 9 carries a state number handled by procRegisterCodeError; any other failure shows a
         * generic toast.
         */
        @Override
        public void sendRegisterCodeCallBack(MessagingException result, int progress) {
            super.sendRegisterCodeCallBack(result, progress);
            if (result == null) {
                // 发送请求还没有结束 什么都不做
                if (progress == 0) {

                } else {
                    dismissProgressDialog();
                    // 跳入注册验证码界面
                    PhoneRegisterCheck.actionPhoneRegister(Register.this, textMail.getText().toString().trim(),
                            textPassword.getText().toString().trim());
                    Register.this.finish();
                }
            } else {
                dismissProgressDialog();
                // 操作出错，请重试
                if (result.getExceptionType() == 9) {
                    int errNo = result.getStateNo();
                    procRegisterCodeError(errNo); // 处理获取验证码错误
                } else {
                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.reg_err);
                }

            }

        }

        @Override
        public void getUserInfoCallBack(MessagingException result, int progress) {
            // The progress == 100 test comes before result != null, so a result at progress 100 is
            // judged by UserInfo's error number alone; errno 0 means the account exists, otherwise
            // a register code is requested.
            if (result == null && progress == 0) {

            } else if (progress == 100) {
                if (UserInfo.getInstances().getErrno() == 0) {
                    mHandler.sendEmptyMessage(HANDLER_REG_USER_EXISTS);
                } else {
                    // 发送注册验证码
                    NornevikController.getInstance().sendRegisterCode(textMail.getText().toString().trim());
                }
            } else if (result != null) {
                mHandler.sendEmptyMessage(HANDLER_REG_ERROR);
            }
        }

        /** 处理获取注册验证码时返回的错误 */
        private void procRegisterCodeError(int errNo) {
            // State 1 and state 3 get their own toasts; every other number falls back to the
            // generic registration error.
            switch (errNo) {
            case 1: // 手机号为空
                Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.phone_error);//输入的手机号码错误。
                break;
            case 3:// 发送频繁
                Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.send_rate_limit);//发送短信过于频繁，请等待一分钟后再重试。
                break;
            default:
                Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.reg_err);//操作出错，请重试。
                break;
            }
        }

    }

    // 用户名
    private String mUserName;
    // 用户密碼
    private String mUserPwd;
    // 用于输入框提示的集合，从配置文件中获得邮箱登录用户
    private ArrayList<String> mregisterList = new ArrayList<String>();

    /** Handler处理消息逻辑 */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            // Every message dismisses the progress dialog first, so each outcome ends the spinner
            // that actionRegister or register showed.
            dismissProgressDialog();
            switch (msg.what) {
            case HANDLER_REG_ERROR:
                createDialog(DialogId.DIALOG_REG_ERROR);
                break;
            case HANDLER_REG_OK:
                registerOk();
                break;
            case HANDLER_NET_ERROR:
                createDialog(DialogId.DIALOG_NET_ERROR);
                break;
            case HANDLER_LOGIN_ERROR:
                createDialog(DialogId.DIALOG_LOGIN_ERROR);
                break;
            case HANDLER_REG_USER_EXISTS:
                createDialog(DialogId.DIALOG_REG_USER_EXISTS);
                break;
            }
        }

    };

}

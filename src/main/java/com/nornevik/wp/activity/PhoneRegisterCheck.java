/*
 * Phone-number registration check screen: the user enters an SMS code and either registers or asks
 * for a new code. Taps go through NornevikController, and replies come back to the inner listener
 * only while the screen is between onResume and onStop. Listener results reach the UI as message
 * codes posted to the inner Handler. That handler also runs the one-second countdown that keeps
 * the request-code button disabled. A successful registration is followed at once by a login with
 * the same credentials, and then the app moves to the next activity. Static fields on Nornevik
 * carry the pending phone number and password across visits to this screen.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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
import com.nornevik.wp.view.dialog.DialogId;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneRegisterCheck extends ActivityFragmentUnloginBase implements View.OnClickListener {

    private EditText textCode;
    private Handler mHandler;
    private NornevikRegisterListener mListener;
    private Bundle mBundle;
    private Timer mTimer;
    private NornevikTimerTask mTimerTask;
    /**
     * Seconds left on the request-code countdown; it starts at 60 and is set back to 60 when the
     * countdown ends.
     */
    private int index = 60;
    private static final int HANDLER_REFRESH_BUTTON = 1;
    private static final int HANDLER_NET_ERROR = 2;
    private static final int HANDLER_REG_OK = 3;
    private static final int HANDLER_LOGIN_ERROR = 4;
    private static final int HANDLER_REG_USER_EXISTS = 5;
    private static final int HANDLER_REFRESH_CODE = 6;
    /**
     * Read in onStop: true keeps the phone number and password in Nornevik statics so the check
     * can resume, false clears them. It stays true unless the user returns to the register screen
     * or registration succeeds.
     */
    private boolean back = true;

    /**
     * The extras keys "password" and "phoneNumber" are the ones later read back through mBundle
     * for registering, resending the code and logging in.
     */
    public static void actionPhoneRegister(Context context, String phoneNumber, String password) {
        Intent mIntent = new Intent(context, PhoneRegisterCheck.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("password", password);
        mIntent.putExtra("phoneNumber", phoneNumber);
        context.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockScreenRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        setContentView(R.layout.kb_phoneregister_check);
        initView();
        mBundle = getIntent().getExtras();
        mListener = new NornevikRegisterListener();
        // The Handler is created on the main thread, so timer ticks and listener results posted to
        // it are handled there and may touch views.
        mHandler = new Handler();
        // When a check was already pending from an earlier visit, no countdown starts and the
        // request-code button stays enabled, so a new code can be asked for at once.
        if (!Nornevik.isPhoneCheck) {
            mTimer = new Timer();
            mTimerTask = new NornevikTimerTask();
            mTimer.schedule(mTimerTask, 1000, 1000);
            UiUtilities.setEnable(this, R.id.sms_check_request_code, false);
        }
        closedScreenRotation();
    }

    class NornevikTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(HANDLER_REFRESH_BUTTON);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onStop, so registration and login callbacks reach this
        // screen only while it is in the foreground.
        NornevikController.getInstance().addListener(mListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NornevikController.getInstance().removeListener(mListener);
        // Every exit that leaves back true, such as the Home route or the app going to the
        // background, stores the pending registration, so a later visit skips the automatic
        // countdown.
        if (back) {
            Nornevik.isPhoneCheck = true;
            Nornevik.phoneNumber = mBundle.getString("phoneNumber");
            Nornevik.password = mBundle.getString("password");
        } else {
            Nornevik.isPhoneCheck = false;
            Nornevik.phoneNumber = "";
            Nornevik.password = "";
        }
        // Hides the soft keyboard if a focused view with a window token exists, so it does not
        // stay on screen after leaving.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null-checked because a timer exists only if one was started in onCreate or
        // after a resend.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    class Handler extends android.os.Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_REFRESH_BUTTON:
                // Trace from 60: the first tick shows "(59)", and the 59th tick shows "(1)". The
                // 60th tick finds index 1, stops the timer, resets the label and re-enables the
                // button, so it stays disabled for about 60 seconds.
                if (index == 1) {
                    mTimer.cancel();
                    mTimerTask.cancel();
                    // Reset here so the next countdown, started by HANDLER_REFRESH_CODE, again
                    // runs the full 60 seconds.
                    index = 60;
                    UiUtilities.setText(PhoneRegisterCheck.this, R.id.sms_check_request_code,
                            getString(R.string.get_sms_code));
                    UiUtilities.setEnable(PhoneRegisterCheck.this, R.id.sms_check_request_code, true);
                } else {
                    index--;
                    String text2 = getString(R.string.get_sms_code) + "(" + index + ")";
                    UiUtilities.setText(PhoneRegisterCheck.this, R.id.sms_check_request_code, text2);
                }
                break;
            case HANDLER_NET_ERROR:
                createDialog(DialogId.DIALOG_NET_ERROR);
                break;
            case HANDLER_REG_OK:
                Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.reg_ok);
                registerOk();
                break;
            case HANDLER_LOGIN_ERROR:
                createDialog(DialogId.DIALOG_LOGIN_ERROR);
                break;
            case HANDLER_REG_USER_EXISTS:
                createDialog(DialogId.DIALOG_REG_USER_EXISTS);
                break;
            // Posted after the server accepts a code request: the button is disabled again and a
            // fresh Timer is used, since a cancelled Timer cannot schedule new tasks.
            case HANDLER_REFRESH_CODE:
                UiUtilities.setEnable(PhoneRegisterCheck.this, R.id.sms_check_request_code, false);
                mTimer = new Timer();
                mTimerTask = new NornevikTimerTask();
                mTimer.schedule(mTimerTask, 1000, 1000);
                break;
            default:
                break;
            }
        }
    }

    private void initView() {
        textCode = (EditText) findViewById(R.id.sms_check_code);
        UiUtilities.getView(this, R.id.sms_check_btn_reg).setOnClickListener(this);
        UiUtilities.getView(this, R.id.sms_check_request_code).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sms_check_request_code:
            if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
                // Only sends the request. The countdown restarts later in
                // sendRegisterCodeCallBack, and only when the reply has no exception and a nonzero
                // value.
                NornevikController.getInstance().sendRegisterCode(mBundle.getString("phoneNumber"));
            } else {
                createDialog(DialogId.DIALOG_NET_ERROR);
            }
            break;
        case R.id.sms_check_btn_reg:
            if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
                // Trimmed so a code made only of spaces counts as empty and shows a toast instead
                // of a register call.
                String code = textCode.getText().toString().trim();
                if (code != null && code.length() > 0) {
                    NornevikController.getInstance().register(mBundle.getString("phoneNumber"),
                            mBundle.getString("password"), code);
                } else {
                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.sms_code);
                }
            } else {
                createDialog(DialogId.DIALOG_NET_ERROR);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by a warning dialog, and that dialog's buttons decide
        // where the user goes next.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            createDialog(DialogId.DIALOG_PHONEREG_BACK_WARN);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(DialogInterface dialog, int id, int position) {
        switch (id) {
        case DialogId.DIALOG_REG_OK:
            registerOk();
            break;
        case DialogId.DIALOG_REG_USER_EXISTS:
            if (position == DialogInterface.BUTTON_POSITIVE) {
                String url = "http://www.cloudbox.example/register/reg/findpwd";
                Common.openUrl(this, url);
            }
            break;
        case DialogId.DIALOG_PHONEREG_BACK_WARN:
            // Positive sends the user to the Home screen with back true, keeping the pending
            // registration. Any other button returns to the register screen with back false,
            // clearing it.
            if (position == DialogInterface.BUTTON_POSITIVE) {
                back = true;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                finish();
            } else {
                back = false;
                Register.actionRegister(PhoneRegisterCheck.this);
                finish();
            }
            break;
        default:
            break;
        }
        // Runs after the case handling for every dialog id, so base-class dialog handling still
        // applies.
        super.onClick(dialog, id, position);
    }

    private void registerOk() {
        // The service task starts only when the service manager already holds a service instance.
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
        }
        // A stored Nornevik.mIntent is opened in place of the main activity and then nulled, so it
        // is used only once.
        if (Nornevik.mIntent == null) {
            MainActivity.actionMainActivity(PhoneRegisterCheck.this);
        } else {
            startActivity(Nornevik.mIntent);
            Nornevik.mIntent = null;
        }
        finish();
        // Setting back after finish still takes effect, because onStop runs later and then clears
        // the stored phone number and password.
        back = false;
    }

    class NornevikRegisterListener extends NornevikListener {
        @Override
        public void registerCallback(MessagingException result, int percentOrErrno) {
            super.registerCallback(result, percentOrErrno);
            // A null result with 0 marks the start of the request, so the progress dialog is
            // shown. It stays open through the login that follows success and is dismissed in
            // loginCallback.
            if (result == null && percentOrErrno == 0) {
                showProgressDialog(R.string.progressdialog_phone_check);
            } else {
                // 100 means the registration finished: cached database rows and stored user info
                // are cleared before logging in with the phone number and the MD5 digest of the
                // password bytes.
                if (percentOrErrno == 100) {
                    NornevikProvider.clearDBTable(getApplicationContext());
                    UserInfoPreference userInfoPref = AppInitializer.getInstance().getUserInfoPreference();
                    userInfoPref.clearPreference();
                    userInfoPref.save();
                    NornevikController.getInstance().login(mBundle.getString("phoneNumber"),
                            Common.encryption("MD5", mBundle.getString("password").getBytes()));
                } else {
                    if (result != null) {
                        dismissProgressDialog();
                        // Only exception type 9 carries a state number that procRegisterError maps
                        // to a message; other types get one generic toast.
                        if (result.getExceptionType() == 9) {
                            int errorNo = result.getStateNo();
                            procRegisterError(errorNo);
                        } else {
                            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.active_account_error);
                        }
                    }
                }
            }

        }

        @Override
        public void loginCallback(MessagingException result, int percentOrErrno) {
            super.loginCallback(result, percentOrErrno);
            // The start notice of the login needs no action, because the progress dialog from
            // registration is still showing.
            if (result == null && percentOrErrno == 0) {
            } else if (percentOrErrno == 100) {
                UserInfoPreference userInfoPref = AppInitializer.getInstance().getUserInfoPreference();
                UserInfo mUserInfo = userInfoPref.getUserInfo();
                String userName = mUserInfo.getloginName();
                String uid = mUserInfo.getUid();
                // A directory named after the login name is created under Const.PATH_DIR_ROOT if
                // it is missing.
                File fileDir = new File(Const.PATH_DIR_ROOT + "/" + userName);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                NornevikPreference mNornevikPreference = AppInitializer.getInstance().getNornevikPreference();
                mNornevikPreference.addLoginUser(uid, userName);
                mNornevikPreference.addEmailAddress(UserInfo.getInstances().getloginName());
                mNornevikPreference.save();
                dismissProgressDialog();
                // Posted to the Handler so the toast and the move to the next activity happen on
                // the main thread.
                mHandler.sendEmptyMessage(HANDLER_REG_OK);
            } else {
                dismissProgressDialog();
                // A failed login with no exception object only dismisses the dialog and shows no
                // error dialog.
                if (result != null) {
                    mHandler.sendEmptyMessage(HANDLER_LOGIN_ERROR);
                }
            }
        }

        @Override
        public void sendRegisterCodeCallBack(MessagingException result, int percentOrErrno) {
            if (result == null) {
                // A null result with 0 is treated as the start notice and ignored; any other value
                // restarts the countdown.
                if (percentOrErrno != 0) {
                    mHandler.sendEmptyMessage(HANDLER_REFRESH_CODE);
                }
            } else {
                dismissProgressDialog();
                if (result.getExceptionType() == 9) {
                    int errorNo = result.getStateNo();
                    procRegisterCodeError(errorNo);
                } else {
                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.get_code_err);
                }
            }
        }
    }

    private void procRegisterCodeError(int errorNo) {
        // State numbers from a failed code request: 1 and 3 have their own toasts, and every other
        // number gets the generic get-code error.
        switch (errorNo) {
        case 1:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.phone_error);
            break;
        case 3:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.send_rate_limit);
            break;
        default:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.get_code_err);
            break;
        }
    }

    private void procRegisterError(int errorNo) {
        // State numbers from a failed registration: 2 and 3 share one toast, and 10201 opens a
        // dialog offering password recovery in place of a toast.
        switch (errorNo) {
        case 2:
        case 3:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.register_code_error);
            break;
        case 1:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.phone_error);
            break;
        case 4:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.send_rate_limit);
            break;
        case 5:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.register_code_invalid);
            break;
        case 10201:
            // the user already exists
            mHandler.sendEmptyMessage(HANDLER_REG_USER_EXISTS);
            break;
        default:
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.active_account_error);
            break;
        }
    }

}

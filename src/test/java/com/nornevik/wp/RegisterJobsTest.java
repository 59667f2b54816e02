/*
 * Covers registration by mail and by phone against the stub server, from the Welcome screen
 * through Register to the main screen. fillIn types the account into the one account field; a mail
 * address leads to MainActivity, and the phone number leads to PhoneRegisterCheck. Registration
 * runs off the main thread, so its outcome is met with waitNext, waitDialog or waitToast. The
 * results are then checked both on the server and in the program's stored user info.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.PhoneRegisterCheck;
import com.nornevik.wp.activity.Register;
import com.nornevik.wp.activity.Welcome;
import com.nornevik.wp.activity.fragment.NornevikDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends ScreenTest {
    /**
     * An all-digit account, which sends registration down the SMS-code path instead of the mail
     * path.
     */
    private static final String PHONE = "13800138000";

    private Register openRegister() {
        Welcome welcome = start();
        welcome.findViewById(R.id.guide_btn_register).performClick();
        return next(welcome, Register.class);
    }

    private Register fillIn(String account, String password) {
        Register register = openRegister();
        // The same field takes either a mail address or a phone number. The kind of value typed
        // decides which path the registration takes.
        type(register, R.id.reg_mail, account);
        type(register, R.id.reg_pwd, password);
        register.findViewById(R.id.btn_reg).performClick();
        return register;
    }

    private static UserInfo user() {
        // The user info the program keeps in its preferences; it shows whether registration also
        // signed the user in.
        return AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
    }

    @Test
    public void registerByMailMakesTheAccountAndSignsIn() {
        Register register = fillIn("bob@example.com", "secret1");
        // Registration answers asynchronously, so the main screen is awaited, not read at once.
        waitNext(register, MainActivity.class);
        assertTrue(server.hasUser("bob@example.com"));
        assertTrue(user().isLogin());
        assertEquals("bob@example.com", user().getloginName());
        waitToast(R.string.reg_ok);
    }

    @Test
    public void registerWithATakenMailGivesItsDialog() {
        server.addUser("bob@example.com", "other1");
        Register register = fillIn("bob@example.com", "secret1");
        // A taken account is reported with the dialog of id 10104 rather than a toast. No screen
        // starts, and no one is signed in.
        waitDialog(register, 10104);
        assertNull(Shadows.shadowOf(register).getNextStartedActivity());
        assertFalse(user().isLogin());
    }

    @Test
    public void registerByPhoneTakesTheSmsCodeAndSignsIn() {
        Register register = fillIn(PHONE, "secret1");
        PhoneRegisterCheck check = waitNext(register, PhoneRegisterCheck.class);
        // The stub server records the code it would have sent by SMS, so the test can type the
        // code the user would receive.
        String code = server.smsCode(PHONE);
        assertNotNull(code);
        type(check, R.id.sms_check_code, code);
        check.findViewById(R.id.sms_check_btn_reg).performClick();
        waitNext(check, MainActivity.class);
        assertTrue(server.hasUser(PHONE));
        assertTrue(user().isLogin());
        waitToast(R.string.reg_ok);
    }

    @Test
    public void backOnTheCodeScreenLeavesTheChoiceToItsDialog() {
        PhoneRegisterCheck check = waitNext(fillIn(PHONE, "secret1"), PhoneRegisterCheck.class);
        // A back press needs both the down and the up event before the screen acts on it.
        check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        NornevikDialogFragment dialog = waitDialog(check, 10105);
        // The dialog holds the choice, so the screen stays open until a button is pressed.
        assertFalse(check.isFinishing());
        // This button starts Register again and finishes the code screen, as the next two lines
        // check.
        dialog.getDialog().findViewById(R.id.button3).performClick();
        next(check, Register.class);
        assertTrue(check.isFinishing());
    }

    @Test
    public void registerByPhoneWithAWrongCodeGivesItsMessage() {
        PhoneRegisterCheck check = waitNext(fillIn(PHONE, "secret1"), PhoneRegisterCheck.class);
        String code = server.smsCode(PHONE);
        // Types a code sure to differ from the issued one: if the server happened to issue 000000,
        // 111111 is used instead.
        type(check, R.id.sms_check_code, code.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.sms_check_btn_reg).performClick();
        waitToast(R.string.register_code_error);
        // A wrong code creates no account and opens no screen; only the error toast appears.
        assertFalse(server.hasUser(PHONE));
        assertNull(Shadows.shadowOf(check).getNextStartedActivity());
    }
}

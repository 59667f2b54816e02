package com.nornevik.wp;

import android.app.Activity;
import android.os.Bundle;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.wp.activity.PhoneRegisterCheck;
import com.nornevik.wp.activity.Welcome;
import com.nornevik.wp.util.Common;

/**
 * Launcher entry: reports the app start, then opens the SMS-code screen the user left, or Welcome.
 */
public class Main extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Common.checkNetWorkState()) {
            NornevikController.getInstance().statisticsOpen();
        }
        if (Nornevik.isPhoneCheck) {
            PhoneRegisterCheck.actionPhoneRegister(this, Nornevik.phoneNumber, Nornevik.password);
        } else {
            Welcome.actionWelcome(this, false);
        }
        finish();
    }
}

package com.nornevik.wp;

import android.content.Intent;

import com.nornevik.lib.NorneVikApp;

/**
 * The application object: NorneVikApp under the app's own name, plus the start-up state the screens share.
 */
public class Nornevik extends NorneVikApp {
    /** Screen to open after a successful login or registration instead of MainActivity. */
    public static Intent mIntent;
    /** Set when the user left the SMS-code screen with "home", so Main can bring it back. */
    public static boolean isPhoneCheck;
    public static String phoneNumber;
    public static String password;
}

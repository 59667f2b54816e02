/*
 * One screen serves four modes, chosen by the "mode" extra. It walks through up to three steps:
 * verify the current PIN, enter a new one, and confirm it. setStep changes the prompt and clears
 * the field for each step. Every submit, from the OK button or from the keyboard's done/enter,
 * checks the length first. It then either moves to the next step or acts through the LockScreen
 * singleton: it unlocks, saves the PIN, or turns the lock on or off. In unlock mode there is no up
 * button, and the back key closes every monitored screen.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

/**
 * PIN screen: unlocks the app (then opens the given screen), or sets, changes or turns off the PIN.
 */
public class LockScreenActivity extends ActivityFragmentBase implements View.OnClickListener,
        TextView.OnEditorActionListener {
    private static final int MODE_UNLOCK = 0;
    private static final int MODE_CONFIG = 1;
    private static final int MODE_INPUT = 2;
    private static final int MODE_CANCEL = 3;

    private static final int STEP_VERIFY = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private static final int PIN_LENGTH = 4;

    private int mMode;
    private int mStep;
    private String mNewPin;
    private EditText mPinInput;

    /** Asks for the PIN, then opens next (with flags) if given. */
    public static void actionStartNornevikLockScreen(Context context, Intent next, int flags) {
        Intent sIntent = createIntent(context, MODE_UNLOCK);
        if (next != null) {
            // A flags value of 0 leaves next's own flags as they are; any other value replaces
            // them rather than adding to them.
            if (flags != 0) {
                next.setFlags(flags);
            }
            // The follow-up intent travels as a Parcelable extra and is read back in submit after
            // a correct PIN.
            sIntent.putExtra("next", next);
        }
        context.startActivity(sIntent);
    }

    /** Changes the PIN. */
    public static void actionInputLockScreen(Context context) {
        context.startActivity(createIntent(context, MODE_INPUT));
    }

    /** Sets a PIN and turns the lock on. */
    public static void actionConfigLockScreen(Context context) {
        context.startActivity(createIntent(context, MODE_CONFIG));
    }

    /** Turns the lock off after the PIN is confirmed. */
    public static void actionCancelLockScreen(Context context) {
        context.startActivity(createIntent(context, MODE_CANCEL));
    }

    private static Intent createIntent(Context context, int mode) {
        Intent sIntent = new Intent(context, LockScreenActivity.class);
        sIntent.putExtra("mode", mode);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires a new task.
        if (!(context instanceof Activity)) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return sIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_lockscreen);
        getSupportActionBar().setTitle(R.string.lock_title);
        // A missing extra falls back to unlock mode.
        mMode = getIntent().getIntExtra("mode", MODE_UNLOCK);
        getSupportActionBar().setDisplayHomeAsUpEnabled(mMode != MODE_UNLOCK);
        mPinInput = (EditText) UiUtilities.getView(this, R.id.et_lock_pin);
        mPinInput.setOnEditorActionListener(this);
        UiUtilities.getView(this, R.id.btn_lock_ok).setOnClickListener(this);
        // Changing a PIN that was never set starts at the new PIN.
        boolean sHasPin = LockScreen.getInstance().hasPassword();
        // Config starts at STEP_NEW. Input starts at STEP_NEW when no PIN exists and at
        // STEP_VERIFY otherwise. Unlock and cancel always start at STEP_VERIFY.
        setStep(mMode == MODE_CONFIG || (mMode == MODE_INPUT && !sHasPin) ? STEP_NEW : STEP_VERIFY);
    }

    private void setStep(int step) {
        mStep = step;
        // Each step starts from an empty field, so the last entry is never carried into the next
        // one.
        mPinInput.setText("");
        UiUtilities.setText(this, R.id.tv_lock_prompt, getString(step == STEP_VERIFY ? R.string.lock_prompt_input
                : step == STEP_NEW ? R.string.lock_prompt_new : R.string.lock_prompt_confirm));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_lock_ok) {
            submit();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // && binds tighter than ||, so this matches the done action alone, or a non-null event
        // carrying the enter key.
        if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // A hardware enter sends both a down and an up event, and only the down submits, so
            // one press is not handled twice. Returning true consumes both events.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                submit();
            }
            return true;
        }
        return false;
    }

    private void submit() {
        String sPin = mPinInput.getText().toString();
        // Only the length is checked here. For example, "123" is refused before any step logic
        // runs.
        if (sPin.length() != PIN_LENGTH) {
            showToast(R.string.lock_err_length);
            return;
        }
        LockScreen sLockScreen = LockScreen.getInstance();
        switch (mStep) {
        case STEP_VERIFY:
            if (!sLockScreen.checkPassword(sPin)) {
                mPinInput.setText("");
                showToast(R.string.lock_err_wrong);
            } else if (mMode == MODE_INPUT) {
                setStep(STEP_NEW);
            } else {
                // Cancel mode turns the lock off. The unlock that follows also clears the start-up
                // lock flag.
                if (mMode == MODE_CANCEL) {
                    sLockScreen.enabledLockScreen(false);
                }
                // unlock also zeroes the pause time, so LockScreen.onResume does not lock again
                // straight away.
                sLockScreen.unlock();
                Intent sNext = getIntent().getParcelableExtra("next");
                if (sNext != null) {
                    startActivity(sNext);
                }
                finish();
            }
            break;
        case STEP_NEW:
            mNewPin = sPin;
            setStep(STEP_CONFIRM);
            break;
        case STEP_CONFIRM:
            // On a mismatch the flow goes back to STEP_NEW, so both entries must be typed again,
            // and mNewPin is overwritten.
            if (!sPin.equals(mNewPin)) {
                showToast(R.string.lock_err_mismatch);
                setStep(STEP_NEW);
            } else {
                sLockScreen.setPassword(sPin);
                // Input mode only stores the new PIN and leaves the on/off setting as it was.
                if (mMode == MODE_CONFIG) {
                    sLockScreen.enabledLockScreen(true);
                }
                finish();
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaving the unlock screen leaves the app: nothing behind it may show unlocked.
        if (keyCode == KeyEvent.KEYCODE_BACK && mMode == MODE_UNLOCK) {
            ActivityMonitor.getInstance().finishActivity();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

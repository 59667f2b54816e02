/*
 * Builds a confirm or alert dialog from a message, title and button labels given as string
 * resources or plain text. It reports confirm-type button clicks, with an action string, to a
 * callback. Every public factory overload funnels into newInstance, which stores only non-zero and
 * non-null values in the arguments. onCreate reads back the keys present and leaves the rest at 0
 * or null, and onCreateDialog builds the dialog from those fields. Clicks go to the target
 * fragment when one was given, otherwise to the hosting activity.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import bnu.box.R;

import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys; a key is written only when its value was supplied, so onCreate's containsKey
     * checks tell a given value from a default.
     */
    private static final String TITLE_MESSAGE = "title_message";
    private static final String CONTENT_MESSAGE = "content_message";
    private static final String BUT_OK = "but_ok";
    private static final String BUT_CANCEL = "but_cancel";
    private static final String ACTION = "action";
    private static final String DIALOG_TYPE = "dialog_type";
    private static final String TITLE_MESSAGE_RES = "title_message_res";
    private static final String CONTENT_MESSAGE_RES = "content_message_res";

    /**
     * TYPE_CONIRM shows a cancel button and reports clicks; TYPE_ALERT shows only the positive
     * button and ignores clicks.
     */
    private static final int TYPE_CONIRM = 1;
    private static final int TYPE_ALERT = 2;

    private String mTitle;
    private String mMessage;
    private String mAction;

    private int mButConfirm;
    private int mButCancel;
    private int mResTitle;
    private int mResMessage;
    private int mType;

    /**
     * A resource value of 0 means absent; the String overloads pass 0 for the resource and null
     * for the unused text.
     */
    public static ConfirmDialog newInstanceByConfirm(int message, int title, int butok,
            int butcancel, String action, Fragment callbackFragment) {
        return newInstance(TYPE_CONIRM, message, null, title, null, butok, butcancel, action,
                callbackFragment);
    }

    public static ConfirmDialog newInstanceByConfirm(String message, int title, int butok,
            int butcancel, String action, Fragment callbackFragment) {
        return newInstance(TYPE_CONIRM, 0, message, title, null, butok, butcancel, action,
                callbackFragment);
    }

    public static ConfirmDialog newInstanceByConfirm(int message, String title, int butok,
            int butcancel, String action, Fragment callbackFragment) {
        return newInstance(TYPE_CONIRM, message, null, 0, title, butok, butcancel, action,
                callbackFragment);
    }

    public static ConfirmDialog newInstanceByConfirm(String message, String title, int butok,
                                                     int butcancel, String action, Fragment callbackFragment) {
        return newInstance(TYPE_CONIRM, 0, message, 0, title, butok, butcancel, action,
                callbackFragment);
    }

    /**
     * With no labels, the dialog falls back to R.string.btn_ok and R.string.btn_cancel, and clicks
     * go to the activity.
     */
    public static ConfirmDialog newInstanceByConfirm(String message, String title, String action) {
        return newInstance(TYPE_CONIRM, 0, message, 0, title, 0, 0, action, null);
    }

    public static ConfirmDialog newInstanceByConfirm(String message, int title, int butok,
                                                     int butcancel, String action) {
        return newInstanceByConfirm(message, title, butok, butcancel, action, null);
    }

    public static ConfirmDialog newInstanceByConfirm(int message, int title, int butok,
                                                     int butcancel, String action) {
        return newInstanceByConfirm(message, title, butok, butcancel, action, null);
    }

    public static ConfirmDialog newInstanceByConfirm(int message, int butok, int butcancel,
                                                     String action) {
        return newInstanceByConfirm(message, 0, butok, butcancel, action, null);
    }

    /**
     * Example: newInstanceByConfirm(msgRes, "delete") gives a confirm dialog with no title and
     * default labels; OK calls onConfirmDialogOk("delete") on the hosting activity.
     */
    public static ConfirmDialog newInstanceByConfirm(int message, String action) {
        return newInstanceByConfirm(message, 0, 0, 0, action, null);
    }

    public static ConfirmDialog newInstanceByAlert(int message) {
        return newInstanceByAlert(message, 0, 0);
    }

    public static ConfirmDialog newInstanceByAlert(int message, int title) {
        return newInstanceByAlert(message, title, 0);
    }

    public static ConfirmDialog newInstanceByAlert(String message, String title) {
        return newInstanceByAlert(message, title, 0);
    }

    /**
     * Alerts store no action and no callback target, and they carry no cancel label since
     * butcancel is 0.
     */
    public static ConfirmDialog newInstanceByAlert(int message, int title, int butok) {
        return newInstance(TYPE_ALERT, message, null, title, null, butok, 0, null, null);
    }

    public static ConfirmDialog newInstanceByAlert(String message, String title, int butok) {
        return newInstance(TYPE_ALERT, 0, message, 0, title, butok, 0, null, null);
    }

    private static ConfirmDialog newInstance(int type, int message, String strMessage, int title,
                                             String strTitle, int butok, int butcancel, String action, Fragment callbackFragment) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TYPE, type);
        if (strMessage != null) {
            args.putString(CONTENT_MESSAGE, strMessage);
        }
        if (strTitle != null) {
            args.putString(TITLE_MESSAGE, strTitle);
        }
        if (message != 0) {
            args.putInt(CONTENT_MESSAGE_RES, message);
        }
        if (title != 0) {
            args.putInt(TITLE_MESSAGE_RES, title);
        }
        if (butok != 0) {
            args.putInt(BUT_OK, butok);
        }
        if (butcancel != 0) {
            args.putInt(BUT_CANCEL, butcancel);
        }
        // An empty action is not stored, so it reads back as null in onCreate.
        if (action != null && action.length() > 0) {
            args.putString(ACTION, action);
        }
        if (callbackFragment != null) {
            // Request code 0; getCallback casts this fragment to Callback.
            dialog.setTargetFragment(callbackFragment, 0);
        }
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Arguments persist across recreation, so the fields are rebuilt from them each time the
     * fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(DIALOG_TYPE)) {
                mType = bundle.getInt(DIALOG_TYPE);
            }
            if (bundle.containsKey(CONTENT_MESSAGE)) {
                mMessage = bundle.getString(CONTENT_MESSAGE);
            }
            if (bundle.containsKey(CONTENT_MESSAGE_RES)) {
                mResMessage = bundle.getInt(CONTENT_MESSAGE_RES);
            }

            if (bundle.containsKey(TITLE_MESSAGE)) {
                mTitle = bundle.getString(TITLE_MESSAGE);
            }
            if (bundle.containsKey(TITLE_MESSAGE_RES)) {
                mResTitle = bundle.getInt(TITLE_MESSAGE_RES);
            }

            if (bundle.containsKey(BUT_CANCEL)) {
                mButCancel = bundle.getInt(BUT_CANCEL);
            }
            if (bundle.containsKey(BUT_OK)) {
                mButConfirm = bundle.getInt(BUT_OK);
            }
            if (bundle.containsKey(ACTION)) {
                mAction = bundle.getString(ACTION);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        // When both a resource title and a text title are stored, the text is set last and wins;
        // the message follows the same rule.
        if (mResTitle != 0) {
            sBuilder.setTitle(mResTitle);
        }
        if (mTitle != null) {
            sBuilder.setTitle(mTitle);
        }

        if (mResMessage != 0) {
            sBuilder.setMessage(mResMessage);
        }
        if (mMessage != null) {
            sBuilder.setMessage(mMessage);
        }

        // Example: a confirm with butok 0 and butcancel 0 gets btn_ok and btn_cancel, while an
        // alert never gets a negative button whatever was stored.
        if (mButCancel != 0 && mType == TYPE_CONIRM) {
            sBuilder.setNegativeButton(mButCancel, this);
        }
        if (mButConfirm != 0) {
            sBuilder.setPositiveButton(mButConfirm, this);
        }
        if (mButConfirm == 0) {
            sBuilder.setPositiveButton(R.string.btn_ok, this);
        }

        if (mButCancel == 0 && mType == TYPE_CONIRM) {
            sBuilder.setNegativeButton(R.string.btn_cancel, this);
        }

        return sBuilder.create();
    }

    private Callback getCallback() {
        // The target fragment, or the activity when none was set, must implement Callback;
        // otherwise the cast throws ClassCastException.
        Fragment targetFragment = getTargetFragment();
        return targetFragment != null ? ((Callback) targetFragment) : ((Callback) getActivity());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Alert clicks only close the dialog. Cancelling with the back key reaches neither
        // callback, since only button clicks arrive here.
        if (mType != TYPE_ALERT) {
            Callback sCallback = getCallback();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                sCallback.onConfirmDialogOk(mAction);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                sCallback.onConfirmDialogCancel(mAction);
            }
        }
    }

    /**
     * Each method receives the action given at creation, or null when none or an empty one was
     * given.
     */
    public interface Callback {
        public void onConfirmDialogOk(String action);

        public void onConfirmDialogCancel(String action);
    }
}

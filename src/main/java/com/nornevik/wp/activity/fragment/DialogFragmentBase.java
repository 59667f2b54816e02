package com.nornevik.wp.activity.fragment;

import android.support.v4.app.DialogFragment;

import com.nornevik.wp.Nornevik;

/**
 * Base dialog fragment whose toast helpers post through the app-wide Nornevik handler, not the
 * fragment's own context.
 */
public class DialogFragmentBase extends DialogFragment {
    protected void showToast(int stringId) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(stringId);
    }

    protected void showToast(String string) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(string);
    }

}

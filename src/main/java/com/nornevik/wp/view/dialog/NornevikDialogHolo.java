/*
 * A Dialog that places whatever content it is given inside the custom frame of the alert layout,
 * so callers keep the plain Dialog API but get that layout's title area around their views. Title
 * setters write into the layout's title text, and every setContentView form adds a child to the
 * frame instead of replacing the window content.
 */
package com.nornevik.wp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class NornevikDialogHolo extends Dialog {
    private TextView mTitle;
    private LayoutInflater mLayoutInflater;
    private final Context mContext;
    private FrameLayout mContentView;

    public NornevikDialogHolo(Context context) {
        super(context);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        View customView = View.inflate(mContext, R.layout.kb_alert_dialog, null);
        mTitle = (TextView)customView.findViewById(R.id.alertTitle);
        mContentView = (FrameLayout)UiUtilities.getView(customView, R.id.custom);
        // super is called because this class's own setContentView adds to the frame rather than
        // setting the window content.
        super.setContentView(customView);
    }

    @Override
    public void setTitle(int textResId) {
        mTitle.setText(textResId);
    }

    @Override
    public void setTitle(CharSequence text) {
        mTitle.setText(text);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(mLayoutInflater.inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View child) {
        // Adds, so repeated calls stack views in the frame.
        mContentView.addView(child);
    }

    @Override
    public void setContentView(View child, ViewGroup.LayoutParams params) {
        mContentView.addView(child, params);
    }
}

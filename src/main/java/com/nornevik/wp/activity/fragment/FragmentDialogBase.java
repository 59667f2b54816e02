/*
 * Provides a dialog fragment whose dialog has a title bar, a content area and up to three buttons,
 * all filled from values stored before the dialog is built. onCreateDialog creates the inner
 * DialogBase and keeps it in mDialog, and the fragment's setters only forward to it. DialogBase
 * records each value until its onCreate inflates the layout and applies them. Button clicks come
 * back through DialogCallback, which this fragment implements by dismissing, so a subclass
 * overrides those methods to act on a choice.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import bnu.box.R;

public class FragmentDialogBase extends DialogFragment implements DialogCallback {
    /**
     * Set only in onCreateDialog. Every setter below dereferences it, so they need the dialog to
     * exist, and their values show only if set before DialogBase.onCreate runs.
     */
    protected DialogBase mDialog;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Passes this fragment as the callback, so button clicks reach the On...ClickListener
        // methods below.
        mDialog = new DialogBase(getActivity(), getTheme(), this);
        return mDialog;
    }

    /**
     * Returns the stored field with the narrower DialogBase type, so callers can use its setters
     * without a cast.
     */
    @Override
    public DialogBase getDialog() {
        return mDialog;
    }

    public void setTitle(int title) {
        mDialog.setTitle(title);
    }

    public void setTitle(CharSequence title) {
        mDialog.setTitle(title);
    }


    public void setContentMessage(int content) {
        mDialog.setContentMessage(content);
    }

    public void setContentMessage(CharSequence content) {
        mDialog.setContentMessage(content);
    }

    public void setPositiveButton(int positive) {
        mDialog.setPositiveButton(positive);
    }

    public void setPositiveButton(CharSequence positive) {
        mDialog.setPositiveButton(positive);
    }

    public void setNeutralButton(int neutral) {
        mDialog.setNeutralButton(neutral);
    }

    public void setNeutralButton(CharSequence neutral) {
        mDialog.setNeutralButton(neutral);
    }

    public void setNegativeButton(int negative) {
        mDialog.setNegativeButton(negative);
    }

    public void setNegativeButton(CharSequence negative) {
        mDialog.setNegativeButton(negative);
    }

    /**
     * Each button only dismisses by default; a subclass overrides the matching method to react to
     * that button.
     */
    @Override
    public void OnNegativeClickListener() {
        dismiss();
    }

    @Override
    public void OnNeutralClickListener() {
        dismiss();
    }

    @Override
    public void OnPositiveClickListener() {
        dismiss();
    }

    /**
     * Keeps all content as plain fields until onCreate. Setters called after onCreate change the
     * fields but not the views already built.
     */
    class DialogBase extends Dialog implements View.OnClickListener {
        View mView;
        /**
         * Used when placing the custom view in the content frame. Both sides fill the frame unless
         * setContentView(View, LayoutParams) replaces these params.
         */
        ViewGroup.LayoutParams mRootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
        																	  ViewGroup.LayoutParams.MATCH_PARENT);

        DialogCallback mDialogCallback;

        FrameLayout mContentView;
        View mTitle;
        View mBottom;
        TextView mTitle_TextView;

        Button mBut_positive;
        Button mBut_neutarl;
        Button mBut_negative;

        TextView mMsg_Content;

        CharSequence mMsgTilte;
        CharSequence mMsgContent;

        CharSequence mPositive;
        CharSequence mNeutarl;
        CharSequence mNegative;


        public DialogBase(Context context, int theme, DialogCallback dialogCallback) {
            // The theme argument is not used; the enclosing fragment's getTheme() is passed
            // instead.
            super(context, FragmentDialogBase.this.getTheme());
            mDialogCallback = dialogCallback;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Goes through the window because this class's own setContentView overrides only
            // record a view for the content frame.
            getWindow().setContentView(R.layout.kb_dialogbase);

            mContentView = (FrameLayout) findViewById(R.id.content);
            mTitle = findViewById(R.id.title);
            mTitle_TextView = (TextView) findViewById(R.id.tv_title);
            mBottom = findViewById(R.id.bottom);
            mBut_positive = (Button) findViewById(R.id.but_positive);
            mBut_neutarl = (Button) findViewById(R.id.but_neutarl);
            mBut_negative = (Button) findViewById(R.id.but_negative);

            // A custom view replaces everything in the content frame. Only without one is the
            // message TextView looked up, so with a custom view mMsg_Content stays null and any
            // content message is not shown.
            if (mView != null && mContentView != null) {
                mContentView.removeAllViews();
                mContentView.addView(mView, mRootLayoutParams);
            } else {
                mMsg_Content = (TextView) findViewById(R.id.msg_content);
            }

            if (mMsgContent != null && mMsg_Content != null) {
                mMsg_Content.setText(mMsgContent);
            }

            if (mMsgTilte != null) {
                mTitle_TextView.setText(mMsgTilte);
                mTitle.setVisibility(View.VISIBLE);
            }

            // The button bar is shown if at least one button has text, and each button is shown
            // only when its own text is set.
            if (mPositive != null || mNegative != null || mNeutarl != null) {
                mBottom.setVisibility(View.VISIBLE);
            }
            if (mPositive != null) {
                mBut_positive.setText(mPositive);
                mBut_positive.setVisibility(View.VISIBLE);
            }
            if (mNegative != null) {
                mBut_negative.setText(mNegative);
                mBut_negative.setVisibility(View.VISIBLE);
            }
            if (mNeutarl != null) {
                mBut_neutarl.setText(mNeutarl);
                mBut_neutarl.setVisibility(View.VISIBLE);
            }

            mBut_negative.setOnClickListener(this);
            mBut_positive.setOnClickListener(this);
            mBut_neutarl.setOnClickListener(this);
        }


        @Override
        public void setContentView(int layoutResID) {
            // Inflated with a null parent, so onCreate places it in the frame using
            // mRootLayoutParams.
            mView = getLayoutInflater().inflate(layoutResID, null);
        }

        @Override
        public void setContentView(View view) {
            mView = view;
        }

        @Override
        public void setContentView(View view, ViewGroup.LayoutParams layoutparams) {
            mView = view;
            mRootLayoutParams = layoutparams;
        }

        @Override
        public void setTitle(CharSequence title) {
            mMsgTilte = title;
        }

        @Override
        public void setTitle(int title) {
            // Resource-id overloads resolve the text at call time through the dialog's context and
            // store the resulting CharSequence.
            mMsgTilte = this.getContext().getResources().getText(title);
        }

        public void setContentMessage(int content) {
            mMsgContent = this.getContext().getResources().getText(content);
        }

        public void setContentMessage(CharSequence content) {
            mMsgContent = content;
        }

        public void setPositiveButton(int positive) {
            mPositive = this.getContext().getResources().getText(positive);
        }

        public void setPositiveButton(CharSequence positive) {
            mPositive = positive;
        }

        public void setNegativeButton(int negative) {
            mNegative = this.getContext().getResources().getText(negative);
        }

        public void setNegativeButton(CharSequence negative) {
            mNegative = negative;
        }

        public void setNeutralButton(int neutral) {
            mNeutarl = this.getContext().getResources().getText(neutral);
        }

        public void setNeutralButton(CharSequence neutral) {
            mNeutarl = neutral;
        }


        @Override
        public void onClick(View v) {
            // Dispatches by view id. Ids other than the three buttons are ignored, and so is every
            // click when no callback was given.
            int id = v.getId();
            switch (id) {
                case R.id.but_positive:
                    if (mDialogCallback != null) {
                        mDialogCallback.OnPositiveClickListener();
                    }
                    break;
                case R.id.but_neutarl:
                    if (mDialogCallback != null) {
                        mDialogCallback.OnNeutralClickListener();
                    }
                    break;
                case R.id.but_negative:
                    if (mDialogCallback != null) {
                        mDialogCallback.OnNegativeClickListener();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Builds a themed alert dialog from one inflated layout, showing the title panel, message, buttons
 * and custom frame only when their setters are called. The Dialog is created and given its content
 * in the constructor, so every chained setter edits that same live dialog. create() only hands it
 * back, and setters called afterwards still change it. Button taps and list row taps come back to
 * this object, which dismisses the dialog and calls the stored listener. List setters record the
 * list kind first, and the inner adapter reads that kind to choose a plain, single-choice or
 * multi-choice row layout.
 */
package com.nornevik.wp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class NornevikAlertDialogBuilder implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context mContext;
    private View mMainView;
    private ImageView mIcon;
    private FrameLayout mCustomView;
    /**
     * The one dialog that every setter and click handler works on; it is built once in the
     * constructor.
     */
    private Dialog mAlertDialog;

    private DialogInterface.OnClickListener mListClickListener;
    private DialogInterface.OnMultiChoiceClickListener mMulListClickListener;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mNeutralListener;

    private static final int LIST_TYPE_NORMAL = 1;
    private static final int LIST_TYPE_SINGLE = 2;
    private static final int LIST_TYPE_MULTIPLY = 3;
    /**
     * Records which list setter ran last. The ListAdapter constructor reads it, so it must be set
     * before the adapter is built, and onItemClick reads it on every tap.
     */
    private int mListType;
    /**
     * Index drawn as checked in single-choice mode; taps never move it, because a tap dismisses
     * the dialog.
     */
    private int mCheckedItem;
    /**
     * The caller's own array in multi-choice mode; taps write into it, so the caller sees the new
     * states directly.
     */
    private boolean[] mCheckedItems;
    public NornevikAlertDialogBuilder(Context context) {
        mContext = context;
        mMainView = View.inflate(mContext, R.layout.kb_alert_dialog, null);
        mIcon = (ImageView) UiUtilities.getView(mMainView, R.id.icon);
        mCustomView = (FrameLayout) UiUtilities.getView(mMainView, R.id.custom);
        // All three buttons report to onClick, which tells them apart by view id: button1 is
        // positive, button2 neutral and button3 negative.
        UiUtilities.getView(mMainView, R.id.button1).setOnClickListener(this);
        UiUtilities.getView(mMainView, R.id.button2).setOnClickListener(this);
        UiUtilities.getView(mMainView, R.id.button3).setOnClickListener(this);
        ViewGroup.LayoutParams slparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mAlertDialog = new Dialog(mContext, R.style.Theme_Nornevik_Light_Dialog);
        mAlertDialog.setContentView(mMainView, slparams);
    }

    public NornevikAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mAlertDialog.setOnCancelListener(listener);
        return this;
    }

    public NornevikAlertDialogBuilder setTitle(int textResId) {
        return setTitle(mContext.getString(textResId));
    }

    public NornevikAlertDialogBuilder setTitle(CharSequence text) {
        // The title panel is made visible here, so a dialog built without a title keeps the panel
        // as the layout leaves it.
        UiUtilities.setVisibilitySafe(mMainView, R.id.topPanel, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.alertTitle, text);
        return this;
    }

    public NornevikAlertDialogBuilder setMessage(int textResId) {
        return setMessage(mContext.getString(textResId));
    }

    public NornevikAlertDialogBuilder setMessage(CharSequence text) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.message, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.message, text);
        return this;
    }

    public NornevikAlertDialogBuilder setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
        return this;
    }

    public NornevikAlertDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Adds rather than replaces: each call, including each list setter, puts another child into
     * the custom frame.
     */
    public NornevikAlertDialogBuilder setView(View view) {
        mCustomView.addView(view);
        return this;
    }

    public NornevikAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(mContext.getString(textId), listener);
    }

    /**
     * Showing any button also shows the button panel; the listener may be null, in which case a
     * tap only dismisses.
     */
    public NornevikAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button1, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.button1, text);
        mPositiveListener = listener;
        return this;
    }

    public NornevikAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(mContext.getString(textId), listener);
    }

    /**
     * The negative and neutral buttons each reveal their own divider (divide3, divide2), so a
     * divider appears only next to a shown button.
     */
    public NornevikAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button3, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.divide3, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.button3, text);
        mNegativeListener = listener;
        return this;
    }

    public NornevikAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        return setNeutralButton(mContext.getString(textId), listener);
    }

    public NornevikAlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button2, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.divide2, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.button2, text);
        mNeutralListener = listener;
        return this;
    }
    public NornevikAlertDialogBuilder setNormalChoiceItems(int itemsId, DialogInterface.OnClickListener listener) {
        return setNormalChoiceItems(mContext.getResources().getStringArray(itemsId), listener);
    }

    public NornevikAlertDialogBuilder setNormalChoiceItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // The type must be set before the ListAdapter below is constructed, because its
        // constructor reads mListType to pick the row layout; a plain list dismisses after the
        // first tap.
        mListType = LIST_TYPE_NORMAL;
        mListClickListener = listener;
        ListView sListView = new ListView(mContext);
        sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
        setView(sListView);
        return this;
    }

    public NornevikAlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        return setSingleChoiceItems(mContext.getResources().getStringArray(itemsId), checkedItem, listener);
    }

    public NornevikAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        mListType = LIST_TYPE_SINGLE;
        mListClickListener = listener;
        // checkedItem is only compared with row positions, so a value such as -1 leaves every row
        // unchecked.
        mCheckedItem = checkedItem;
        ListView sListView = new ListView(mContext);
        sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
        setView(sListView);
        return this;
    }

    public NornevikAlertDialogBuilder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return setMultiChoiceItems(mContext.getResources().getStringArray(itemsId), checkedItems, listener);
    }

    public NornevikAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        mListType = LIST_TYPE_MULTIPLY;
        mMulListClickListener = listener;
        // Stored without a copy; it must hold at least items.length entries, because onItemClick
        // and getView index it by row position.
        mCheckedItems = checkedItems;
        ListView sListView = new ListView(mContext);
        sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
        setView(sListView);
        return this;
    }

    /**
     * Returns the dialog built in the constructor, so calling it twice gives the same instance.
     */
    public Dialog create() {
        return mAlertDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // Multi-choice flips the row's state, redraws the rows so the check mark follows, then
        // reports the new state. For example, with {true,false}, tapping row 1 stores true and
        // calls the listener with (dialog, 1, true); the dialog stays open.
        if(mListType == LIST_TYPE_MULTIPLY) {
            boolean z = mCheckedItems[position] ? false : true;
            mCheckedItems[position] = z;
            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
            mMulListClickListener.onClick(mAlertDialog, position, z);
        } else {
            // Plain and single-choice lists report the tapped position and then close;
            // mListClickListener must be non-null here, because it is not checked.
            mListClickListener.onClick(mAlertDialog, position);
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before any listener runs, so a listener cannot keep it open, and
        // a null listener still closes it.
        mAlertDialog.dismiss();
        mAlertDialog.onDetachedFromWindow();
        switch (v.getId()) {
            case R.id.button1:
                if(mPositiveListener != null) {
                    mPositiveListener.onClick(mAlertDialog, DialogInterface.BUTTON_POSITIVE);
                }
                break;
            case R.id.button2:
                if(mNeutralListener != null) {
                    mNeutralListener.onClick(mAlertDialog, DialogInterface.BUTTON_NEUTRAL);
                }
                break;
            case R.id.button3:
                if(mNegativeListener != null) {
                    mNegativeListener.onClick(mAlertDialog, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
        }
    }
    /**
     * Row adapter shared by the three list setters; as an inner class it reads the builder's list
     * type and checked state each time a row is drawn.
     */
    class ListAdapter extends BaseAdapter{
        private Context mContext;
        private LayoutInflater mInflater;
        private int listItemLayout;
        private CharSequence[] mItems;
        private TextView mTextView;
        public ListAdapter(Context context,CharSequence[] items) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mItems = items;
            // The row layout is fixed when the adapter is built, so a later change of mListType
            // does not swap layouts, though it does change how getView ticks rows.
            switch (mListType) {
                case LIST_TYPE_NORMAL:
                    listItemLayout = R.layout.kb_dialog_select_item;
                    break;
                case LIST_TYPE_SINGLE:
                    listItemLayout = R.layout.kb_dialog_select_singlechoice;
                    break;
                case LIST_TYPE_MULTIPLY:
                    listItemLayout = R.layout.kb_dialog_select_multichoice;
                    break;
                default : 
                    listItemLayout = R.layout.kb_dialog_select_item;
            }
        }
        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers have to go by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their inflated layout, so text and checked state are rewritten on
            // every call, not only after inflation.
            if(convertView == null) {
                convertView = mInflater.inflate(listItemLayout, null);
            } 
            mTextView = (TextView)convertView.findViewById(android.R.id.text1);
            mTextView.setText(mItems[position]);
            // The single and multi choice row layouts must make text1 a CheckedTextView.
            if(mListType == LIST_TYPE_SINGLE) {
                ((CheckedTextView)mTextView).setChecked(position == mCheckedItem);
            } else if(mListType == LIST_TYPE_MULTIPLY) {
                ((CheckedTextView)mTextView).setChecked(mCheckedItems[position]);
            }
            return convertView;
        }
        
    }
}

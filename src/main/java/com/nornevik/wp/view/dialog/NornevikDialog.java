/*
 * A Dialog subclass that lays out a title image and text, a message, a custom content area, a list
 * and up to three buttons from one inflated layout. The layout is inflated and wired in the
 * constructor but attached to the window only in onCreate, so setters may run before the dialog is
 * shown. Button taps run the matching listener and then dismiss. List taps update a shared checked
 * array, run the list listener and redraw, leaving the dialog open. The checked array is replaced
 * whenever a list is created, so selection setup has to follow list creation.
 */
package com.nornevik.wp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class NornevikDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final int LIST_TYPE_NORMAL = 1;
    private static final int LIST_TYPE_SINGLE = 2;
    private static final int LIST_TYPE_MULTIPLY = 3;
    private View mDialogView;
    private View mContentView;
    private ImageView imageTitle;
    private TextView textTitle;
    private TextView textMessage;
    private ImageView ivDivideNeutarl;
    private ImageView ivDivideNegative;
    private Button btnPositive;
    private Button btnNegative;
    private Button btnNeutral;
    private ListView listView;
    private ListAdapter mListAdapter;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener listListener;
    private LayoutInflater mLayoutInflater;

    /**
     * Set by the item setters before createListView; the adapter reads it for the row layout, and
     * getView and onItemClick read it for check behaviour.
     */
    private int mListType;
    // checked state of the list items
    private boolean[] checked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view inflated in the constructor becomes the content only here, after
        // super.onCreate, so everything set before show() is already on it.
        setContentView(mDialogView);
    }

    public NornevikDialog(Context context) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
        initView();
    }

    private void initView() {
        mDialogView = LayoutInflater.from(getContext()).inflate(R.layout.kb_dialog,
                null);

        imageTitle = (ImageView)UiUtilities.getView(mDialogView, R.id.dialog_title_image);
        textTitle = (TextView)UiUtilities.getView(mDialogView, R.id.dialog_title_text);
        textMessage = (TextView)UiUtilities.getView(mDialogView, R.id.dialog_message_text);
        btnPositive = (Button)UiUtilities.getView(mDialogView, R.id.dialog_button_positive);
        btnNegative = (Button)UiUtilities.getView(mDialogView, R.id.dialog_button_negative);
        btnNeutral = (Button)UiUtilities.getView(mDialogView, R.id.dialog_button_neutarl);
        ivDivideNeutarl = (ImageView)UiUtilities
                .getView(mDialogView, R.id.iv_divide_dialog_neutarl);
        ivDivideNegative = (ImageView)UiUtilities.getView(mDialogView,
                R.id.iv_divide_dialog_negative);

        // All three buttons report to onClick, which picks the listener by view id.
        btnPositive.setOnClickListener(this);
        btnNegative.setOnClickListener(this);
        btnNeutral.setOnClickListener(this);
    }

    /**
     * Overrides Dialog's title to write into the layout's title text instead and make it visible;
     * the icon and message setters follow the same pattern.
     */
    @Override
    public void setTitle(int titleId) {
        textTitle.setText(titleId);
        textTitle.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        textTitle.setText(title);
        textTitle.setVisibility(View.VISIBLE);
    }

    public void setIcon(int iconId) {
        imageTitle.setImageResource(iconId);
        imageTitle.setVisibility(View.VISIBLE);
    }

    public void setIcon(Bitmap bitmap) {
        imageTitle.setImageBitmap(bitmap);
        imageTitle.setVisibility(View.VISIBLE);
    }

    public void setMessage(int stringId) {
        textMessage.setText(stringId);
        textMessage.setVisibility(View.VISIBLE);
    }

    public void setMessage(String msg) {
        textMessage.setText(msg);
        textMessage.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        btnPositive.setText(textId);
        btnPositive.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        btnPositive.setText(text);
        btnPositive.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
        btnNegative.setText(textId);
        btnNegative.setVisibility(View.VISIBLE);
        // The negative and neutral buttons each show their own divider, so a divider appears only
        // next to a shown button.
        ivDivideNegative.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
        btnNegative.setText(text);
        btnNegative.setVisibility(View.VISIBLE);
        ivDivideNegative.setVisibility(View.VISIBLE);
    }

    public void setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        this.neutralListener = listener;
        btnNeutral.setText(textId);
        btnNeutral.setVisibility(View.VISIBLE);
        ivDivideNeutarl.setVisibility(View.VISIBLE);
    }

    public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        this.neutralListener = listener;
        btnNeutral.setText(text);
        btnNeutral.setVisibility(View.VISIBLE);
        ivDivideNeutarl.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_button_positive:
                // The listener runs before dismiss, so it sees the dialog still showing; with a
                // null listener the tap only closes the dialog.
                if (positiveListener != null) {
                    positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
                break;
            case R.id.dialog_button_neutarl:
                if (neutralListener != null) {
                    neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
                }
                dismiss();
                break;
            case R.id.dialog_button_negative:
                if (negativeListener != null) {
                    negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
                break;
        }
    }

    public void setView(int layoutResID) {
        View contentView = mLayoutInflater.inflate(layoutResID, null);
        setView(contentView);
    }

    /**
     * Set the view to display in that dialog.
     */
    public void setView(View contentView) {
        LinearLayout sLinearLayout;
        // Only the last view passed in is remembered, though each call adds another child to the
        // content area; findViewById searches that remembered view.
        mContentView = contentView;
        sLinearLayout = (LinearLayout)UiUtilities.getView(mDialogView, R.id.dialog_content_view);
        sLinearLayout.setVisibility(View.VISIBLE);
        sLinearLayout.addView(mContentView);
    }

    /**
     * itemsId names a string-array resource; the array-taking overloads pass 0 for it, which the
     * adapter ignores when items is non-null.
     */
    public void setItems(int itemsId, DialogInterface.OnClickListener listener) {
        this.listListener = listener;
        mListType = LIST_TYPE_NORMAL;
        createListView(itemsId, null);
    }

    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        this.listListener = listener;
        mListType = LIST_TYPE_NORMAL;
        createListView(0, items);
    }

    public void setSingleChoiceItems(int itemsId, int checkedItem,
            DialogInterface.OnClickListener listener) {
        this.listListener = listener;
        mListType = LIST_TYPE_SINGLE;
        // The adapter built here allocates a fresh all-false checked array sized to the items, so
        // the initial selection can only be set after this call; a checkedItem outside 0 to
        // length-1, such as -1, leaves nothing checked.
        createListView(itemsId, null);
        if (checkedItem >= 0 && checkedItem < checked.length) {
            checked[checkedItem] = true;
        }
    }

    public void setSingleChoiceItems(CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener listener) {
        this.listListener = listener;
        mListType = LIST_TYPE_SINGLE;
        createListView(0, items);
        if (checkedItem >= 0 && checkedItem < checked.length) {
            checked[checkedItem] = true;
        }
    }

    public void setMultiChoiceItems(int itemsId, boolean[] checkedItems,
            DialogInterface.OnClickListener listener) {
        this.listListener = listener;
        mListType = LIST_TYPE_MULTIPLY;
        // A non-null checkedItems replaces the fresh array and is changed in place by taps, so the
        // caller's array holds the current selection; it needs one entry per item. The listener
        // receives only the position, not the new state.
        createListView(itemsId, null);
        if (checkedItems != null) {
            checked = checkedItems;
        }
    }

    public void setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
            DialogInterface.OnClickListener listener) {
        this.listListener = listener;
        mListType = LIST_TYPE_MULTIPLY;
        createListView(0, items);
        if (checkedItems != null) {
            checked = checkedItems;
        }
    }

    private void createListView(int itemsId, CharSequence[] items) {
        // Reuses the list view from the layout, so a second call swaps the adapter instead of
        // adding another list.
        mListAdapter = new ListAdapter(getContext(), itemsId, items);
        listView = (ListView)UiUtilities.getView(mDialogView, R.id.dialog_listview);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public View findViewById(int resId) {
        return UiUtilities.getView(mContentView, resId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Single choice: tapping an unchecked row clears all rows and checks it, while tapping the
        // checked row changes nothing. For example, {false,true,false} with row 0 tapped becomes
        // {true,false,false}.
        if (mListType == LIST_TYPE_SINGLE) {
            if (!checked[position]) {
                clearChecked();
                checked[position] = true;
            }
        } else if (mListType == LIST_TYPE_MULTIPLY) {
            // Multi choice flips the tapped row; a plain list leaves checked untouched.
            checked[position] = checked[position] ? false : true;
        }
        if (listListener != null) {
            listListener.onClick(this, position);
        }
        // Rows are redrawn after the listener runs, and the dialog is not dismissed, unlike after
        // a button tap.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Package-private helper used by single-choice taps.
     */
    void clearChecked() {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
    }

    class ListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int listItemLayout;
        private CharSequence[] mItems;
        private TextView mTextView;

        public ListAdapter(Context context, int itemsId, CharSequence[] items) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
            if (items == null) {
                mItems = mContext.getResources().getStringArray(itemsId);
            } else {
                mItems = items;
            }
            // A side effect on the outer dialog: every new adapter resets checked and discards any
            // earlier selection.
            checked = new boolean[mItems.length];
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
                default:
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(listItemLayout, null);
            }
            mTextView = (TextView)convertView.findViewById(android.R.id.text1);
            mTextView.setText(mItems[position]);
            // A list type above 1 means single or multi choice, whose row layouts must supply
            // text1 as a CheckedTextView for this cast.
            if (mListType > 1) {
                ((CheckedTextView)mTextView).setChecked(checked[position]);
            }
            return convertView;
        }
    }
}

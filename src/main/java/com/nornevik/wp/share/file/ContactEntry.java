/*
 * A custom ViewGroup that holds contact chips followed by one text input; chips are inserted just
 * before the input, so the input stays after them. Typed text reaches the listener through
 * enter(), from the Done action, the Enter key or a lone comma caught by the TextWatcher, and
 * onItemClick forwards a picked suggestion. The class never attaches chips itself: the listener
 * receives a ContactsEntry and may call attachContactItem. onMeasure and onLayout repeat the same
 * row-wrapping tests, so a change to one must be matched in the other.
 */
package com.nornevik.wp.share.file;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.nornevik.lib.util.ContactsEntry;

import java.util.ArrayList;

/**
 * Recipient field: the chosen contacts as chips (ContactItem, tap one to remove it), flowing in
 * rows, followed by a text input with suggestions. Enter, a typed comma or a picked suggestion
 * hands the entry to the OnContactEntryEnterPressedListener, which decides whether to attach it.
 */
public class ContactEntry<T> extends ViewGroup implements TextView.OnEditorActionListener, View.OnClickListener {

    public interface OnContactEntryEnterPressedListener {
        public void onEnterPressed(ContactsEntry contact);
    }

    private static final int SPACING_DP = 4;

    /**
     * Mirrors the chip children; onClick removes a chip from both this list and the view tree, so
     * chips must be added through attachContactItem to stay in step.
     */
    private final ArrayList<ContactItem<T>> mItems = new ArrayList<ContactItem<T>>();
    private MultiAutoCompleteTextView mInput;
    private OnContactEntryEnterPressedListener mListener;
    private int mSpacing;

    public ContactEntry(Context context) {
        this(context, null);
    }

    public ContactEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp converted to pixels and truncated: density 1.5 gives 6, and density 2.625 gives 10.
        mSpacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density);
        mInput = new MultiAutoCompleteTextView(context);
        mInput.setSingleLine(true);
        mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mInput.setOnEditorActionListener(this);
        mInput.addTextChangedListener(new TextWatcher() {
            private boolean mComma;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a comma typed by itself; a picked suggestion ("value, ") arrives in one piece.
                mComma = count == 1 && (s.charAt(start) == ',' || s.charAt(start) == '\uff0c');
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mComma) {
                    mComma = false;
                    // Every comma in the text, not only the one just typed, becomes a space; the
                    // setText call fires this watcher again, but the new text has no comma, so
                    // nothing repeats.
                    String sText = s.toString().replace(',', ' ').replace('\uff0c', ' ');
                    mInput.setText(sText.trim());
                    // enter() only passes the text on and does not clear the field, so whether the
                    // input empties is up to the listener.
                    enter();
                }
            }
        });
        addView(mInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setContactEntryEnterPressedListener(OnContactEntryEnterPressedListener listener) {
        mListener = listener;
    }

    public MultiAutoCompleteTextView getInputEditText() {
        return mInput;
    }

    public ArrayList<ContactItem<T>> getContactItems() {
        return mItems;
    }

    public void attachContactItem(ContactItem<T> item) {
        mItems.add(item);
        item.setOnClickListener(this);
        // Inserting at the input's index places the new chip just before it, after every earlier
        // chip.
        addView(item, indexOfChild(mInput));
    }

    /** A tapped chip is removed. */
    @Override
    public void onClick(View v) {
        // Within this class only attachContactItem registers this listener, so v is one of the
        // chips.
        mItems.remove(v);
        removeView(v);
    }

    /** A suggestion was picked from the input's drop-down. */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object sItem = parent.getItemAtPosition(position);
        // Items that are not ContactsEntry objects are ignored, as is any pick made before a
        // listener is set.
        if (sItem instanceof ContactsEntry && mListener != null) {
            mListener.onEnterPressed((ContactsEntry) sItem);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the IME's Done action or a hardware Enter key-down submits; the matching key-up
        // returns false.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            enter();
            return true;
        }
        return false;
    }

    private void enter() {
        String sText = mInput.getText().toString().trim();
        // Blank or whitespace-only input is dropped without calling the listener.
        if (sText.length() > 0 && mListener != null) {
            ContactsEntry sContact = new ContactsEntry();
            sContact.value = sText;
            mListener.onEnterPressed(sContact);
        }
    }

    public void hideSoftInputFromWindow() {
        InputMethodManager sManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (sManager != null) {
            sManager.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        }
    }

    /** Lays the chips out left to right, wrapping into rows; the input takes the rest of the last row. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Works in content width; positions start at 0, and padding is added back only for the
        // final size.
        int sWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, sRowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View sChild = getChildAt(i);
            // The input is measured after the loop, from whatever space is left in the last row.
            if (sChild == mInput) {
                continue;
            }
            measureChild(sChild, MeasureSpec.makeMeasureSpec(sWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A chip wraps only when its row already holds something, so a chip wider than the row
            // sits alone on its own row, measured with AT_MOST the content width.
            if (x > 0 && x + sChild.getMeasuredWidth() > sWidth) {
                x = 0;
                y += sRowHeight + mSpacing;
                sRowHeight = 0;
            }
            // x includes the spacing after each chip, so the space left for the input already
            // allows for the gap.
            x += sChild.getMeasuredWidth() + mSpacing;
            sRowHeight = Math.max(sRowHeight, sChild.getMeasuredHeight());
        }
        // The input needs a third of the width at least, else it starts a new row.
        if (x > 0 && sWidth - x < sWidth / 3) {
            x = 0;
            y += sRowHeight + mSpacing;
            sRowHeight = 0;
        }
        // With a width of 300 and chips ending at x 220, 80 is left, which is below 100, so the
        // input moves to a new row and gets all 300; with x at 180 it gets 120 on the chips' row.
        mInput.measure(MeasureSpec.makeMeasureSpec(sWidth - x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Height is the rows above plus the taller of the last row's chips and the input.
        int sHeight = y + Math.max(sRowHeight, mInput.getMeasuredHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(sWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(sHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int sWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, sRowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View sChild = getChildAt(i);
            boolean sIsInput = sChild == mInput;
            int sChildWidth = sChild.getMeasuredWidth();
            // The same two wrap tests as onMeasure, applied in child order; since the input comes
            // last, its test sees the x left by the final chip.
            if (x > 0 && (sIsInput ? sWidth - x < sWidth / 3 : x + sChildWidth > sWidth)) {
                x = 0;
                y += sRowHeight + mSpacing;
                sRowHeight = 0;
            }
            int sLeft = getPaddingLeft() + x;
            int sTop = getPaddingTop() + y;
            // Each child keeps its measured size, so the input's exact width from onMeasure fills
            // the rest of its row.
            sChild.layout(sLeft, sTop, sLeft + sChildWidth, sTop + sChild.getMeasuredHeight());
            x += sChildWidth + mSpacing;
            sRowHeight = Math.max(sRowHeight, sChild.getMeasuredHeight());
        }
    }
}

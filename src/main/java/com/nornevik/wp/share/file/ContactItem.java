package com.nornevik.wp.share.file;

import android.content.Context;
import android.widget.TextView;

/**
 * One chosen contact shown as a chip in a ContactEntry; it carries the contact as its data.
 */
public class ContactItem<T> extends TextView {
    private T mData;

    public ContactItem(Context context, String label) {
        super(context);
        setText(label);
        setSingleLine(true);
    }

    public void setData(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}

/*
 * Passes each size change to one optional listener after the base class has handled it, with the
 * new and old width and height; the old values are 0 the first time the view gets a size.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** LinearLayout that reports its size changes (e.g. the soft keyboard opening) to a listener. */
public class ResizeLinearLayout extends LinearLayout {

    private OnResizeListener mListener;

    public ResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            mListener.OnResize(w, h, oldw, oldh);
        }
    }

    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);
    }
}

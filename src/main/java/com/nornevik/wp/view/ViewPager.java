package com.nornevik.wp.view;

import android.content.Context;
import android.util.AttributeSet;

/** The support-v4 ViewPager under the app's own name (used from layouts). */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

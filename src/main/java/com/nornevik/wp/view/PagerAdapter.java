package com.nornevik.wp.view;

/** The support-v4 PagerAdapter (View-container API) under the app's own name. */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}

/*
 * A preference whose row comes from the kb_preference layout instead of the default one; each
 * constructor passes its arguments straight to Preference.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bnu.box.R;

public class KbPreference extends Preference {

	public KbPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public KbPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KbPreference(Context context) {
    super(context);
  }

	 @Override
	 protected View onCreateView(ViewGroup parent) {
	 LayoutInflater layoutInflater =
	 (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 // Passing false returns the inflated row itself rather than parent and leaves attaching it to
	 // the list that asked for it.
	 View layout = layoutInflater.inflate(R.layout.kb_preference,
	 parent, false);
	 return layout;
	 }

}

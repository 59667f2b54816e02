/*
 * Swaps in a custom row for a checkbox preference; binding the row, toggling on click and storing
 * the value stay with CheckBoxPreference.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bnu.box.R;

/** CheckBoxPreference drawn with the app's own row layout. */
public class KbCheckBoxPreference extends CheckBoxPreference {

    public KbCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the preference list adds the row to its parent itself.
        return layoutInflater.inflate(R.layout.kb_preference_checkbox, parent, false);
    }
}

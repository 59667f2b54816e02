package com.nornevik.wp.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import bnu.box.R;

/** Preference row with a switch: a row click only opens the intent, the switch alone changes the value. */
public class KbSwitchPreference extends CheckBoxPreference {

    public KbSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.kb_preference_switch, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(android.R.id.checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((Checkable) v).isChecked();
                // The switch already shows the new state; if the listener accepts it the value follows the switch, else the switch goes back.
                if (callChangeListener(checked)) {
                    setChecked(checked);
                } else {
                    ((Checkable) v).setChecked(!checked);
                }
            }
        });
    }

    @Override
    protected void onClick() {
        // No toggle on a row click: performClick goes on to the click listener and the intent.
    }
}

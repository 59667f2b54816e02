package com.nornevik.wp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/** On/off switch for layouts; the platform ToggleButton (a CompoundButton present on every API level). */
public class NornevikSwitch extends ToggleButton {

    public NornevikSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

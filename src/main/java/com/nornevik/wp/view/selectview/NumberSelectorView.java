package com.nornevik.wp.view.selectview;

import android.content.Context;
import android.widget.NumberPicker;

/** Wheel selector over the items of a NumberSelectorAdapter (the platform NumberPicker); positions are item indexes. */
public class NumberSelectorView extends NumberPicker {

    public NumberSelectorView(Context context) {
        super(context);
        // A pure wheel: no text entry.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setAdapter(NumberSelectorAdapter adapter) {
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getItem(i);
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
    }

    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }
}

package com.nornevik.wp.view.selectview;

/** The numbers min..max (both included) as items of a NumberSelectorView; item i is min + i. */
public class NumberSelectorAdapter {

    private final int mMin;
    private final int mMax;

    public NumberSelectorAdapter(int min, int max) {
        mMin = min;
        mMax = max;
    }

    public int getItemsCount() {
        return mMax - mMin + 1;
    }

    public String getItem(int index) {
        return String.valueOf(mMin + index);
    }
}

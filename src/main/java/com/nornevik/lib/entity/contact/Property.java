package com.nornevik.lib.entity.contact;

// A labelled contact value (phone, e-mail, ...): the label says its kind, the value is the text.
public class Property {
    protected String mpropertyLabel;
    protected String mpropertyValue;

    public Property() {
    }

    public Property(String value) {
        mpropertyValue = value;
    }

    public String getPropertyLabel() {
        return mpropertyLabel;
    }

    public void setPropertyLabel(String label) {
        mpropertyLabel = label;
    }

    public String getPropertyValueAsString() {
        return mpropertyValue;
    }
}

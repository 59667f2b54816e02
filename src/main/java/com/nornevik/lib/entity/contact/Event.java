/*
 * Event property whose label converts to an int type code and back, using the same scheme as Email
 * but with its own codes.
 */
package com.nornevik.lib.entity.contact;

import com.nornevik.lib.entity.NornevikType;

public class Event extends Property implements NornevikType {
    public static final String ANNIVERSARY = "anniversary";
    public static final String BIRTHDAY = "birthday";
    public static final String OTHER = "other";
    public static final String CUSTOM = "custom";

    public Event() {
        super();
    }

    public Event(String value) {
        super(value);
    }

    /**
     * Code 2 and any unlisted code both give OTHER, while 0 hands back the stored label unchanged.
     */
    public String getLabelByMimetType(int mimeType) {
        String lable = "";
        switch (mimeType) {
            case 0:
                lable = mpropertyLabel;
                break;
            case 1:
                lable = ANNIVERSARY;
                break;
            case 2:
                lable = OTHER;
                break;
            case 3:
                lable = BIRTHDAY;
                break;
            default:
                lable = OTHER;
                break;
        }

        return lable;
    }

    /**
     * A null or empty label gives 2, which getLabelByMimetType turns into "other", so an empty
     * label round-trips as "other". An unknown label such as "custom" gives 0, which returns the
     * stored label.
     */
    public int getmimetType() {
        int type = 0;

        if (mpropertyLabel == null || mpropertyLabel.equals("")) {
            type = 2;
        } else if (mpropertyLabel.equals(ANNIVERSARY)) {
            type = 1;
        } else if (mpropertyLabel.equals(BIRTHDAY)) {
            type = 3;
        } else if (mpropertyLabel.equals(OTHER)) {
            type = 2;
        }

        return type;

    }

    @Override
    public void setErrno(int errno) {

    }

    @Override
    public int getErrno() {
        return 0;
    }

}

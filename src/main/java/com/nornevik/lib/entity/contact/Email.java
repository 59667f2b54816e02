/*
 * Email property that maps its label to an int type code and back: getmimetType turns the stored
 * label into a code, and getLabelByMimetType turns a code into a label.
 */
package com.nornevik.lib.entity.contact;

import com.nornevik.lib.entity.NornevikType;

public class Email extends Property implements NornevikType {
    public static final String OTHER_EMAIL = "other";

    public static final String HOME_EMAIL = "home";

    public static final String WORK_EMAIL = "work";

    public static final String MOBILE_EMAIL = "mobile";

    public static final String CUSTOM_EMAIL = "custom";

    public static final String IM_ADDRESS = "IMAddress";

    public Email() {
        super();
    }

    public Email(String email) {
        super(email);
    }

    /**
     * Code 0 returns the stored label itself, so a label without a code of its own survives a
     * round trip: "custom" gets 0 from getmimetType and comes back as "custom". Code 3 and any
     * unlisted code both give "other".
     */
    public String getLabelByMimetType(int mimeType) {
        String lable = "";

        switch (mimeType) {
            case 0:
                lable = mpropertyLabel;
                break;
            case 1:
                lable = HOME_EMAIL;
                break;
            case 2:
                lable = WORK_EMAIL;
                break;
            case 3:
                lable = OTHER_EMAIL;
                break;
            case 4:
                lable = MOBILE_EMAIL;
                break;
            default:
                lable = OTHER_EMAIL;
                break;
        }

        return lable;
    }

    /**
     * A null or empty label gives 0, and so does any label other than home, mobile, work or other,
     * including CUSTOM_EMAIL and IM_ADDRESS.
     */
    public int getmimetType() {
        int type = 0;

        if (mpropertyLabel == null || mpropertyLabel.equals("")) {
            type = 0;
        } else if (mpropertyLabel.equals(HOME_EMAIL)) {
            type = 1;
        } else if (mpropertyLabel.equals(MOBILE_EMAIL)) {
            type = 4;
        } else if (mpropertyLabel.equals(WORK_EMAIL)) {
            type = 2;
        } else if (mpropertyLabel.equals(OTHER_EMAIL)) {
            type = 3;
        }

        return type;

    }

    /**
     * The error number is not kept; getErrno returns 0 whatever was set.
     */
    @Override
    public void setErrno(int errno) {

    }

    @Override
    public int getErrno() {
        return 0;
    }
}

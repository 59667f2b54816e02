/*
 * IM account property that maps the service name held in its label to an int code and back. Codes
 * 0 through 8 stand for fixed service names, and -1 stands for a label kept exactly as written.
 * The TYPE_ constants play no part in these mappings; Contact reads TYPE_HOME when it groups IM
 * entries.
 */
package com.nornevik.lib.entity.contact;

import com.nornevik.lib.entity.NornevikType;

public class IM extends Property implements NornevikType {
    public static final String TYPE_HOME = "home";
    public static final String TYPE_WORK = "work";
    public static final String TYPE_OTHER = "other";
    public static final String TYPE_CUSTOM = "custom";

    public static final String AIM = "AIM";
    public static final String WINDOWS_LIVE = "MSN";
    public static final String YAHOO = "Yahoo";
    public static final String SKYPE = "Skype";
    public static final String QQ = "QQ";
    public static final String GOOGLE_TALK = "Google Talk";
    public static final String ICQ = "ICQ";
    public static final String JABBER = "Jabber";
    public static final String NETMEETING = "NETMEETING";
    public static final String CUSTOM = "CUSTOM";

    /**
     * Code -1 returns the stored label, which is how a service outside the fixed list survives:
     * "CUSTOM" gets -1 from getMimeType and comes back unchanged. Any code outside -1 to 8, such
     * as 9, returns an empty label rather than a fallback name.
     */
    public String getLabelByMimetType(int mimeType) {
        String lable = "";
        switch (mimeType) {
            case 0:
                lable = AIM;
                break;
            case 1:
                lable = WINDOWS_LIVE;
                break;
            case 2:
                lable = YAHOO;
                break;
            case 3:
                lable = SKYPE;
                break;
            case 4:
                lable = QQ;
                break;
            case 5:
                lable = GOOGLE_TALK;
                break;
            case 6:
                lable = ICQ;
                break;
            case 7:
                lable = JABBER;
                break;
            case 8:
                lable = NETMEETING;
                break;
            case -1:
                lable = mpropertyLabel;
                break;
            default:
                break;

        }
        return lable;
    }

    /**
     * Matching is exact and case-sensitive, so "qq" or "Skype " fall through to -1, just as a null
     * or empty label does.
     */
    public int getMimeType() {
        int type = -1;

        if (mpropertyLabel == null || mpropertyLabel.equals("")) {
            type = -1;
        } else if (mpropertyLabel.equals(AIM)) {
            type = 0;
        } else if (mpropertyLabel.equals(WINDOWS_LIVE)) {
            type = 1;
        } else if (mpropertyLabel.equals(YAHOO)) {
            type = 2;
        } else if (mpropertyLabel.equals(SKYPE)) {
            type = 3;
        } else if (mpropertyLabel.equals(QQ)) {
            type = 4;
        } else if (mpropertyLabel.equals(GOOGLE_TALK)) {
            type = 5;
        } else if (mpropertyLabel.equals(ICQ)) {
            type = 6;
        } else if (mpropertyLabel.equals(JABBER)) {
            type = 7;
        } else if (mpropertyLabel.equals(NETMEETING)) {
            type = 8;
        }

        return type;

    }

    public IM() {
        super();
    }

    public IM(String value) {
        super(value);
    }

    /**
     * The error number is discarded; getErrno always reports 0.
     */
    @Override
    public void setErrno(int errno) {

    }

    @Override
    public int getErrno() {
        return 0;
    }

}

/*
 * A Property that maps between platform phone type numbers and label strings.
 */
package com.nornevik.lib.entity.contact;

// A phone number; labels follow the platform's phone type numbers (0 keeps a custom label).
public class Phone extends Property {
    /**
     * The index is the type number. Entry 0 is null because type 0 stands for the custom label.
     */
    private static final String[] LABELS = { null, "home", "mobile", "work", "fax_work", "fax_home", "pager",
            "other", "callback", "car", "company_main", "isdn", "main", "other_fax", "radio", "telex", "tty_tdd",
            "work_mobile", "work_pager", "assistant", "mms" };

    public Phone() {
        super();
    }

    public Phone(String number) {
        super(number);
    }

    /**
     * For example, 2 gives "mobile", 0 gives the custom label, and 25 or -1 give "other".
     */
    public String getLabelByMimetType(int mimeType) {
        if (mimeType == 0) {
            return mpropertyLabel;
        }
        return mimeType > 0 && mimeType < LABELS.length ? LABELS[mimeType] : "other";
    }

    /**
     * A reverse lookup that starts at 1 to skip the null entry. A null or unknown label returns 0,
     * the custom type.
     */
    public int getmimetType() {
        for (int i = 1; i < LABELS.length; i++) {
            if (LABELS[i].equals(mpropertyLabel)) {
                return i;
            }
        }
        return 0;
    }
}

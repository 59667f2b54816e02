/*
 * Reads phone numbers and email addresses from the Android contacts provider into a flat list of
 * name/value entries. loadContacts first collects the ids of raw contacts not flagged as deleted.
 * loadData then queries the name, phone and email data rows of each id in turn and adds one entry
 * per kept phone number and/or email address, depending on the requested type. cancel raises a
 * flag that is checked between steps. A cancel before the data phase makes loadContacts return
 * null, while a cancel during the per-contact loop returns the entries collected so far. The flag
 * is never cleared, so a cancelled instance returns null from every later loadContacts.
 */
package com.nornevik.wp.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.nornevik.lib.util.ContactsEntry;

import java.util.ArrayList;

public class ContactsUtil {

    /**
     * Any type other than TYPE_PHONE or TYPE_EMAIL takes the default branch, which collects both.
     */
    public final static int TYPE_ALL = 0;

    public final static int TYPE_PHONE = 1;

    public final static int TYPE_EMAIL = 2;

    private boolean mCancel = false;

    public void cancel() {
        mCancel = true;
    }

    public ArrayList<ContactsEntry> loadContacts(int type, Context ctx) {
        // Only the raw contact id is needed here; the details are read per id later.
        String sProjection[] = new String[] {
            ContactsContract.RawContacts._ID
        };
        if (mCancel) {
            return null;
        }
        // DELETED = 0 skips raw contacts that are flagged for deletion.
        String sSelection = ContactsContract.RawContacts.DELETED + " = ?";
        String[] sSelectionArgs = new String[] {
                String.valueOf(0)
        };
        Cursor sCursor = ctx.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, sProjection, sSelection,
                sSelectionArgs, null);
        if (mCancel) {
            if (sCursor != null) {
                sCursor.close();
            }
            return null;
        }
        if (sCursor == null || sCursor.getCount() <= 0) {
            if (sCursor != null) {
                sCursor.close();
            }
            // A null cursor or no rows gives an empty list, which callers can tell apart from the
            // null a cancel returns.
            return new ArrayList<ContactsEntry>();
        }
        // The array is sized to the row count and filled in cursor order.
        long[] sRawContactId = new long[sCursor.getCount()];
        int sPos = 0;
        while (sCursor.moveToNext()) {
            if (mCancel) {
                sCursor.close();
                return null;
            }
            long sContactId = sCursor.getLong(0);
            sRawContactId[sPos] = sContactId;
            sPos++;
        }
        ArrayList<ContactsEntry> sList = loadContactsData(sRawContactId, type, ctx);
        sCursor.close();
        return sList;
    }

    private ArrayList<ContactsEntry> loadContactsData(long[] rawContactId, int type,
            Context ctx) {
        ArrayList<ContactsEntry> sList = new ArrayList<ContactsEntry>();
        for (long id : rawContactId) {
            if (mCancel) {
                break;
            }
            loadData(id, type, sList, ctx);
        }
        return sList;
    }

    private void loadData(long rawContactId, int type,
            ArrayList<ContactsEntry> recordList, Context ctx) {
        Cursor sDataCursor;
        String sSelection = ContactsContract.Data.RAW_CONTACT_ID
                + " = ? and mimetype in ('vnd.android.cursor.item/name', 'vnd.android.cursor.item/email_v2', 'vnd.android.cursor.item/phone_v2')";
        // A null projection returns all columns, because name, phone and email rows are read from
        // different columns.
        String[] sProjection = null;
        String[] sSelectionArgs = new String[] {
                String.valueOf(rawContactId)
        };
        sDataCursor = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, sProjection, sSelection,
                sSelectionArgs, null);
        ArrayList<String> sPhone = new ArrayList<String>();
        ArrayList<String> sEmail = new ArrayList<String>();
        // If there is no name row, the contact's entries get an empty key. If there are several,
        // the last one read wins.
        String sName = "";
        if (sDataCursor != null && sDataCursor.getCount() > 0) {
            if (mCancel) {
                sDataCursor.close();
                return;
            }
            while (sDataCursor.moveToNext()) {
                String sMimeType = sDataCursor.getString(sDataCursor
                        .getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (sMimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    sName = loadContactName(sDataCursor);
                } else if (sMimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    loadPhone(sDataCursor, sPhone);
                } else {
                    // Every row that is neither a name nor a phone row is read as an email, which
                    // the selection limits to email rows.
                    loadEmail(sDataCursor, sEmail);
                }
            }

            // Entries are added only after all rows of the contact are read, so each phone or
            // email entry carries the name even if the name row came later.
            switch (type) {
                case TYPE_PHONE:
                    appendPhone(sName, sPhone, recordList);
                    break;
                case TYPE_EMAIL:
                    appendEmail(sName, sEmail, recordList);
                    break;
                default:
                    appendPhone(sName, sPhone, recordList);
                    appendEmail(sName, sEmail, recordList);
                    break;
            }
        }
        if (sDataCursor != null) {
            sDataCursor.close();
        }
        sPhone.clear();
        sEmail.clear();
    }

    private void loadPhone(Cursor sDataCursor, ArrayList<String> sPhone) {
        String sNumber = sDataCursor.getString(sDataCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // Numbers that formatPhone rejects are dropped rather than stored as null.
        sNumber = formatPhone(sNumber);
        if (sNumber != null) {
            sPhone.add(sNumber);
        }
    }

    private void loadEmail(Cursor sDataCursor, ArrayList<String> sEmail) {
        String sContent = sDataCursor.getString(sDataCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        if (sContent != null && sContent.length() != 0) {
            sEmail.add(sContent);
        }
    }

    private String loadContactName(Cursor sDataCursor) {
        String sGivenName = sDataCursor
                .getString(sDataCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        sGivenName = formatString(sGivenName);
        String sFamilyName = sDataCursor
                .getString(sDataCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        sFamilyName = formatString(sFamilyName);
        String sMiddleName = sDataCursor
                .getString(sDataCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
        sMiddleName = formatString(sMiddleName);
        String sPrefixName = sDataCursor
                .getString(sDataCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
        sPrefixName = formatString(sPrefixName);
        String sSuffixName = sDataCursor
                .getString(sDataCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
        sSuffixName = formatString(sSuffixName);
        // The parts are joined without separators, in the order family, middle, given, prefix,
        // suffix. For example, family "Li" and given "Wei" give "LiWei".
        String sName = new StringBuilder().append(sFamilyName).append(sMiddleName)
                .append(sGivenName).append(sPrefixName).append(sSuffixName).toString();
        return sName;
    }

    private String formatString(String str) {
        if (str == null) {
            return "";
        }
        // Each semicolon gets a backslash in front of it, so "a;b" becomes "a\;b". A null part
        // becomes "" so the join still works.
        return str.replaceAll("\\;", "\\\\;");
    }

    private String formatPhone(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        // Only dashes are removed. Spaces and other characters stay and count toward the length.
        str = str.replace("-", "");
        int sLen = str.length();
        if (sLen < 11) {
            return null;
        }

        // Only the last 11 characters are kept. A 13-character number loses its first two
        // characters, such as a two-digit country code.
        if (sLen > 11) {
            str = str.substring(sLen - 11);
        }
        // The 11-character result must still pass Common.isPhoneNumber, otherwise the number is
        // dropped.
        if (Common.isPhoneNumber(str)) {
            return str;
        }
        return null;
    }

    private void appendPhone(String name, ArrayList<String> phoneList,
            ArrayList<ContactsEntry> recordList) {
        // Each number becomes a separate entry, all keyed by the same name.
        for (String sPhone : phoneList) {
            ContactsEntry sContactsEntry = new ContactsEntry();
            sContactsEntry.key = name;
            sContactsEntry.value = sPhone;
            recordList.add(sContactsEntry);
        }
    }

    private void appendEmail(String name, ArrayList<String> emailList,
            ArrayList<ContactsEntry> recordList) {
        for (String sEmail : emailList) {
            ContactsEntry sContactsEntry = new ContactsEntry();
            sContactsEntry.key = name;
            sContactsEntry.value = sEmail;
            recordList.add(sContactsEntry);
        }
    }

}

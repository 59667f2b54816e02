/*
 * Reads the phone book in two passes: raw contacts not marked deleted become Contact objects, then
 * every data row is routed by MIME type into the Contact of its raw contact. Writing goes the
 * other way in one applyBatch: saveContact either clears and refills the data of an existing raw
 * contact, or inserts a new local raw contact whose data rows are linked to it by back reference.
 * toLabel and toType convert between the platform type number and the string label kept on
 * websites, addresses and organizations, so a label read here is written back as the same type.
 * The small queries report the count, existence and VERSION of raw contacts, giving 0 or false
 * when the provider returns no cursor.
 */
package com.nornevik.wp.upload.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.nornevik.lib.backup.contact.IComputeChangeListener;
import com.nornevik.lib.entity.contact.Address;
import com.nornevik.lib.entity.contact.Contact;
import com.nornevik.lib.entity.contact.Email;
import com.nornevik.lib.entity.contact.Event;
import com.nornevik.lib.entity.contact.IM;
import com.nornevik.lib.entity.contact.Name;
import com.nornevik.lib.entity.contact.Note;
import com.nornevik.lib.entity.contact.Organization;
import com.nornevik.lib.entity.contact.Phone;
import com.nornevik.lib.entity.contact.SipAddress;
import com.nornevik.lib.entity.contact.WebPage;
import com.nornevik.lib.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the phone book into Contact objects (one per raw contact; contactId = raw contact id,
 * version = its VERSION) and writes server contacts back. Website, address and organization
 * labels are the platform type number, or the custom label for a custom type.
 */
public class ContactManager {

    /**
     * readData indexes columns by position: 0 is the raw contact id, 1 the MIME type, and any
     * index n from 2 up is DATA(n-1); e.g. index 5 is DATA4.
     */
    private static final String[] DATA_PROJECTION = { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
            Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10 };

    public static int getContactCount(Context context) {
        // Raw contacts whose DELETED flag is set are left out, the same filter loadContacts uses.
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.DELETED + "=?", new String[] { "0" }, null);
        if (c == null) {
            return 0;
        }
        int sCount = c.getCount();
        c.close();
        return sCount;
    }

    public static ArrayList<Contact> loadContacts(Context context, IComputeChangeListener listener) {
        // Insertion order follows the ascending _ID sort below, so the returned list is in raw
        // contact id order.
        LinkedHashMap<Long, Contact> sContacts = new LinkedHashMap<Long, Contact>();
        // start and end are called even when either query returns no cursor.
        listener.start();
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.VERSION, RawContacts.CUSTOM_RINGTONE },
                RawContacts.DELETED + "=?", new String[] { "0" }, RawContacts._ID + " asc");
        if (c != null) {
            while (c.moveToNext()) {
                Contact sContact = new Contact();
                sContact.setContactId(c.getLong(0));
                sContact.setVersion(c.getInt(1));
                sContact.setRingTone(c.getString(2));
                sContacts.put(sContact.getContactId(), sContact);
            }
            c.close();
        }
        // Every data row is read, including those of deleted raw contacts; they find no entry in
        // the map and are skipped.
        c = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION, null, null, null);
        if (c != null) {
            int sTotal = c.getCount();
            while (c.moveToNext()) {
                Contact sContact = sContacts.get(c.getLong(0));
                if (sContact != null) {
                    readData(sContact, c);
                }
                // Progress counts every data row, matched or not; e.g. the 50th of 200 rows
                // reports 50 of 200.
                listener.loadContact(c.getPosition() + 1, sTotal);
            }
            c.close();
        }
        listener.end();
        return new ArrayList<Contact>(sContacts.values());
    }

    private static void readData(Contact contact, Cursor c) {
        // A MIME type not matched below, such as a photo or group membership row, is ignored.
        String sMime = c.getString(1);
        String sValue = c.getString(2);
        // DATA2 is the type for every kind read here but the name, where it holds the given name.
        int sType = c.isNull(3) || CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(sMime) ? 0 : c.getInt(3);
        // Column 4 is DATA3, the custom label for phone, email, event, website, address and
        // organization rows.
        String sLabel = c.getString(4);
        if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(sMime)) {
            Name sName = new Name();
            sName.setDisplayName(sValue);
            // Name columns 3 to 7 are DATA2 to DATA6: given, family, prefix, middle and suffix.
            sName.setGivenName(c.getString(3));
            sName.setFamilyName(c.getString(4));
            sName.setPrefix(c.getString(5));
            sName.setMiddleName(c.getString(6));
            sName.setSuffix(c.getString(7));
            contact.setName(sName);
        } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(sMime)) {
            Phone sPhone = new Phone(sValue);
            // The raw label is stored first, then replaced by what getLabelByMimetType returns for
            // the type; the same two steps are used for email and event rows.
            sPhone.setPropertyLabel(sLabel);
            sPhone.setPropertyLabel(sPhone.getLabelByMimetType(sType));
            contact.addPhone(sPhone);
        } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(sMime)) {
            Email sEmail = new Email(sValue);
            sEmail.setPropertyLabel(sLabel);
            sEmail.setPropertyLabel(sEmail.getLabelByMimetType(sType));
            contact.addEmail(sEmail);
        } else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(sMime)) {
            Event sEvent = new Event(sValue);
            sEvent.setPropertyLabel(sLabel);
            sEvent.setPropertyLabel(sEvent.getLabelByMimetType(sType));
            contact.addEvent(sEvent);
        } else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(sMime)) {
            IM sIm = new IM(sValue);
            // The type column is not used for instant messaging: column 7 (DATA6) is the custom
            // protocol name and column 6 (DATA5) the protocol number, with a null protocol passed
            // as -1, the platform's custom protocol value.
            sIm.setPropertyLabel(c.getString(7));
            sIm.setPropertyLabel(sIm.getLabelByMimetType(c.isNull(6) ? -1 : c.getInt(6)));
            contact.addIm(sIm);
        } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(sMime)) {
            WebPage sPage = new WebPage(sValue);
            // A home website (type 1) gets the label "1", while a custom one (type 0) keeps its
            // own label text, which may be null.
            sPage.setPropertyLabel(toLabel(sType, sLabel));
            contact.addWebPage(sPage);
        } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(sMime)) {
            Address sAddress = new Address();
            sAddress.setPropertyLabel(toLabel(sType, sLabel));
            // Columns 5, 6 and 8 to 11 are DATA4, DATA5 and DATA7 to DATA10; the neighborhood in
            // DATA6 and the formatted address in DATA1 are not read.
            sAddress.setStreet(c.getString(5));
            sAddress.setPobox(c.getString(6));
            sAddress.setCity(c.getString(8));
            sAddress.setRegion(c.getString(9));
            sAddress.setPostcode(c.getString(10));
            sAddress.setCountry(c.getString(11));
            contact.addAddress(sAddress);
        } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(sMime)) {
            Organization sOrganization = new Organization();
            sOrganization.setPropertyLabel(toLabel(sType, sLabel));
            // Company is DATA1; title and department are DATA4 and DATA5.
            sOrganization.setCompany(sValue);
            sOrganization.setTitle(c.getString(5));
            sOrganization.setDepartment(c.getString(6));
            contact.addOrganization(sOrganization);
        } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(sMime)) {
            contact.setNickName(sValue);
        } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(sMime)) {
            contact.addNote(new Note(sValue));
        } else if (CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(sMime)) {
            contact.addSipAddress(new SipAddress(sValue));
        }
    }

    private static String toLabel(int type, String label) {
        // Type 0 is the platform's custom type, whose text lives in the label column.
        return type == 0 ? label : String.valueOf(type);
    }

    /** The type for a label made by toLabel: the number, or 0 (custom). */
    private static int toType(String label) {
        try {
            // A non-numeric or null label makes parseInt throw, which gives 0; e.g. "3" maps back
            // to 3 and "Cabin" to custom.
            return Integer.parseInt(label);
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean exists(Context context, long rawId) {
        // Both the id and the DELETED flag are checked, so a raw contact that is marked deleted
        // but still has a row counts as gone.
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts._ID + "=? and " + RawContacts.DELETED + "=?", new String[] { String.valueOf(rawId), "0" }, null);
        if (c == null) {
            return false;
        }
        boolean sExists = c.getCount() > 0;
        c.close();
        return sExists;
    }

    public static int getVersion(Context context, long rawId) {
        // Returns 0 when the raw contact has no row or the provider returns no cursor.
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.VERSION }, null, null, null);
        int sVersion = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                sVersion = c.getInt(0);
            }
            c.close();
        }
        return sVersion;
    }

    public static void deleteContact(Context context, long rawId) {
        // The deletion goes through the raw contact URI, so the contact stops matching the
        // DELETED=0 filters used by loadContacts and exists.
        context.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), null, null);
    }

    /**
     * Writes a server contact: replaces the data of raw contact localId (all but its photo and
     * group memberships) if it still exists, else inserts a new one. Returns the raw contact id, 0
     * on failure.
     */
    public static long saveContact(Context context, Contact contact, long localId) {
        // A localId of 0 or below always means insert; a paired id whose raw contact is gone from
        // the phone also falls to insert, and a new id is then returned.
        boolean sExists = localId > 0 && exists(context, localId);
        ArrayList<ContentProviderOperation> sOps = new ArrayList<ContentProviderOperation>();
        if (sExists) {
            // Every data row except photos and group memberships is removed, so the rows added
            // below fully replace them.
            sOps.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + " not in (?,?)",
                            new String[] { String.valueOf(localId), CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                    CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE }).build());
            sOps.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RawContacts.CONTENT_URI, localId))
                    .withValue(RawContacts.CUSTOM_RINGTONE, contact.getRingTone()).build());
        } else {
            // The new raw contact has no account and is operation 0 of the batch, so its result
            // uri gives the new id and the data rows refer back to it.
            sOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null)
                    .withValue(RawContacts.CUSTOM_RINGTONE, contact.getRingTone()).build());
        }
        // -1 tells data() to link each row to operation 0 instead of to a known id.
        long sId = sExists ? localId : -1;
        Name sName = contact.getName();
        if (sName != null) {
            // One structured name row at most, and none when the contact has no name.
            sOps.add(data(sId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, sName.getDisplayName())
                    .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, sName.getGivenName())
                    .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, sName.getFamilyName())
                    .withValue(CommonDataKinds.StructuredName.PREFIX, sName.getPrefix())
                    .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, sName.getMiddleName())
                    .withValue(CommonDataKinds.StructuredName.SUFFIX, sName.getSuffix()).build());
        }
        if (contact.getNickName() != null) {
            sOps.add(data(sId, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Nickname.NAME, contact.getNickName()).build());
        }
        // list() turns a null list into an empty one, so a missing kind simply adds no rows.
        for (Phone p : list(contact.getPhones())) {
            sOps.add(data(sId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, p.getPropertyValueAsString())
                    .withValue(CommonDataKinds.Phone.TYPE, p.getmimetType())
                    .withValue(CommonDataKinds.Phone.LABEL, p.getPropertyLabel()).build());
        }
        for (Email e : list(contact.getEmails())) {
            sOps.add(data(sId, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.DATA, e.getPropertyValueAsString())
                    .withValue(CommonDataKinds.Email.TYPE, e.getmimetType())
                    .withValue(CommonDataKinds.Email.LABEL, e.getPropertyLabel()).build());
        }
        for (Event e : list(contact.getEvents())) {
            sOps.add(data(sId, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.START_DATE, e.getPropertyValueAsString())
                    .withValue(CommonDataKinds.Event.TYPE, e.getmimetType())
                    .withValue(CommonDataKinds.Event.LABEL, e.getPropertyLabel()).build());
        }
        for (IM im : list(contact.getIM())) {
            sOps.add(data(sId, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Im.DATA, im.getPropertyValueAsString())
                    .withValue(CommonDataKinds.Im.TYPE, CommonDataKinds.Im.TYPE_HOME)
                    .withValue(CommonDataKinds.Im.PROTOCOL, im.getMimeType())
                    .withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, im.getPropertyLabel()).build());
        }
        for (WebPage w : list(contact.getWebPages())) {
            // toType reverses toLabel: label "2" is stored as type 2 with LABEL "2", and "Cabin"
            // as type 0 with LABEL "Cabin".
            sOps.add(data(sId, CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, w.getPropertyValueAsString())
                    .withValue(CommonDataKinds.Website.TYPE, toType(w.getPropertyLabel()))
                    .withValue(CommonDataKinds.Website.LABEL, w.getPropertyLabel()).build());
        }
        for (Address a : list(contact.getAddresses())) {
            sOps.add(data(sId, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, toType(a.getPropertyLabel()))
                    .withValue(CommonDataKinds.StructuredPostal.LABEL, a.getPropertyLabel())
                    .withValue(CommonDataKinds.StructuredPostal.STREET, a.getStreet())
                    .withValue(CommonDataKinds.StructuredPostal.POBOX, a.getPobox())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, a.getCity())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, a.getRegion())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, a.getPostcode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, a.getCountry()).build());
        }
        for (Organization o : list(contact.getOrganizations())) {
            sOps.add(data(sId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.TYPE, toType(o.getPropertyLabel()))
                    .withValue(CommonDataKinds.Organization.LABEL, o.getPropertyLabel())
                    .withValue(CommonDataKinds.Organization.COMPANY, o.getCompany())
                    .withValue(CommonDataKinds.Organization.TITLE, o.getTitle())
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, o.getDepartment()).build());
        }
        for (Note n : list(contact.getNotes())) {
            sOps.add(data(sId, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, n.getPropertyValueAsString()).build());
        }
        for (SipAddress s : list(contact.getSipAddresses())) {
            sOps.add(data(sId, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.SipAddress.SIP_ADDRESS, s.getPropertyValueAsString()).build());
        }
        try {
            // All operations go in one batch; any exception from it is logged and reported as 0,
            // which ContactSync treats as not saved.
            ContentProviderResult[] sResults = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, sOps);
            // For an insert, results[0] belongs to the raw contact insert, so its uri ends in the
            // new id.
            return sExists ? localId : ContentUris.parseId(sResults[0].uri);
        } catch (Exception e) {
            Log.error("ContactManager", "saveContact", e);
            return 0;
        }
    }

    /** A data row of raw contact rawId, or (-1) of the raw contact inserted by the batch's first operation. */
    private static ContentProviderOperation.Builder data(long rawId, String mimeType) {
        ContentProviderOperation.Builder sBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        if (rawId < 0) {
            // Back reference 0 fills RAW_CONTACT_ID with the id from the result of operation 0, so
            // that operation must be the raw contact insert.
            sBuilder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        } else {
            sBuilder.withValue(Data.RAW_CONTACT_ID, rawId);
        }
        return sBuilder.withValue(Data.MIMETYPE, mimeType);
    }

    private static <T> List<T> list(List<T> items) {
        return items != null ? items : new ArrayList<T>();
    }
}

/*
 * Stands in for the contacts provider, keeping raw contacts and their data rows as ContentValues
 * in two in-memory lists. The contacts URIs share the raw-contacts list. Tests seed it with add
 * and read it back with values or the public lists. The program goes through query, insert, update
 * and delete, which all resolve rows with select. select understands only equality terms joined by
 * "and", plus an id at the end of the URI. A single counter gives ids in both lists.
 */
package com.nornevik.wp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Robolectric has no contacts provider: raw contacts (also served as the contacts) and their data rows in memory, as the program reads and writes them. */
public class Phonebook extends ContentProvider {
    /**
     * Package-visible so that tests can inspect or edit the rows directly; each holds one map per
     * row, with "_id" set on insert.
     */
    final List<ContentValues> raws = new ArrayList<ContentValues>();
    final List<ContentValues> data = new ArrayList<ContentValues>();
    /**
     * Shared by both lists, so a raw contact and a data row never have the same _id.
     */
    private long mNextId = 1;

    /** A contact with the number; a null name gives it no name row. */
    void add(String name, String phone) {
        // An empty raw contact comes first, because its id ties the data rows to it.
        long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        if (name != null) {
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            v.put(StructuredName.DISPLAY_NAME, name);
            // The name needs at least two space-separated words: "Ann Lee" gives given name Ann
            // and family name Lee. A one-word name makes the split at index 1 throw.
            v.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
            v.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
            insert(ContactsContract.Data.CONTENT_URI, v);
        }
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, phone);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** The column of the data rows of one kind, in the phone book's raw contacts. */
    List<String> values(String mime, String column) {
        List<String> values = new ArrayList<String>();
        for (ContentValues v : data) {
            if (mime.equals(v.getAsString(ContactsContract.Data.MIMETYPE))
                    && !select(ContactsContract.RawContacts.CONTENT_URI, "_id=?", new String[] { v.getAsString(ContactsContract.Data.RAW_CONTACT_ID) }).isEmpty()) {
                values.add(v.getAsString(column));
            }
        }
        return values;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        // Any path under /raw_contacts or /contacts reads the raw-contact list, and every other
        // path, such as /data, reads the data list.
        return uri.getPath().startsWith("/raw_contacts") || uri.getPath().startsWith("/contacts") ? raws : data;
    }

    /** The rows the uri's id and a selection of "col=? and col = 'value'" pick. */
    private List<ContentValues> select(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // "_id=? AND deleted = 0" splits into two terms, case-insensitively. A null selection
        // gives no terms, so every row of the table matches.
        String[] terms = selection == null ? new String[0] : selection.trim().split("(?i)\\s+and\\s+");
        for (ContentValues v : table(uri)) {
            // A URI with an id, such as raw_contacts/5, keeps only the row whose _id is "5". A
            // bare table URI keeps all rows.
            boolean match = uri.getPathSegments().size() < 2 || uri.getLastPathSegment().equals(v.getAsString("_id"));
            int arg = 0;
            for (String term : terms) {
                String[] sides = term.split("=");
                // "?" takes the next argument in order, and a literal loses its quotes. Both are
                // then compared as strings with the row's value, so "deleted = '0'" matches a
                // stored 0.
                String value = sides[1].trim().equals("?") ? args[arg++] : sides[1].trim().replace("'", "");
                match &= value.equals(v.getAsString(sides[0].trim()));
            }
            if (match) {
                rows.add(v);
            }
        }
        return rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<ContentValues> rows = select(uri, selection, args);
        if (projection == null) {
            // With no projection, the columns are the union of the matched rows' keys in
            // first-seen order. An empty match gives a cursor with no columns.
            Set<String> columns = new LinkedHashSet<String>();
            for (ContentValues v : rows) {
                columns.addAll(v.keySet());
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues v : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // A column the row lacks comes back as null rather than failing.
                row[i] = v.get(projection[i]);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("_id", mNextId++);
        if (table(uri) == raws) {
            // New raw contacts start at version 1 and not deleted, so selections on those columns
            // match them.
            v.put(ContactsContract.RawContacts.VERSION, 1);
            v.put(ContactsContract.RawContacts.DELETED, 0);
        } else if (v.containsKey(ContactsContract.Data.RAW_CONTACT_ID)) {
            // Because raw contacts also serve as contacts, a data row's contact id is simply its
            // raw contact id.
            v.put(ContactsContract.Data.CONTACT_ID, v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        }
        table(uri).add(v);
        return ContentUris.withAppendedId(uri, v.getAsLong("_id"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = select(uri, selection, args);
        table(uri).removeAll(rows);
        return rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = select(uri, selection, args);
        for (ContentValues v : rows) {
            v.putAll(values);
            // Each update raises the row's version by one, so code that compares versions sees the
            // change.
            v.put(ContactsContract.RawContacts.VERSION, v.getAsInteger(ContactsContract.RawContacts.VERSION) + 1);
        }
        return rows.size();
    }
}

package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.contact.Contact;
import com.nornevik.lib.entity.contact.Name;
import com.nornevik.wp.activity.BackupContact;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.share.file.ContactEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends ScreenTest {
    @Test
    public void backUpThePhoneContacts() {
        server.addUser("ann@example.com", "secret1");
        Phonebook book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        book.add("Cleo Stone", "13800001111");
        BackupContact backup = openBackup(signIn("ann@example.com", "secret1"), "1", "0");
        backup.findViewById(R.id.layout_contact_backup).performClick();
        waitDialog(backup, 14003).getDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.contacts_backup_success);
        Host.waitFor(() -> text(backup, R.id.text_backupContact_serverCount).startsWith("1"));
    }

    @Test
    public void recoverTheContactsFromTheServer() throws Exception {
        server.addUser("ann@example.com", "secret1");
        Calls calls = new Calls();
        NornevikController.getInstance().addListener(calls);
        NornevikController.getInstance().login("ann@example.com", "secret1");
        calls.ok("login");
        NornevikController.getInstance().removeListener(calls);
        UserInfo ann = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        Contact cleo = new Contact();
        cleo.setOpType(Contact.TYPE_NEW);
        Name name = new Name();
        name.setDisplayName("Cleo Stone");
        cleo.setName(name);
        com.nornevik.lib.entity.contact.Phone phone = new com.nornevik.lib.entity.contact.Phone("13800001111");
        phone.setPropertyLabel("mobile");
        cleo.addPhone(phone);
        assertEquals(0, NornevikClientHttpApi.getInstance().commitContacts(ann.getSid(), ann.getUid(), 0, true,
                new ArrayList<Contact>(Arrays.asList(cleo)), null).getErrno());
        freshInstall();

        Phonebook book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        BackupContact backup = openBackup(signIn("ann@example.com", "secret1"), "0", "1");
        backup.findViewById(R.id.layout_contact_recovery).performClick();
        waitDialog(backup, 14004).getDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.contacts_recover_success);
        assertEquals(Arrays.asList("Cleo Stone"), book.values(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals(Arrays.asList("13800001111"), book.values(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(Arrays.asList(String.valueOf(Phone.TYPE_MOBILE)), book.values(Phone.CONTENT_ITEM_TYPE, Phone.TYPE));
    }

    @Test
    public void mailAFileLinkFromTheRowMenu() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.putFile("ann@example.com", "/notes.txt", "some notes".getBytes());
        MainActivity main = signIn("ann@example.com", "secret1");
        ListView files = (ListView) main.findViewById(R.id.lv_kanboxlist);
        Host.waitFor(() -> rowTexts(files).contains("notes.txt"));
        rowMenu(main, files, "notes.txt", main.getString(R.string.title_emailshare));
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("shareDialog") != null);
        DialogFragment share = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("shareDialog");
        ContactEntry<?> to = (ContactEntry<?>) find(share.getDialog().getWindow().getDecorView(), ContactEntry.class);
        to.getInputEditText().setText("bob@example.com");
        share.getDialog().findViewById(R.id.btn_ok).performClick();
        waitToast(R.string.message_send_mail_list_ok);
        String post = server.posts().get(server.posts().size() - 1);
        assertTrue(post, post.startsWith("share ") && post.contains("filename=notes.txt") && post.contains("maillist=bob@example.com"));
    }

    /** Taps the option zone at the right end of the list's row, and picks the entry of the menu it pops up. */
    private static void rowMenu(Activity screen, ListView list, String name, String entry) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            row = holds(list.getChildAt(i), name) ? list.getChildAt(i) : row;
        }
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getWidth() - 5, row.getHeight() / 2, 0));
        }
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(menu, entry).performClick();
        Host.waitFor(() -> true);
    }

    /** Opens the contacts row of the upload tab, and waits for the local and server counts. */
    private BackupContact openBackup(MainActivity main, String local, String remote) {
        main.findViewById(R.id.rb_tab_upload).performClick();
        Host.waitFor(() -> true);
        ListView categories = (ListView) main.findViewById(R.id.uploadmain_listview);
        String title = main.getString(R.string.kb_category_contacts);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            View row = categories.getAdapter().getView(i, null, categories);
            if (holds(row, title)) {
                categories.performItemClick(row, i, 0);
            }
        }
        BackupContact backup = next(main, BackupContact.class);
        Host.waitFor(() -> text(backup, R.id.text_backupContact_localCount).startsWith(local)
                && text(backup, R.id.text_backupContact_serverCount).startsWith(remote));
        return backup;
    }

    /** Robolectric has no contacts provider: raw contacts and their data rows in memory, as the program reads and writes them. */
    public static class Phonebook extends ContentProvider {
        final List<ContentValues> raws = new ArrayList<ContentValues>();
        final List<ContentValues> data = new ArrayList<ContentValues>();
        private long mNextId = 1;

        void add(String name, String phone) {
            long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            v.put(StructuredName.DISPLAY_NAME, name);
            v.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
            v.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
            insert(ContactsContract.Data.CONTENT_URI, v);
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
            return uri.getPath().startsWith("/raw_contacts") ? raws : data;
        }

        /** The rows the uri's id and a selection of "col=? and col=?" pick. */
        private List<ContentValues> select(Uri uri, String selection, String[] args) {
            List<ContentValues> rows = new ArrayList<ContentValues>();
            String[] terms = selection == null ? new String[0] : selection.split(" and ");
            for (ContentValues v : table(uri)) {
                boolean match = uri.getPathSegments().size() < 2 || uri.getLastPathSegment().equals(v.getAsString("_id"));
                for (int i = 0; i < terms.length; i++) {
                    match &= args[i].equals(v.getAsString(terms[i].replace("=?", "").trim()));
                }
                if (match) {
                    rows.add(v);
                }
            }
            return rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : select(uri, selection, args)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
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
                v.put(ContactsContract.RawContacts.VERSION, 1);
                v.put(ContactsContract.RawContacts.DELETED, 0);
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
                v.put(ContactsContract.RawContacts.VERSION, v.getAsInteger(ContactsContract.RawContacts.VERSION) + 1);
            }
            return rows.size();
        }
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The first view in the tree that shows the text, or is of the class. */
    private static View find(View view, Object what) {
        if (what.equals(view.getClass()) || view instanceof TextView && what.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}

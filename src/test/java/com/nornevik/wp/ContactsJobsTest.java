/*
 * Robolectric tests of the contacts backup screen, plus one file-sharing action reached from a
 * file row's menu. The contacts tests register a Phonebook content provider under the contacts
 * authority, sign in, open the contacts category of the upload tab, and drive backup or recovery
 * through numbered confirmation dialogs. They then wait on a toast and on the screen's local and
 * server counts. The recovery test first commits a contact directly through the HTTP API, then
 * calls freshInstall and registers a new provider, so the restore writes into an empty phone book.
 * rowMenu is package-visible and static, and the share test uses it before inspecting the last
 * request posted to the server.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.os.SystemClock;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends ScreenTest {
    @Test
    public void backUpThePhoneContacts() {
        // The provider is registered under ContactsContract.AUTHORITY, so the app's contact
        // queries and writes go to this Phonebook.
        backUpCleo(Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY));
    }

    /** Signs in with Cleo in the phone book, and backs her up from the contacts screen. */
    private BackupContact backUpCleo(Phonebook book) {
        server.addUser("ann@example.com", "secret1");
        book.add("Cleo Stone", "13800001111");
        // Arguments "1" and "0" mean one contact on the phone and none on the server yet, which
        // the screen must show before backing up.
        BackupContact backup = openBackup(signIn("ann@example.com", "secret1"), "1", "0");
        backUp(backup);
        waitToast(R.string.contacts_backup_success);
        // The server count starting with "1" means the single contact arrived.
        Host.waitFor(() -> text(backup, R.id.text_backupContact_serverCount).startsWith("1"));
        return backup;
    }

    @Test
    public void backupCancelledWhileTheServerTakesItSendsNoContactTwice() {
        Phonebook book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        BackupContact backup = backUpCleo(book);
        // The second contact is added after the first backup, so the next backup has exactly one
        // new entry to send.
        book.add("Dan Hill", "13800002222");
        // the stand-in answers one request at a time: held here, the commit waits for its reply while the user cancels
        synchronized (server) {
            backUp(backup);
            // The test waits until the progress dialog with this exact percentage text is showing,
            // which places the cancel while the commit is in flight.
            Dialog progress = waitShown("79% " + backup.getString(R.string.contacts_syncing, backup.getString(R.string.contacts_type_backup)));
            assertTrue(progress instanceof ProgressDialog);
            // Sends a Back key-up to the progress dialog. Dialog 14007 then appears, and its OK
            // confirms the cancel.
            progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            waitDialog(backup, 14007).getDialog().findViewById(R.id.button1).performClick();
        }
        // The server's monitor is released at the end of the synchronized block. This wait lets
        // the held request finish and the last dialog close before the retry.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        backUp(backup);
        // A count of "2" means each contact is stored once. A resent entry from the cancelled run
        // would change the count.
        Host.waitFor(() -> text(backup, R.id.text_backupContact_serverCount).startsWith("2"));
    }

    /** Taps Back up (the screen takes one tap a second) and confirms. */
    private static void backUp(BackupContact backup) {
        // The click sits inside the waited condition, so it repeats until the "dialog" fragment
        // appears. This covers the screen ignoring taps that come too soon after the previous one.
        Host.waitFor(() -> {
            backup.findViewById(R.id.layout_contact_backup).performClick();
            return backup.getSupportFragmentManager().findFragmentByTag("dialog") != null;
        });
        // OK on dialog 14003 confirms the backup.
        waitDialog(backup, 14003).getDialog().findViewById(R.id.button1).performClick();
    }

    @Test
    public void recoverTheContactsFromTheServer() throws Exception {
        server.addUser("ann@example.com", "secret1");
        Calls calls = signInEngine("ann@example.com", "secret1");
        // Detaches the sign-in listener, so it receives no controller events from the API call
        // that follows.
        NornevikController.getInstance().removeListener(calls);
        // The stored user info supplies the sid and uid that commitContacts needs.
        UserInfo ann = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        Contact cleo = new Contact();
        cleo.setOpType(Contact.TYPE_NEW);
        Name name = new Name();
        name.setDisplayName("Cleo Stone");
        cleo.setName(name);
        com.nornevik.lib.entity.contact.Phone phone = new com.nornevik.lib.entity.contact.Phone("13800001111");
        // The label "mobile" must come back as Phone.TYPE_MOBILE in the restored row, as the last
        // assertion checks.
        phone.setPropertyLabel("mobile");
        cleo.addPhone(phone);
        // errno 0 is required, so the contact is known to be stored before the app is reset.
        assertEquals(0, NornevikClientHttpApi.getInstance().commitContacts(ann.getSid(), ann.getUid(), 0, true,
                new ArrayList<Contact>(Arrays.asList(cleo)), null).getErrno());
        freshInstall();

        // The new provider starts empty, and openBackup then expects "0" on the phone and "1" on
        // the server.
        Phonebook book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        BackupContact backup = openBackup(signIn("ann@example.com", "secret1"), "0", "1");
        backup.findViewById(R.id.layout_contact_recovery).performClick();
        // OK on dialog 14004 confirms the recovery.
        waitDialog(backup, 14004).getDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.contacts_recover_success);
        // Each check reads one column for one MIME type as a list, so an extra or duplicate
        // restored row also fails.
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
        // The recipient field is located by type inside the dialog's view tree, not by id.
        ContactEntry<?> to = (ContactEntry<?>) find(share.getDialog().getWindow().getDecorView(), ContactEntry.class);
        to.getInputEditText().setText("bob@example.com");
        share.getDialog().findViewById(R.id.btn_ok).performClick();
        waitToast(R.string.message_send_mail_list_ok);
        String post = server.posts().get(server.posts().size() - 1);
        // The post is the assertion message, so a failure prints the whole request. The "@"
        // appears URL-encoded as "%40".
        assertTrue(post, post.startsWith("share ") && post.contains("filename=notes.txt") && post.contains("maillist=bob%40example.com"));
    }

    /** Taps the option zone at the right end of the list's row, and picks the entry of the menu it pops up. */
    static void rowMenu(Activity screen, ListView list, String name, String entry) {
        // Measuring and laying out at 480 by 800 gives the list child views with real sizes.
        // Without this, the list has no children and rows have zero width.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = null;
        // The loop keeps the last child that shows the name. If none does, row stays null and the
        // touch below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            row = holds(list.getChildAt(i), name) ? list.getChildAt(i) : row;
        }
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Down and up share one timestamp and land 5 px from the row's right end, halfway
            // down. Example: a 480 px row is touched at x = 475.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getWidth() - 5, row.getHeight() / 2, 0));
        }
        // The option menu is read from the latest popup window, and its entry is matched by text.
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(menu, entry).performClick();
        Host.waitFor(() -> true);
    }

    /** Opens the contacts row of the upload tab, and waits for the local and server counts. */
    private BackupContact openBackup(MainActivity main, String local, String remote) {
        main.findViewById(R.id.rb_tab_upload).performClick();
        // The always-true wait lets the tab's contents load before the category list is read.
        Host.waitFor(() -> true);
        ListView categories = (ListView) main.findViewById(R.id.uploadmain_listview);
        String title = main.getString(R.string.kb_category_contacts);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            View row = categories.getAdapter().getView(i, null, categories);
            if (holds(row, title)) {
                // Every row holding the contacts title is clicked, and the item id passed is
                // always 0.
                categories.performItemClick(row, i, 0);
            }
        }
        BackupContact backup = next(main, BackupContact.class);
        // The counts are matched by prefix, because the text views may show more after the number.
        Host.waitFor(() -> text(backup, R.id.text_backupContact_localCount).startsWith(local)
                && text(backup, R.id.text_backupContact_serverCount).startsWith(remote));
        return backup;
    }
    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Returns an empty string until the view exists, so waits can call this before the screen
        // has finished laying out.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}

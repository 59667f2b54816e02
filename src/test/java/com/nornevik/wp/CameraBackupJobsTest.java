/*
 * Robolectric tests that drive camera backup through the app's screens and check what reaches the
 * server. Each test signs in, writes media files through Media, turns backup on, opens the backup
 * status screen from the upload tab and runs a backup, then compares server bytes and path lists.
 * Setup adds the account and marks the active network as connected Wi-Fi before any screen opens.
 * Teardown destroys the AutoUploadManager singleton so that no run carries into the next test. The
 * helpers depend on call order: sign-in sets main, switchBackupOn and statusScreen read it, and
 * backUpNow needs the screen that statusScreen returns.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.activity.AutoUploadStatus;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.preference.AutouploadPreference;
import com.nornevik.wp.activity.preference.SettingPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraBackupJobsTest extends ScreenTest {
    /**
     * The account that setup adds and that every test signs in with; all server lookups use it as
     * the owner.
     */
    private static final String USER = "ann@example.com";
    /** The auto-upload folder while the server names none: "/" + kb_default_picdic. */
    private static final String FOLDER = "/导入的照片/";

    /**
     * Set by each test from its sign-in, and read by switchBackupOn and statusScreen, so those
     * helpers only work after sign-in.
     */
    private MainActivity main;

    @Before
    public void phoneWithMedia() {
        Media.install();
        // Robolectric's network is an EDGE (GPRS-class) one, on which the backup button stays off: this phone is on Wi-Fi
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The password here must match the one each test passes to signIn.
        server.addUser(USER, "secret1");
    }

    @After
    public void stopBackup() {
        // getInstance returns one shared manager, so without this call its status or pending work
        // would still be present when the next test starts.
        AutoUploadManager.getInstance().onDestroy();
    }

    /** Main menu → Settings, then flips the camera-backup switch on its row. */
    private SettingPreference switchBackupOn() {
        SettingPreference settings = pick(main, R.string.menu_setting, SettingPreference.class);
        ListView list = settings.getListView();
        // The row is found by preference key rather than by a fixed index, so reordering the
        // settings list does not move the click.
        int i = row(settings, main.getString(R.string.key_pref_autoupload));
        // This clicks the checkbox inside a row view built for that position. A click on the list
        // item itself opens the backup sub-screen instead, which the folder test relies on.
        list.getAdapter().getView(i, null, list).findViewById(android.R.id.checkbox).performClick();
        // The always-true condition gives the click's follow-up work a chance to run before
        // Settings is handed back.
        Host.waitFor(() -> true);
        return settings;
    }

    /**
     * Scans the adapter linearly and compares each item's key. Every item must be a Preference or
     * the cast fails.
     */
    private static int row(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        // An absent key fails the test with the key in the message, rather than with a confusing
        // index error later.
        throw new AssertionError("no row " + key);
    }

    /** Upload tab → "Camera backup". */
    private AutoUploadStatus statusScreen() {
        main.findViewById(R.id.rb_tab_upload).performClick();
        final String title = main.getString(R.string.kb_category_autoupload);
        // The tab fills in after the click, so this waits until the list exists and one of its
        // rows carries the category title.
        Host.waitFor(() -> main.findViewById(R.id.uploadmain_listview) != null
                && rowTexts((ListView) main.findViewById(R.id.uploadmain_listview)).contains(title));
        ListView rows = (ListView) main.findViewById(R.id.uploadmain_listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Rows without a category_name view are skipped by the null check. Every row whose
            // title matches gets clicked.
            if (row.findViewById(R.id.category_name) != null
                    && title.equals(((TextView) row.findViewById(R.id.category_name)).getText().toString())) {
                rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
            }
        }
        // Returns the status activity that the row click started.
        return next(main, AutoUploadStatus.class);
    }

    /** "Back up now", until the given server paths are there and the screen shows all done. The battery is low on this host, so the limits prompt comes first and its OK starts the run. */
    private void backUpNow(final AutoUploadStatus status, final String... uploads) {
        final View button = status.findViewById(R.id.autobackup_status_btn_backup);
        // The button stays disabled until backup can run, which depends on the Wi-Fi network set
        // in setup.
        Host.waitFor(button::isEnabled);
        button.performClick();
        // Presses OK on dialog 11004. The run only starts after that press.
        waitDialog(status, 11004).getDialog().findViewById(R.id.button1).performClick();
        final String done = status.getString(R.string.autobackup_status_local_status_two);
        final TextView count = (TextView) status.findViewById(R.id.autobackup_unupload_count);
        // All four conditions must hold at once: every expected path is on the server, the
        // manager's status is back to 0, the button is enabled again and the count shows the done
        // text. containsAll ignores extra paths, so callers check exact contents themselves.
        Host.waitFor(() -> server.listPaths(USER).containsAll(Arrays.asList(uploads))
                && AutoUploadManager.getInstance().getAutoUploadStatus() == 0 && button.isEnabled()
                && done.equals(count.getText().toString()));
    }

    @Test
    public void backUpNowUploadsThePhotosOnce() throws Exception {
        main = signIn(USER, "secret1");
        byte[] photo = Media.file(main, "DCIM/Camera/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The clip is 5 * 1024 * 1024 + 7 = 5,242,887 bytes, and later it is compared byte for
        // byte with the server copy.
        byte[] clip = Media.file(main, "DCIM/Camera/clip.mp4", 5 * 1024 * 1024 + 7, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        switchBackupOn();
        AutoUploadStatus status = statusScreen();
        backUpNow(status, FOLDER + "one.jpg", FOLDER + "clip.mp4");
        assertArrayEquals(photo, server.fileBytes(USER, FOLDER + "one.jpg"));
        assertArrayEquals(clip, server.fileBytes(USER, FOLDER + "clip.mp4"));

        // a second run sends only the photo taken since: the server's copy of the first stays as it is now
        server.putFile(USER, FOLDER + "one.jpg", new byte[] {1, 2, 3});
        byte[] two = Media.file(main, "DCIM/Camera/two.jpg", 4000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The same status screen is reused. Backup is still on from the first run, so it does not
        // need to be switched on again.
        backUpNow(status, FOLDER + "two.jpg");
        assertArrayEquals(two, server.fileBytes(USER, FOLDER + "two.jpg"));
        // If the second run had re-sent one.jpg, its 3000 bytes would have replaced the three-byte
        // marker and this check would fail.
        assertArrayEquals(new byte[] {1, 2, 3}, server.fileBytes(USER, FOLDER + "one.jpg"));
    }

    @Test
    public void backupFolderChosenInTheSettingsReceivesThePhotos() throws Exception {
        main = signIn(USER, "secret1");
        byte[] photo = Media.file(main, "DCIM/Camera/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        SettingPreference settings = switchBackupOn();
        ListView rows = settings.getListView();
        // Clicking the row itself, not its checkbox, opens the backup sub-screen.
        rows.performItemClick(null, row(settings, main.getString(R.string.key_pref_autoupload)), 0);
        final AutouploadPreference backup = next(settings, AutouploadPreference.class);
        ListView list = backup.getListView();
        list.performItemClick(null, row(backup, main.getString(R.string.key_pref_autoupload_uploaddir)), 0);
        final SelectNornevikDir dirs = next(backup, SelectNornevikDir.class);
        dirs.findViewById(R.id.btn_makedir).performClick();
        // The make-folder button shows a dialog fragment tagged "renameDialog". The folder name is
        // typed into that dialog and confirmed with its button1.
        Host.waitFor(() -> dirs.getSupportFragmentManager().findFragmentByTag("renameDialog") != null);
        Dialog dialog = ((DialogFragment) dirs.getSupportFragmentManager().findFragmentByTag("renameDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_fileOperation_input)).setText("Camera");
        dialog.findViewById(R.id.button1).performClick();
        // Once the folder is created, the picker moves into it, and its current-folder label reads
        // "/Camera".
        Host.waitFor(() -> "/Camera".equals(((TextView) dirs.findViewById(R.id.tv_kanboxlist_currentfolder)).getText().toString()));
        dirs.findViewById(R.id.btn_select_up_dir_ok).performClick();
        // The test has to pass the picker's result to the preference screen itself, using the
        // picker's own intent, result code and result intent.
        Shadows.shadowOf(backup).receiveResult(dirs.getIntent(), Shadows.shadowOf(dirs).getResultCode(), Shadows.shadowOf(dirs).getResultIntent());
        final Preference folder = backup.findPreference(main.getString(R.string.key_pref_autoupload_uploaddir));
        // The folder preference's summary changes to the chosen path once the result has been
        // handled.
        Host.waitFor(() -> "/Camera".equals(String.valueOf(folder.getSummary())));

        backUpNow(statusScreen(), "/Camera/one.jpg");
        assertArrayEquals(photo, server.fileBytes(USER, "/Camera/one.jpg"));
        // This is exact, ordered equality, so the server holds only the new folder and the photo,
        // with nothing placed in the default folder.
        assertEquals(Arrays.asList("/Camera", "/Camera/one.jpg"), server.listPaths(USER));
    }

    @Test
    public void setUpPromptNamesTheFolderThePhotosGoTo() throws Exception {
        main = signIn(USER, "secret1");
        byte[] photo = Media.file(main, "DCIM/Camera/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // This test never turns backup on in Settings. The sign-in alone must lead to the
        // "openprompt" dialog.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("openprompt") != null);
        Dialog prompt = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("openprompt")).getDialog();
        prompt.findViewById(R.id.autobackup_prompt_btn_next).performClick();
        // The destination is read from the prompt itself after Next. This way the test checks that
        // photos go where the prompt says, not to a hard-coded folder.
        String folder = ((TextView) prompt.findViewById(R.id.autobackup_prompt_text_path)).getText().toString();
        prompt.findViewById(R.id.autobackup_prompt_btn_finish).performClick();
        // Finish is the only step in this test that could turn backup on, because backUpNow waits
        // for the button to become enabled.
        backUpNow(statusScreen(), folder + "/one.jpg");
        assertArrayEquals(photo, server.fileBytes(USER, folder + "/one.jpg"));
    }

    @Test
    public void aPhotoDeletedFromTheCardBeforeItsTurnIsSkippedAndTheOthersStillUpload() throws Exception {
        main = signIn(USER, "secret1");
        Media.file(main, "DCIM/Camera/gone.jpg", 2000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        byte[] photo = Media.file(main, "DCIM/Camera/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // the media store still lists it
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.jpg").delete();
        switchBackupOn();
        // Only one.jpg is expected. If the run stopped at the missing file, this wait would never
        // end.
        backUpNow(statusScreen(), FOLDER + "one.jpg");
        assertArrayEquals(photo, server.fileBytes(USER, FOLDER + "one.jpg"));
        assertFalse(server.listPaths(USER).contains(FOLDER + "gone.jpg"));
    }

    @Test
    public void backupTurnedOffByTheServerNeitherPromptsNorSends() throws Exception {
        // The server's backup configuration is set before sign-in, so the app receives it while
        // signing in.
        server.setBackupConfig(USER, false, true, 100);
        main = signIn(USER, "secret1");
        Media.file(main, "DCIM/Camera/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        switchBackupOn();
        AutoUploadStatus status = statusScreen();
        // The wait gives pending work one turn, so the disabled button below is the settled state
        // rather than a state taken mid-load.
        Host.waitFor(() -> true);
        assertFalse(status.findViewById(R.id.autobackup_status_btn_backup).isEnabled());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("openprompt"));
        // The empty list shows that not even a folder was created on the server.
        assertEquals(Arrays.asList(), server.listPaths(USER));
    }
}

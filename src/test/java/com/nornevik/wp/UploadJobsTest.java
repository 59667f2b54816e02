/*
 * Drives the upload screens of a signed-in session under Robolectric and checks the bytes that
 * land on the test server. Each test writes local files through Media, reaches an upload by the
 * upload tab, a share intent or the task list, then compares server.fileBytes with the bytes it
 * wrote. uploadTab opens a row of the upload tab, clickRow taps a list row found by its text, and
 * upload with waitUploaded presses Upload and waits until every named task sits below the History
 * header. Two tests cut the network or run the program's exit to leave an upload paused, then
 * continueAfterExit reopens the task list and resumes it.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.UploadChildCategory;
import com.nornevik.wp.activity.UploadLocalFile;
import com.nornevik.wp.activity.UploadLocalOtherFile;
import com.nornevik.wp.activity.UploadLocalPhoto;
import com.nornevik.wp.activity.UploadTask;
import com.nornevik.wp.util.ExitAppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends ScreenTest {
    private static final String USER = "ann@example.com";

    /**
     * The signed-in main screen, set before each test; uploadTab, network and continueAfterExit
     * all start from it, so they rely on the setup having run first.
     */
    private MainActivity main;

    @Before
    public void signInWithMedia() {
        // Media is installed before the user is added and signed in, and the password given to
        // signIn must match the one registered on the server.
        Media.install();
        server.addUser(USER, "secret1");
        main = signIn(USER, "secret1");
    }

    private byte[] localFile(String path, int size, Uri media) throws Exception {
        // Returns the bytes written so a test can compare them with what the server stores; the
        // tests pass an images URI for DCIM pictures and null for plain files such as those under
        // Docs.
        return Media.file(main, path, size, media);
    }

    /** Opens the upload tab's row with the given title. */
    private <T extends Activity> T uploadTab(int row, Class<T> screen) {
        // row is a string resource id that is matched against the visible row text through
        // getString. The wait is there because the upload list need not exist right after the tab
        // click.
        main.findViewById(R.id.rb_tab_upload).performClick();
        Host.waitFor(() -> main.findViewById(R.id.uploadmain_listview) != null);
        clickRow((ListView) main.findViewById(R.id.uploadmain_listview), main.getString(row));
        return next(main, screen);
    }

    /** Taps the row of the list or grid that shows the text. */
    private static void clickRow(final AbsListView list, final String text) {
        // Waits until some row shows the text, then looks the index up again because the wait
        // keeps no result. The click gets a freshly built row view together with the adapter's
        // real item id, so listeners see the same position and id as a tap. The trailing wait with
        // an always-true condition serves as a settle step after the click.
        Host.waitFor(() -> row(list, text) >= 0);
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Host.waitFor(() -> true);
    }

    private static int row(AbsListView list, String text) {
        // A null adapter counts as an empty list, so -1 comes back until the list is filled. The
        // first matching row wins, so duplicate texts resolve to the lowest index, and a row
        // matches only when one of its texts equals the given text as a whole.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (rowTexts(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> rowTexts(AbsListView list, int i) {
        // Builds a new view for row i with no view to reuse, so the texts reflect the adapter's
        // current data rather than whatever is drawn on screen.
        List<String> texts = new ArrayList<String>();
        collect(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }

    /** Upload tab → other files → SD card, in its Docs folder: taps the file. */
    private UploadLocalOtherFile pickInDocs(String name) {
        // The route runs from the upload tab's other category, through the child other category,
        // to the local file browser. A "Docs" row appears only if files were already written under
        // Docs, and the browser is returned still open so callers can tap more files or press
        // Upload.
        UploadChildCategory categories = uploadTab(R.string.kb_category_other, UploadChildCategory.class);
        clickRow((ListView) categories.findViewById(R.id.childcategory_listview), categories.getString(R.string.kb_category_child_other));
        UploadLocalOtherFile browser = next(categories, UploadLocalOtherFile.class);
        clickRow((ListView) browser.findViewById(R.id.file_local_list), "Docs");
        clickRow((ListView) browser.findViewById(R.id.file_local_list), name);
        return browser;
    }

    /** Presses Upload, and waits on the task list it opens until every task has finished. */
    private UploadTask upload(Activity picker, String... names) {
        // Works for any screen that has a but_upload button. Once this returns, every named task
        // is in history, so callers can check the server straight away.
        picker.findViewById(R.id.but_upload).performClick();
        return waitUploaded(waitNext(picker, UploadTask.class), names);
    }

    /** Waits on the task list until every task has finished. */
    private static UploadTask waitUploaded(final UploadTask tasks, String... names) {
        // All three conditions are needed, because a task that is still running shows above the
        // header. For example, texts [notes.txt, wait, History, plan.txt] with names {plan.txt}
        // give history = 2, plan.txt after it and nothing before, so the wait is true; with names
        // {notes.txt} it stays false.
        final ListView list = (ListView) tasks.findViewById(R.id.uploadtask_listview);
        // every task has moved under the History header
        Host.waitFor(() -> {
            List<String> texts = rowTexts(list);
            int history = texts.indexOf(tasks.getString(R.string.kb_upload_group_history));
            return history >= 0 && texts.subList(history, texts.size()).containsAll(Arrays.asList(names))
                    && Collections.disjoint(texts.subList(0, history), Arrays.asList(names));
        });
        return tasks;
    }

    @Test
    public void photosUploadToAFolderMadeInThePicker() throws Exception {
        byte[] one = localFile("DCIM/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // two.jpg is 5 × 1024 × 1024 = 5,242,880 bytes against 3000 for one.jpg, so the same
        // upload carries a tiny file and a large one.
        byte[] two = localFile("DCIM/two.jpg", 5 * 1024 * 1024, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        UploadLocalPhoto photos = uploadTab(R.string.kb_category_photo, UploadLocalPhoto.class);
        final AbsListView grid = (AbsListView) photos.findViewById(R.id.photo_local_grid);
        // The grid fills asynchronously, so the test waits for both pictures first; after
        // btn_select it expects both photos to be uploaded.
        Host.waitFor(() -> grid.getAdapter().getCount() == 2);
        photos.findViewById(R.id.btn_select).performClick();

        // The target folder is made inside SelectNornevikDir: make-dir opens the dialog tagged
        // "renameDialog", the name Photos is typed and confirmed, the current-folder label must
        // read "/Photos", and OK closes the picker.
        photos.findViewById(R.id.selection_folder).performClick();
        final SelectNornevikDir dirs = next(photos, SelectNornevikDir.class);
        dirs.findViewById(R.id.btn_makedir).performClick();
        Host.waitFor(() -> dirs.getSupportFragmentManager().findFragmentByTag("renameDialog") != null);
        android.app.Dialog dialog = ((DialogFragment) dirs.getSupportFragmentManager().findFragmentByTag("renameDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_fileOperation_input)).setText("Photos");
        dialog.findViewById(R.id.button1).performClick();
        Host.waitFor(() -> "/Photos".equals(((TextView) dirs.findViewById(R.id.tv_kanboxlist_currentfolder)).getText().toString()));
        dirs.findViewById(R.id.btn_select_up_dir_ok).performClick();
        // The two activities were built separately, so the result code and intent that dirs set
        // are handed to photos by hand; without this, selection_folder_result would not show
        // Photos.
        Shadows.shadowOf(photos).receiveResult(dirs.getIntent(), Shadows.shadowOf(dirs).getResultCode(), Shadows.shadowOf(dirs).getResultIntent());
        assertTrue(((TextView) photos.findViewById(R.id.selection_folder_result)).getText().toString().contains("Photos"));

        upload(photos, "one.jpg", "two.jpg");
        assertArrayEquals(one, server.fileBytes(USER, "/Photos/one.jpg"));
        assertArrayEquals(two, server.fileBytes(USER, "/Photos/two.jpg"));
    }

    @Test
    public void aPhotoPickedBeforeTheGridReloadsStillUploads() throws Exception {
        byte[][] bytes = {localFile("DCIM/one.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                localFile("DCIM/two.jpg", 4000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)};
        UploadLocalPhoto photos = uploadTab(R.string.kb_category_photo, UploadLocalPhoto.class);
        final AbsListView grid = (AbsListView) photos.findViewById(R.id.photo_local_grid);
        Host.waitFor(() -> grid.getAdapter().getCount() == 2);
        // Column 1 of the grid's cursor holds a file path, and only its name is kept. Row order is
        // not fixed, so that name decides below which of the two byte arrays is expected.
        String name = new File(((Cursor) grid.getAdapter().getItem(0)).getString(1)).getName();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // the card is mounted again: the grid reloads its pictures, the pick stays
        final Cursor before = ((CursorAdapter) grid.getAdapter()).getCursor();
        photos.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // The wait requires a different cursor object and not just two rows, which shows that the
        // grid really reloaded rather than keeping its old data.
        Host.waitFor(() -> ((CursorAdapter) grid.getAdapter()).getCursor() != before && grid.getAdapter().getCount() == 2);

        upload(photos, name);
        // The fixed folder where the test expects a photo uploaded without a chosen folder to
        // land.
        String folder = "/\u624b\u673a\u5907\u4efd/\u56fe\u7247/";
        // For example, name "two.jpg" expects bytes[1] at folder + "two.jpg" and nothing at folder
        // + "one.jpg", which proves that only the picked photo was sent.
        assertArrayEquals(bytes["one.jpg".equals(name) ? 0 : 1], server.fileBytes(USER, folder + name));
        assertNull(server.fileBytes(USER, folder + ("one.jpg".equals(name) ? "two.jpg" : "one.jpg")));
    }

    @Test
    public void aCardFileAndAGalleryPictureSharedTogetherBothUploadToTheRoot() throws Exception {
        byte[] notes = localFile("Docs/notes.txt", 1234, null);
        byte[] photo = localFile("DCIM/shared.jpg", 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // One plain file URI on the card and one content URI for image id 1; the test assumes the
        // single gallery picture it registered got id 1.
        ArrayList<Uri> items = new ArrayList<Uri>(Arrays.asList(
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Docs/notes.txt")),
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        open(null, UploadTask.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, items));
        Host.waitFor(() -> server.fileBytes(USER, "/notes.txt") != null && server.fileBytes(USER, "/shared.jpg") != null);
        assertArrayEquals(notes, server.fileBytes(USER, "/notes.txt"));
        assertArrayEquals(photo, server.fileBytes(USER, "/shared.jpg"));
    }

    @Test
    public void morePicturesThanTheConnectionPoolHoldsAllUploadAndASignOutThenReachesTheServer() throws Exception {
        String[] names = new String[10];
        byte[][] photos = new byte[names.length][];
        ArrayList<Uri> items = new ArrayList<Uri>();
        // Ten pictures of 100 to 109 bytes; the content ids 1 to 10 assume the media store numbers
        // them in the order localFile writes them.
        for (int i = 0; i < names.length; i++) {
            names[i] = "p" + i + ".jpg";
            photos[i] = localFile("DCIM/" + names[i], 100 + i, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            items.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1));
        }
        UploadTask tasks = open(null, UploadTask.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, items));
        waitUploaded(tasks, names);
        for (int i = 0; i < names.length; i++) {
            assertArrayEquals(photos[i], server.fileBytes(USER, "/" + names[i]));
        }
        // The uid and sid are read before signOut so that the old session can be tried against the
        // server afterwards.
        UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        String uid = user.getUid(), sid = user.getSid();
        signOut(main);
        // The request made with the old uid and sid must come back with errno 10302. This runs
        // after all ten uploads, so the sign-out's request has to reach the server after them.
        assertEquals(10302, NornevikClientHttpApi.getInstance().getAccountInfo(uid, sid).getErrno());
    }

    @Test
    public void sdCardFileUploadsFromTheFolderBrowser() throws Exception {
        byte[] notes = localFile("Docs/notes.txt", 1234, null);
        // skip.txt sits in the same folder but is never tapped, and listPaths must then hold only
        // "/notes.txt", so selecting one file must not upload its neighbour.
        localFile("Docs/skip.txt", 10, null);
        UploadLocalOtherFile browser = pickInDocs("notes.txt");
        upload(browser, "notes.txt");
        assertArrayEquals(notes, server.fileBytes(USER, "/notes.txt"));
        assertEquals(Arrays.asList("/notes.txt"), server.listPaths(USER));
    }

    /** Turns the device's network off or on (Wi-Fi), as the system reports it. */
    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info reports no connection, while true reports a connected Wi-Fi
        // network. The broadcast makes listeners read the new state, and the trailing wait lets
        // them react.
        Shadows.shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> true);
    }

    /** Touches the right-hand strip of the task row, and picks the entry from the menu it opens. */
    private static void taskMenu(ListView list, String name, String entry) {
        // row gives an adapter position while getChildAt counts only visible children, hence the
        // subtraction; the row must be on screen, or item is null. Down and up at x = width − 1, y
        // = 1 hit the row's right edge.
        int i = row(list, name);
        View item = list.getChildAt(i - list.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, item.getWidth() - 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, item.getWidth() - 1, 1, 0));
        Host.waitFor(() -> true);
        // The menu is read as the latest popup window shown. It may be a ListView, whose rows are
        // matched by text, or another view in which the entry is found by its text and clicked.
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        if (menu instanceof ListView) {
            clickRow((ListView) menu, entry);
        } else {
            find(menu, entry).performClick();
        }
        Host.waitFor(() -> true);
    }

    @Test
    public void taskListCancelsAWaitingUploadAndContinuesAPausedOne() throws Exception {
        byte[] notes = localFile("Docs/notes.txt", 1234, null);
        localFile("Docs/plan.txt", 500, null);
        // The network is off before the upload, so neither task can start: the rows show
        // notes.txt, the wait text and plan.txt.
        network(false);
        UploadLocalOtherFile browser = pickInDocs("notes.txt");
        clickRow((ListView) browser.findViewById(R.id.file_local_list), "plan.txt");
        browser.findViewById(R.id.but_upload).performClick();
        UploadTask tasks = waitNext(browser, UploadTask.class);
        ListView list = (ListView) tasks.findViewById(R.id.uploadtask_listview);
        String wait = tasks.getString(R.string.progress_wait);
        Host.waitFor(() -> rowTexts(list).containsAll(Arrays.asList("notes.txt", wait, "plan.txt")));

        // Cancelling plan.txt must remove its row while notes.txt keeps waiting.
        taskMenu(list, "plan.txt", tasks.getString(R.string.btn_cancel));
        Host.waitFor(() -> !rowTexts(list).contains("plan.txt"));
        assertTrue(rowTexts(list).containsAll(Arrays.asList("notes.txt", wait)));

        // The exit runs while notes.txt is still waiting and only then does the network come back,
        // so continueAfterExit must find the task paused rather than finished.
        ExitAppUtil.getInstance().stopRunningTask();
        network(true);
        continueAfterExit(tasks, "notes.txt", notes);
    }

    @Test
    public void signOutDuringAChunkQueryReturnsAtOnceAndLeavesTheUploadPausedForContinue() throws Exception {
        byte[] notes = localFile("Docs/notes.txt", 1234, null);
        UploadLocalOtherFile browser = pickInDocs("notes.txt");
        UploadTask tasks;
        // the stand-in answers one request at a time: held here, it keeps the upload's chunk query on its way
        // while the program's exit runs on its own thread, as sign-out runs it
        Thread exit = new Thread(ExitAppUtil.getInstance()::stopRunningTask);
        synchronized (server) {
            browser.findViewById(R.id.but_upload).performClick();
            tasks = waitNext(browser, UploadTask.class);
            // A thread named "stub-http" in state BLOCKED shows that the request is parked on the
            // monitor that this block holds.
            Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> "stub-http".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
            exit.start();
            // The join is bounded at 10 s while the lock is still held, so the assertion fails if
            // the exit cannot finish before that request is answered.
            exit.join(10000);
            assertFalse("the exit waits for the request the stand-in holds", exit.isAlive());
        }
        exit.join();
        continueAfterExit(tasks, "notes.txt", notes);
    }

    /** After the program's exit the task list shows the upload paused, and its Continue finishes it. */
    private void continueAfterExit(UploadTask tasks, String name, byte[] bytes) {
        // The old task list is finished and the test goes back, so the list is rebuilt from the
        // upload tab and shows only the state left after the exit.
        tasks.finish();
        back(tasks);
        tasks = uploadTab(R.string.kb_category_uploadtask, UploadTask.class);
        ListView again = (ListView) tasks.findViewById(R.id.uploadtask_listview);
        String pause = tasks.getString(R.string.task_pause);
        Host.waitFor(() -> rowTexts(again).containsAll(Arrays.asList(name, pause)));

        // The menu entry is matched by the literal text "Continue", not by a string resource.
        taskMenu(again, name, "Continue");
        String history = tasks.getString(R.string.kb_upload_group_history);
        // The upload counts as done when the row shows the History header, the name and the size
        // as AndroidUtils.convertStorage formats it. After that the server must hold exactly one
        // path, so resuming did not store a second copy.
        Host.waitFor(() -> rowTexts(again).containsAll(Arrays.asList(history, name, AndroidUtils.convertStorage(bytes.length))));
        assertArrayEquals(bytes, server.fileBytes(USER, "/" + name));
        assertEquals(Arrays.asList("/" + name), server.listPaths(USER));
    }
}

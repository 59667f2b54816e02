/*
 * Drives the file list screen end to end under Robolectric against the test server, checking both
 * what the rows show and which paths the server holds afterwards. signInWith seeds folders through
 * the engine, then signs in through the screens on a fresh install and sets the main and list
 * fields, which most helpers then read. Rows are found by their text: row renders each adapter
 * position, tap and operate turn that position into a click or a touch on the row's right edge,
 * and pick clicks an entry in the latest popup window. select stores the picker's start intent in
 * mPicking so choose can hand the picker's result back to the list.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SearchFileList;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.controller.UploadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class FileListJobsTest extends ScreenTest {
    /**
     * Set by signInWith; null until it has run.
     */
    private MainActivity main;
    /**
     * The main screen's file list, also from signInWith.
     */
    private ListView list;

    /** Makes the folders on the server through the engine, then signs in on a fresh install and shows the root list. */
    private void signInWith(String... dirs) {
        // Tests that put files on the server add the user first, so adding again is skipped here.
        if (!server.hasUser("ann@example.com")) {
            server.addUser("ann@example.com", "secret1");
        }
        // Each makeDirFile is followed by calls.ok("makeDir"), so a folder exists on the server
        // before the next one is made and before the screens sign in. A nested path such as
        // "/docs/inner" leaves its parent as a root row too, as browseIntoAFolderAndBack relies
        // on.
        Calls calls = signInEngine("ann@example.com", "secret1");
        for (String dir : dirs) {
            NornevikController.getInstance().makeDirFile(dir);
            calls.ok("makeDir");
        }
        // The engine's listener is dropped before the fresh install, so its later callbacks reach
        // only the screens' own listeners.
        NornevikController.getInstance().removeListener(calls);
        freshInstall();
        main = signIn("ann@example.com", "secret1");
        list = (ListView) main.findViewById(R.id.lv_kanboxlist);
    }

    private void waitRows(ListView list, String... names) {
        // Extra rows and any order pass; the wait ends once every name is among the row texts.
        Host.waitFor(() -> rowTexts(list).containsAll(Arrays.asList(names)));
    }

    private String folder(Activity screen) {
        // The current-folder label: the folder's path, or the root's own string at the root.
        return ((TextView) screen.findViewById(R.id.tv_kanboxlist_currentfolder)).getText().toString();
    }

    /** The list position of the row that shows the given text. */
    private static int row(ListView list, String text) {
        // Each position is rendered with getView(i, null, list) instead of reading child views, so
        // a row scrolled off screen is found too. The first row holding the text wins; none throws
        // AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collect(list.getAdapter().getView(i, null, list), texts);
            if (texts.contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void tap(ListView list, String text) {
        int i = row(list, text);
        // getChildAt takes an index among the visible children, hence the subtraction of the first
        // visible position; position and id are both passed as i.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
    }

    /** The menu of the action mode's bar. */
    private static android.view.Menu actionMenu(View view) {
        // Only an ActionMenuView whose parent's class is ActionBarContextView matches, which is
        // the bar of the action mode and not the regular action bar's menu. The search goes depth
        // first and gives null when nothing matches.
        if (view instanceof android.widget.ActionMenuView && view.getParent().getClass().getSimpleName().equals("ActionBarContextView")) {
            return ((android.widget.ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.view.Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** Clicks the entry with the given title in the popup menu on screen (a list popup or a row of buttons). */
    private static void pick(String title) {
        // The waits with an always-true condition bracket the click, giving the wait helper a pass
        // before the popup is read and again after its entry is clicked.
        Host.waitFor(() -> true);
        if (!click(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title)) {
            throw new AssertionError("no popup entry " + title);
        }
        Host.waitFor(() -> true);
    }

    private static boolean click(View view, String text) {
        // A text view matches only when its whole text equals the entry, so a title that merely
        // contains it is skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        // A list popup is clicked by position with a null view; a list without the entry throws
        // from row instead of returning false.
        if (view instanceof ListView) {
            ListView popup = (ListView) view;
            return popup.performItemClick(null, row(popup, text), 0);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        // False tells pick that no view in the popup matched, which it turns into an
        // AssertionError.
        return false;
    }

    /** Taps the operation icon of the row, and picks the entry from its menu. */
    private void operate(String name, String entry) {
        int i = row(list, name);
        // Both touch events go to the row's own touch listener, not through the list.
        View item = list.getChildAt(i - list.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        // The touch lands at x = width - 1, y = 1, the row's right edge, where the operation icon
        // sits; down and up share one timestamp, so it reads as a tap and not a long press.
        Shadows.shadowOf(item).getOnTouchListener().onTouch(item, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, item.getWidth() - 1, 1, 0));
        Shadows.shadowOf(item).getOnTouchListener().onTouch(item, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, item.getWidth() - 1, 1, 0));
        pick(entry);
    }

    /** Types into the dialog shown with the tag and presses OK. */
    private static void answer(FragmentActivity screen, String text) {
        // Both the rename and the make-folder dialogs are looked up under the "renameDialog" tag,
        // so this one helper answers both.
        Host.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("renameDialog") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("renameDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.et_dialog_fileOperation_input)).setText(text);
        // button1 is the dialog's OK.
        dialog.getDialog().findViewById(R.id.button1).performClick();
    }

    @Test
    public void browseIntoAFolderAndBack() {
        signInWith("/docs/inner", "/music");
        waitRows(list, "docs", "music");
        tap(list, "docs");
        waitRows(list, "inner");
        assertEquals("/docs", folder(main));
        // Inside /docs only its children show; the root's other folder is gone.
        assertFalse(rowTexts(list).contains("music"));
        // The up row returns to the root, the same as the back key does below.
        tap(list, main.getString(R.string.ret_parent_folder));
        waitRows(list, "docs", "music");
        tap(list, "docs");
        waitRows(list, "inner");
        // onKeyDown returning true means the back key was used to go up a folder and did not leave
        // the screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitRows(list, "docs", "music");
        // At the root the label shows the root's own string, not "/".
        assertEquals(main.getString(R.string.folder_root), folder(main));
    }

    @Test
    public void pullToRefreshShowsWhatTheServerGained() throws Exception {
        signInWith("/docs");
        waitRows(list, "docs");
        UserInfo me = UserInfo.getInstances();
        // The folder is made through the HTTP API directly, so the list has no reason to reload,
        // and the next assert checks that it did not.
        assertEquals(0, NornevikClientHttpApi.getInstance().makeDir(me.getSid(), me.getUid(), "/later"));
        Host.waitFor(() -> true);
        assertFalse(rowTexts(list).contains("later"));
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to y 800, 790 pixels down from the top of the list, is what starts the
        // pull-to-refresh reload.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
        waitRows(list, "docs", "later");
    }

    @Test
    public void newFolderOpensIt() {
        signInWith("/docs");
        waitRows(list, "docs");
        main.findViewById(R.id.menu_kanboxlist_new).performClick();
        pick(main.getString(R.string.makedir));
        answer(main, "Reports");
        waitToast(R.string.message_make_dir_ok);
        // A folder made from the list is opened right away; being new, it shows the empty view.
        Host.waitFor(() -> "/Reports".equals(folder(main)) && main.findViewById(R.id.empty_view).isShown());
        assertTrue(server.listPaths("ann@example.com").contains("/Reports"));
        // the same name in another case is refused before the server is asked
        tap(list, main.getString(R.string.ret_parent_folder));
        waitRows(list, "Reports");
        main.findViewById(R.id.menu_kanboxlist_new).performClick();
        pick(main.getString(R.string.makedir));
        answer(main, "reports");
        // The refusal names the existing folder in its stored case, "Reports", not the typed
        // "reports".
        String refused = main.getString(R.string.makedir_exists, "Reports");
        Host.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // Only the first folder and the seeded one exist, so the refused name never reached the
        // server.
        assertEquals(Arrays.asList("/Reports", "/docs"), server.listPaths("ann@example.com"));
    }

    @Test
    public void newFolderInASubfolderChecksTheRowsNotTheUpRow() {
        signInWith("/Work/a", "/Work/b");
        waitRows(list, "Work");
        tap(list, "Work");
        waitRows(list, "a", "b");
        main.findViewById(R.id.menu_kanboxlist_new).performClick();
        pick(main.getString(R.string.makedir));
        // "B" clashes with the row "b" regardless of case, as at the root.
        answer(main, "B");
        String refused = main.getString(R.string.makedir_exists, "b");
        Host.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.menu_kanboxlist_new).performClick();
        pick(main.getString(R.string.makedir));
        // "up" is made although the subfolder's list also holds the row that leads to the parent,
        // so only real folder rows count for the clash check.
        answer(main, "up");
        waitToast(R.string.message_make_dir_ok);
        assertEquals(Arrays.asList("/Work", "/Work/a", "/Work/b", "/Work/up"), server.listPaths("ann@example.com"));
    }

    @Test
    public void renameAFolder() {
        signInWith("/docs", "/music");
        waitRows(list, "docs");
        // operate opens the row's menu through its right-edge icon and picks the entry.
        operate("docs", main.getString(R.string.rename));
        answer(main, "papers");
        waitToast(R.string.message_rename_file_ok);
        waitRows(list, "papers", "music");
        assertFalse(rowTexts(list).contains("docs"));
        assertEquals(Arrays.asList("/music", "/papers"), server.listPaths("ann@example.com"));
    }

    @Test
    public void deleteAfterConfirming() {
        signInWith("/docs/inner", "/music");
        waitRows(list, "docs", "music");
        operate("docs", "Delete");
        // The confirmation dialog's OK; the delete starts only after it.
        waitDialog(main, 10005).getDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.message_delete_file_ok);
        Host.waitFor(() -> !rowTexts(list).contains("docs"));
        assertTrue(rowTexts(list).contains("music"));
        // The folder's child went with it: neither /docs nor /docs/inner is left.
        assertEquals(Arrays.asList("/music"), server.listPaths("ann@example.com"));
    }

    @Test
    public void deletingAFolderKeepsTheFavouritesOfAFolderWhoseNameItBegins() throws Exception {
        // The user is added first so the file can be put before signInWith, which then skips
        // adding it.
        server.addUser("ann@example.com", "secret1");
        server.putFile("ann@example.com", "/docs/notes.txt", "notes".getBytes());
        // "/doc" is a prefix of "/docs", which is the case this test checks.
        signInWith("/doc");
        waitRows(list, "doc", "docs");
        tap(list, "docs");
        waitRows(list, "notes.txt");
        operate("notes.txt", main.getString(R.string.operation_favourite));
        waitToast(R.string.kb_favorite_success);
        // the root's rows are picked once its reload from the server has been stored
        AtomicBoolean stored = new AtomicBoolean();
        NornevikListener reload = new NornevikListener() {
            @Override
            public void loadFileListCallback(MessagingException result, UserSpaceInfo fileList, int progress) {
                // compareAndSet(false, ...) turns the flag on at the first callback reporting
                // progress 100, and later callbacks cannot turn it off again.
                stored.compareAndSet(false, progress == 100);
            }
        };
        NornevikController.getInstance().addListener(reload);
        tap(list, main.getString(R.string.ret_parent_folder));
        Host.waitFor(stored::get);
        NornevikController.getInstance().removeListener(reload);
        waitRows(list, "doc", "docs");
        // the row on screen, not only the adapter, shows the folder
        Host.waitFor(() -> holds(list.getChildAt(row(list, "doc") - list.getFirstVisiblePosition()), "doc"));
        operate("doc", "Delete");
        waitDialog(main, 10005).getDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.message_delete_file_ok);
        // The delete of /doc leaves /docs and its file on the server.
        assertEquals(Arrays.asList("/docs", "/docs/notes.txt"), server.listPaths("ann@example.com"));
        assertNotNull(NornevikContent.Favorites.checkFavoritesFile(Common.computeFingerprint("/docs/notes.txt")));
    }

    /** The shown rows among the names, in list order. */
    private List<String> order(String... names) {
        // A copy, so retainAll does not change the rows helper's result; retainAll keeps the
        // list's order and drops rows not named.
        List<String> shown = new ArrayList<String>(rowTexts(list));
        shown.retainAll(Arrays.asList(names));
        return shown;
    }

    private void sortBy(String entry, String... expected) {
        main.findViewById(R.id.menu_kanboxlist_sort).performClick();
        pick(entry);
        // The wait ends only when the named rows appear in exactly the expected order; other rows
        // are ignored.
        Host.waitFor(() -> order(expected).equals(Arrays.asList(expected)));
    }

    @Test
    public void sortByNameSizeAndTime() throws Exception {
        server.addUser("ann@example.com", "secret1");
        // one second apart, so each has its own time; folders stay first in every order
        server.putFile("ann@example.com", "/b.txt", new byte[3000]);
        // 1100 ms keeps each upload in its own second, so the dates sort the same way on every
        // run.
        Thread.sleep(1100);
        server.putFile("ann@example.com", "/c.txt", new byte[100]);
        Thread.sleep(1100);
        server.putFile("ann@example.com", "/a.txt", new byte[2000]);
        signInWith("/docs");
        waitRows(list, "docs", "a.txt", "b.txt", "c.txt");
        // Biggest first: b.txt (3000 bytes), a.txt (2000), c.txt (100); the folder stays on top.
        sortBy("By size", "docs", "b.txt", "a.txt", "c.txt");
        // Newest first: a.txt was put last and b.txt first.
        sortBy("By date", "docs", "a.txt", "c.txt", "b.txt");
        sortBy("By name", "docs", "a.txt", "b.txt", "c.txt");
    }

    @Test
    public void selectAllThenDeleteTheSelection() {
        signInWith("/docs/inner", "/music", "/photos");
        waitRows(list, "docs", "music", "photos");
        main.findViewById(R.id.menu_kanboxlist_edit).performClick();
        Host.waitFor(() -> true);
        Button all = (Button) main.getWindow().getDecorView().findViewById(R.id.btn_menu_selectAll);
        all.performClick();
        // Once every row is selected, the button's label switches to "unselect all".
        assertEquals(main.getString(R.string.btn_unselect_all), all.getText().toString());
        // The delete is taken from the action mode's bar, found through actionMenu, not from the
        // main toolbar.
        actionMenu(main.getWindow().getDecorView()).performIdentifierAction(R.id.menu_kanboxlist_delete, 0);
        waitDialog(main, 10005).getDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.message_delete_file_ok);
        Host.waitFor(() -> main.findViewById(R.id.empty_view).isShown());
        // Everything is gone from the server, including the nested /docs/inner.
        assertEquals(Arrays.asList(), server.listPaths("ann@example.com"));
    }

    @Test
    public void photoTakenFromTheListShowsInItWithItsSize() throws Exception {
        signInWith("/手机相册");
        waitRows(list, "手机相册");
        tap(list, "手机相册");
        Host.waitFor(() -> "/手机相册".equals(folder(main)) && main.findViewById(R.id.empty_view).isShown());
        main.findViewById(R.id.menu_kanboxlist_new).performClick();
        pick("Take photo");
        // The camera is not run; its intent is taken, and the test writes the picture itself where
        // EXTRA_OUTPUT points.
        Intent camera = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(shot);
        // A 1200 by 900 bitmap compressed as JPEG at quality 90 stands in for the photo.
        Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Reporting RESULT_OK for the camera intent is what starts the upload into the open
        // folder.
        Shadows.shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // the upload ends while the list shows: it reloads from the server
        waitRows(list, shot.getName());
        byte[] stored = server.fileBytes("ann@example.com", "/手机相册/" + shot.getName());
        // The row's size text is the server-side byte count formatted by parseFileSizeWithDecimal,
        // so it matches only if the whole photo was stored.
        assertTrue(rowTexts(list).contains(com.nornevik.lib.util.Common.parseFileSizeWithDecimal(stored.length)));
    }

    /**
     * The picker's start intent, stored by select and read by choose to deliver the picker's
     * result back to the main screen.
     */
    private Intent mPicking;

    /** Selects the rows in edit mode and picks the action-mode entry; returns the folder picker it opens. */
    private SelectNornevikDir select(int action, String... names) {
        main.findViewById(R.id.menu_kanboxlist_edit).performClick();
        for (String name : names) {
            tap(list, name);
        }
        Host.waitFor(() -> true);
        actionMenu(main.getWindow().getDecorView()).performIdentifierAction(action, 0);
        // peek does not consume the started intent, so next can still open the picker from it.
        mPicking = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        SelectNornevikDir picker = next(main, SelectNornevikDir.class);
        // Every caller has a folder named "archive" at the root, so its row shows once the
        // picker's list has loaded.
        waitRows((ListView) picker.findViewById(R.id.lv_kanboxlist), "archive");
        return picker;
    }

    /** Opens the folder in the picker. */
    private void open(SelectNornevikDir picker, String name, String path) {
        tap((ListView) picker.findViewById(R.id.lv_kanboxlist), name);
        // The picker's folder label shows the path once it has moved into the folder.
        Host.waitFor(() -> path.equals(folder(picker)));
    }

    /** Presses OK in the picker and hands its result to the list. */
    private void choose(SelectNornevikDir picker) {
        picker.findViewById(R.id.btn_select_up_dir_ok).performClick();
        // back delivers the picker's result to the main screen for the intent stored in mPicking;
        // choose therefore needs select to have run first.
        back(picker, main, mPicking);
    }

    @Test
    public void copyIntoAFolderPickedInThePicker() {
        signInWith("/docs/inner", "/archive");
        waitRows(list, "docs", "archive");
        SelectNornevikDir picker = select(R.id.menu_kanboxlist_copy, "docs");
        open(picker, "archive", "/archive");
        choose(picker);
        waitToast(R.string.message_copy_file_ok);
        // A copy keeps the source, and the folder arrives with its child beneath the target.
        assertTrue(server.listPaths("ann@example.com").containsAll(Arrays.asList("/docs/inner", "/archive/docs/inner")));
        tap(list, "archive");
        waitRows(list, "docs");
    }

    @Test
    public void moveIntoAFolderMadeInThePicker() {
        signInWith("/docs/inner", "/archive");
        waitRows(list, "docs", "archive");
        // into the folder it is already in: refused
        choose(select(R.id.menu_kanboxlist_move, "docs"));
        waitToast(R.string.error_src_dest_parent);
        SelectNornevikDir picker = select(R.id.menu_kanboxlist_move, "docs");
        open(picker, "archive", "/archive");
        picker.findViewById(R.id.btn_makedir).performClick();
        // The picker's make-folder dialog uses the same tag as the list's, so answer works on the
        // picker too.
        answer(picker, "2024");
        // The picker opens the folder it made, so OK then moves into /archive/2024.
        Host.waitFor(() -> "/archive/2024".equals(folder(picker)));
        choose(picker);
        waitToast(R.string.message_move_file_ok);
        Host.waitFor(() -> !rowTexts(list).contains("docs"));
        assertEquals(Arrays.asList("/archive", "/archive/2024", "/archive/2024/docs", "/archive/2024/docs/inner"),
                server.listPaths("ann@example.com"));
    }

    @Test
    public void searchFindsFilesBelowTheFolder() {
        signInWith("/docs/report-2023", "/docs/notes", "/music/report-live");
        waitRows(list, "docs");
        // search opens the search screen from the main screen and returns its result list.
        ListView results = search("report");
        waitRows(results, "report-2023", "report-live");
        // Only names containing the key match; a folder's children are searched as well.
        assertFalse(rowTexts(results).contains("notes"));
    }

    @Test
    public void theMoreRowOfASearchAddsTheNextPageBelowTheFirst() throws Exception {
        server.addUser("ann@example.com", "secret1");
        // Three more files than a page holds, so the results need the more row.
        for (int i = 0; i < SearchFileList.PAGE_LIST_COUNT + 3; i++) {
            server.putFile("ann@example.com", "/docs/report-" + i, new byte[] { 1 });
        }
        signInWith();
        waitRows(list, "docs");
        // an earlier search whose count is no multiple of the batch leaves nothing to the next
        ListView results = search("report-1");
        // The first search's result count must be in place before the second search starts.
        Host.waitFor(() -> results.getAdapter().getCount() == 111);
        // The second search runs on the same search screen, so the adapter still holds what the
        // first one left.
        search((SearchFileList) results.getContext(), "report");
        // A full page plus one row, the more row.
        Host.waitFor(() -> results.getAdapter().getCount() == SearchFileList.PAGE_LIST_COUNT + 1);
        // The row at position PAGE_LIST_COUNT is the more row, just past the first page.
        results.performItemClick(null, SearchFileList.PAGE_LIST_COUNT, SearchFileList.PAGE_LIST_COUNT);
        SearchFileList.SearchFileListAdapter found = (SearchFileList.SearchFileListAdapter) results.getAdapter();
        Host.waitFor(() -> found.getListSize() == SearchFileList.PAGE_LIST_COUNT + 3);
        Host.waitFor(() -> true);
        // Distinct paths count the same as all the files, so no row of the earlier search or of
        // the first page comes back twice.
        assertEquals(SearchFileList.PAGE_LIST_COUNT + 3, found.getAllItems().stream().map(f -> f.filePath).distinct().count());
    }

    @Test
    public void deletingAFavouriteFromTheSearchResultsDropsItsFavourite() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.putFile("ann@example.com", "/docs/notes.txt", "notes".getBytes());
        signInWith();
        waitRows(list, "docs");
        tap(list, "docs");
        waitRows(list, "notes.txt");
        operate("notes.txt", main.getString(R.string.operation_favourite));
        waitToast(R.string.kb_favorite_success);
        String id = Common.computeFingerprint("/docs/notes.txt");
        assertNotNull(NornevikContent.Favorites.checkFavoritesFile(id));
        ListView results = search("notes");
        waitRows(results, "notes.txt");
        // The option icon of the result row opens its menu, the search screen's equivalent of the
        // list's operation icon.
        results.getChildAt(row(results, "notes.txt") - results.getFirstVisiblePosition()).findViewById(R.id.iv_file_option).performClick();
        pick("Delete");
        waitDialog((SearchFileList) results.getContext(), 10005).getDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> !server.listPaths("ann@example.com").contains("/docs/notes.txt"));
        // The server delete and the dropped favourite are waited on separately, since the
        // favourite is cleared after the delete returns.
        Host.waitFor(() -> NornevikContent.Favorites.checkFavoritesFile(id) == null);
    }

    /** Searches from the main screen's search button; returns the result list. */
    private ListView search(String key) {
        main.findViewById(R.id.menu_kanboxlist_search).performClick();
        SearchFileList search = next(main, SearchFileList.class);
        return search(search, key);
    }

    private static ListView search(SearchFileList search, String key) {
        View bar = search.getSupportActionBar().getCustomView();
        // Clicking the search view shows the field, which the steps below read.
        bar.findViewById(R.id.view_search).performClick();
        EditText field = (EditText) bar.findViewById(R.id.et_search);
        // Robolectric reports the focused view only when told; on a device the search field has the focus here
        Shadows.shadowOf(search).setCurrentFocus(field);
        field.setText(key);
        // The IME search action, not a button, starts the search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (ListView) search.findViewById(R.id.search_file_listview);
    }

    @Test
    public void aFileNoAppOpensOffersTheAppRecommendedForItsType() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.putFile("ann@example.com", "/story.epub", "an e-book".getBytes());
        server.putFile("ann@example.com", "/notes.xyz", "some notes".getBytes());
        // The recommendation applies to the "epub" type only; "xyz" gets none.
        server.recommendApp(1, "Page Reader", "Reads e-books", "http://apps.example/page-reader.apk", "epub");
        signInWith();
        // Recommendation version 1 must be in the user's data before the tap, or no dialog would
        // be offered.
        Host.waitFor(() -> UserInfo.getInstances().getRecommandVersion() == 1);
        waitRows(list, "story.epub", "notes.xyz");
        tap(list, "story.epub");
        waitShown("Page Reader").findViewById(R.id.button1).performClick();
        // Accepting the dialog starts an ACTION_VIEW for the app's download address.
        assertEquals(Uri.parse("http://apps.example/page-reader.apk"), waitStarted(Intent.ACTION_VIEW).getData());
        // A type with no app and no recommendation only shows the open error.
        tap(list, "notes.xyz");
        waitToast(R.string.open_file_err);
    }

    @Test
    public void openAFileDownloadsItAndShowsIt() throws Exception {
        signInWith();
        // 300 KiB plus 7 bytes, 307207 in all, random from seed 3, so the download crosses several
        // whole chunks and a short tail, and the bytes can be compared.
        byte[] bytes = new byte[300 * 1024 + 7];
        new Random(3).nextBytes(bytes);
        File local = new File(main.getCacheDir(), "plan.pdf");
        FileOutputStream out = new FileOutputStream(local);
        out.write(bytes);
        out.close();
        UploadController.UploadInfo info = new UploadController.UploadInfo();
        info.mServerPath = "/";
        info.mUploadFilePath = new String[] { local.getPath() };
        // The upload is driven through UploadController directly, with a callback that only
        // supplies the file and the target folder "/".
        new UploadController(new UploadController.UploadCallback() {
            public UploadController.UploadInfo onUploadControllerLoadData() {
                return info;
            }
            public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) { }
            public void onUploadControllerDone(UploadController.UploadResultInfo result) { }
        }).loadData();
        waitRows(list, "plan.pdf");
        Application app = RuntimeEnvironment.getApplication();
        // The download lands in the user's folder under the app's root directory.
        File target = new File(Const.PATH_DIR_ROOT + "/" + UserInfo.getInstances().getUserDir(), "plan.pdf");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(target), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registering a viewer for this exact intent gives the file an app to open it.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        tap(list, "plan.pdf");
        Intent shown = null;
        long end = System.currentTimeMillis() + 20000;
        // Started activities are polled for up to 20 seconds, skipping any that are not
        // ACTION_VIEW.
        while ((shown == null || !Intent.ACTION_VIEW.equals(shown.getAction())) && System.currentTimeMillis() < end) {
            Host.waitFor(() -> true);
            shown = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Uri.fromFile(target), shown.getData());
        // The downloaded copy matches the uploaded bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // the progress dialog was shown for this file and is gone again
        assertEquals("plan.pdf", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kb_filename)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the download lets its wake lock go once it has ended
        Host.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}

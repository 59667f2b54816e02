/*
 * Robolectric tests of favourites, the files kept as offline copies. They cover marking from the
 * row menu, the batch-download setting, bulk add through the folder picker, refreshing the
 * download, the image preview, and the favourites tab badge. Each test seeds the server through
 * signInWith and signs in. Static helpers then find rows on screen by file name, touch a row's
 * right edge to open its option menu, and wait on row texts or the badge. Whether a path is
 * favoured is read from the content provider by the path's fingerprint, not from the UI. Teardown
 * destroys the three favourites singletons, so no download or version check runs into the next
 * test.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.favorites.CheckFavoritesFileVersion;
import com.nornevik.lib.downloadtask.favorites.FavoritesDownloadTask;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.ImagePreview;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.view.ImageViewTouchBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest extends ScreenTest {
    private static final String ANN = "ann@example.com";
    /**
     * This fixed content is compared byte for byte with the file written by the offline sync.
     */
    private static final byte[] NOTES = "offline copy, byte for byte\n".getBytes();

    @After
    public void stopFavorites() {
        FavoritesManager.getInstance().onDestroy();
        FavoritesDownloadTask.getInstance().onDestroy();
        CheckFavoritesFileVersion.getInstance().onDestroy();
    }

    @Test
    public void favouriteFromFileMenuShowsInTabWithBadgeThenUnfavourite() throws Exception {
        MainActivity main = signInWith("/notes.txt", NOTES);
        favourite(main, "notes.txt");
        waitBadge(main, "1");
        ListView favourites = favouritesTab(main);
        // A new favourite shows up with the waiting-for-download status text next to its name.
        waitRows(favourites, "notes.txt", main.getString(R.string.status_favorites_download_wait));

        menu(main, row(favourites, "notes.txt"), R.string.operation_cancel_favourite);
        // Both conditions must hold: the tab is empty and the provider has no record for the path.
        Host.waitFor(() -> favourites.getAdapter().getCount() == 0 && !favoured("/notes.txt"));
        waitBadge(main, null);
    }

    @Test
    public void batchDownloadSettingFavouritesTheTappedFile() throws Exception {
        MainActivity main = signInWith("/notes.txt", NOTES);
        // The setting is changed on the stored preference and then saved. After that, a plain tap
        // on a row is expected to favourite the file.
        AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().setBatchDownload(true);
        AppInitializer.getInstance().getUserInfoPreference().save();
        tap((ListView) main.findViewById(R.id.lv_kanboxlist), "notes.txt");
        waitToast(R.string.kb_favorite_success);
        assertTrue(favoured("/notes.txt"));
        waitBadge(main, "1");
    }

    @Test
    public void refreshSyncsTheOfflineCopyWhichThenOpens() throws Exception {
        MainActivity main = signInWith("/docs/notes.txt", NOTES);
        // The test enters the docs folder first, so the notes.txt row is on screen for the menu.
        tap((ListView) main.findViewById(R.id.lv_kanboxlist), "docs");
        favourite(main, "notes.txt");
        ListView favourites = favouritesTab(main);
        View refresh = main.findViewById(R.id.btn_refresh);
        // The wait lets refresh become enabled, and then it is clicked.
        Host.waitFor(refresh::isEnabled);
        refresh.performClick();

        TextView status = (TextView) main.findViewById(R.id.tv_favorites_status);
        Host.waitFor(() -> main.getString(R.string.kb_favorite_status_done).equals(status.getText().toString()));
        // The offline copy sits under the root directory and the user's directory, at the same
        // path it has on the server.
        File local = new File(Const.PATH_DIR_ROOT + "/" + UserInfo.getInstances().getUserDir() + "/docs/notes.txt");
        assertArrayEquals(NOTES, Files.readAllBytes(local.toPath()));
        assertEquals(5, NornevikContent.Favorites.checkFavoritesFile(Common.computeFingerprint("/docs/notes.txt")).status);
        // A hidden badge after the sync means no favourite is still waiting.
        waitBadge(main, null);

        // the offline copy opens in a viewer
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(local), "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        // Registers an activity for ACTION_VIEW on this file with type text/plain, so the app's
        // view intent has a match when the row is tapped.
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, viewer);
        tap(favourites, "notes.txt");
        // The one-element array lets the lambda store the intent it found.
        Intent[] opened = new Intent[1];
        Host.waitFor(() -> (opened[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // Comparing canonical files means different spellings of the same path still compare
        // equal.
        assertEquals(local.getCanonicalFile(), new File(opened[0].getData().getPath()).getCanonicalFile());
    }

    @Test
    public void bulkAddPicksFilesInASubfolderOfTheFolderPicker() throws Exception {
        // The user and b.txt are added first. signInWith then only adds a.txt, because its hasUser
        // check skips creating the account a second time.
        server.addUser(ANN, "secret1");
        server.putFile(ANN, "/docs/b.txt", "bee".getBytes());
        MainActivity main = signInWith("/docs/a.txt", NOTES);
        ListView favourites = favouritesTab(main);
        main.findViewById(R.id.btn_favorite).performClick();
        // Peeking keeps the picker's start intent, which is needed later to hand the result back
        // to main.
        Intent pick = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        SelectNornevikDir picker = next(main, SelectNornevikDir.class);
        assertEquals(6, pick.getIntExtra("type", -1));
        // in the subfolder the list starts with its "Up" row
        ListView rows = (ListView) picker.findViewById(R.id.lv_kanboxlist);
        tap(rows, "docs");
        // All three rows must be present, the parent-folder row and both files, before select all
        // is pressed.
        waitRows(rows, picker.getString(R.string.ret_parent_folder), "a.txt", "b.txt");
        picker.findViewById(R.id.btn_selectall).performClick();
        View ok = picker.findViewById(R.id.btn_select_up_dir_ok);
        Host.waitFor(ok::isEnabled);
        ok.performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and result intent to main as the answer to the start
        // intent it peeked.
        Shadows.shadowOf(main).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        // the main screen comes back to the front
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // These calls follow the lifecycle order for an activity brought back to the front:
        // restart, then start, then resume.
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        waitRows(favourites, "a.txt", "b.txt");
        // The badge counts both files that were added in one pick.
        waitBadge(main, "2");
    }

    @Test
    public void imagePreviewShowsTheThumbnailAndFavouritesIt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is a blank 600 by 400 RGB picture encoded as PNG, and it becomes the server
        // file.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        MainActivity main = signInWith("/photo.png", png.toByteArray());
        ListView files = (ListView) main.findViewById(R.id.lv_kanboxlist);
        // the list icon becomes the picture's small thumbnail (100 px wide), in place of the placeholder
        Host.waitFor(() -> {
            Drawable icon = ((ImageView) row(files, "photo.png").findViewById(R.id.iv_file_type)).getDrawable();
            return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 100;
        });
        tap(files, "photo.png");
        // The tap starts ImagePreview, and open builds that activity from the same intent.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImagePreview.class.getName(), started.getComponent().getClassName());
        ImagePreview preview = open(main, ImagePreview.class, started);

        Host.waitFor(() -> image(preview) != null && image(preview).mBitmapDisplayed.getBitmap() != null);
        String gcid = NornevikContent.File.loadFile(preview, Common.computeFingerprint("/photo.png")).gcid;
        // The thumbnail file is found by the file's gcid from the provider record, and it must be
        // non-empty on disk.
        assertTrue(new File(Common.getThumbnailLocalPath(preview, gcid, 2)).length() > 0);

        TextView favour = (TextView) preview.findViewById(R.id.tv_image_favorites);
        favour.performClick();
        assertTrue(favoured("/photo.png"));
        // Once favoured, the preview's button text switches to the cancel-favourite label.
        assertEquals(preview.getString(R.string.operation_cancel_favourite), favour.getText().toString());
    }

    @Test
    public void imagePreviewLeftBeforeItsListLoadedShowsThePictureOnReturn() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        MainActivity main = signInWith("/photo.png", png.toByteArray());
        tap((ListView) main.findViewById(R.id.lv_kanboxlist), "photo.png");
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the preview's picture list is read only after the user has pressed Home and come back
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTask work is collected in held instead of running. reset sits in finally, so the
        // override is always undone even if open or leaveAndReturn throws.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ImagePreview preview;
        try {
            preview = open(main, ImagePreview.class, started);
            leaveAndReturn(preview, 1000);
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        // The held work runs only now, after the leave and return, so the picture list is read on
        // a screen that has already come back.
        for (Runnable work : held) {
            work.run();
        }
        Host.waitFor(() -> image(preview) != null && image(preview).mBitmapDisplayed.getBitmap() != null);
        // The progress bar must be gone once the picture shows.
        assertEquals(View.GONE, preview.findViewById(R.id.kb_progress).getVisibility());
    }

    @Test
    public void leavingWhileTheTabReloadsShowsTheListOnReturn() throws Exception {
        server.addUser(ANN, "secret1");
        server.putFile(ANN, "/b.txt", "bee".getBytes());
        MainActivity main = signInWith("/a.txt", NOTES);
        favourite(main, "a.txt");
        favourite(main, "b.txt");
        ListView favourites = favouritesTab(main);
        waitRows(favourites, "a.txt", "b.txt");
        // the tab reloads behind its progress bar, and the user leaves before the reload ends
        menuEntry(main, row(favourites, "a.txt"), R.string.operation_cancel_favourite).performClick();
        leaveAndReturn(main, 1000);
        // The list must be visible again and show only b.txt, which means the reload that ended
        // off-screen still updated the list.
        Host.waitFor(() -> favourites.getVisibility() == View.VISIBLE && !rowTexts(favourites).contains("a.txt")
                && rowTexts(favourites).contains("b.txt"));
    }

    private MainActivity signInWith(String path, byte[] bytes) throws Exception {
        // Skipping addUser for an existing account lets a test create the user and other files
        // before calling this.
        if (!server.hasUser(ANN)) {
            server.addUser(ANN, "secret1");
        }
        server.putFile(ANN, path, bytes);
        return signIn(ANN, "secret1");
    }

    private static boolean favoured(String path) {
        // Any provider record for the path's fingerprint counts as favoured.
        return NornevikContent.Favorites.checkFavoritesFile(Common.computeFingerprint(path)) != null;
    }

    /** Favourites the file through the file list's row menu. */
    private void favourite(MainActivity main, String name) {
        menu(main, row((ListView) main.findViewById(R.id.lv_kanboxlist), name), R.string.operation_favourite);
        waitToast(R.string.kb_favorite_success);
    }

    private static ListView favouritesTab(MainActivity main) {
        main.findViewById(R.id.rb_tab_favourite).performClick();
        Host.waitFor(() -> main.findViewById(R.id.lv_favoritelist) != null);
        return (ListView) main.findViewById(R.id.lv_favoritelist);
    }

    /** Opens the row's option menu and picks the entry with the given title. */
    private static void menu(Activity screen, View row, int title) {
        menuEntry(screen, row, title).performClick();
        Host.waitFor(() -> true);
    }

    /** Opens the row's option menu and returns its entry with the given title. */
    private static View menuEntry(Activity screen, View row, int title) {
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getWindowManager());
        String text = screen.getString(title);
        // Every window the window manager holds is searched. The isShown check skips windows that
        // still contain the text but are hidden, and the first shown match is returned.
        for (View window : windows.getViews()) {
            View item = find(window, text);
            if (item != null && window.isShown()) {
                return item;
            }
        }
        // The message carries the entry text, so a missing menu item is easy to identify.
        throw new AssertionError("no menu entry " + text);
    }

    /** A touch on the row's right edge, where its option button sits. */
    private static void touch(View row, int action) {
        long now = SystemClock.uptimeMillis();
        // The x position is 5 px inside the right end and y is half the height. Example: a 480 by
        // 80 row is touched at 475, 40.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getWidth() - 5, row.getHeight() / 2, 0));
    }

    /** The list's row on screen showing the given name, once there is one. */
    private static View row(ListView list, String name) {
        View[] row = new View[1];
        // Only the children laid out on screen are searched, so a row scrolled out of view is
        // never found, and the wait keeps polling until one appears.
        Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_file_name);
                if (tv != null && name.equals(tv.getText().toString())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static void tap(ListView list, String name) {
        View row = row(list, name);
        // The child index counts from the first visible row, so the first visible position is
        // added. Example: a first visible position of 3 and child 2 give adapter position 5.
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
    }

    private static void waitRows(ListView list, String... texts) {
        // containsAll checks presence only, so row order and extra rows do not matter.
        Host.waitFor(() -> rowTexts(list).containsAll(Arrays.asList(texts)));
    }

    /** Waits for the favourites tab's badge to show the count (null: hidden). */
    private static void waitBadge(MainActivity main, String count) {
        TextView badge = (TextView) main.findViewById(R.id.text_tab_favourite);
        // A null count means the badge must not be visible. Otherwise it must be visible and show
        // exactly the given text.
        Host.waitFor(() -> count == null ? badge.getVisibility() != View.VISIBLE
                : badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString()));
    }

    private static ImageViewTouchBase image(ImagePreview preview) {
        return (ImageViewTouchBase) preview.findViewById(R.id.iv_image);
    }
}

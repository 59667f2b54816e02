/*
 * Drives account screens through Robolectric, starting from the main screen after a sign-in
 * against the server. Each test walks the menus and preferences as a user would. It then checks
 * the result on screen and where the result is kept. For the nickname that is the server's friend
 * info and the stored preference. For cache clearing it is files on disk, for a pushed notice it
 * is the message table, and for an ended session it is the login screen. Work finishes on other
 * threads, so checks poll through Host.waitFor or wait for a toast.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.LockScreenActivity;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MessageBox;
import com.nornevik.wp.activity.UserInfoDetail;
import com.nornevik.wp.activity.fragment.EditTextDialog;
import com.nornevik.wp.activity.preference.FavorPreference;
import com.nornevik.wp.activity.preference.SettingPreference;
import com.nornevik.wp.activity.preference.UserInfoPreference;
import com.nornevik.wp.service.NornevikBindService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ScreenTest {
    private MainActivity main;

    private void signIn() {
        // The account must exist on the server before the inherited sign-in can succeed.
        server.addUser("ann@example.com", "secret1");
        main = signIn("ann@example.com", "secret1");
    }

    @Test
    public void modifyNicknameStoresItAndShowsIt() throws Exception {
        signIn();
        UserInfoDetail detail = pick(main, R.string.menu_account, UserInfoDetail.class);
        // 19 characters are refused before anything is sent
        enterNick(detail, "abcdefghijklmnopqrs");
        waitToast(R.string.message_nickname_long);
        // The refused name never reached the server, so the stored nickname is still the initial
        // "ann".
        assertEquals("ann", NornevikClientHttpApi.getInstance().getFriendInfo("ann@example.com").mNickName);
        enterNick(detail, "Annie");
        waitToast(R.string.message_operation_ok);
        // The accepted nickname is then checked in three places: the detail screen, the server and
        // the stored preference.
        Host.waitFor(() -> "Annie".equals(((TextView) detail.findViewById(R.id.tv_nick)).getText().toString()));
        assertEquals("Annie", NornevikClientHttpApi.getInstance().getFriendInfo("ann@example.com").mNickName);
        assertEquals("Annie", AppInitializer.getInstance().getUserInfoPreference().getUserInfo().mNickName);
    }

    @Test
    public void lockScreenAsksForThePinOnReturn() {
        signIn();
        FavorPreference favor = click(pick(main, R.string.menu_setting, SettingPreference.class), "pref_favor", FavorPreference.class);
        LockScreenActivity set = click(favor, "pref_favor_openlock", LockScreenActivity.class);
        pin(set, "1234");
        pin(set, "1234");
        back(set);
        // moving between the program's own screens does not lock it
        assertNull(Shadows.shadowOf(favor).getNextStartedActivity());
        // After the app is left and returned to with 5000 passed, the lock screen must be the next
        // activity started.
        leaveAndReturn(favor, 5000);
        LockScreenActivity lock = next(favor, LockScreenActivity.class);
        // A wrong PIN shows an error and keeps the lock screen open. Only the PIN set earlier
        // finishes it.
        pin(lock, "9999");
        waitToast(R.string.lock_err_wrong);
        assertFalse(lock.isFinishing());
        pin(lock, "1234");
        assertTrue(lock.isFinishing());
        back(lock);
        // After unlocking, going back must not start another lock screen.
        assertNull(Shadows.shadowOf(favor).getNextStartedActivity());
    }

    @Test
    public void clearCacheKeepsFavouritesAndKbFiles() throws Exception {
        signIn();
        // plain.txt has no Favorites row, fav.txt gets one with parent /docs and STATE_FINISH, and
        // part.kb has the kb extension. Clearing should therefore remove only plain.txt and the
        // thumbnail file.
        String root = Const.PATH_DIR_ROOT + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
        File plain = file(root + "/docs/plain.txt"), favourite = file(root + "/docs/fav.txt"), kb = file(root + "/docs/part.kb");
        File thumb = file(AppInitializer.getInstance().localCacheDir + "/thumbnail/t1");
        NornevikContent.Favorites row = new NornevikContent.Favorites();
        row.parentPath = "/docs";
        row.fileName = "fav.txt";
        row.status = NornevikContent.Favorites.STATE_FINISH;
        main.getContentResolver().insert(NornevikContent.Favorites.CONTENT_URI, row.toContentValues());

        UserInfoPreference account = click(pick(main, R.string.menu_setting, SettingPreference.class), "pref_userinfo", UserInfoPreference.class);
        click(account, "pref_userinfo_clearcache");
        // The cache is cleared only after button1 of the confirmation dialog is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.setting_clear_local_data_ok);
        assertFalse(plain.exists());
        assertFalse(thumb.exists());
        assertTrue(favourite.exists());
        assertTrue(kb.exists());
    }

    @Test
    public void pushedNoticeShowsInTheMessageBox() {
        signIn();
        server.addPushMessage("Spring offer", "More space for you", "http://example.com/offer");
        // the service's alarm goes off
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).peekNextScheduledAlarm();
        Intent tick = Shadows.shadowOf(alarm.operation).getSavedIntent();
        NornevikBindService.getInstance().getNornevikService().onStartCommand(tick, 0, 1);
        Host.waitFor(() -> NornevikContent.Message.checkKey("push1") != null);
        MessageBox box = pick(main, R.string.menu_messagebox, MessageBox.class);
        // Once the message row exists, the message box list must show its title.
        Host.waitFor(() -> rowTexts((ListView) box.findViewById(R.id.lv_messagebox)).contains("Spring offer"));
    }

    @Test
    public void expiredSessionLeadsToLogin() throws Exception {
        signIn();
        final ListView list = (ListView) main.findViewById(R.id.lv_kanboxlist);
        Host.waitFor(() -> list.isShown());
        // the session ends on the server
        UserInfo me = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        NornevikClientHttpApi.getInstance().logout(me.getSid(), me.getUid());
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to y 800 on the file list is the user action that must run
        // into the ended session.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
        // The app must open the login screen, show the session notice, finish the main screen and
        // mark the user as signed out.
        waitNext(main, Login.class);
        waitToast(R.string.session_invalid);
        assertTrue(main.isFinishing());
        Host.waitFor(() -> !me.isLogin());
    }

    /**
     * The dialog appears only after the click, so the helper polls for it before typing the name
     * and confirming with button1.
     */
    private void enterNick(UserInfoDetail detail, String nick) {
        detail.findViewById(R.id.btn_modify_nick).performClick();
        Host.waitFor(() -> dialog(detail) != null);
        DialogFragment dialog = dialog(detail);
        ((EditText) dialog.getDialog().findViewById(R.id.et_content)).setText(nick);
        dialog.getDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> true);
    }

    private static DialogFragment dialog(UserInfoDetail detail) {
        // getFragments can return null before any fragment is added, so an empty list is used in
        // that case.
        for (Fragment f : detail.getSupportFragmentManager().getFragments() == null ? Arrays.<Fragment>asList()
                : detail.getSupportFragmentManager().getFragments()) {
            // Only an EditTextDialog whose dialog is showing counts, so one dismissed by an
            // earlier entry is skipped.
            if (f instanceof EditTextDialog && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    private static void pin(LockScreenActivity lock, String pin) {
        ((EditText) lock.findViewById(R.id.et_lock_pin)).setText(pin);
        lock.findViewById(R.id.btn_lock_ok).performClick();
        Host.waitFor(() -> true);
    }

    /**
     * Parent folders are created first, and a one-byte file is written so the later existence
     * checks have something to find.
     */
    private static File file(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "x".getBytes());
        return f;
    }

}

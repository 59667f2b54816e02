package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.Welcome;
import com.nornevik.wp.activity.fragment.NornevikDialogFragment;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.util.ExitAppUtil;

import nornevik.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts the stand-in server and the program's service, with the state a fresh install has; helpers to drive the screens. */
public abstract class ScreenTest {
    protected StubServer server;

    @Before
    public void startProgram() throws Exception {
        server = StubServer.start(0);
        System.setProperty(NornevikHttp.SERVER_PROPERTY, server.url());
        freshInstall();
        Nornevik.isPhoneCheck = false;
        Nornevik.mIntent = null;
        Host.bindService();
    }

    /**
     * The program's singletons outlive a Robolectric test: start again from empty preferences, in memory and in the
     * stored file, so that an engine sign-in earlier in the test leaves no session behind.
     */
    protected static void freshInstall() {
        AppInitializer.getInstance().getUserInfoPreference().clearPreference();
        AppInitializer.getInstance().getUserInfoPreference().save();
        NornevikConfiguration.dispose();
        AppInitializer.dispose();
        AppInitializer.getInstance().init();
    }

    @After
    public void stopProgram() {
        // the program's own exit: stops the transfer tasks and the controller; the next test binds its own service
        ExitAppUtil.getInstance().stopRunningTask();
        NornevikBindService.mInstance = null;
        server.stop();
        System.clearProperty(NornevikHttp.SERVER_PROPERTY);
        // leave no signed-in user to the tests that run next in this sandbox
        AppInitializer.getInstance().getUserInfoPreference().clearPreference();
        Nornevik.isPhoneCheck = false;
    }

    private final Map<Activity, ActivityController<?>> mScreens = new HashMap<Activity, ActivityController<?>>();
    /** Screen → the controller of the screen it covers. */
    private final Map<Activity, ActivityController<?>> mCovered = new HashMap<Activity, ActivityController<?>>();

    /** Opens a screen as the system does; the screen it covers is paused, then stopped, and destroyed when it finished. */
    protected <T extends Activity> T open(Activity from, Class<T> screen, Intent intent) {
        ActivityController<?> covered = mScreens.get(from);
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.put(controller.get(), controller);
        if (covered != null) {
            covered.stop();
            if (from.isFinishing()) {
                covered.destroy();
                mScreens.remove(from);
            } else {
                mCovered.put(controller.get(), covered);
            }
        }
        return controller.get();
    }

    /** The screen has finished: it is paused, the screen it covered comes back, and the finished one is destroyed. */
    protected void back(Activity finished) {
        assertTrue(finished.isFinishing());
        ActivityController<?> top = mScreens.remove(finished);
        ActivityController<?> under = mCovered.remove(finished);
        top.pause();
        if (under != null) {
            under.restart().resume();
            mScreens.put(under.get(), under);
        }
        top.stop().destroy();
        Host.waitFor(() -> true);
    }

    /**
     * The screen on top finished with a result: the covered screen it was started from comes back and gets it.
     * (The system hands the result over just before onResume; here it comes just after, so that commands the
     * result starts cannot report back in the moment before the screen listens again.)
     */
    protected void back(Activity top, Activity covered, Intent started) {
        assertTrue(top.isFinishing());
        mScreens.remove(top).pause().stop().destroy();
        mScreens.get(covered).restart().resume().postResume();
        Shadows.shadowOf(covered).receiveResult(started, Shadows.shadowOf(top).getResultCode(), Shadows.shadowOf(top).getResultIntent());
    }

    /** The user leaves the program from its top screen (Home) and comes back to it after the given time. */
    protected void leaveAndReturn(Activity top, long awayMillis) {
        ActivityController<?> controller = mScreens.get(top);
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(awayMillis));
        controller.restart().resume();
        Host.waitFor(() -> true);
    }

    /** The screen the activity started next, which must be the one named, opened. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(from, screen, intent);
    }

    /** Waits until the activity has started another screen, then opens it. */
    protected <T extends Activity> T waitNext(final Activity from, Class<T> screen) {
        final Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return open(from, screen, started[0]);
    }

    /** The launcher's first screen. */
    protected Welcome start() {
        return next(open(null, Main.class, null), Welcome.class);
    }

    protected Login openLogin() {
        Welcome welcome = start();
        welcome.findViewById(R.id.guide_btn_login).performClick();
        return next(welcome, Login.class);
    }

    protected static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Signs in on the engine alone, as another phone of the user would, and returns the recorder of its callbacks.
     * The sign-in queues a read of the account after it; that read is awaited too, so that a freshInstall that
     * follows does not reset the program under it.
     */
    protected static Calls signInEngine(String user, String pwd) {
        Calls calls = new Calls();
        NornevikController.getInstance().addListener(calls);
        NornevikController.getInstance().login(user, pwd);
        calls.ok("login");
        calls.ok("accountInfo");
        return calls;
    }

    /** Signs in through the Login screen and returns the main screen it opens. */
    protected MainActivity signIn(String user, String password) {
        Login login = openLogin();
        type(login, R.id.login_mail, user);
        type(login, R.id.login_pwd, password);
        login.findViewById(R.id.btn_login).performClick();
        return waitNext(login, MainActivity.class);
    }

    /** Waits for a toast with the given text. */
    protected static void waitToast(int text) {
        final String expected = Nornevik.getInstance().getString(text);
        Host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the NornevikDialogFragment the screen shows, and returns it. */
    protected static NornevikDialogFragment waitDialog(final FragmentActivity screen, int dialogId) {
        Host.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        NornevikDialogFragment dialog = (NornevikDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(dialogId, dialog.getArguments().getInt("dialogId"));
        return dialog;
    }

    /** Waits for the program to start an activity with the action, passing over the others it started; returns its intent. */
    protected static Intent waitStarted(String action) {
        final Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && action.equals(started[0].getAction()));
        return started[0];
    }

    /** Waits for the dialog on top to show the text, and returns it. */
    protected static Dialog waitShown(String text) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && holds(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of every row the list's adapter gives. */
    protected static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    /** Every text in the view's tree, in order. */
    protected static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static boolean holds(View view, String text) {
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
    protected static View find(View view, Object what) {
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

    /** Picks the main menu's entry with the given title, and opens the screen it starts. */
    protected <T extends Activity> T pick(MainActivity main, int title, Class<T> screen) {
        pick(main, title);
        return next(main, screen);
    }

    /** Picks the main menu's entry with the given title. */
    protected static void pick(MainActivity main, int title) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_menu_setting).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                Shadows.shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
    }

    /** Signs out from the main menu, confirms, and returns the Login screen it opens. */
    protected Login signOut(MainActivity main) {
        pick(main, R.string.menu_logout);
        waitDialog(main, 10010).getDialog().findViewById(R.id.button1).performClick();
        return waitNext(main, Login.class);
    }

    /** Clicks the settings row with the given key (null: the one with no key), and opens the screen it starts. */
    protected <T extends Activity> T click(PreferenceActivity from, String key, Class<T> screen) {
        click(from, key);
        return next(from, screen);
    }

    protected static void click(PreferenceActivity from, String key) {
        Host.waitFor(() -> true);
        ListView list = from.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference pref = (Preference) list.getAdapter().getItem(i);
            if (key == null ? pref.getKey() == null : key.equals(pref.getKey())) {
                list.performItemClick(null, i, i);
                Host.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}

package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends ScreenTest {
    @Test
    public void startShowsTheGuideWithLoginAndRegister() {
        Welcome welcome = next(Robolectric.buildActivity(Main.class).setup().get(), Welcome.class);
        ImageView guide = (ImageView) ((ImageSwitcher) welcome.findViewById(R.id.kb_image_sw)).getCurrentView();
        assertEquals(R.drawable.kb_guide_1, Shadows.shadowOf(guide.getDrawable()).getCreatedFromResId());
        assertTrue(welcome.findViewById(R.id.guide_btn_login).isShown());
        assertTrue(welcome.findViewById(R.id.guide_btn_register).isShown());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void startWhenSignedInOpensTheMainScreen() {
        server.addUser("ann@example.com", "secret1");
        signIn("ann@example.com", "secret1").finish();
        Welcome welcome = next(Robolectric.buildActivity(Main.class).setup().get(), Welcome.class);
        next(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signInOpensTheTabsAndTheRootList() {
        // an account that already holds a folder, made through the engine before this install signs in
        server.addUser("ann@example.com", "secret1");
        Calls calls = new Calls();
        NornevikController.getInstance().addListener(calls);
        NornevikController.getInstance().login("ann@example.com", "secret1");
        calls.ok("login");
        NornevikController.getInstance().makeDirFile("/Holiday");
        calls.ok("makeDir");
        NornevikController.getInstance().removeListener(calls);
        freshInstall();
        final MainActivity main = signIn("ann@example.com", "secret1");
        for (int tab : new int[] { R.id.rb_tab_kanboxlist, R.id.rb_tab_upload, R.id.rb_tab_favourite, R.id.rb_tab_sharedgroup }) {
            assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
        }
        Host.waitFor(() -> rowTexts((ListView) main.findViewById(R.id.lv_kanboxlist)).contains("Holiday"));
    }

    @Test
    public void signInErrorsGiveTheirMessages() {
        server.addUser("ann@example.com", "secret1");
        Login login = openLogin();
        type(login, R.id.login_mail, "");
        type(login, R.id.login_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        type(login, R.id.login_mail, "ann@example.com");
        type(login, R.id.login_pwd, "s");
        login.findViewById(R.id.btn_login).performClick();
        // the code marks these fields with an icon-only error, which SDK 14+ no longer draws: nothing is sent
        Host.waitFor(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertNull(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getSid());

        type(login, R.id.login_pwd, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        waitToast(R.string.login_password_err);
        type(login, R.id.login_mail, "nobody@example.com");
        type(login, R.id.login_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitToast(R.string.user_not_exists);
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signOutFromTheMenuShowsLogin() {
        server.addUser("ann@example.com", "secret1");
        MainActivity main = signIn("ann@example.com", "secret1");
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_menu_setting).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem signOut = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (main.getString(R.string.menu_logout).equals(menu.getMenu().getItem(i).getTitle().toString())) {
                signOut = menu.getMenu().getItem(i);
            }
        }
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(signOut);
        waitDialog(main, 10010).getDialog().findViewById(R.id.button1).performClick();
        Login login = waitNext(main, Login.class);
        waitToast(R.string.logout_ok);
        assertFalse(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin());
        assertTrue(main.isFinishing());
        assertEquals("ann@example.com", ((android.widget.EditText) login.findViewById(R.id.login_mail)).getText().toString());
    }
}

package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends ScreenTest {
    @Test
    public void startShowsTheGuideWithLoginAndRegister() {
        Welcome welcome = start();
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
        Welcome welcome = start();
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
            assertTrue(main.findViewById(tab).isShown());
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
        assertNotNull(((TextView) login.findViewById(R.id.login_mail)).getError());
        type(login, R.id.login_mail, "ann@example.com");
        type(login, R.id.login_pwd, "s");
        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(((TextView) login.findViewById(R.id.login_pwd)).getError());
        // the fields are marked with the error icon, and nothing is sent
        Host.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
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
    public void signOutFromTheMenuShowsLogin() throws Exception {
        server.addUser("ann@example.com", "secret1");
        MainActivity main = signIn("ann@example.com", "secret1");
        UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        String uid = user.getUid(), sid = user.getSid();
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
        assertFalse(user.isLogin());
        assertEquals(10302, NornevikClientHttpApi.getInstance().getAccountInfo(uid, sid).getErrno());
        assertTrue(main.isFinishing());
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.login_mail)).getText().toString());
    }
}

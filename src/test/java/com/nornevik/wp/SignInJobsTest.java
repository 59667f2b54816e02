/*
 * Robolectric tests that drive the welcome, login, main and message-box screens against the
 * inherited test `server`. They cover the welcome guide, routing a stored session, local checks on
 * the login fields, server-side sign-in errors, optional and forced client upgrades, and sign-out.
 * Each test registers its accounts on the server first, then works through the screens with
 * inherited helpers, polling with Host.waitFor on asynchronous work before it asserts. Order
 * matters in places: engine-side setup comes before freshInstall, and the forced-upgrade test
 * republishes the package between the offer and the click.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.Login;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MessageBox;
import com.nornevik.wp.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends ScreenTest {
    @Test
    public void startShowsTheGuideWithLoginAndRegister() {
        Welcome welcome = start();
        ImageView guide = (ImageView) ((ImageSwitcher) welcome.findViewById(R.id.kb_image_sw)).getCurrentView();
        // Compares the resource the shown drawable was created from, so the check passes only when
        // the first guide image is the current view of the switcher.
        assertEquals(R.drawable.kb_guide_1, Shadows.shadowOf(guide.getDrawable()).getCreatedFromResId());
        assertTrue(welcome.findViewById(R.id.guide_btn_login).isShown());
        assertTrue(welcome.findViewById(R.id.guide_btn_register).isShown());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void startWhenSignedInOpensTheMainScreen() {
        server.addUser("ann@example.com", "secret1");
        // Only the main screen opened by this sign-in is closed; the session it stored remains, so
        // the welcome screen started next has to route on from that stored state.
        signIn("ann@example.com", "secret1").finish();
        Welcome welcome = start();
        next(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signInOpensTheTabsAndTheRootList() {
        // an account that already holds a folder, made through the engine before this install signs in
        server.addUser("ann@example.com", "secret1");
        // The folder is made through the engine with its own listener, so the account already
        // holds it before the screens are used.
        Calls calls = signInEngine("ann@example.com", "secret1");
        NornevikController.getInstance().makeDirFile("/Holiday");
        calls.ok("makeDir");
        // Detaches the call recorder so later controller events in this test do not reach it.
        NornevikController.getInstance().removeListener(calls);
        // Resets the phone-side state, so the sign-in below goes through the login screen rather
        // than reusing the engine session.
        freshInstall();
        final MainActivity main = signIn("ann@example.com", "secret1");
        // All four tabs of the main screen must be visible right after sign-in.
        for (int tab : new int[] { R.id.rb_tab_kanboxlist, R.id.rb_tab_upload, R.id.rb_tab_favourite, R.id.rb_tab_sharedgroup }) {
            assertTrue(main.findViewById(tab).isShown());
        }
        Host.waitFor(() -> rowTexts((ListView) main.findViewById(R.id.lv_kanboxlist)).contains("Holiday"));
    }

    @Test
    public void signInErrorsGiveTheirMessages() {
        server.addUser("ann@example.com", "secret1");
        Login login = openLogin();
        // An empty mail address must be flagged on its field.
        type(login, R.id.login_mail, "");
        type(login, R.id.login_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(((TextView) login.findViewById(R.id.login_mail)).getError());
        type(login, R.id.login_mail, "ann@example.com");
        // A one-character password must be flagged on the password field, even though the address
        // is now valid.
        type(login, R.id.login_pwd, "s");
        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(((TextView) login.findViewById(R.id.login_pwd)).getError());
        // the fields are marked with the error icon, and nothing is sent
        Host.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        // A null sid shows that no session was created by the rejected attempts.
        assertNull(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getSid());

        // A well-formed but wrong password for an existing account reaches the server and is
        // answered with its own toast.
        type(login, R.id.login_pwd, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        waitToast(R.string.login_password_err);
        // An unknown address with a valid password gets a different message than a wrong password.
        type(login, R.id.login_mail, "nobody@example.com");
        type(login, R.id.login_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitToast(R.string.user_not_exists);
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anOptionalUpgradeFromTheMessageBoxDownloadsAndOffersTheInstall() throws Exception {
        server.addUser("ann@example.com", "secret1");
        byte[] apk = "the new client's package".getBytes(StandardCharsets.UTF_8);
        // Publishes a newer client with release notes and the package bytes above, so sign-in has
        // an upgrade to report.
        server.publishClient("2.0", 1, "Faster uploads", apk);
        MainActivity main = signIn("ann@example.com", "secret1");
        // Waits until the message provider holds exactly one row matching the msgtype=1 selection,
        // so the message box has something to list.
        Host.waitFor(() -> NornevikContent.count(main, NornevikContent.Message.CONTENT_URI, "msgtype=1", null) == 1);
        MessageBox box = pick(main, R.string.menu_messagebox, MessageBox.class);
        ListView messages = (ListView) box.findViewById(R.id.lv_messagebox);
        Host.waitFor(() -> rowTexts(messages).contains(box.getString(R.string.kb_upgrade_title)));
        messages.performItemClick(null, 0, 0);
        // The first dialog shows the release notes and the second asks to confirm; both are
        // accepted through their first button.
        waitShown("Faster uploads").findViewById(R.id.button1).performClick();
        waitShown(box.getString(R.string.confirm_update)).findViewById(R.id.button1).performClick();
        // The install intent must point at temp.apk in the temp folder.
        assertEquals(Uri.fromFile(new File(Const.PATH_DIR_TEMP + "/temp.apk")), waitStarted(Intent.ACTION_VIEW).getData());
        // Meanwhile, the file at UPDATE_PATH must hold exactly the published bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(Const.UPDATE_PATH).toPath()));
        // leaving the message box lets go of its upgrade controller, which the next screen would otherwise get
        box.finish();
        back(box);
    }

    @Test
    public void aForcedUpgradeWhosePackageFailsItsMd5EndsTheProgram() {
        server.addUser("ann@example.com", "secret1");
        server.publishClient("3.0", 2, "", "a forced client's package".getBytes(StandardCharsets.UTF_8));
        MainActivity main = signIn("ann@example.com", "secret1");
        Dialog offer = waitShown(main.getString(R.string.message_update_obliged));
        // the package served from now on is not the one whose MD5 sign-in gave
        server.publishClient("3.0", 2, "", "a damaged package".getBytes(StandardCharsets.UTF_8));
        offer.findViewById(R.id.button1).performClick();
        // Confirming the failure dialog must close the main screen and leave no package at
        // UPDATE_PATH.
        waitShown(main.getString(R.string.update_fail)).findViewById(R.id.button1).performClick();
        assertTrue(main.isFinishing());
        assertFalse(new File(Const.UPDATE_PATH).exists());
    }

    @Test
    public void signOutFromTheMenuShowsLogin() throws Exception {
        server.addUser("ann@example.com", "secret1");
        MainActivity main = signIn("ann@example.com", "secret1");
        UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // The old uid and sid are captured before sign-out, so the server can be asked afterwards
        // whether that session still works.
        String uid = user.getUid(), sid = user.getSid();
        Login login = signOut(main);
        waitToast(R.string.logout_ok);
        assertFalse(user.isLogin());
        // A query with the old session must fail with errno 10302 instead of returning account
        // data.
        assertEquals(10302, NornevikClientHttpApi.getInstance().getAccountInfo(uid, sid).getErrno());
        assertTrue(main.isFinishing());
        // The login screen shown after sign-out comes prefilled with the account that just signed
        // out.
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.login_mail)).getText().toString());
    }
}

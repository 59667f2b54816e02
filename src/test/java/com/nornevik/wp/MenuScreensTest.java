/*
 * Drives the main menu and the settings list end to end against the stub server. One signed-in
 * user, a friend and a stored message are set up first, so that each screen opened has something
 * to show. Each menu entry or settings row is opened through ScreenTest's pick and click helpers.
 * Screens that load their rows from the server or the controller are polled with Host.waitFor. The
 * rest are only checked to still be open after settle.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MessageBox;
import com.nornevik.wp.activity.NornevikFriendsList;
import com.nornevik.wp.activity.UserInfoDetail;
import com.nornevik.wp.activity.preference.AboutPreference;
import com.nornevik.wp.activity.preference.AutouploadPreference;
import com.nornevik.wp.activity.preference.FavorPreference;
import com.nornevik.wp.activity.preference.InvitePreference;
import com.nornevik.wp.activity.preference.NetworkPreference;
import com.nornevik.wp.activity.preference.SettingPreference;
import com.nornevik.wp.activity.preference.UserInfoPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends ScreenTest {
    @Test
    public void mainMenuAndSettingsRowsOpenTheirScreens() throws Exception {
        // Two accounts: ann signs in, and bob exists so that he can be made her friend.
        server.addUser("ann@example.com", "secret1");
        server.addUser("bob@example.com", "secret2");
        MainActivity main = signIn("ann@example.com", "secret1");
        FriendInfo bob = NornevikClientHttpApi.getInstance().getFriendInfo("bob@example.com");
        bob.mGroupId = 1;
        bob.mRemark = "";
        // Sets bob's group id to 1 and clears his remark, then saves him through the HTTP API
        // before the friends screen opens. That screen then has a "bob" row to find.
        assertTrue(NornevikClientHttpApi.getInstance().setFriendInfo("1", new ArrayList<FriendInfo>(Arrays.asList(bob))));
        NornevikContent.Message note = new NornevikContent.Message();
        note.title = "Welcome aboard";
        note.msgType = NornevikContent.Message.TYPE_ALERT_HINT;
        // A stored alert message gives the message box one row, "Welcome aboard", to wait for.
        main.getContentResolver().insert(NornevikContent.Message.CONTENT_URI, note.toContentValues());

        SettingPreference settings = settle(pick(main, R.string.menu_setting, SettingPreference.class));
        // Some row titles are literal strings and others come from resources, so the check holds
        // whichever the settings screen uses.
        assertTrue(rowTexts(settings.getListView()).containsAll(Arrays.asList("Account", "Files and security",
                main.getString(R.string.setting_autobackup_photo), "Network", main.getString(R.string.setting_about_info))));
        UserInfoDetail account = settle(pick(main, R.string.menu_account, UserInfoDetail.class));
        assertEquals("ann", ((TextView) account.findViewById(R.id.tv_nick)).getText().toString());
        final NornevikFriendsList friends = pick(main, R.string.title_kanboxfriendslist, NornevikFriendsList.class);
        // The friends list fills in after a server round trip, so its rows are polled rather than
        // read once. Its texts include a group header as well as bob's name and mail.
        Host.waitFor(() -> rowTexts((ListView) friends.findViewById(R.id.lv_friendslist)).containsAll(
                Arrays.asList("Friends", "bob", "bob@example.com")));
        InvitePreference invite = settle(pick(main, R.string.menu_invite, InvitePreference.class));
        assertTrue(rowTexts(invite.getListView()).contains("Invite by e-mail"));
        final MessageBox messages = pick(main, R.string.menu_messagebox, MessageBox.class);
        Host.waitFor(() -> rowTexts((ListView) messages.findViewById(R.id.lv_messagebox)).contains("Welcome aboard"));
        AboutPreference about = settle(pick(main, R.string.setting_about_info, AboutPreference.class));
        // The About row opens a dialog, not a screen, so the latest shown dialog is read for the
        // version text.
        click(about, "pref_about_info");
        assertEquals("Version 1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_about_version)).getText().toString());

        // the settings rows that open screens by intent
        final UserInfoPreference userInfo = settle(click(settings, "pref_userinfo", UserInfoPreference.class));
        Host.waitFor(() -> rowTexts(userInfo.getListView()).contains("ann@example.com"));
        settle(click(settings, "pref_favor", FavorPreference.class));
        settle(click(settings, "pref_autoupload", AutouploadPreference.class));
        // The network row is the only one matched by a null key, which makes click pick the row
        // that has no key.
        settle(click(settings, null, NetworkPreference.class));
    }

    /** Lets the main looper and the controller's threads settle; the screen must still be up. */
    private static <T extends Activity> T settle(T screen) {
        Host.waitFor(() -> true);
        // A screen that finishes itself, for instance on a failed load, would fail here rather
        // than pass unnoticed.
        assertFalse(screen.isFinishing());
        return screen;
    }
}

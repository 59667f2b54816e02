/*
 * Robolectric tests of shared folders and friends: sharing a folder from the file list and
 * managing it, opening a shared folder, accepting an invitation, leaving or removing a member
 * while the files are kept, and a friend's full lifecycle. Shared setup is done on the engine with
 * signInEngine and direct NornevikClientHttpApi calls, then freshInstall, so each test's screen
 * sign-in starts from a fresh phone while the server already holds the shared state. Private
 * helpers lay out a ListView to find a row by its text, reach popup entries and dialogs, and read
 * view text without failing on views that are not there yet. Most steps poll with Host.waitFor
 * because loads and server calls finish asynchronously.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.Calls;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.wp.activity.FolderShareInvite;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SharedGroupManage;
import com.nornevik.wp.share.file.ContactEntry;


import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.activity.MessageBox;
import com.nornevik.wp.activity.NornevikFriendsList;
import com.nornevik.wp.activity.SearchFriends;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends ScreenTest {
    @Test
    public void shareAFolderFromTheFileListAndManageIt() {
        server.addUser("ann@example.com", "secret1");
        server.addUser("bob@example.com", "secret2");
        // /Team is created before the screen sign-in, so the file list can show it.
        makeDirs("ann@example.com", "secret1", "/Team");
        final MainActivity main = signIn("ann@example.com", "secret1");
        ListView files = (ListView) main.findViewById(R.id.lv_kanboxlist);
        Host.waitFor(() -> rowTexts(files).contains("Team"));
        // getNextStartedActivity takes each queued intent off the queue, so draining it here means
        // waitNext below sees only the share screen opened by the tap.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // sign-in's own restart of the main screen
        }
        // The row is tapped at its right end, where the operation zone is, rather than clicked as
        // a whole.
        tapOperation(files, "Team");
        popupButton(main.getString(R.string.title_foldershare)).performClick();
        FolderShareInvite invite = waitNext(main, FolderShareInvite.class);
        ContactEntry<?> to = (ContactEntry<?>) invite.findViewById(R.id.et_contact_list);
        // The recipient is typed into the contact field's inner text box.
        to.getInputEditText().setText("bob@example.com");
        // Picks the editor role before finishing the invite.
        invite.findViewById(R.id.rb_editor).performClick();
        invite.findViewById(R.id.btn_finish).performClick();
        waitToast(R.string.accept_shared_success);
        back(invite);

        final SharedGroupManage manage = manageGroup(main, "Team");
        Host.waitFor(() -> "Team".equals(text(manage, R.id.tv_sharedgroup_name)));
        assertEquals("ann@example.com", text(manage, R.id.tv_sharedgroup_creator));
        // Both the creator and the invited account must be listed as members.
        membersTab(manage, "ann@example.com", "bob@example.com");
        manage.findViewById(R.id.tab_grouplink_manage).performClick();
        // The link tab's views exist only some time after the tab is chosen, so the switch is
        // looked up only once it is non-null.
        Host.waitFor(() -> manage.findViewById(R.id.switch_normal_creator) != null);
        manage.findViewById(R.id.switch_normal_creator).performClick();
        // Turning on the creator link must fill in a link that starts with the server's address
        // followed by /sg/.
        Host.waitFor(() -> text(manage, R.id.et_link_normal_creator).startsWith(server.url() + "/sg/"));
    }

    /** Ann, signed in on the engine, shares her /Team with Bob as an editor; the phone is then fresh again. */
    private void annSharesTeamWithBob() throws Exception {
        signInEngine("ann@example.com", "secret1");
        UserInfo ann = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // The direct API call must return 0 before the phone state is reset.
        assertEquals(0, NornevikClientHttpApi.getInstance().createShareGroup(ann.getUid(), ann.getSid(), "/Team", "",
                new ArrayList<String>(Arrays.asList("bob@example.com")), "2"));
        // The engine sign-in used for setup is discarded here, so the test's own sign-in starts
        // clean.
        freshInstall();
    }

    /** Shows the shared-folders tab, and returns its list once it shows the folder. */
    private static ListView sharedTab(MainActivity main, String name) {
        main.findViewById(R.id.rb_tab_sharedgroup).performClick();
        // The null check comes first because the list may not exist until the tab switch takes
        // effect; && keeps the cast from running on null.
        Host.waitFor(() -> main.findViewById(R.id.lv_sharedgrouplist) != null
                && rowTexts((ListView) main.findViewById(R.id.lv_sharedgrouplist)).contains(name));
        // The list is looked up again because the wait's lambda does not hand it back.
        return (ListView) main.findViewById(R.id.lv_sharedgrouplist);
    }

    /** Shows the manage screen's members tab, and returns its list once it shows the accounts. */
    private static ListView membersTab(SharedGroupManage manage, String... accounts) {
        manage.findViewById(R.id.tab_groupmembers).performClick();
        // As with the shared tab, the null check guards the cast until the members list exists.
        Host.waitFor(() -> manage.findViewById(R.id.list_sharedgroupmember) != null
                && rowTexts((ListView) manage.findViewById(R.id.list_sharedgroupmember)).containsAll(Arrays.asList(accounts)));
        return (ListView) manage.findViewById(R.id.list_sharedgroupmember);
    }

    /** Shared-folders tab → the folder's operation button: its manage screen. */
    private SharedGroupManage manageGroup(MainActivity main, String name) {
        // Clicks the row's operation icon, then expects the manage screen to be the next activity
        // started.
        row(sharedTab(main, name), name).findViewById(R.id.iv_operate).performClick();
        return next(main, SharedGroupManage.class);
    }

    @Test
    public void openASharedFolderFromTheSharedTab() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.addUser("bob@example.com", "secret2");
        server.putFile("ann@example.com", "/Team/plan.txt", "the plan".getBytes());
        annSharesTeamWithBob();
        MainActivity main = signIn("ann@example.com", "secret1");
        ListView groups = sharedTab(main, "Team");
        View team = row(groups, "Team");
        // The position comes from the view itself, so the click matches the row that shows Team.
        groups.performItemClick(team, groups.getPositionForView(team), 0);
        // Opening the shared folder must switch the file list to its contents, which include
        // plan.txt.
        Host.waitFor(() -> rowTexts((ListView) main.findViewById(R.id.lv_kanboxlist)).contains("plan.txt"));
    }

    @Test
    public void acceptAnInvitationFromTheMessageBox() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.addUser("bob@example.com", "secret2");
        makeDirs("ann@example.com", "secret1", "/Team");
        annSharesTeamWithBob();

        final MainActivity main = signIn("bob@example.com", "secret2");
        final MessageBox box = pick(main, R.string.menu_messagebox, MessageBox.class);
        ListView messages = (ListView) box.findViewById(R.id.lv_messagebox);
        // Bob's invitation appears in his message box, with the folder path as row text.
        Host.waitFor(() -> rowTexts(messages).contains("/Team"));
        messages.performItemClick(row(messages, "/Team"), 0, 0);
        // Confirms the dialog the click opened through its first button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitToast(R.string.message_operation_ok);
        // Once the invitation has been handled, its row must leave the list.
        Host.waitFor(() -> !rowTexts(messages).contains("/Team"));
        box.finish();
        back(box);
        // After accepting, the folder must appear in Bob's shared tab.
        sharedTab(main, "Team");
    }

    @Test
    public void leaveASharedFolderAndKeepItsFiles() throws Exception {
        bobJoinsTeamWithPlan();
        MainActivity main = signIn("bob@example.com", "secret2");
        // Drains the sign-in's restart of the main screen, as in the sharing test, so the check
        // inside manageGroup sees the manage screen.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // sign-in's own restart of the main screen
        }
        SharedGroupManage manage = manageGroup(main, "Team");
        Host.waitFor(() -> manage.findViewById(R.id.btn_exit_sharedgroup) != null);
        manage.findViewById(R.id.btn_exit_sharedgroup).performClick();
        confirmKeeping(R.string.message_exit_group_dialog_prompt);
        // Leaving with the keep box ticked must close the manage screen.
        Host.waitFor(() -> manage.isFinishing());
        // The server must still hold Bob's copy of plan.txt with its original text.
        assertEquals("the plan", new String(server.fileBytes("bob@example.com", "/Team/plan.txt")));
    }

    /** Ticks the box to keep the folder in the confirm dialog with the prompt, and confirms. */
    private static void confirmKeeping(int prompt) {
        // The dialog is found by its prompt text; the keep box is ticked before the first button
        // confirms.
        Dialog dialog = waitShown(RuntimeEnvironment.getApplication().getString(prompt));
        dialog.findViewById(R.id.cb_retain_folder).performClick();
        dialog.findViewById(R.id.button1).performClick();
    }

    /** Ann shares her /Team, which holds plan.txt, and Bob joins it on the engine; the phone is then fresh again. */
    private void bobJoinsTeamWithPlan() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.addUser("bob@example.com", "secret2");
        server.putFile("ann@example.com", "/Team/plan.txt", "the plan".getBytes());
        annSharesTeamWithBob();
        signInEngine("bob@example.com", "secret2");
        UserInfo me = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // Takes the first shared-info entry; in this setup Ann's /Team is the only share Bob has
        // been invited to.
        String nsid = NornevikClientHttpApi.getInstance().getSharedInfoList(me.getUid(), me.getSid(), "2").getSharedInfo().get(0).getnsid();
        // Accepting must return 0 before the phone state is reset.
        assertEquals(0, NornevikClientHttpApi.getInstance().acceptShareGroup(me.getUid(), me.getSid(), nsid, 1));
        freshInstall();
    }

    @Test
    public void removeAMemberWhoKeepsTheFiles() throws Exception {
        bobJoinsTeamWithPlan();
        MainActivity main = signIn("ann@example.com", "secret1");
        SharedGroupManage manage = manageGroup(main, "Team");
        // Clicks the delete icon on Bob's row in Ann's members list.
        row(membersTab(manage, "bob@example.com"), "bob@example.com").findViewById(R.id.iv_delete_member).performClick();
        confirmKeeping(R.string.message_kick_member_dialog_prompt);
        waitToast(R.string.message_operation_ok);
        // The removed member keeps his copy of the folder's file on the server.
        assertEquals("the plan", new String(server.fileBytes("bob@example.com", "/Team/plan.txt")));
    }

    @Test
    public void addRenameRegroupAndDeleteAFriend() {
        server.addUser("ann@example.com", "secret1");
        server.addUser("bob@example.com", "secret2");
        MainActivity main = signIn("ann@example.com", "secret1");
        // the screen's first loads, the friends and then their groups, end before the user adds one
        AtomicBoolean loaded = new AtomicBoolean();
        NornevikListener firstLoads = new NornevikListener() {
            @Override
            public void getFriendGroupCallBack(MessagingException result, int progress, Group<FriendGroupInfo> list) {
                // Flips to true only while it is still false: a callback with progress 40 leaves
                // it false, one with progress 100 or an error sets it true, and any later callback
                // cannot reset it.
                loaded.compareAndSet(false, result != null || progress == 100);
            }
        };
        // The listener is added before the screen opens, so its first load callbacks cannot be
        // missed.
        NornevikController.getInstance().addListener(firstLoads);
        final NornevikFriendsList friends = pick(main, R.string.title_kanboxfriendslist, NornevikFriendsList.class);
        final ListView list = (ListView) friends.findViewById(R.id.lv_friendslist);
        Host.waitFor(loaded::get);
        // Removing the listener once the first loads have finished keeps later group reloads from
        // touching the flag.
        NornevikController.getInstance().removeListener(firstLoads);
        // The add-friend entry is the button in the action bar's custom view, and it opens the
        // search screen.
        friends.getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
        final SearchFriends search = next(friends, SearchFriends.class);
        type(search, R.id.et_account, "bob@example.com");
        search.findViewById(R.id.btn_search).performClick();
        Host.waitFor(() -> "bob".equals(text(search, R.id.tv_nickname)));
        search.findViewById(R.id.iv_addfriend).performClick();
        waitToast(R.string.message_operation_ok);
        search.finish();
        back(search);
        // The list must now show the default group header, the friend's nickname and the friend's
        // address.
        Host.waitFor(() -> rowTexts(list).containsAll(Arrays.asList("Friends", "bob", "bob@example.com")));

        friendMenu(list, "bob", R.string.dialog_tille_modify_nick);
        editDialog("Bobby");
        Host.waitFor(() -> rowTexts(list).contains("Bobby"));
        friendMenu(list, "Bobby", R.string.dialog_title_select_group);
        // Waits until the group-choice dialog shows the custom-group entry's label somewhere in
        // its window.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                friends.getString(R.string.menu_custom)) != null);
        ListView groups = (ListView) findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Clicks the last row of the dialog's list; the custom-group entry's label was waited for
        // above.
        groups.performItemClick(null, groups.getCount() - 1, 0);
        // Names the new group Work; the friend should move under that header, and the Friends
        // header should go.
        editDialog("Work");
        // the friend moves under the new group's header and keeps the remark
        Host.waitFor(() -> rowTexts(list).containsAll(Arrays.asList("Work", "Bobby")) && !rowTexts(list).contains("Friends"));
        friendMenu(list, "Bobby", R.string.dialog_title_delete_friend);
        // Confirms the delete dialog through its first button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> !rowTexts(list).contains("Bobby"));
    }

    /** Opens the operation menu of a friend's row and picks an entry. */
    private static void friendMenu(ListView list, String friend, int entry) {
        // Clears the latest dialog, so later checks on getLatestDialog see only a dialog that this
        // menu entry opens.
        ShadowDialog.reset();
        row(list, friend).findViewById(R.id.iv_operation).performClick();
        popupButton(list.getContext().getString(entry)).performClick();
        // An always-true wait, placed so that the actions below follow the work queued by the menu
        // click.
        Host.waitFor(() -> true);
    }

    /** Types into the text dialog on top and confirms it. */
    private static void editDialog(String text) {
        // Waits until a text dialog that contains et_content is actually showing, not merely
        // created.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_content) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText(text);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Every edit made through this helper must end with the success toast.
        waitToast(R.string.message_operation_ok);
    }

    /**
     * Depth-first search that returns the first ListView in pre-order under the view, or null if
     * there is none.
     */
    private static View findList(View view) {
        if (view instanceof ListView) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Makes folders in the user's drive through the engine, before this install signs in. */
    private static void makeDirs(String user, String pwd, String... dirs) {
        // One engine sign-in serves every folder; calls.ok is checked after each makeDirFile call.
        Calls calls = signInEngine(user, pwd);
        for (String dir : dirs) {
            NornevikController.getInstance().makeDirFile(dir);
            calls.ok("makeDir");
        }
        NornevikController.getInstance().removeListener(calls);
        // After the listener is removed, the phone state is reset so the test's screen sign-in
        // starts fresh.
        freshInstall();
    }

    /** The laid-out row of the list that shows the text. */
    private static View row(ListView list, String text) {
        // A ListView has no child rows until it is measured and laid out; at 480 by 800 pixels,
        // only rows that fit on that screen exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test and names the missing text when no laid-out row holds it.
        throw new AssertionError("no row " + text);
    }

    /** Taps the operation zone at the right end of a file row. */
    private static void tapOperation(ListView files, String name) {
        View row = row(files, name);
        // Down and up share one timestamp, so the pair reads as a tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // The tap lands 5 pixels in from the right edge at half the height; a row 480 pixels
            // wide is tapped at x = 475.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getWidth() - 5, row.getHeight() / 2, 0));
        }
    }

    private static Button popupButton(String title) {
        // Uses the popup window the application showed most recently, which is the menu opened
        // just before.
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (Button) find(menu, title);
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A missing view reads as an empty string, so polling conditions such as the startsWith
        // check stay false instead of throwing while the view is not there yet.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}

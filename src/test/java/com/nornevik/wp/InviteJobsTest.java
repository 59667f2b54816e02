/*
 * Exercises invites and sharing against the test server: SMS invites to contacts read from a phone
 * book content provider registered for the contacts authority, mail and social-network invites
 * that carry a short URL fetched from the server, and linking, using and unlinking a Weibo
 * account. Failure cases point NornevikHttp.SERVER_PROPERTY at a closed port through goOffline, or
 * at a local socket the test answers by hand; the property stays changed for the rest of that
 * test. openSmsInvite signs in and submits the inviter's name, waitPicker returns the contact
 * dialog, and sentInvite picks a row, sends, and returns the request the server got.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import bnu.box.R;

import com.nornevik.Host;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.WeiboShareInfo;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SMSInvite;
import com.nornevik.wp.activity.preference.InvitePreference;
import com.nornevik.wp.share.SNSShare;
import com.nornevik.wp.share.WeiboShare;
import com.nornevik.wp.share.WeiboWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest extends ScreenTest {
    @Test
    public void inviteAPhoneContactBySms() throws Exception {
        Phonebook book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        book.add("Cleo Stone", "13800001111");
        book.add("Dan Brook", "13800002222");
        SMSInvite sms = openSmsInvite();
        AlertDialog pick = waitPicker();
        // Two contacts give three rows: rows 1 and 2 hold them in the order they were added, and
        // row 0 is not a contact.
        assertEquals(3, pick.getListView().getCount());
        String post = sentInvite(pick, 1);
        // The request carries inviter, contact name and number separated by semicolons, and only
        // for the picked contact.
        assertTrue(post, post.contains("content=张三;Cleo Stone;13800001111") && !post.contains("13800002222"));
        // back on "sent", a second pick is sent too
        ShadowDialog.getLatestDialog().cancel();
        sms.findViewById(R.id.btn_invited_ok).performClick();
        // The same picker dialog instance is shown again, not a new one.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() == pick && pick.isShowing());
        Shadows.shadowOf(pick.getListView()).performItemClick(2);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> server.posts().stream().anyMatch(p -> p.contains("content=张三;Dan Brook;13800002222")));
    }

    @Test
    public void aContactWithoutANameIsListedAndInvitedByItsNumber() throws Exception {
        Phonebook book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        book.add("Cleo Stone", "13800001111");
        book.add(null, "13800002222");
        openSmsInvite();
        AlertDialog pick = waitPicker();
        // A contact without a name is listed by its number.
        assertEquals("13800002222", pick.getListView().getAdapter().getItem(2));
        String post = sentInvite(pick, 2);
        // The number fills the name slot too.
        assertTrue(post, post.contains("content=张三;13800002222;13800002222"));
    }

    @Test
    public void aContactReadCancelledAndStartedAgainListsEachNumberOnce() throws Exception {
        SlowPhonebook book = Robolectric.setupContentProvider(SlowPhonebook.class, ContactsContract.AUTHORITY);
        book.add("Cleo Stone", "13800001111");
        book.add("Dan Brook", "13800002222");
        SMSInvite sms = openSmsInvite();
        // The first read of numbers is now blocked in SlowPhonebook.
        assertTrue(book.reached.await(20, TimeUnit.SECONDS));
        Host.waitFor(() -> true);
        // Cancelling while the read is blocked, then pressing OK again, starts a second read
        // before the first one is let go.
        ShadowDialog.getLatestDialog().cancel();
        sms.findViewById(R.id.btn_invited_ok).performClick();
        book.gate.countDown();
        // Still three rows, so the cancelled read's numbers were not added on top of the second
        // read's.
        assertEquals(3, waitPicker().getListView().getCount());
    }

    /** A phone book whose first read of a contact's numbers waits until the test lets it go. */
    public static class SlowPhonebook extends Phonebook {
        /**
         * reached opens when the first number read arrives; gate holds that read until the test
         * counts it down.
         */
        final CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // String.valueOf gives "null" for a null selection, so a query without one never
            // blocks; only the first query asking for phone numbers blocks, since reached is then
            // spent.
            if (String.valueOf(selection).contains("phone_v2") && reached.getCount() > 0) {
                reached.countDown();
                // The loop waits again after an interrupt and goes on only once gate is open.
                while (gate.getCount() > 0) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        // the cancel of the read interrupts it; it still waits
                    }
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** Signs in, opens the SMS invite and presses OK with the inviter's name. */
    private SMSInvite openSmsInvite() {
        server.addUser("ann@example.com", "secret1");
        InvitePreference invite = openInvite(signIn("ann@example.com", "secret1"));
        click(invite, invite.getString(R.string.key_pref_invite_sms));
        SMSInvite sms = next(invite, SMSInvite.class);
        // The inviter's name typed here is the first field of every invite request.
        type(sms, R.id.invite_user_name, "张三");
        sms.findViewById(R.id.btn_invited_ok).performClick();
        return sms;
    }

    private static AlertDialog waitPicker() {
        // The dialog counts only once it has a list, which tells the contact picker apart from
        // other alert dialogs.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the row and sends; returns the SMS request the server got. */
    private String sentInvite(AlertDialog pick, int row) {
        Shadows.shadowOf(pick.getListView()).performItemClick(row);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The SMS request is the server post whose text starts with "websms ".
        Host.waitFor(() -> server.posts().stream().anyMatch(p -> p.startsWith("websms ")));
        // The first such post is returned, so in a test with several invites this is the earliest.
        String post = server.posts().stream().filter(p -> p.startsWith("websms ")).findFirst().get();
        assertTrue(post, post.contains("act=invite"));
        return post;
    }

    @Test
    public void inviteByMailAndOnSocialNetworksWithTheShortUrl() {
        server.addUser("ann@example.com", "secret1");
        InvitePreference invite = openInvite(signIn("ann@example.com", "secret1"));
        click(invite, invite.getString(R.string.key_pref_invite_email));
        // The mail intent is wrapped in a chooser; the inner intent is taken from its
        // EXTRA_INTENT.
        Intent mail = waitStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the stored mail content followed by the short URL, which points to the
        // server's "/s/" path.
        assertTrue(text, text.startsWith(invite.getString(R.string.setting_share_email_content) + server.url() + "/s/"));
        // Dropping the content prefix leaves the short URL itself.
        String url = text.substring(invite.getString(R.string.setting_share_email_content).length());
        click(invite, invite.getString(R.string.key_pref_invite_sns));
        // The social-network screen gets that same short URL in its "url" extra.
        assertEquals(url, next(invite, SNSShare.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void aShortUrlThatCannotBeFetchedHidesItsProgressAndALeftScreenOpensNoInvite() throws Exception {
        server.addUser("ann@example.com", "secret1");
        InvitePreference invite = openInvite(signIn("ann@example.com", "secret1"));
        String fetching = invite.getString(R.string.share_progress_content);
        // offline: nothing listens where the request goes
        goOffline();
        click(invite, invite.getString(R.string.key_pref_invite_email));
        // The progress dialog carrying the fetching text has been shown and hidden again after the
        // fetch failed.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()
                && holds(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fetching));

        // the user leaves while the fetch waits for its answer, which comes after
        ServerSocket slow = new ServerSocket(0);
        System.setProperty(NornevikHttp.SERVER_PROPERTY, "http://127.0.0.1:" + slow.getLocalPort());
        click(invite, invite.getString(R.string.key_pref_invite_sns));
        Socket fetch = slow.accept();
        // Connections whose first line lacks "/interface.php?" are closed unanswered; only the
        // short-URL request is kept.
        while (!String.valueOf(new BufferedReader(new InputStreamReader(fetch.getInputStream())).readLine()).contains("/interface.php?")) {
            fetch.close();
            fetch = slow.accept();
        }
        // The invite screen is finished before the answer arrives.
        invite.finish();
        back(invite);
        // An 8-byte body, matching Content-Length, with the connection closed after it.
        fetch.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\nhttp://s".getBytes());
        fetch.close();
        // Threads whose class is named GetShortUrlThread are joined, so their late answer has been
        // handled before the checks below.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("GetShortUrlThread")) {
                t.join();
            }
        }
        Host.waitFor(() -> true);
        // No started activity may be SNSShare: a screen that has been left opens no invite.
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(started.toString(), started.getComponent() == null || !SNSShare.class.getName().equals(started.getComponent().getClassName()));
        }
        slow.close();
    }

    @Test
    public void linkWeiboShareAPictureAndUnlink() throws Exception {
        MainActivity main = signInWithPhoto();

        // link: the Sina row opens the provider's sign-in page, whose redirect carries the token
        InvitePreference invite = openInvite(main);
        // Row 0 of the link dialog is the Sina account.
        weiboRow(invite, 0);
        WeiboWeb web = next(invite, WeiboWeb.class);
        ShadowWebView page = Shadows.shadowOf((WebView) web.findViewById(R.id.wv_weibo));
        // The sign-in page asks for a token in the redirect, in the mobile display.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("https://api.weibo.com/oauth2/authorize?")
                && page.getLastLoadedUrl().contains("response_type=token&display=mobile&redirect_uri=http%3A%2F%2Fwww.cloud-drive.example%2Foauth%2Fcallback"));
        // Handing the redirect to the page's client returns true: the client takes the redirect
        // itself, storing the token and account from its fragment.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading((WebView) web.findViewById(R.id.wv_weibo),
                "http://www.cloud-drive.example/oauth/callback#access_token=sina-token-1&expires_in=3600&uid=ann_weibo"));
        back(web);
        assertEquals("sina-token-1", weibo().getSinaAccessToken());
        assertEquals("ann_weibo", weibo().getSinaAccount());
        invite.finish();
        back(invite);

        // share: the file row's menu → WeiboShare, preselected with the linked account
        WeiboShare share = openWeiboShare(main);
        type(share, R.id.share_content, "my photo");
        share.findViewById(R.id.btn_share).performClick();
        waitToast(R.string.share_sina_upload_success);
        String post = server.posts().get(server.posts().size() - 1);
        // The last post went to the status upload path with the linked token and the typed text.
        assertTrue(post, post.startsWith("/2/statuses/upload.json") && post.contains("access_token=sina-token-1")
                && post.contains("status=my photo"));
        share.finish();
        back(share);

        // unlink: unchecking the row asks, and the account's token is gone
        invite = openInvite(main);
        weiboRow(invite, 0);
        // Tapping the linked row again asks first; button1 confirms the unlink.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> true);
        assertNull(weibo().getSinaAccessToken());
    }

    @Test
    public void aRenrenShareThatCannotBeSentSaysItFailed() throws Exception {
        MainActivity main = signInWithPhoto();
        // The token, its lifetime and its creation time are written to the stored share info
        // directly, without the link page.
        weibo().setRenAccessToken("ren-token-1");
        weibo().setRenExpiresIn(3600);
        weibo().setRenCreateTime(System.currentTimeMillis());
        WeiboShare share = openWeiboShare(main);
        // offline: nothing listens where the post goes
        goOffline();
        share.findViewById(R.id.btn_share).performClick();
        // With nothing listening, the share reports failure in a toast.
        waitToast(R.string.share_ren_upload_fail);
    }

    /**
     * Signs in as a user whose root holds a small picture, /photo.png, and waits for the list to show it: a screen
     * opened before the first load ends cancels that load, and the list does not ask again on return.
     */
    private MainActivity signInWithPhoto() throws Exception {
        server.addUser("ann@example.com", "secret1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60 by 40 black PNG made with ImageIO.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        server.putFile("ann@example.com", "/photo.png", png.toByteArray());
        MainActivity main = signIn("ann@example.com", "secret1");
        Host.waitFor(() -> rowTexts((ListView) main.findViewById(R.id.lv_kanboxlist)).contains("photo.png"));
        return main;
    }

    /** Opens WeiboShare from the picture's row menu and waits for its thumbnail. */
    private WeiboShare openWeiboShare(MainActivity main) {
        ListView files = (ListView) main.findViewById(R.id.lv_kanboxlist);
        Host.waitFor(() -> rowTexts(files).contains("photo.png"));
        ContactsJobsTest.rowMenu(main, files, "photo.png", "Share to Weibo");
        WeiboShare share = next(main, WeiboShare.class);
        // The share screen's progress view goes away once the picture's thumbnail has loaded.
        Host.waitFor(() -> share.findViewById(R.id.kb_progress).getVisibility() != View.VISIBLE);
        return share;
    }

    /** Points the program's requests where nothing listens. */
    private static void goOffline() throws Exception {
        // Binding to port 0 picks a free port; closing it at once leaves that port with no
        // listener.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        System.setProperty(NornevikHttp.SERVER_PROPERTY, "http://127.0.0.1:" + gone.getLocalPort());
    }

    private static WeiboShareInfo weibo() {
        // Read anew on each call, so changes made by the screens show up.
        return AppInitializer.getInstance().getUserInfoPreference().getWeiboShareInfo();
    }

    /** The main menu's "Invite" entry. */
    private InvitePreference openInvite(MainActivity main) {
        InvitePreference invite = pick(main, R.string.menu_invite, InvitePreference.class);
        // The screen is given one wait pass after opening before its rows are clicked.
        Host.waitFor(() -> true);
        return invite;
    }

    /** Taps the weibo row, then the account row of the link dialog it shows. */
    private static void weiboRow(InvitePreference invite, int row) {
        click(invite, invite.getString(R.string.key_pref_invite_weibo));
        // The link dialog's account list is the first ListView found in its window.
        ListView links = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        Shadows.shadowOf(links).performItemClick(row);
        Host.waitFor(() -> true);
    }

    private static View find(View view, Class<?> type) {
        // Children are searched before the view itself, so the first match in the deepest branch
        // is returned before an ancestor of the same type.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? view : null;
    }
}

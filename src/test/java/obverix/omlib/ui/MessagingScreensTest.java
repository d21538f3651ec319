/*
 * Drives the messaging screens as a user would under Robolectric, against the backend that
 * StandInApiTest provides. Most tests sign a device in, build an activity from an intent, and
 * click views or dialog buttons. They then poll the server's copy of the feed, or the screen,
 * until the change shows. Blocking API calls go through the inherited blocking helper, and waitFor
 * runs the main looper between checks so background results reach the UI. Sign-in tests go through
 * the sign-in page and its redirect instead of signIn.
 */
package obverix.omlib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.api.StandInApiTest;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.OmletModel;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.ui.activity.AcceptInvitationActivity;
import obverix.omlib.ui.activity.ChatActivity;
import obverix.omlib.ui.activity.ChatSettingsActivity;
import obverix.omlib.ui.activity.InviteContactActivity;

import omlet.game.sdk.R;

/** The messaging screens, opened from their intents against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingScreensTest extends StandInApiTest {
    private OmlibApiManager api;
    private LongdanClient client;

    @Before
    public void openApi() {
        api = api();
        // Read again in signIn after connect, so tests always use the client of the connected API.
        client = api.getLdClient();
    }

    /** Signs the device in as the named account, and the screens' API keeps its connection. */
    @Override
    protected String signIn(String name) throws Exception {
        String account = super.signIn(name);
        api.connect();
        client = api.getLdClient();
        return account;
    }

    /**
     * Fetches the URL without following redirects and returns its Location header, or null when
     * the response has none.
     */
    static String redirect(String url) throws Exception {
        HttpURLConnection submit = (HttpURLConnection) new URL(url).openConnection();
        submit.setInstanceFollowRedirects(false);
        return submit.getHeaderField("Location");
    }

    /** Runs the main looper until the condition holds (background threads run meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles the main looper before each check, so posted UI work lands; it gives up after
            // 20000 ms and checks every 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A chat feed of alice's, once the server holds it. */
    Uri newChat() throws Exception {
        // serverMessages gives null on any failure, so a non-null answer means the server now
        // answers for the new feed.
        Uri feed = blocking(() -> api.feeds().createFeed(OmletFeedApi.FeedKind.Chat));
        waitFor("the feed on the server", () -> serverMessages(feed, null) != null);
        return feed;
    }

    /** The chat screen (ChatActivity) of the feed. */
    Activity openChat(Uri feed) {
        // setPackage limits the intent to this app; setup runs the activity up to resumed.
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(Intent.ACTION_VIEW, feed).setPackage(app.getPackageName())).setup().get();
    }

    LongdanMessages.SecureBlob ldFeed(Uri feed) {
        // The Uri's trailing number is the local feed row id, from which the server-side feed
        // identity is read.
        return api.getLdClient().getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(feed)).getLdFeed();
    }

    /** The server's messages of one type in the feed (null when the feed is not there or not reachable). */
    List<LongdanMessages.Envelope> serverMessages(Uri feed, String type) {
        try {
            return blocking(() -> {
                // No start point is set, so all of the feed's messages are asked for and then
                // filtered by type, or all are kept when type is null.
                LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
                request.feed = ldFeed(feed);
                LongdanMessages.LDMessagesResponse response = api.getLdClient().msgClient().callSynchronous(request,
                        LongdanMessages.LDMessagesResponse.class);
                List<LongdanMessages.Envelope> found = new ArrayList<>();
                for (LongdanMessages.Envelope message : response.messages) {
                    if (type == null || type.equals(message.typedId.type)) found.add(message);
                }
                return found;
            });
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void chatSendsTypedTextAndIgnoresAnEmptyOne() throws Exception {
        signIn("alice");
        Uri feed = newChat();
        Activity chat = openChat(feed);
        EditText text = chat.findViewById(R.id.text_to_send);

        chat.findViewById(R.id.btn_send).performClick();
        text.setText("hello there");
        chat.findViewById(R.id.btn_send).performClick();

        waitFor("the text on the server", () -> serverMessages(feed, "text").size() == 1);
        JSONObject body = new JSONObject(new String(serverMessages(feed, "text").get(0).body, StandardCharsets.UTF_8));
        assertEquals("hello there", body.getString("text"));
        // After a send the input field is cleared.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void aPastedUrlIsSentAsAStoryTitledByItsPage() throws Exception {
        // A local HTTP server on a free port serves a page, and the story must take its title.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/guide", exchange -> {
            byte[] html = "<html><head><title>Raid guide</title></head><body>Bring potions.</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        site.start();
        try {
            signIn("alice");
            Uri feed = newChat();
            Activity chat = openChat(feed);
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/guide";

            ((EditText) chat.findViewById(R.id.text_to_send)).setText(url);
            chat.findViewById(R.id.btn_send).performClick();

            // A pasted URL is sent as an rdl message whose displayTitle is the page title and
            // whose webCallback is the URL itself.
            waitFor("the story on the server", () -> serverMessages(feed, "rdl").size() == 1);
            JSONObject body = new JSONObject(new String(serverMessages(feed, "rdl").get(0).body, StandardCharsets.UTF_8));
            assertEquals("Raid guide", body.getString("displayTitle"));
            assertEquals(url, body.getString("webCallback"));
        } finally {
            // Runs in finally, so the server stops even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    public void aLongPressedMessageDeletedFromItsMenuIsDeletedOnTheServer() throws Exception {
        signIn("alice");
        Uri feed = newChat();
        Activity chat = openChat(feed);
        ((EditText) chat.findViewById(R.id.text_to_send)).setText("oops");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor("the text on the server", () -> serverMessages(feed, "text").size() == 1);
        RecyclerView list = chat.findViewById(R.id.message_list);
        // A one-element array lets the lambda hand back the matching row.
        View[] row = new View[1];
        waitFor("the text in the chat", () -> {
            // Scans the rows now laid out for one whose text view reads oops; rows without that
            // view are skipped.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.text);
                if (text != null && "oops".equals(text.getText().toString())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });

        row[0].performLongClick();
        // The long click opens an AlertDialog list, and the item whose label matches the delete
        // string is clicked.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(R.string.delete).equals(menu.getItemAtPosition(i).toString())) shadowOf(menu).performItemClick(i);
        }

        // The server keeps it as deleted, and the chat's members sync that.
        waitFor("the text deleted on the server", () -> Boolean.TRUE.equals(serverMessages(feed, "text").get(0).deleted));
    }

    @Test
    public void settingsRenameTheChat() throws Exception {
        signIn("alice");
        Uri feed = newChat();
        // The feedId extra takes the local row id parsed from the feed Uri.
        Activity settings = Robolectric.buildActivity(ChatSettingsActivity.class,
                new Intent().putExtra("feedId", ContentUris.parseId(feed))).setup().get();

        settings.findViewById(R.id.set_chat_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Raid team");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the name on the server", () -> {
            // Exactly one details message must carry the new name; after that the screen's name
            // view is checked too.
            List<LongdanMessages.Envelope> details = serverMessages(feed, "!feed_details");
            return details.size() == 1 && new String(details.get(0).body, StandardCharsets.UTF_8).contains("Raid team");
        });
        assertEquals("Raid team", ((TextView) settings.findViewById(R.id.chat_name)).getText().toString());
    }

    @Test
    public void inviteScreenTellsOfAnUnknownIdAndAddsTheContactFoundForATypedOne() throws Exception {
        // bob's account is made on a separate device before alice signs in, so the search has a
        // real account to find.
        String bob = blocking(() -> new Device("bob")).account;
        signIn("alice");
        Activity invite = Robolectric.buildActivity(InviteContactActivity.class).setup().get();
        EditText id = invite.findViewById(R.id.edit_text_contact);

        invite.findViewById(R.id.view_group_contact_search).performClick();
        id.setText("nobody");
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An unknown id shows an alert titled with the user-not-found string.
        waitFor("no such user shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.user_not_found)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        invite.findViewById(R.id.view_group_contact_search).performClick();
        id.setText("bob");
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("bob found", () -> invite.findViewById(R.id.text_profile_name) != null
                && "bob".equals(((TextView) invite.findViewById(R.id.text_profile_name)).getText().toString()));
        invite.findViewById(R.id.button_add).performClick();
        waitFor("bob among the contacts", () -> {
            // The contact row, looked up by bob's account, must be marked ExplicitShow.
            OMAccount contact = client.getDbHelper().getObjectByKey(OMAccount.class, bob);
            return contact != null && Integer.valueOf(OmletModel.DisplayIdentityType.ExplicitShow.getVal()).equals(contact.display);
        });
        // Once the contact is added the add button is gone from the screen.
        assertNull(invite.findViewById(R.id.button_add));
    }

    /** Opens SigninActivity signed out; the page's redirect is handed to the fragment's WebView. */
    private Activity signInPage(String name, boolean spoilCode) throws Exception {
        Activity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        WebView web = signin.findViewById(R.id.webview);
        waitFor("the sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Submits the sign-in page's form with the name and keeps the redirect target, as in the
        // jobs test setup.
        String location = redirect(shadowOf(web).getLastLoadedUrl() + "&name=" + name);
        // The redirect is handed to the WebViewClient as if the WebView had navigated to it;
        // appending x spoils the code in it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, spoilCode ? location + "x" : location);
        // Both success and failure end with the activity finishing, so the wait covers either
        // result.
        waitFor("the sign-in to end", signin::isFinishing);
        return signin;
    }

    @Test
    public void signInThroughThePageFlow() throws Exception {
        Activity signin = signInPage("carol", false);
        assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
        waitFor("the account", () -> api.getLdClient().Auth.getAccount() != null);
    }

    @Test
    public void signInRefusesASpoiledCode() throws Exception {
        signInPage("carol", true);
        // A spoiled code shows the auth error toast and leaves no account.
        assertEquals(app.getString(R.string.oml_auth_error), ShadowToast.getTextOfLatestToast());
        assertNull(client.Auth.getAccount());
    }

    /** Opens the link as a browser would and answers the join question with yes. */
    private ActivityController<AcceptInvitationActivity> acceptLink(Uri link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Checks that the app's manifest routes a VIEW of this link to AcceptInvitationActivity.
        assertEquals(AcceptInvitationActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<AcceptInvitationActivity> accept = Robolectric.buildActivity(AcceptInvitationActivity.class, view).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The join is over once no progress dialog is showing, whether it succeeded or failed.
        waitFor("the join to end", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return accept;
    }

    @Test
    public void invitationLinkJoinsAndOpensTheChat() throws Exception {
        signIn("alice");
        Uri feed = newChat();
        Uri link = blocking(() -> api.feeds().getFeedInvitationLink(feed));

        Activity accept = acceptLink(link).get();

        assertTrue(accept.isFinishing());
        // A successful join starts an activity for the same feed Uri, and that intent resolves to
        // ChatActivity.
        Intent chat = shadowOf(accept).getNextStartedActivity();
        assertEquals(feed, chat.getData());
        assertEquals(ChatActivity.class.getName(), app.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
    }

    @Test
    public void invitationWithAWrongSecretOffersARetry() throws Exception {
        signIn("alice");
        Uri feed = newChat();
        Uri link = blocking(() -> api.feeds().getFeedInvitationLink(feed));

        // Replacing the hex p parameter with 00 gives a wrong secret; the pause and resume check
        // that the retry dialog is still there afterwards.
        ActivityController<AcceptInvitationActivity> accept = acceptLink(Uri.parse(link.toString().replaceAll("p=[0-9a-f]+", "p=00")));
        accept.pause().resume();

        assertNull(shadowOf(accept.get()).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_joining_chat),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aFailedJoinShowsTheRetryDialogAtOnce() throws Exception {
        signIn("alice");
        Uri feed = newChat();
        Uri link = blocking(() -> api.feeds().getFeedInvitationLink(feed));

        // Without a pause and resume, the retry dialog must already be showing once the join ends.
        acceptLink(Uri.parse(link.toString().replaceAll("p=[0-9a-f]+", "p=00")));

        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals(app.getString(R.string.error_joining_chat), shadowOf(retry).getMessage().toString());
    }
}

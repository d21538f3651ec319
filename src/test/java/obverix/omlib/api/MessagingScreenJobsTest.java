/*
 * Robolectric tests that open the messaging screens from intents, tap their views and poll until
 * the UI, the local database or the server's copy of a feed shows the expected result. Every test
 * first signs an account in, either through signedIn, which also waits for a working message
 * session and the account's own profile, or through the plain signIn for screens that close before
 * loading anything. The chat helper builds a named feed that already exists on the server and in
 * the local chat list, and the contact helper syncs another device's account as a contact. texts,
 * serverMessages and serverMembers then read a feed's messages back from the server with a
 * synchronous request, so assertions check what was really sent. Background work only shows up
 * through waitFor, which drains the main looper between checks.
 */
package obverix.omlib.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.ui.activity.OmchatActivity;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.jobs.RefreshPersonalProfileJobHandler;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.ui.activity.AcceptInvitationActivity;
import obverix.omlib.ui.activity.ChatActivity;
import obverix.omlib.ui.activity.ChatMembersActivity;
import obverix.omlib.ui.activity.ContactPickerActivity;
import obverix.omlib.ui.activity.CreateChatActivity;
import obverix.omlib.ui.activity.InviteContactActivity;
import obverix.omlib.ui.activity.MyProfileActivity;
import obverix.omlib.ui.activity.SetChatMembersActivity;
import obverix.omlib.ui.activity.SharedFeedListActivity;
import obverix.omlib.ui.activity.SideswipeGalleryActivity;
import obverix.omlib.ui.activity.UserProfileActivity;
import obverix.serialization.Json;

import omlet.game.sdk.R;

/** The messaging screens, each opened from its intent, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingScreenJobsTest extends StandInApiTest {

    /** Runs the main looper until the condition holds (background threads run meanwhile). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 30-second deadline is fixed once, before the first check. The condition is tested
        // before the deadline, so a condition that turns true on the last pass still succeeds. An
        // exception thrown by the condition is not caught here and ends the test at once, so
        // helpers that should be retried catch their own failures and return false.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs the tasks queued on the main looper, so UI updates posted by background threads
            // land before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Past the deadline, the what text names the wait that failed in the AssertionError
            // message.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // The short sleep leaves room for background threads between polls. For example, a
            // condition that becomes true after about 200 ms is met after roughly ten passes.
            Thread.sleep(20);
        }
    }

    /** The list's row that shows the text, once loaded (the list is laid out as on a screen). */
    static View row(RecyclerView list, String text) {
        // A RecyclerView only creates its row views during layout, so without this exact 480 by
        // 1600 measure and layout, getChildCount would stay 0. Only rows that fit in that height
        // are attached, so a row further down a long list is not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Returns the first attached row whose subtree shows exactly the text, or null when no row
        // does.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search that compares the whole text exactly and with case. Views that are
     * neither a TextView nor a ViewGroup never match, and a TextView with empty text matches an
     * empty string.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A named chat of the signed-in account with a first text, once listed and on the server. */
    Uri chat(String name) throws Exception {
        // The feed is created, named and given one text, and each step goes to the server through
        // the API.
        Uri feed = api().feeds().createFeed(OmletFeedApi.FeedKind.Chat);
        api().feeds().setFeedName(feed, name);
        api().messaging().send(feed, SendUtils.createText("hello"));
        // Both counts must be exactly 1 and the name must be listed exactly once. If a test made
        // two chats with the same name, listed would never hold and the wait would time out.
        waitFor("the chat listed and on the server", () -> serverMessages(feed, "text") == 1 && serverMessages(feed, "!feed_details") == 1
                && listed(name));
        return feed;
    }

    boolean listed(String chat) {
        // Asks the local chats provider for rows with this name. Try-with-resources closes the
        // cursor, and a duplicate name gives a count of 2 and so false.
        try (Cursor chats = app.getContentResolver().query(OmletModel.Chats.getUri(app), null, "name=?", new String[] { chat }, null)) {
            return chats.getCount() == 1;
        }
    }

    /** The number of the server's messages of the type in the feed (0 while it holds no such feed). */
    int serverMessages(Uri feed, String type) throws Exception {
        // Because texts swallows failures, this reads 0 before the feed exists on the server, so
        // it can be polled from waitFor.
        return texts(feed, type).length();
    }

    /** The server's messages of the type in the feed, as a JSON array of their bodies. */
    org.json.JSONArray texts(Uri feed, String type) throws Exception {
        // Any failure while the feed is looked up, fetched or parsed is swallowed, and whatever
        // was gathered up to then is returned. A missing feed therefore gives an empty array, not
        // an error.
        LongdanClient client = api().getLdClient();
        org.json.JSONArray found = new org.json.JSONArray();
        try {
            LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
            // The local row id from the URI is mapped to the server's feed identity stored on the
            // OMFeed row. Only the feed is set on the request.
            request.feed = client.getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(feed)).getLdFeed();
            for (LongdanMessages.Envelope message : blocking(() -> client.msgClient().callSynchronous(request,
                    LongdanMessages.LDMessagesResponse.class)).messages) {
                // Keeps only envelopes of the requested type, in the order the response lists
                // them, which is why the shared text is read at index 1 after the first "hello".
                // Bodies are decoded as UTF-8 JSON, and a message with no body still takes a slot.
                if (type.equals(message.typedId.type)) found.put(message.body == null ? null : new JSONObject(new String(message.body, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            // not on the server yet
        }
        return found;
    }

    /** Signs in and waits until the message socket serves the account. */
    String signedIn(String name) throws Exception {
        // The connection is opened before signing in so the sign-in can reach the server.
        api().connect();
        String account = signIn(name);
        // Polls until a profile request over the message client returns a reply. Failed calls are
        // caught and return false, so the wait keeps retrying instead of ending the test.
        waitFor("a session on the account's cluster", () -> {
            try {
                return blocking(() -> api().getLdClient().msgClient().callSynchronous(new LongdanMessages.GetProfileDetailsRequest(),
                        LongdanMessages.GetProfileDetailsResponse.class)) != null;
            } catch (Exception retried) {
                return false;
            }
        });
        // Profile jobs that met the socket before its session (netfix) are not retried: ask again.
        api().getLdClient().getDurableJobProcessor().scheduleJob(new RefreshPersonalProfileJobHandler());
        // The local account row is keyed by the account string that signIn returned, and its name
        // must equal the requested nickname before the account is handed back.
        waitFor("the own profile", () -> {
            OMAccount own = api().getLdClient().getDbHelper().getObjectByKey(OMAccount.class, account);
            return own != null && name.equals(own.name);
        });
        return account;
    }

    /**
     * Reads the nickname the server holds for the account. Failures are not caught, so inside
     * waitFor they end the test instead of being retried.
     */
    String serverName(String account) throws Exception {
        LongdanMessages.LookupProfileRequest request = new LongdanMessages.LookupProfileRequest();
        request.account = account;
        return blocking(() -> api().getLdClient().msgClient().callSynchronous(request, LongdanMessages.LookupProfileResponse.class)).profile.name;
    }

    @Test
    public void omchatSendsSharedTextToThePickedChat() throws Exception {
        signedIn("alice");
        chat("Other");
        Uri feed = chat("Team");
        // A plain-text ACTION_SEND with EXTRA_TEXT, as another app's share sheet would send it,
        // opens the chat picker.
        Activity omchat = Robolectric.buildActivity(OmchatActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).setup().get();
        RecyclerView list = omchat.findViewById(R.id.feed_list);
        waitFor("the chats listed", () -> list != null && row(list, "Team") != null && row(list, "Other") != null);

        row(list, "Team").performClick();

        // Two texts means the first "hello" plus the shared one. The screen must also finish after
        // sending.
        waitFor("the shared text in the chat", () -> serverMessages(feed, "text") == 2);
        assertEquals("look at this", texts(feed, "text").getJSONObject(1).getString("text"));
        assertTrue(omchat.isFinishing());
    }

    @Test
    public void myProfileRenamesAndRefusesAnEmptyNickname() throws Exception {
        String alice = signedIn("alice");
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        TextView name = profile.findViewById(R.id.text_profile_name);
        waitFor("the nickname shown", () -> "alice".equals(name.getText().toString()));

        rename(profile, "");
        assertEquals("alice", name.getText().toString());
        rename(profile, "Alicia");

        assertEquals("Alicia", name.getText().toString());
        waitFor("the nickname on the server", () -> "Alicia".equals(serverName(alice)));
    }

    @Test
    public void myProfileCopiesThePersonalInviteLink() throws Exception {
        String alice = signedIn("alice");
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();

        profile.findViewById(R.id.share_profile).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor("the link copied", clipboard::hasPrimaryClip);
        Uri link = Uri.parse(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("/add", link.getPath());
        assertEquals(alice, link.getQueryParameter("a"));
        assertEquals(AcceptInvitationActivity.class.getName(),
                app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0).activityInfo.name);
    }

    /**
     * Opens the nickname dialog, types into its view and confirms. It relies on the latest dialog
     * being an AlertDialog whose custom view is the EditText itself, otherwise the casts fail.
     */
    private static void rename(Activity profile, String nickname) {
        profile.findViewById(R.id.button_profile_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main-looper work started by the confirm run before the caller reads the shown
        // name.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bob, another account, is a contact of the signed-in account (synced from the server). */
    String contact(Device bob) throws Exception {
        blocking(() -> {
            api().getLdClient().Identity.addContact(bob.account);
            return null;
        });
        waitFor("the contact synced", () -> {
            OMAccount account = api().getLdClient().getDbHelper().getObjectByKey(OMAccount.class, bob.account);
            return account != null && account.isInContacts() && "bob".equals(account.name);
        });
        return bob.account;
    }

    @Test
    public void twoContactsAddedBackToBackBothGetTheirNames() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        Device carol = blocking(() -> new Device("carol"));
        signedIn("alice");

        blocking(() -> {
            api().getLdClient().Identity.addContact(bob.account);
            api().getLdClient().Identity.addContact(carol.account);
            return null;
        });

        waitFor("both contacts named", () -> {
            OMAccount b = api().getLdClient().getDbHelper().getObjectByKey(OMAccount.class, bob.account);
            OMAccount c = api().getLdClient().getDbHelper().getObjectByKey(OMAccount.class, carol.account);
            return b != null && "bob".equals(b.name) && c != null && "carol".equals(c.name);
        });
    }

    @Test
    public void addLinkOfAnotherAccountAddsItAsAContact() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        String link = (String) blocking(() -> bob.msg.callSynchronous(new LongdanMessages.InvitationLinkRequest(),
                LongdanMessages.ValueResponse.class)).value;
        signedIn("alice");
        Activity accept = Robolectric.buildActivity(AcceptInvitationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The confirm dialog's message must equal the app string formatted with the inviter's
        // name, which shows the screen looked the account up before asking.
        waitFor("the question to add bob", () -> app.getString(R.string.wanna_add_friend, "bob").equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the positive button, the account must become a contact and the screen must finish.
        waitFor("bob a contact", () -> {
            OMAccount account = api().getLdClient().getDbHelper().getObjectByKey(OMAccount.class, bob.account);
            return account != null && account.isInContacts();
        });
        assertTrue(accept.isFinishing());
    }

    @Test
    public void addLinkOfAnUnknownAccountShowsTheRetryDialog() throws Exception {
        signedIn("alice");
        Robolectric.buildActivity(AcceptInvitationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://omlet.game.sdk/add?a=nobody&p=0000"))).setup();
        waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog().isShowing() && app.getString(R.string.error_joining_chat).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void chatPictureReachesTheOtherMember() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signedIn("alice");
        Uri feed = chat("Team");
        api().feeds().addAccountsToFeed(feed, bob.account);
        // The picture's bytes are read from the file behind the value photo returns, so the same
        // bytes are both uploaded and hashed.
        byte[] picture = Files.readAllBytes(new File(photo(0xff33cc66).getPath()).toPath());

        // As the chat settings do with a picked picture (not on the screen, whose picture loads through the provider outlive a test).
        api().feeds().setFeedImage(feed, new ByteArrayInputStream(picture));

        // Fetches the feed's "!feed_details" message directly, as bob, using the feed identity
        // from alice's local row.
        LongdanMessages.LDGetMessageRequest atBob = new LongdanMessages.LDGetMessageRequest();
        atBob.feed = api().getLdClient().getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(feed)).getLdFeed();
        atBob.key = new LongdanMessages.TypedId();
        atBob.key.type = "!feed_details";
        atBob.key.id = new byte[0];
        // A one-element array lets the lambda hand the parsed details out, since captured locals
        // must be effectively final.
        LDObjects.FeedDetailsObj[] details = new LDObjects.FeedDetailsObj[1];
        waitFor("the picture in bob's chat details", () -> {
            try {
                LongdanMessages.Envelope message = blocking(() -> bob.msg.callSynchronous(atBob, LongdanMessages.LDGetMessageResponse.class)).message;
                details[0] = Json.fromBytes(message.body, LDObjects.FeedDetailsObj.class);
                // Parsing and requesting are retried until the details carry a thumbnail link. A
                // failure, such as bob not yet being a member, just means not yet.
                return details[0].ThumbnailLink != null;
            } catch (Exception notAMemberYet) {
                return false;
            }
        });
        assertEquals("Team", details[0].Name);
        // The details' DeHash must equal the MD5 digest of the uploaded bytes, which ties the
        // server's picture to this file.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(picture), details[0].DeHash);
    }

    @Test
    public void membersPickerAddsAContactToTheChat() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signedIn("alice");
        contact(bob);
        Uri feed = chat("Team");
        Activity members = Robolectric.buildActivity(ChatMembersActivity.class, new Intent()
                .putExtra("feedId", ContentUris.parseId(feed))).setup().get();
        TextView title = members.findViewById(R.id.text_title);
        waitFor("the members counted", () -> title.getText().toString().endsWith("(1)"));

        members.findViewById(R.id.chat_members_add).performClick();
        // The add button starts the picker for a result. The picker is built from that very
        // intent, and its result is fed back to the members screen through receiveResult, which is
        // how the two screens are connected here.
        Intent pick = shadowOf(members).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SetChatMembersActivity.class, pick).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.contact_list);
        waitFor("bob listed", () -> row(contacts, "bob") != null);
        row(contacts, "bob").performClick();
        picker.findViewById(R.id.text_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(members).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        waitFor("bob a member on the server", () -> serverMembers(feed).contains(bob.account));
        waitFor("the members counted", () -> title.getText().toString().endsWith("(2)"));
    }

    @Test
    public void membersScreenAddsTheUserFoundForATypedOmletId() throws Exception {
        String bob = blocking(() -> new Device("bob")).account;
        signedIn("alice");
        Activity create = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        ViewGroup members = create.findViewById(R.id.flowlayout_members);
        waitFor("the member strip", () -> members.getChildCount() > 0);
        members.getChildAt(0).findViewById(R.id.image_profile_picture).performClick();
        Activity picker = Robolectric.buildActivity(SetChatMembersActivity.class,
                shadowOf(create).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.contact_list);
        waitFor("the add row", () -> row(contacts, app.getString(R.string.add_more_friends)) != null);

        row(contacts, app.getString(R.string.add_more_friends)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The found profile's name view may not exist until the lookup returns, hence the null
        // check before reading it.
        waitFor("bob found", () -> picker.findViewById(R.id.text_profile_name) != null
                && "bob".equals(((TextView) picker.findViewById(R.id.text_profile_name)).getText().toString()));
        picker.findViewById(R.id.button_add).performClick();

        RecyclerView picked = picker.findViewById(R.id.contact_selected_list);
        // The selected strip holds two items while the result carries only bob's account, so only
        // added accounts are returned.
        assertEquals(2, picked.getAdapter().getItemCount());
        // The empty text matches nothing useful here; the call is only made for its measure and
        // layout side effect.
        row(picked, ""); // lays the strip out as on a screen
        assertTrue(picked.getChildAt(0).findViewById(R.id.image_profile_picture).isShown());
        picker.findViewById(R.id.text_done).performClick();
        assertEquals(Arrays.asList(bob), shadowOf(picker).getResultIntent().getStringArrayListExtra("obverix.omlib.extra.RESULTS"));
    }

    @Test
    public void membersScreenWithoutAChatLeaves() throws Exception {
        signIn("alice");
        Activity members = Robolectric.buildActivity(ChatMembersActivity.class).setup().get();
        assertEquals("No feed specified", ShadowToast.getTextOfLatestToast());
        assertTrue(members.isFinishing());
    }

    /** The accounts the server holds as members of the feed (by their "!member" messages). */
    java.util.Set<String> serverMembers(Uri feed) throws Exception {
        java.util.Set<String> found = new java.util.HashSet<>();
        LongdanClient client = api().getLdClient();
        LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
        request.feed = client.getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(feed)).getLdFeed();
        // Unlike texts, failures here are not caught, so inside waitFor they end the test instead
        // of being retried.
        for (LongdanMessages.Envelope message : blocking(() -> client.msgClient().callSynchronous(request,
                LongdanMessages.LDMessagesResponse.class)).messages) {
            if ("!member".equals(message.typedId.type) && message.deleted == null) found.add(new String(message.typedId.id, StandardCharsets.UTF_8));
        }
        return found;
    }

    @Test
    public void contactPickerReturnsThePickedAccount() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signedIn("alice");
        contact(bob);
        Activity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.contact_picker_list);
        waitFor("bob listed", () -> row(contacts, "bob") != null);

        row(contacts, "bob").performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long id = api().getLdClient().getDbHelper().getObjectByKey(OMAccount.class, bob.account).id;
        assertEquals(OmletModel.Accounts.uriForAccount(app, id), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void createChatReturnsTheNewChatWithItsNameAndMembers() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signedIn("alice");
        contact(bob);
        Activity create = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.edit_text_chat_name)).setText("Raid");
        ViewGroup members = create.findViewById(R.id.flowlayout_members);
        waitFor("the member strip", () -> members.getChildCount() > 0);
        members.getChildAt(0).findViewById(R.id.image_profile_picture).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("obverix.omlib.extra.RESULTS", new ArrayList<>(Arrays.asList(bob.account))));

        create.findViewById(R.id.text_done).performClick();

        // The result intent is set once the chat exists, and its data is the new feed's URI.
        waitFor("the chat returned", () -> shadowOf(create).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Uri feed = shadowOf(create).getResultIntent().getData();
        waitFor("the chat named", () -> "Raid".equals(api().getLdClient().getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(feed)).name));
        waitFor("bob a member on the server", () -> serverMembers(feed).contains(bob.account));
        // The name appears both on the local feed row and in the server's first "!feed_details"
        // body.
        assertEquals("Raid", texts(feed, "!feed_details").getJSONObject(0).getString("name"));
    }

    @Test
    public void inviteCopiesTheChatLinkAndReportsAChatWithoutOne() throws Exception {
        signedIn("alice");
        Uri feed = chat("Team");
        Activity invite = Robolectric.buildActivity(InviteContactActivity.class, new Intent()
                .putExtra("feedId", ContentUris.parseId(feed))).setup().get();

        invite.findViewById(R.id.view_group_link_copy).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor("the link copied", clipboard::hasPrimaryClip);
        assertEquals(blocking(() -> api().feeds().getFeedInvitationLink(feed)).toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Activity noChat = Robolectric.buildActivity(InviteContactActivity.class, new Intent().putExtra("feedId", 9999L)).setup().get();
        noChat.findViewById(R.id.view_group_link_copy).performClick();
        waitFor("the failure shown", () -> app.getString(R.string.failed_to_get_sharing_link).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void userProfileShowsTheUserAndStartsADirectChat() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signedIn("alice");
        contact(bob);
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("account", bob.account)).setup().get();
        TextView name = profile.findViewById(R.id.text_profile_name);
        waitFor("bob shown", () -> "bob".equals(name.getText().toString()));

        profile.findViewById(R.id.view_group_start_chat).performClick();

        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        Activity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.text_to_send)).setText("hi bob");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor("the text in the direct chat", () -> texts(open.getData(), "text").length() == 1);
        // Bob's own client reads the feed's messages, so the first message being a text shows he
        // is a member who received it.
        LongdanMessages.LDGetMessagesSinceRequest atBob = new LongdanMessages.LDGetMessagesSinceRequest();
        atBob.feed = api().getLdClient().getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(open.getData())).getLdFeed();
        assertEquals("text", blocking(() -> bob.msg.callSynchronous(atBob, LongdanMessages.LDMessagesResponse.class)).messages.get(0).typedId.type);
    }

    @Test
    public void userProfileWithoutAUserCloses() throws Exception {
        signIn("alice");
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_user_specified), ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void chatChooserReturnsThePickedChat() throws Exception {
        signedIn("alice");
        chat("Other");
        Uri feed = chat("Team");
        Activity chooser = Robolectric.buildActivity(SharedFeedListActivity.class,
                new Intent(SharedFeedListActivity.ACTION_CHOOSE_CHAT)).setup().get();
        RecyclerView list = chooser.findViewById(R.id.feed_list);
        waitFor("the chats listed", () -> row(list, "Team") != null && row(list, "Other") != null);

        row(list, "Team").performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(ContentUris.parseId(feed), shadowOf(chooser).getResultIntent().getLongExtra(SharedFeedListActivity.EXTRA_FEED_ID, 0));
    }

    @Test
    public void galleryPagesThroughTheChatsPicturesFromTheTappedOne() throws Exception {
        signedIn("alice");
        Uri feed = chat("Team");
        for (int color : new int[] { 0xff3366cc, 0xffcc6633 }) {
            api().messaging().send(feed, SendUtils.createPicture(photo(color)));
        }
        waitFor("the pictures sent", () -> serverMessages(feed, "picture") == 2);
        List<OMObject> pictures = api().getLdClient().getDbHelper().getObjectsByQuery(OMObject.class, "type='picture'");
        OMObject second = pictures.get(1);

        ActivityController<SideswipeGalleryActivity> gallery = Robolectric.buildActivity(SideswipeGalleryActivity.class,
                new Intent().putExtra("feedId", ContentUris.parseId(feed)).putExtra("objid", second.id)
                        .putExtra("thumbnailHash", second.thumbnailHash).putExtra("fullsizeHash", second.fullsizeHash)).setup();
        // The pager is reached as the first child of the activity's root view.
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.get().findViewById(R.id.activity_root)).getChildAt(0);
        waitFor("both pictures paged", () -> pager.getAdapter().getCount() == 2);
        assertEquals(1, pager.getCurrentItem());
        // Takes the activity through pause, stop and destroy so its lifecycle ends within the
        // test.
        gallery.pause().stop().destroy();
    }

    @Test
    public void galleryRestoredFromItsSavedStateStillShowsTheChatsPictures() throws Exception {
        signedIn("alice");
        Uri feed = chat("Team");
        for (int color : new int[] { 0xff3366cc, 0xffcc6633 }) {
            api().messaging().send(feed, SendUtils.createPicture(photo(color)));
        }
        waitFor("the pictures sent", () -> serverMessages(feed, "picture") == 2);
        OMObject first = api().getLdClient().getDbHelper().getObjectsByQuery(OMObject.class, "type='picture'").get(0);

        Intent open = new Intent().putExtra("feedId", ContentUris.parseId(feed)).putExtra("objid", first.id)
                .putExtra("thumbnailHash", first.thumbnailHash).putExtra("fullsizeHash", first.fullsizeHash);
        ActivityController<SideswipeGalleryActivity> gallery = Robolectric.buildActivity(SideswipeGalleryActivity.class, open).setup();
        Bundle state = new Bundle();
        gallery.pause().saveInstanceState(state).stop().destroy();

        // Restored from its saved state, as after the process was stopped in the background.
        ActivityController<SideswipeGalleryActivity> restored = Robolectric.buildActivity(SideswipeGalleryActivity.class, open).setup(state);
        ViewPager pager = (ViewPager) ((ViewGroup) restored.get().findViewById(R.id.activity_root)).getChildAt(0);
        // After a restore the adapter may not be set at first, so it is checked for null before it
        // is counted.
        waitFor("both pictures paged after the restore", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Ends the restored activity's lifecycle as the first test does.
        restored.pause().stop().destroy();
    }
}
